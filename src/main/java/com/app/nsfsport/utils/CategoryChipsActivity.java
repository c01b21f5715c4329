/*
 * Lays out filter UI on views handed in by a caller rather than on a layout of its own.
 * populateList fills an ExpandableListView inside an overlay, showDialog lists one group's values
 * in a dialog, and buildChips draws one chip per key of a grouped map, two to a row. Listeners
 * arrive through setters after construction and are read only when used, so setSelectionListener
 * must come before setupListeners for the list adapter to get it. The dialog's OK button calls
 * dismissListener and every chip's close icon calls itemListener, so both must be set before the
 * user can reach them.
 */
package com.app.nsfsport.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.FilterListAdapter;
import app.adapter.SelectedFilterAdapter;
import app.listener.FilterDismissListener;
import app.listener.PairActionListener;
import app.listener.RefreshListener;
import app.listener.ValueSelectedListener;
import app.model.LotGroup;

import com.app.nsfsport.R;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryChipsActivity extends Activity {

    public Context context;
    public ExpandableListView listView;
    public RelativeLayout overlay;
    public LinearLayout dismissArea;
    public PairActionListener dataSource;
    public RefreshListener dismissListener;
    public ValueSelectedListener itemListener;
    public FilterDismissListener selectionListener;
    /**
     * Replaced in the constructor by the caller's list, which is then handed to the list adapter.
     */
    ArrayList<LotGroup> items = new ArrayList<>();

    /**
     * The activity argument is not stored, and no listener is set here; all four stay null until
     * their setters run.
     */
    public CategoryChipsActivity(
            Context context,
            ExpandableListView listView,
            Activity activity,
            RelativeLayout overlay,
            LinearLayout dismissArea,
            PairActionListener dataSource,
            ArrayList<LotGroup> items
                                 ) {
        this.context = context;
        this.listView = listView;
        this.overlay = overlay;
        this.dismissArea = dismissArea;
        this.dataSource = dataSource;
        this.items = items;
    }

    private void populateList() {
        try {
            // The overlay is shown before the adapter is built, so it appears even if building the
            // adapter throws.
            overlay.setVisibility(View.VISIBLE);
            try {
                FilterListAdapter adapter;
                // With a dataSource the adapter gets the items, the dataSource, an empty string
                // and the current selectionListener; without one it gets only the context.
                if (this.dataSource != null) {
                    adapter = new FilterListAdapter(this.context, items, this.dataSource, "", selectionListener);
                    this.listView.setAdapter(adapter);
                }
                else {
                    adapter = new FilterListAdapter(this.context);
                    this.listView.setAdapter(adapter);
                }
            }
            catch (Exception e){
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void setupListeners() {
        populateList();
        // An empty listener still makes the overlay clickable, so taps on it are consumed and
        // don't reach views beneath.
        this.overlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        this.dismissArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss area hides the overlay, then calls refresh only if a dismissListener
                // is set.
                overlay.setVisibility(View.GONE);
                if (dismissListener != null) dismissListener.refresh();
            }
        });
    }

    public void setSelectionListener(FilterDismissListener listener) {
        this.selectionListener = listener;
    }

    public void setDismissListener(RefreshListener listener) {
        this.dismissListener = listener;
    }

    public void setItemListener(ValueSelectedListener listener) {
        this.itemListener = listener;
    }

    public void showDialog(
            ArrayList<String> filterDataSource,
            Context context,
            String name
                          ) {
        // itemListener is read now, so it must be set before the dialog opens for the adapter to
        // get it.
        SelectedFilterAdapter adapter = new SelectedFilterAdapter(context, filterDataSource, name, itemListener);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(name);
        // Not cancelable, so back and outside taps don't close it; OK is the way out, and it calls
        // refresh.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissListener.refresh();
            }
        });

        // Row taps do nothing in this listener.
        dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();
    }

    public void buildChips(final HashMap<String, ArrayList<String>> groupedItems, final LinearLayout containerLayout) {
        AppConfig config = new AppConfig();
        config.setGroupedItems(groupedItems);
        // Loaded once per call and shared by every chip label.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "Font/trebuchet_ms_bold.ttf");
        ArrayList<String> keys = new ArrayList<String>();
        // Chip order follows HashMap iteration, not insertion order; the close handlers also use
        // this list's indexes.
        for (String key : groupedItems.keySet()) {
            keys.add(key);
        }
        // Clears earlier chips so each call rebuilds the whole set.
        containerLayout.removeAllViews();
        // Steps by two so each row holds keys i and i+1; for 5 keys the rows are (0,1), (2,3) and
        // (4, filler).
        for (int i = 0; i < keys.size(); i = i + 2) {
            final String name = keys.get(i);
            // Number of values under this key, shown in the chip's label.
            int count = groupedItems.get(name).size();
            //container layout for columns
            LinearLayout.LayoutParams paramsContainer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsContainer.setMargins(10, 10, 10, 10);
            final LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.HORIZONTAL);
            // A weight sum of 2 with weight 1 per chip gives each chip half the row width.
            container.setWeightSum(2);
            container.setLayoutParams(paramsContainer);

            // This one params object is shared by both chips and the filler in a row, so margins
            // and gravity set on it later apply to every child that uses it.
            LinearLayout.LayoutParams paramsInner = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsInner.weight = 1;

            RelativeLayout.LayoutParams paramsClose = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsClose.addRule(RelativeLayout.CENTER_VERTICAL);

            LinearLayout.LayoutParams paramsTV = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsTV.gravity = Gravity.CENTER_VERTICAL;
            // The label takes 1.7 of the chip's weight sum of 2 and the close area 0.3, that is
            // 85% and 15%.
            paramsTV.weight = 1.7f;

            LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsLL.gravity = Gravity.CENTER_VERTICAL;
            paramsLL.weight = 0.3f;


            //InnerLayout
            final LinearLayout layout = new LinearLayout(context);
            layout.setWeightSum(2);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setBackgroundResource(R.drawable.bg_chips_layout);
            layout.setLayoutParams(paramsInner);
            layout.setPadding(12, 12, 12, 12);

            //NameField
            TextView textView = new TextView(context);
            textView.setTypeface(tf);
            textView.setTextColor(context.getResources().getColor(R.color.white));
            textView.setTextSize(15);
            // For example, a key "Size" with three values reads "Size (3)".
            textView.setText(name + " (" + String.valueOf(count) + ")");
            textView.setMaxLines(1);
            textView.setSingleLine();
            // Middle ellipsizing keeps the start and end of a long name on the single line.
            textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            textView.setLayoutParams(paramsTV);
            layout.addView(textView);

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(paramsLL);

            //CloseField
            RelativeLayout relativeLayout = new RelativeLayout(context);
            // Set after layout already took paramsInner, but it is the same object, so the chip
            // still gets this gravity and a 15px left margin.
            paramsInner.gravity = Gravity.CENTER_VERTICAL;
            paramsInner.setMargins(15, 0, 0, 0);
            paramsClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relativeLayout.setLayoutParams(paramsClose);

            // The close icon is 30 by 30 pixels, since LayoutParams sizes are in pixels.
            RelativeLayout.LayoutParams paramsA = new RelativeLayout.LayoutParams(30, 30);
            paramsA.setMargins(15, 0, 10, 0);
            ImageView iv = new ImageView(context);
            iv.setImageResource(R.drawable.ic_close_white);
            iv.setLayoutParams(paramsA);

            // Gets back the params object just set and adds alignment rules; setting it again
            // applies them.
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) iv.getLayoutParams();
            rlParams.setMargins(15, 0, 10, 0);
            rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iv.setLayoutParams(rlParams);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remove only the chip while its row still holds two; otherwise drop the whole row.
                    // A lone last chip shares its row with an empty filler, which doesn't count.
                    if (container.getChildCount() == 2 && keys.indexOf(name) < keys.size() - 1) {
                        container.removeView(layout);
                    }
                    else {
                        container.removeView(layout);
                        containerLayout.removeView(container);
                    }
                    // Reports the removed key with an empty value; itemListener must already be
                    // set.
                    itemListener.onSelected(name, "");
                }
            });

            relativeLayout.addView(iv);
            linearLayout.addView(relativeLayout);
            layout.addView(linearLayout);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the label opens the dialog with that key's values.
                    showDialog(groupedItems.get(name), context, name);
                }
            });

            container.addView(layout);

            // A second chip is added only when key i+1 exists; an odd key count leaves the last
            // row with a filler instead.
            if (keys.size() != (i + 1)) {
                final String nextName = keys.get(i + 1);
                int nextCount = groupedItems.get(nextName).size();

                final LinearLayout secondLayout = new LinearLayout(context);
                // Built the same way as the first chip, reusing the same shared params objects.
                secondLayout.setWeightSum(2);
                secondLayout.setOrientation(LinearLayout.HORIZONTAL);
                secondLayout.setBackgroundResource(R.drawable.bg_chips_layout);
                secondLayout.setLayoutParams(paramsInner);
                secondLayout.setPadding(12, 12, 12, 12);


                TextView nextTV = new TextView(context);
                nextTV.setTypeface(tf);
                nextTV.setTextColor(context.getResources().getColor(R.color.white));
                nextTV.setTextSize(15);
                nextTV.setText(nextName + " (" + String.valueOf(nextCount) + ")");
                nextTV.setMaxLines(1);
                nextTV.setSingleLine();
                nextTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                nextTV.setLayoutParams(paramsTV);
                secondLayout.addView(nextTV);

                LinearLayout nextLL = new LinearLayout(context);
                nextLL.setLayoutParams(paramsLL);

                RelativeLayout nextRL = new RelativeLayout(context);
                paramsInner.gravity = Gravity.CENTER_VERTICAL;
                paramsInner.setMargins(15, 0, 0, 0);
                paramsClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                nextRL.setLayoutParams(paramsClose);

                RelativeLayout.LayoutParams paramsND = new RelativeLayout.LayoutParams(30, 30);
                paramsND.setMargins(15, 0, 10, 0);
                ImageView nextIV = new ImageView(context);
                nextIV.setImageResource(R.drawable.ic_close_white);
                nextIV.setLayoutParams(paramsND);

                RelativeLayout.LayoutParams rlParamsSecond = (RelativeLayout.LayoutParams) nextIV.getLayoutParams();
                rlParamsSecond.setMargins(15, 0, 10, 0);
                rlParamsSecond.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rlParamsSecond.addRule(RelativeLayout.CENTER_VERTICAL);
                nextIV.setLayoutParams(rlParamsSecond);
                nextIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row holds both chips only while the first is still there; once it is
                        // gone, closing this chip drops the whole row.
                        if (container.getChildCount() == 2) {
                            container.removeView(secondLayout);
                        }
                        else {
                            container.removeView(secondLayout);
                            containerLayout.removeView(container);
                        }
                        itemListener.onSelected(nextName, "");
                    }
                });

                nextRL.addView(nextIV);
                nextLL.addView(nextRL);
                secondLayout.addView(nextLL);

                nextTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialog(groupedItems.get(nextName), context, nextName);
                    }
                });

                container.addView(secondLayout);
            }
            else {
                // The filler takes the second half-width slot with no background, so a lone last
                // chip stays half width.
                LinearLayout nextLayout = new LinearLayout(context);
                nextLayout.setOrientation(LinearLayout.HORIZONTAL);
                nextLayout.setLayoutParams(paramsInner);
                container.addView(nextLayout);
            }
            // Each row is added after its children, so rows appear in key order.
            containerLayout.addView(container);
        }
    }
}
