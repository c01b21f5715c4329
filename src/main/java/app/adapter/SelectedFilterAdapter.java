/*
 * Shows the selected values of one filter, each row with a remove icon. Removing drops the value
 * from the list in place, reports the key and removed value to the ValueSelectedListener, and
 * redraws. A new row is inflated on every getView call.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.listener.ValueSelectedListener;

import com.app.nsfsport.R;

import java.util.ArrayList;

/**
 * Adapter class created to display selected filters
 */

public class SelectedFilterAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> filters = new ArrayList<>();
    /**
     * Sent unchanged with every removal so the listener knows which filter the value came from.
     */
    private String key;
    private ValueSelectedListener listener;

    public SelectedFilterAdapter(Context context, ArrayList<String> filters, String key, ValueSelectedListener listener) {
        this.context = context;
        // Kept by reference, so removals here also shrink the caller's list.
        this.filters = filters;
        this.key = key;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Object getItem(int i) {
        return filters.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.row_dialog_selected_filter, viewGroup, false);
        TextView value = (TextView) view.findViewById(R.id.tv_filter_item);
        ImageView remove = (ImageView) view.findViewById(R.id.iv_remove_filter_item);
        RelativeLayout mainContainer = (RelativeLayout) view.findViewById(R.id.rl_filter_items);
        value.setText(filters.get(i));
        // The empty listener makes the row clickable and swallows its taps, so only the remove
        // icon acts.
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read before removing, since afterward index i holds the next value: with [a, b,
                // c] and a tap on b's icon, the list becomes [a, c] and the listener gets the key
                // and "b".
                String value = filters.get(i);
                filters.remove(i);
                if (listener != null) {
                    listener.onSelected(key, value);
                }
                notifyDataSetChanged();
            }
        });
        return view;
    }
}
