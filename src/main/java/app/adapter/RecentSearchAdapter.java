/*
 * Lists up to five recent search strings, read from Prefs once when the adapter is built, and
 * writes each into the tv_recent_search view of the given row layout. The list is private and
 * filled only in the constructor, so searches saved later appear only in a new adapter; getCount
 * and getItem read this list instead of ArrayAdapter's own storage.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.nsfsport.R;
import com.crashlytics.android.Crashlytics;
import app.prefs.Prefs;

import java.util.ArrayList;

public class RecentSearchAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final int layoutResId;
    /**
     * Filled only by the constructor; ArrayAdapter's own item storage stays empty because getCount
     * and getItem are overridden to read this list.
     */
    private final ArrayList<String> recentSearches = new ArrayList<>();

    public RecentSearchAdapter(final Context context, final int layoutResId) {
        super(context, layoutResId);
        this.context = context;
        this.layoutResId = layoutResId;

        // When the stored count is zero nothing is read, the list stays empty and getCount returns
        // 0.
        if (Prefs.getCount(context, "search_count") != 0) {
            int count = Prefs.getInt2(context, "search_count");

            if (count > 0) {
                // Only positions 1 to 5 have keys, so with a stored count of 7 the entries
                // search_1 to search_5 are added and passes 6 and 7 match no case.
                for (int i = 1; i <= count; i++) {
                    switch (i) {
                        case 1: {
                            recentSearches.add(Prefs.getText(context, "search_1"));
                            break;
                        }
                        case 2: {
                            recentSearches.add(Prefs.getText(context, "search_2"));
                            break;
                        }
                        case 3: {
                            recentSearches.add(Prefs.getText(context, "search_3"));
                            break;
                        }
                        case 4: {
                            recentSearches.add(Prefs.getText(context, "search_4"));
                            break;
                        }
                        case 5: {
                            recentSearches.add(Prefs.getText(context, "search_5"));
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return recentSearches.size();
    }

    @Override
    public String getItem(int position) {
        // position must be below getCount, or ArrayList.get throws.
        return recentSearches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        try {
            if (convertView == null) {
                // Get a new instance of the row layout view
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResId, parent, false);
            }

            String str_recent_search = getItem(position);

            TextView tv_recent_search = convertView.findViewById(R.id.tv_recent_search);
            tv_recent_search.setText(str_recent_search);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return convertView;
    }
}
