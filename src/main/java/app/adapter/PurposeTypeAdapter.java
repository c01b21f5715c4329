/*
 * Lists LotNumber entries as purpose types, each row showing the name and its count in
 * parentheses, so a count of 12 reads "(12)". A tap passes the entry's name to the hosting
 * PurposeTypeListActivity through openPurposeProducts, and touches reaching a row's root view hide
 * the soft keyboard. Both of these cast context, so the adapter must be built with that activity.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.LotNumber;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.PurposeTypeListActivity;
import com.app.nsfsport.utils.Utility;

import java.util.ArrayList;

/*
* adapter class for  "purpose type list activity"
*
* */

public class PurposeTypeAdapter extends RecyclerView.Adapter<PurposeTypeAdapter.PurposeTypeHolder> {

    private ArrayList<LotNumber> purposeTypes = new ArrayList<>();
    private Context context;
    Typeface typeface;

    public PurposeTypeAdapter(ArrayList<LotNumber> purposeTypes, Context context) {
        this.purposeTypes = purposeTypes;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return purposeTypes.size();
    }

    @Override
    public void onBindViewHolder(PurposeTypeHolder holder, final int i) {
        // The font is loaded from assets again on every bind and shared by title and count.
        typeface = Typeface.createFromAsset(this.context.getAssets(),
                "Font/trebuchet_ms_regular.ttf");
        holder.title.setTypeface(typeface);
        holder.count.setTypeface(typeface);
        holder.title.setText(purposeTypes.get(i).name);
        holder.count.setText("("+String.valueOf(purposeTypes.get(i).count)+")");
        // A click passes name to the host activity. context must be a PurposeTypeListActivity, or
        // the cast fails.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                  ((PurposeTypeListActivity)context).openPurposeProducts(purposeTypes.get(i).name);
            }
        });
    }

    @Override
    public PurposeTypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_purpose_type_list, parent, false);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so normal click handling still
                // follows.
                Utility.hideKeyboard((Activity) context);
                return false;
            }
        });
        return new PurposeTypeHolder(view);
    }

    public class PurposeTypeHolder extends RecyclerView.ViewHolder {

        /**
         * container receives taps; title and count hold the name and the bracketed count.
         */
        RelativeLayout container;
        TextView title,count;

        public PurposeTypeHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_purpose_type_list);
            count = (TextView) itemView.findViewById(R.id.tv_purpose_type_list_count);
            ImageView image = (ImageView) itemView.findViewById(R.id.iv_purpose_type_list);
            container = (RelativeLayout) itemView.findViewById(R.id.rl_purpose_type);
        }
    }
}
