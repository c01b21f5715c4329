/*
 * Shows starred products as swipeable rows and writes each row's star, compare and swipe flags
 * back into the same list it displays. Each listener matches entries by their count value, so
 * every entry sharing that count changes together. Unstarring a product removes it from the list,
 * reports the new size and sort state to the owning fragment, and rebinds every row. Tapping a row
 * puts the list into AppData and opens the details screen for that product.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.announcements.StarredFragment;
import app.model.ProductStock;
import app.prefs.AppData;
import app.prefs.Prefs;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.NSFSportBaseActivity;
import com.app.nsfsport.activities.ProductDetailsActivity;
import com.app.nsfsport.utils.Starred;
import com.app.nsfsport.utils.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.net.URLEncoder;
import java.util.ArrayList;

public class StarredProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is kept by reference, so the caller and AppData see the flag changes and removals
     * made here. It may be null, which getItemCount treats as an empty list.
     */
    private ArrayList<ProductStock> products;
    /**
     * This is cast to Activity to hide the keyboard and to NSFSportBaseActivity for starring and
     * tooltips, so those casts fail for any other kind of context.
     */
    private Context context;
    /**
     * This is cast to StarredFragment whenever the star state changes, so it must be that
     * fragment.
     */
    private androidx.fragment.app.Fragment listener;

    public StarredProductAdapter(ArrayList<ProductStock> products, Context context, androidx.fragment.app.Fragment listener) {
        this.products = products;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        if (products != null) {
            return products.size();
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView adds the row itself, while the parent still
        // supplies its layout params.
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.row_starred_product_list_item, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only one view type is ever created, so this cast holds for every holder.
        final ProductViewHolder viewHolder = (ProductViewHolder) holder;
        viewHolder.productName.setText(products.get(position).name);
        viewHolder.companyName.setText(products.get(position).company);
        viewHolder.starCheck.setChecked(products.get(position).starred);
        viewHolder.compareCheck.setChecked(products.get(position).compared);
        // Rows are recycled, so the swipe state is set again from swipeOpen on every bind.
        if (products.get(position).swipeOpen) {
            viewHolder.swipeLayout.open(true);
        } else {
            viewHolder.swipeLayout.close(true);
        }
        viewHolder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeRevealLayout view) {
                // Marks every entry with the same count as closed, so a product listed more than
                // once keeps a single swipe state. The position here is the value captured when
                // the row was bound.
                for (int index = 0; index < products.size(); index++) {
                    ProductStock data = products.get(index);
                    if (products.get(position).count == data.count) {
                        data.swipeOpen = false;
                        products.set(index, data);
                    }
                }
            }

            @Override
            public void onOpened(SwipeRevealLayout view) {
                // Uses the same count matching as onClosed, so a later rebind reopens the row.
                for (int index = 0; index < products.size(); index++) {
                    ProductStock data = products.get(index);
                    if (products.get(position).count == data.count) {
                        data.swipeOpen = true;
                        products.set(index, data);
                    }
                }
            }

            @Override
            public void onSlide(SwipeRevealLayout view, float slideOffset) {
                // Any slide of the row dismisses the soft keyboard, which needs context to be an
                // Activity.
                Utility.hideKeyboard((Activity) context);
            }
        });
        // Example: "a b/c:d?w=1" is encoded to "a+b%2Fc%3Ad%3Fw%3D1", and the replacements turn it
        // into "a%20b/c:d?w=1".
        try {
            // Encode the image path but keep the URL separators, query string and escapes readable
            Glide.with(context)
                    .load(URLEncoder.encode(products.get(position).imageUrl, "UTF-8").replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20"))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.product)
                    .into(viewHolder.productImage);
        } catch (Exception ex) {
            // A failed encoding only logs the error, and the row keeps whatever image it already
            // shows.
            ex.printStackTrace();
        }
        viewHolder.starCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = "";
                // This branch reads the state from before the toggle: an unstarred product is
                // added to Starred, a starred one is removed, and each case saves its message
                // under its own key.
                if (!products.get(position).starred) {
                    msg = viewHolder.productName.getText().toString() + " " + context.getResources().getString(R.string.star_added);
                    Prefs.putString(context, "name_product", msg);
                    new Starred(context).addProduct(String.valueOf(products.get(position).count), (NSFSportBaseActivity) context);
                } else {
                    msg = viewHolder.productName.getText().toString() + " " + context.getResources().getString(R.string.star_removed);
                    Prefs.putString(context, "removed_product", msg);
                    new Starred(context).removeProduct(String.valueOf(products.get(position).count), (NSFSportBaseActivity) context);
                }
                // Flips starred on each entry with this count and removes the entries that end up
                // unstarred, so the list only holds starred products.
                final int count = products.get(position).count;
                // For example, if starred was true at the tap, this gives false, so each matching
                // entry is unstarred and then removed below.
                final boolean starred = !products.get(position).starred;
                for (int index = 0; index < products.size(); index++) {
                    ProductStock data = products.get(index);
                    if (count == data.count) {
                        data.starred = starred;
                        products.set(index, data);
                        if (!data.starred) {
                            // After a removal the later entries shift down, so the decrement makes
                            // the loop check the same index again. For example, removing index 2
                            // moves the old index 3 to 2, and the loop then looks at 2 again.
                            products.remove(index--);
                        }
                    }
                }

                // Closes the tapped row's swipe panel before the list is rebound.
                viewHolder.swipeLayout.close(true);
                if (products != null) {
                    // A non-empty list enables sorting and reports its size; an empty one disables
                    // sorting and reports zero.
                    if (products.size() > 0) {
                        ((StarredFragment) listener).updateProductCount(products.size());
                        ((StarredFragment) listener).setSortEnabled(true);
                    } else {
                        ((StarredFragment) listener).setSortEnabled(false);
                        ((StarredFragment) listener).updateProductCount(0);
                    }
                }
                // A full rebind is needed because entries may have been removed and positions have
                // shifted.
                notifyDataSetChanged();
            }
        });
        viewHolder.compareCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call gets the current compared flag and the count, and its result string
                // picks the message to show.
                String result = Utility.toggleCompareProduct(context, products.get(position).compared, products.get(position).count);
                if (result.equalsIgnoreCase("Added")) {
                    String text = viewHolder.productName.getText().toString() + " " + context.getResources().getString(R.string.compare_added);
                    SpannableString spannableString = new SpannableString(text);
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    // Bolds only the product name at the start of the message.
                    spannableString.setSpan(boldSpan, 0, viewHolder.productName.getText().toString().length(), 10);
                    ((NSFSportBaseActivity) context).showTooltip(spannableString, "compare", true);
                } else if (result.equalsIgnoreCase("Removed")) {
                    String text = viewHolder.productName.getText().toString() + " " + context.getResources().getString(R.string.compare_removed);
                    SpannableString spannableString = new SpannableString(text);
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    spannableString.setSpan(boldSpan, 0, viewHolder.productName.getText().toString().length(), 10);
                    ((NSFSportBaseActivity) context).showTooltip(spannableString, "compare", false);
                } else {
                    // Any other result unticks the box and returns before the flags change.
                    viewHolder.compareCheck.setChecked(false);
                    return;
                }
                // Runs only after an "Added" or "Removed" result, so compared stays in step with
                // the compare list.
                final boolean selected = !products.get(position).compared;
                for (int index = 0; index < products.size(); index++) {
                    ProductStock data = products.get(index);
                    if (products.get(position).count == data.count) {
                        data.compared = selected;
                        products.set(index, data);
                    }
                }
            }
        });
        viewHolder.productLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves a marker in prefs and puts the current list in AppData before starting the
                // details screen. The product's count goes to that screen as modSeq, along with
                // its name.
                Prefs.putString(context, "IsFromDetail", "Detail");
                AppData.getInstance().starredProducts = products;
                context.startActivity(new Intent(context, ProductDetailsActivity.class)
                        .putExtra("modSeq", products.get(position).count)
                        .putExtra("productName", products.get(position).name)
                        .putExtra("fromActivity", "Starred"));
            }
        });
    }

    /**
     * Holds the row views, which are looked up once per inflated row, so binding does no repeated
     * lookups.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder {
        private final TextView productName, companyName;
        private final ImageView productImage;
        private RelativeLayout productLayout;
        private CheckBox compareCheck, starCheck;
        private SwipeRevealLayout swipeLayout;

        public ProductViewHolder(View itemView) {
            super(itemView);
            productName = itemView.findViewById(R.id.tv_product_name);
            companyName = itemView.findViewById(R.id.tv_company_name);
            productImage = itemView.findViewById(R.id.iv_product);
            productLayout = itemView.findViewById(R.id.rl_product);
            compareCheck = itemView.findViewById(R.id.chk_compare);
            starCheck = itemView.findViewById(R.id.chk_star);
            swipeLayout = itemView.findViewById(R.id.swipe_layout);
        }
    }
}
