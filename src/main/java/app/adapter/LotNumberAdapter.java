/*
 * Feeds AttributeItem entries to a list such as one in a dialog, one row per entry showing its
 * lotNumber, while the date text is set to a single space. Every getView call inflates a new row
 * rather than reusing convertView, and every row reports id 0.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.model.ProductFilter.AttributeItem;

import com.app.nsfsport.R;

import java.util.ArrayList;

/**
 * Adapter used to display lot numbers in a dialog
 */
public class LotNumberAdapter extends BaseAdapter {

    Context context;
    ArrayList<AttributeItem> lots = new ArrayList<>();


    public LotNumberAdapter(Context context, ArrayList<AttributeItem> numbers) {
        this.context = context;
        // The passed list replaces the empty default; a null one makes getCount throw
        // NullPointerException.
        this.lots = numbers;
    }


    @Override
    public int getCount() {
        return lots.size();
    }

    @Override
    public Object getItem(int position) {
        return lots.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        convertView = inflater.inflate(R.layout.row_dialog_lot_number, parent, false);
        TextView lot = (TextView) convertView.findViewById(R.id.tv_lot);
        TextView date = (TextView) convertView.findViewById(R.id.tv_lot_date);
        lot.setText(lots.get(position).lotNumber);
        date.setText(" ");

        return convertView;
    }
}
