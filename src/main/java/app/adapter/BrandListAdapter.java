/*
 * Shows a list of brands in a RecyclerView, each row holding the brand's label, its count in
 * parentheses and an image that Glide loads from the brand's code, used as a URL.
 * onCreateViewHolder inflates the row layout and wraps it in a BrandViewHolder, which looks up the
 * four views once. onBindViewHolder then fills those views for a position and sets a row click
 * that opens BrandDetailActivity with the label as the "Title" extra. The list and context are
 * kept as passed in and read at bind and click time.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.CodeCount;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.BrandDetailActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.net.URLEncoder;
import java.util.ArrayList;

public class BrandListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read at every bind and click; a null list gives zero rows from getItemCount instead of an
     * exception.
     */
    private ArrayList<CodeCount> brands;
    private Context context;

    public BrandListAdapter(ArrayList<CodeCount> brands, Context context) {
        this.brands = brands;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return (null != brands ? brands.size() : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_starred_brand_list_item, viewGroup, false);
        return new BrandViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final BrandViewHolder view = (BrandViewHolder) holder;
        view.brandName.setText(brands.get(position).label);
        // A count of 12 shows as "(12)".
        view.brandCount.setText("(" + brands.get(position).count + ")");
        // A null code makes URLEncoder.encode throw. The exception is caught here, and the image
        // a recycled row still shows is cleared.
        try {
            // Encode the image URL while keeping its scheme, path separators, query string and escapes
            Glide.with(context)
                    .load(URLEncoder.encode(brands.get(position).code,"UTF-8").replace("%3A", ":").replace("%2F","/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20"))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.product)
                    .into(view.brandImage);
        } catch (Exception e){
            e.printStackTrace();
            // Clearing matters because the holder may be recycled and could still show another
            // brand's image.
            Glide.with(context).clear(view.brandImage);
        }

        // The listener reads brands when clicked, so the label sent is whatever the list holds at
        // the captured position at that moment.
        view.brandRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, BrandDetailActivity.class)
                        .putExtra("Title", brands.get(position).label));
            }
        });

    }

    /**
     * Holds the row's views so binding does not repeat findViewById; brandRow is the tap target
     * covering the whole row.
     */
    public class BrandViewHolder extends RecyclerView.ViewHolder {

        private final ImageView brandImage;
        private final TextView brandName, brandCount;
        private final RelativeLayout brandRow;

        public BrandViewHolder(View view) {
            super(view);
            this.brandImage = view.findViewById(R.id.iv_brand);
            this.brandName = view.findViewById(R.id.tv_brand_name);
            this.brandCount = view.findViewById(R.id.tv_brand_count);
            this.brandRow = view.findViewById(R.id.rl_brand_row);
        }
    }
}
