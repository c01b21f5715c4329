/*
 * Feeds an ExpandableListView from a list of CartItem groups. A group either holds ProductVariant
 * children or, when it has none, is drawn as a single swipeable product row. getGroupView chooses
 * between a collapsible header layout and that single-row layout from the child count, and
 * getChildView draws each variant with the same star, compare and swipe controls. The groups list
 * is shared state: the listeners change starred, compared and swipeOpen on its elements so that
 * recycled rows redraw correctly, and row clicks hand the whole list to AppData before calling
 * into PurposeTypeProductsActivity. The context must be that activity, because the handlers cast
 * it to Activity and to PurposeTypeProductsActivity.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.PurposeTypeProductsActivity;
import com.app.nsfsport.utils.Starred;
import com.app.nsfsport.utils.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.crashlytics.android.Crashlytics;
import app.model.CartItem;
import app.model.ProductVariant;
import app.prefs.AppData;
import app.prefs.Prefs;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ProductExpandableAdapter2 extends BaseExpandableListAdapter {

    /********* Declare Used Variables *********/
    private Context context;
    /**
     * Held by reference, so the click and swipe listeners below change the caller's list in place;
     * setGroups is the only method here that swaps it for another list.
     */
    public ArrayList<CartItem> groups;
    /**
     * Loaded once in the constructor and reused for every row, so getGroupView and getChildView
     * never read the assets again.
     */
    Typeface lightTypeface,  lightItalicTypeface;

    /**
     * Keeps the context and list without copying them, then loads the fonts from the app assets
     * under the "Font/" folder.
     */
    public ProductExpandableAdapter2(Context context, ArrayList<CartItem> groups) {

        this.context = context;
        this.groups = groups;

        Typeface.createFromAsset(context.getAssets(), "Font/Roboto-Bold.ttf");
        lightTypeface = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-Light.ttf");
        lightItalicTypeface = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-LightItalic.ttf");
    }

    /**
     * Replaces the backing list; notifyDataSetChanged makes the list view ask for counts and rows
     * again, and without it rows drawn from the old list would stay on screen.
     */
    public void setGroups(ArrayList<CartItem> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // No bounds check: a group or child position outside the lists makes ArrayList.get throw
        // IndexOutOfBoundsException.
        return groups.get(groupPosition).variants.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the position inside its group, so child 0 of every group shares id 0;
        // hasStableIds returns false to match.
        return childPosition;
    }

    /**
     * Draws one variant row: it binds the text, image, star and compare ticks from the model,
     * attaches new listeners that write back into groups, and reapplies the stored swipe state
     * last.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View childView, ViewGroup parent) {
        final ProductVariant category = (ProductVariant) getChild(groupPosition, childPosition);
        final CartItem group = groups.get(groupPosition);
        // Inflates only when the list view offers no recycled row; every value and listener below
        // is set again on each call, so a recycled row loses its earlier bindings.
        if (childView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            childView = inflater.inflate(R.layout.row_type_product_child, null);
        }

        // Returning false lets the touch continue to the row's own click and swipe handling; the
        // listener only hides the keyboard.
        childView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard((Activity) context);
                return false;
            }
        });

        TextView tv_product_name = childView.findViewById(R.id.tv_product_name);
        SwipeRevealLayout swipeLayout = (SwipeRevealLayout) childView.findViewById(R.id.swipe_layout);
        RelativeLayout rl_child = childView.findViewById(R.id.rl_child);

        CheckBox chk_star = childView.findViewById(R.id.chk_star);
        CheckBox chk_compare_product = childView.findViewById(R.id.chk_compare);
        TextView tv_company_name = childView.findViewById(R.id.tv_company_name);
        ImageView iv_product = childView.findViewById(R.id.iv_product);

        tv_product_name.setTypeface(lightTypeface);
        tv_company_name.setTypeface(lightTypeface);
        chk_star.setChecked(category.starred);
        chk_compare_product.setChecked(category.compared);
        tv_product_name.setText(category.label);

        // value must not be null. An empty value writes an empty string so that a recycled row
        // does not keep the previous company name.
        if (!category.value.isEmpty())
            tv_company_name.setText(category.value);
        else
            tv_company_name.setText("");

        if (!category.imageUrl.isEmpty()) {
            try {
                String str_url = URLEncoder.encode(category.imageUrl, "UTF-8").replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20");
                // The product drawable shows while Glide loads, and DiskCacheStrategy.ALL keeps
                // both the source and the resized image on disk.
                Glide.with(context).load(str_url).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.product).into(iv_product);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        } else {
            // A recycled row drops the previous product's image; clearing shows the placeholder.
            Glide.with(context).clear(iv_product);
        }

        // The swipe state is kept in the model (swipeOpen) because the view is recycled; the block
        // at the end of this method reopens or closes the row from it. The set calls store the
        // same instances back, so the real change is the mutation of swipeOpen.
        swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeRevealLayout _view) {
                ProductVariant temp = category;
                temp.swipeOpen = false;
                ArrayList<ProductVariant> tempItems = group.variants;
                tempItems.set(childPosition, temp);
                CartItem mainTempItems = group;
                mainTempItems.variants = tempItems;
                groups.set(groupPosition, mainTempItems);
            }

            @Override
            public void onSlide(SwipeRevealLayout _view, float v) {
                // Hides the keyboard as soon as a swipe starts, just as a touch on the row does.
                Utility.hideKeyboard((Activity) context);
            }

            @Override
            public void onOpened(SwipeRevealLayout _view) {
                ProductVariant temp = category;
                temp.swipeOpen = true;
                ArrayList<ProductVariant> tempItems = group.variants;
                tempItems.set(childPosition, temp);
                CartItem mainTempItems = group;
                mainTempItems.variants = tempItems;
                groups.set(groupPosition, mainTempItems);
            }
        });

        // Stores the full groups list in AppData before opening details, so the detail screen sees
        // the same list and flags; it passes the variant's quantity, label and group position.
        rl_child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppData.getInstance().productList = groups;
                ((PurposeTypeProductsActivity) context).openProductDetails(category.quantity, category.label, groupPosition);
            }
        });

        chk_star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch follows the flag as it was before this click. Adding stores "<name>
                // <star_added text>" under "name_product"; removing stores the removed text under
                // "removed_product", and Starred gets the quantity as a string.
                if (!category.starred) {
                    String str = tv_product_name.getText().toString() + " " + context.getResources().getString(R.string.star_added);
                    Prefs.putString(context, "name_product", str);

                    new Starred(context).addProduct(String.valueOf(category.quantity), (PurposeTypeProductsActivity) context);
                } else {
                    String str = tv_product_name.getText().toString() + " " + context.getResources().getString(R.string.star_removed);
                    Prefs.putString(context, "removed_product", str);

                    new Starred(context).removeProduct(String.valueOf(category.quantity), (PurposeTypeProductsActivity) context);
                }

                // AppData holds the variant and its group so that other screens can read which
                // item was last starred or unstarred.
                AppData.getInstance().starredVariant = category;
                AppData.getInstance().detail = group;
                // Every variant in every group whose quantity equals this one gets starred set to
                // the negation of category.starred, taken before the loop: this row is one of
                // those matches, so its own flag is flipped here too.
                final boolean starred = !category.starred;
                for (int i = 0; i < groups.size(); i++) {
                    CartItem temp = groups.get(i);
                    ArrayList<ProductVariant> variant = groups.get(i).variants;
                    for (int j = 0; j < variant.size(); j++) {
                        ProductVariant tempItem = variant.get(j);
                        if (tempItem.quantity == category.quantity) {
                            tempItem.starred = starred;
                            variant.set(j, tempItem);
                        }
                        // The same list is assigned back on every inner pass; the visible change
                        // is the starred flag on the matched variants.
                        temp.variants = variant;
                    }
                    groups.set(i, temp);
                }
            }
        });

        // An empty listener: the tick moves by itself on click, and all model updates happen in
        // the click listener above.
        chk_star.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        chk_compare_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Utility gets the current compared flag and the quantity, and the returned
                    // status string picks the branch below.
                    String result = Utility.toggleCompareProduct(context, category.compared, category.quantity);

                    if (result.equalsIgnoreCase("Added")) {
                        String str_1 = tv_product_name.getText().toString() + " " + context.getResources().getString(R.string.compare_added);
                        SpannableString spanner = new SpannableString(str_1);
                        // Bolds only the product name at the start of the message; for a name
                        // "Ball" the characters 0 to 4 are bold and the added text stays plain.
                        spanner.setSpan(new StyleSpan(Typeface.BOLD), 0, tv_product_name.getText().toString().length(), 10);
                        ((PurposeTypeProductsActivity) context).showTooltip(spanner, "compare", true);
                    } else if (result.equalsIgnoreCase("Removed")) {
                        String str_1 = tv_product_name.getText().toString() + " " + context.getResources().getString(R.string.compare_removed);
                        SpannableString spanner = new SpannableString(str_1);
                        spanner.setSpan(new StyleSpan(Typeface.BOLD), 0, tv_product_name.getText().toString().length(), 10);
                        ((PurposeTypeProductsActivity) context).showTooltip(spanner, "compare", false);
                    } else {
                        // Any other status undoes the checkbox tick and leaves every compared flag
                        // untouched.
                        chk_compare_product.setChecked(false);
                        return;
                    }

                    if (!result.equalsIgnoreCase("Exceeded")) {
                        // The new value is taken before the loop and applied to every variant in
                        // every group with the same quantity. For example, if quantity 42 appears
                        // in groups 0 and 2, both rows flip together.
                        final boolean compared = !category.compared;
                        for (int i = 0; i < groups.size(); i++) {
                            CartItem temp = groups.get(i);
                            ArrayList<ProductVariant> variant = groups.get(i).variants;
                            for (int j = 0; j < variant.size(); j++) {
                                ProductVariant tempItem = variant.get(j);
                                if (tempItem.quantity == category.quantity) {
                                    tempItem.compared = compared;
                                    variant.set(j, tempItem);
                                }
                                temp.variants = variant;
                            }
                            groups.set(i, temp);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        // Runs after the listener is attached, so the listener sees the open or close and writes
        // back the same swipeOpen value. The true argument animates the change.
        if (category.swipeOpen) {
            swipeLayout.open(true);
        } else {
            swipeLayout.close(true);
        }
        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // variants must not be null. A count of zero makes getGroupView use the single-row product
        // layout.
        return groups.get(groupPosition).variants.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Like child ids, group ids are positions and change when setGroups reorders the list.
        return groupPosition;
    }

    /**
     * Draws one group: with children it shows a header that shows the child count and expands, and
     * with none it draws a product row with star, compare, swipe and click handling, like a child
     * row.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View groupView, ViewGroup parent) {
        final CartItem group = (CartItem) getGroup(groupPosition);
        if (groupView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            groupView = inflater.inflate(R.layout.row_type_product_parent, null);
        }
        groupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard((Activity) context);
                return false;
            }
        });

        SwipeRevealLayout swipeLayout = (SwipeRevealLayout) groupView.findViewById(R.id.swipe_layout);

        RelativeLayout rl_parent = groupView.findViewById(R.id.rl_parent);
        RelativeLayout rl_normal_parent = groupView.findViewById(R.id.rl_normal_parent);

        TextView tv_product_name_normal = groupView.findViewById(R.id.tv_product_name_normal);
        TextView tv_company_name_normal = groupView.findViewById(R.id.tv_company_name_normal);
        TextView tv_product_count_normal = groupView.findViewById(R.id.tv_product_count_normal);
        ImageView iv_product_normal = groupView.findViewById(R.id.iv_product_normal);

        TextView tv_expanded_text = groupView.findViewById(R.id.tv_expanded_text);
        ImageView iv_product_top_arrow = groupView.findViewById(R.id.iv_product_top_arrow);
        ImageView iv_product_arrow_normal = groupView.findViewById(R.id.iv_product_arrow_normal);

        CheckBox chk_star = groupView.findViewById(R.id.chk_star);
        CheckBox chk_compare_product = groupView.findViewById(R.id.chk_compare);
        TextView tv_product_name = groupView.findViewById(R.id.tv_product_name);
        TextView tv_company_name = groupView.findViewById(R.id.tv_company_name);
        ImageView iv_product = groupView.findViewById(R.id.iv_product);

        // Header mode: name from title, subtitle from brand, image from familyImageUrl, and the child count in
        // parentheses, for example "(3)".
        if (getChildrenCount(groupPosition) > 0) {
            swipeLayout.setVisibility(View.GONE);
            rl_normal_parent.setVisibility(View.VISIBLE);

            tv_product_name_normal.setTypeface(lightTypeface);
            tv_product_name_normal.setText(group.title);
            tv_company_name_normal.setTypeface(lightTypeface);

            if (!group.brand.isEmpty())
                tv_company_name_normal.setText(group.brand);
            else
                tv_company_name_normal.setText("");

            if (!group.familyImageUrl.isEmpty()) {
                try {
                    String str_url = URLEncoder.encode(group.familyImageUrl, "UTF-8").replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20");
                    Glide.with(context).load(str_url).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.product).into(iv_product_normal);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } else {
                Glide.with(context).clear(iv_product_normal);
            }

            tv_product_count_normal.setTypeface(lightTypeface);
            tv_product_count_normal.setVisibility(View.VISIBLE);
            tv_product_count_normal.setText("(" + String.valueOf(getChildrenCount(groupPosition)) + ")");

            // Expanded: shows "showing N" and, on a new line, the singular product string only
            // when N is 1. For example, 3 children give "showing 3" then the plural string. The
            // count label is hidden and the up arrow replaces the normal one.
            if (isExpanded) {
                tv_expanded_text.setTypeface(lightItalicTypeface);
                tv_expanded_text.setVisibility(View.VISIBLE);
                if (getChildrenCount(groupPosition) == 1) {
                    tv_expanded_text.setText(context.getString(R.string.showing) + " " + String.valueOf(getChildrenCount(groupPosition)) + "\n" + context.getString(R.string.product));
                } else {
                    tv_expanded_text.setText(context.getString(R.string.showing) + " " + String.valueOf(getChildrenCount(groupPosition)) + "\n" + context.getString(R.string.products));
                }
                iv_product_top_arrow.setVisibility(View.VISIBLE);
                iv_product_arrow_normal.setVisibility(View.GONE);

                tv_product_count_normal.setVisibility(View.GONE);
            } else {
                // INVISIBLE rather than GONE keeps the text's space in the layout, so the header
                // does not shift when it expands or collapses.
                tv_expanded_text.setVisibility(View.INVISIBLE);
                tv_expanded_text.setText("showing");
                iv_product_top_arrow.setVisibility(View.GONE);
                iv_product_arrow_normal.setVisibility(View.VISIBLE);

                tv_product_count_normal.setVisibility(View.VISIBLE);
            }
        } else {
            // Single-row mode: the group stands in for a product. It takes its title from productName,
            // its image from imageUrl, its swipe state from swipeOpen, its star from starred and its
            // compare tick from compared.
            swipeLayout.setVisibility(View.VISIBLE);
            rl_normal_parent.setVisibility(View.GONE);

            tv_product_name.setTypeface(lightTypeface);
            tv_product_name.setText(group.productName);
            tv_company_name.setTypeface(lightTypeface);
            // brand is set without an empty check here, so it must not be null.
            tv_company_name.setText(group.brand);
            chk_star.setChecked(group.starred);
            chk_compare_product.setChecked(group.compared);

            if (!group.imageUrl.isEmpty()) {
                try {
                    String str_url = URLEncoder.encode(group.imageUrl, "UTF-8").replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20");
                    Glide.with(context).load(str_url).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.product).into(iv_product);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } else {
                Glide.with(context).clear(iv_product);
            }

            // Same recycling reason as for children. swipeOpen holds the open state that is
            // reapplied at the end of this branch.
            swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
                @Override
                public void onClosed(SwipeRevealLayout _view) {
                    // Mutates the shared group in place; setting it back at the same index stores
                    // the same instance, so getGroupView reads the flag on the next redraw.
                    CartItem temp = group;
                    temp.swipeOpen = false;
                    groups.set(groupPosition, temp);
                }

                @Override
                public void onSlide(SwipeRevealLayout _view, float v) {
                    Utility.hideKeyboard((Activity) context);
                }

                @Override
                public void onOpened(SwipeRevealLayout _view) {
                    CartItem temp = group;
                    temp.swipeOpen = true;
                    groups.set(groupPosition, temp);
                }
            });

            rl_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // As with child rows, the whole list goes to AppData, and the group's
                    // quantity, productName and position go to the activity.
                    AppData.getInstance().productList = groups;
                    ((PurposeTypeProductsActivity) context).openProductDetails(group.quantity, group.productName, groupPosition);
                }
            });

            chk_star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same messages and Starred calls as for a variant, keyed by the group's
                    // quantity; unlike the child handler, AppData.starredVariant is not set here.
                    if (!group.starred) {
                        String str = tv_product_name.getText().toString() + " " + context.getResources().getString(R.string.star_added);
                        Prefs.putString(context, "name_product", str);

                        new Starred(context).addProduct(String.valueOf(group.quantity), (PurposeTypeProductsActivity) context);
                    } else {

                        String str = tv_product_name.getText().toString() + " " + context.getResources().getString(R.string.star_removed);
                        Prefs.putString(context, "removed_product", str);

                        new Starred(context).removeProduct(String.valueOf(group.quantity), (PurposeTypeProductsActivity) context);
                    }

                    AppData.getInstance().detail = group;

                    // Only groups whose kind equals "Product" (ignoring case) and whose
                    // quantity matches are flipped. A group with variants and the same quantity is
                    // left alone.
                    final boolean starred = !group.starred;
                    for (int i = 0; i < groups.size(); i++) {
                        CartItem temp = groups.get(i);
                        if (temp.kind.equalsIgnoreCase("Product")) {
                            if (group.quantity == temp.quantity) {
                                temp.starred = starred;
                                groups.set(i, temp);
                            }
                        }
                    }

                }
            });

            chk_star.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                }
            });

            // Same status handling as for child rows, but the flag kept in the model is compared.
            chk_compare_product.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The status string decides the message; Added and Removed show a tooltip
                        // with the product name in bold, with the flag true for Added and false
                        // for Removed.
                        String result = Utility.toggleCompareProduct(context, group.compared, group.quantity);

                        if (result.equalsIgnoreCase("Added")) {
                            String str_1 = tv_product_name.getText().toString() + " " + context.getResources().getString(R.string.compare_added);
                            SpannableString spanner = new SpannableString(str_1);
                            spanner.setSpan(new StyleSpan(Typeface.BOLD), 0, tv_product_name.getText().toString().length(), 10);
                            ((PurposeTypeProductsActivity) context).showTooltip(spanner, "compare", true);
                        } else if (result.equalsIgnoreCase("Removed")) {
                            String str_1 = tv_product_name.getText().toString() + " " + context.getResources().getString(R.string.compare_removed);
                            SpannableString spanner = new SpannableString(str_1);
                            spanner.setSpan(new StyleSpan(Typeface.BOLD), 0, tv_product_name.getText().toString().length(), 10);
                            ((PurposeTypeProductsActivity) context).showTooltip(spanner, "compare", false);
                        } else {
                            // Unrecognised status: the tick is cleared and no compared flag
                            // changes.
                            chk_compare_product.setChecked(false);
                            return;
                        }

                        if (!result.equalsIgnoreCase("Exceeded")) {
                            // Flips compared on every group of kind "Product" with the same
                            // quantity, using the value negated before the loop, so the clicked
                            // group and any duplicates match.
                            final boolean compared = !group.compared;
                            for (int i = 0; i < groups.size(); i++) {
                                CartItem temp = groups.get(i);
                                if (temp.kind.equalsIgnoreCase("Product")) {
                                    if (group.quantity == temp.quantity) {
                                        temp.compared = compared;
                                        groups.set(i, temp);
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                }
            });

            // Reapplies the stored swipe state from swipeOpen, with animation.
            if (group.swipeOpen) {
                swipeLayout.open(true);
            } else {
                swipeLayout.close(true);
            }
        }

        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they are not stable across setGroups.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child rows take clicks and selection from the list view.
        return true;
    }

}
