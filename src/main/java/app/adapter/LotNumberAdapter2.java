/*
 * Binds each ExpandableSection.SectionItem of the given list to a row_dialog_lot_number row,
 * putting heading into the lot text and content into the date text.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.nsfsport.R;

import app.model.ExpandableSection;

import java.util.ArrayList;
import java.util.List;

public class LotNumberAdapter2 extends BaseAdapter {
    Context context;
    List<ExpandableSection.SectionItem> items = new ArrayList<>();

    public LotNumberAdapter2(Context context, List<ExpandableSection.SectionItem> items) {
        this.context = context;
        // The caller's list itself is kept, not a copy, and getCount reads its size on every call.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on each call and the view argument is not read, so nothing
        // carries over from a row shown before.
        View v = LayoutInflater.from(context)
                .inflate(R.layout.row_dialog_lot_number, viewGroup, false);
        TextView lotTextView = v.findViewById(R.id.tv_lot);
        TextView lotDateTextView = v.findViewById(R.id.tv_lot_date);
        lotTextView.setText(items.get(i).heading);
        lotDateTextView.setText(items.get(i).content);
        return v;
    }
}
