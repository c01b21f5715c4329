/*
 * Shows one tappable lot line per ProductMatch. Tapping a line first stores the hosting
 * CertifiedProductActivity's savedState in AppData's shared scanImage. It then opens
 * ScanProductDetailActivity with the type "Certified product" and that match's lotNo and modSeqNo.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.CertifiedProductActivity;
import com.app.nsfsport.activities.ScanProductDetailActivity;

import app.model.ProductMatch;
import app.prefs.AppData;

import java.util.ArrayList;

/**
 * Shows one tappable line per match, using its lotNo value as the lot text.
 */
public class CertifiedProductAdapter extends RecyclerView.Adapter<CertifiedProductAdapter.CertifiedProductViewHolder> {

    private ArrayList<ProductMatch> items;
    private Context context;
    /**
     * Kept apart from context only so its savedState can be read on click, which requires a
     * CertifiedProductActivity.
     */
    private Activity activity;

    /**
     * The items list is used directly, so changes to it appear once the adapter is notified.
     */
    public CertifiedProductAdapter(Context ctx, ArrayList<ProductMatch> items, Activity
            activity) {
        this.context = ctx;
        this.items = items;
        this.activity = activity;
    }

    @Override
    public CertifiedProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View layoutView = layoutInflater.inflate(R.layout.row_item_certified_product_list, parent,
                false);

        return new CertifiedProductViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(CertifiedProductViewHolder certifiedProductViewHolder, final int position) {

        // Only the lot text is bound and made clickable; the rest of the row does nothing on tap.
        certifiedProductViewHolder.lotText.setText(items.get(position).lotNo);
        // position is captured at bind time, so the click reads items at that index when tapped.
        certifiedProductViewHolder.lotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the screen's saved state in the shared scanImage before leaving; the cast
                // requires the activity to be a CertifiedProductActivity.
                AppData.getInstance().scanImage=((CertifiedProductActivity)activity).savedState;
                // The lotNo value is what is passed on as "LotNo", together with the match's
                // modSeqNo.
                context.startActivity(new Intent(context, ScanProductDetailActivity.class).putExtra
                        ("Type","Certified product").putExtra("LotNo",items.get(position).lotNo).putExtra("ModSeqNo",items.get(position).modSeqNo));


            }
        });

    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows.
        return this.items.size();
    }

    /**
     * Holds only the lot TextView looked up once per inflated row, so each rebind skips
     * findViewById.
     */
    protected class CertifiedProductViewHolder extends RecyclerView.ViewHolder {
        private final TextView lotText;

        protected CertifiedProductViewHolder(View itemView) {
            super(itemView);
            lotText = itemView.findViewById(R.id.tv_lot);
        }
    }
}
