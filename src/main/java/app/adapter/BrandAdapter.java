/*
 * Binds a list of LotNumber entries to rows that show a name, a count in parentheses and a logo,
 * with the current query bolded inside each name by highlightMatch. The list comes from the
 * constructor and can be replaced through updateBrands, which rebinds every row. onBindViewHolder
 * reads the entry at the row's position for the text, the image and the click target. Tapping a
 * row opens BrandDetailActivity with the name as "Title", and touching a row hides the keyboard,
 * so the context must be an Activity.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.BrandDetailActivity;
import com.app.nsfsport.utils.Utility;

import app.model.LotNumber;

import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;

/**
 * Lists lot numbers with their count, bolding the current query inside each name.
 */
public class BrandAdapter extends RecyclerView.Adapter<BrandAdapter.BrandViewHolder> {

    ArrayList<LotNumber> brands = new ArrayList<>();
    Typeface lightTypeface;
    private Context context;
    /**
     * Starts empty, and highlightMatch returns names unchanged for an empty query, so nothing is
     * bolded until query is set.
     */
    String query = "";

    // Bolds every accent-insensitive occurrence of searchText inside fullText.
    public static CharSequence highlightMatch(String searchText, String fullText) {
        // The guard is needed because an empty query would match at index 0 with zero width, and
        // the loop below would never advance.
        if(searchText == null || searchText.equalsIgnoreCase(""))
            return fullText;

        final String fullTextLower = Normalizer
                .normalize(fullText, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();

        // The search text is accent-stripped and lowercased the same way.
        searchText = Normalizer
                .normalize(searchText, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();
        // Indexes are found in the stripped, lowercased copy but applied to the original text, so
        // "cafe" in "Café Bar" matches at 0 and bolds "Café" (0 to 4).
        int matchIdx = fullTextLower.indexOf(searchText);

        if (matchIdx >= 0) {
            SpannableString ss = new SpannableString(fullText);
            while (matchIdx >= 0) {
                // Math.min keeps both ends inside fullText, since the stripped copy can differ in
                // length from the original.
                int matchIdxStart = Math.min(matchIdx, fullText.length());
                int matchIdxEnd = Math.min(matchIdx + searchText.length(), fullText.length());

                ss.setSpan(
                        new StyleSpan(Typeface.BOLD),
                        matchIdxStart,
                        matchIdxEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The search resumes at the end of the last match, so matches never overlap: "aa"
                // in "aaaa" bolds 0 to 2 and 2 to 4.
                matchIdx = fullTextLower.indexOf(searchText.toLowerCase(), matchIdxEnd);
            }
            return ss;
        }
        return fullText;
    }


    public BrandAdapter(ArrayList<LotNumber> brands, Context context) {
        this.brands = brands;
        this.context = context;
    }
    @Override
    public int getItemCount() {
        return this.brands.size();
    }
    @Override
    public void onBindViewHolder(final BrandViewHolder holder, final int position){
        Typeface.createFromAsset(context.getAssets(), "Font/Poppins-Medium.ttf");
        // The fonts are loaded from assets on every bind, and only the Roboto-Light face is
        // applied, to both text views.
        lightTypeface=Typeface.createFromAsset(context.getAssets(), "Font/Roboto-Light.ttf");
        Typeface.createFromAsset(context.getAssets(), "Font/Roboto-LightItalic.ttf");

        holder.brandName.setTypeface(lightTypeface);
        holder.productCount.setTypeface(lightTypeface);
        holder.brandName.setText(BrandAdapter.highlightMatch(query,brands.get(position).name));
        // A count of 12 is shown as "(12)".
        holder.productCount.setText("("+brands.get(position).count+")");
        holder.productCount.setVisibility(View.VISIBLE);
        // The listener reads brands at click time using the position captured at bind, so it looks
        // up the list current when tapped.
        holder.brandRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, BrandDetailActivity.class)
                        .putExtra("Title",brands.get(position).name));
            }

        });
        // Empty imageUrl skips the image load, and clears the logo a recycled row still shows.
        if(!brands.get(position).imageUrl.isEmpty()) {
            try {
                // URLEncoder form-encodes, so ':', '/', the query string's '?', '=' and '&' and the
                // '%' of escapes already there are restored and '+' becomes "%20"; "a b.png" ends
                // up as "a%20b.png".
                com.bumptech.glide.Glide.with(context).load(URLEncoder.encode(brands.get(position).imageUrl,"UTF-8").replace("%3A", ":")
                        .replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+","%20")).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.product).into(holder.logo);
            } catch (Exception e) {
                // A failed encode or load only prints the stack trace and leaves the logo as it
                // was.
                e.printStackTrace();
            }
        } else {
            com.bumptech.glide.Glide.with(context).clear(holder.logo);
        }
    }

    /**
     * The given list is used as is, not copied, so later changes to it show up on the next bind.
     */
    public void updateBrands(ArrayList<LotNumber> filterBrandList) {
        brands = filterBrandList;
        // below line is to notify our adapter
        // as change in recycler view data.
        notifyDataSetChanged();
    }

    @Override
    public BrandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View layoutView = layoutInflater.inflate(R.layout.row_brand_list_item, parent, false);
        // Returning false leaves the touch unconsumed, so row clicks still fire after the keyboard
        // is hidden.
        layoutView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard((Activity) context);
                return false;
            }
        });
        return new BrandViewHolder(layoutView);
    }

    public class BrandViewHolder extends RecyclerView.ViewHolder {
        private final ImageView logo;
        RelativeLayout brandRow;
        TextView brandName, productCount;

        public BrandViewHolder(View itemView) {
            super(itemView);
            logo = (ImageView)itemView.findViewById(R.id.iv_brand);
            brandName=(TextView)itemView.findViewById(R.id.tv_brand_name);
            productCount=(TextView)itemView.findViewById(R.id.tv_brand_count);
            brandRow=(RelativeLayout)itemView.findViewById(R.id.rl_brand);
        }
    }
}
