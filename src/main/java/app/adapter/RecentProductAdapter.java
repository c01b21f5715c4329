/*
 * Feeds an ExpandableListView from the shared groups list of CartItem entries. A group with
 * ProductVariant children renders as a collapsible header, and a group with none renders as one
 * swipeable product row. Both kinds load images through Glide after re-escaping the URL, and keep
 * their swipe position in a swipeOpen flag on the model so it survives view recycling. Star and
 * compare clicks call Starred or Utility, then set the same flag on every entry with the same
 * quantity across groups, so copies in other groups agree. Row clicks put groups into AppData
 * before calling RecentlyAddedActivity, and these casts need the context to be that activity.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.RecentlyAddedActivity;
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
import java.util.Objects;

/*****
 * Expandable list of recently added products. A group with children shows a
 * collapsible header; a group without children is shown as a swipeable product row.
 * *****/

public class RecentProductAdapter extends BaseExpandableListAdapter {
    /**
     * Both typefaces are created once in the constructor and reused by every bind of both row
     * kinds.
     */
    Typeface lightFont;
    Typeface lightItalicFont;
    private Context context;
    /**
     * The constructor and setGroups keep the caller's list itself, the row click handlers hand
     * this same list to AppData, and the star, compare and swipe handlers change its entries in
     * place.
     */
    public ArrayList<CartItem> groups = new ArrayList<>();

    public RecentProductAdapter(Context context, ArrayList<CartItem> groups) {
        this.context = context;
        this.groups = groups;
        Typeface.createFromAsset(context.getAssets(), "Font/Roboto-Bold.ttf");
        lightFont = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-Light.ttf");
        lightItalicFont = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-LightItalic.ttf");
    }

    /**
     * Replaces the list and redraws; open swipe and star or compare state lives on the models, so
     * it comes back with them.
     */
    public void setGroups(ArrayList<CartItem> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Any failure here, such as an out-of-range position, is logged to Crashlytics and a new
        // empty ProductVariant is returned instead of throwing.
        try {
            return this.groups.get(groupPosition).variants.get(childPosition);
        } catch (Exception e1) {
            e1.printStackTrace();
            Crashlytics.logException(e1);
            return new ProductVariant();
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within one group, so they repeat from group to group.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // child and group are final so the listeners set below can capture them; each bind
        // replaces those listeners, so a recycled row never acts on the item it showed before.
        final ProductVariant child = (ProductVariant) getChild(groupPosition, childPosition);
        final CartItem group = groups.get(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_recent_product_child, null);
        }
        // Hides the keyboard on any touch of the row; returning false leaves the event unconsumed,
        // so clicks and swipes still reach the row.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard((Activity) context);
                return false;
            }
        });

        final TextView productNameTxt = (TextView) convertView.findViewById(R.id.tv_product_name);
        TextView companyTxt = (TextView) convertView.findViewById(R.id.tv_company_name);
        final ImageView productIcon = (ImageView) convertView.findViewById(R.id.iv_product);
        RelativeLayout childlayout = (RelativeLayout) convertView.findViewById(R.id.rl_child);
        final SwipeRevealLayout swipeLayout = (SwipeRevealLayout) convertView.findViewById(R.id.swipe_layout);
        final TextView dateTxt = (TextView) convertView.findViewById(R.id.tv_recent_date);
        final CheckBox starIcon = (CheckBox) convertView.findViewById(R.id.chk_star);
        final CheckBox compareIcon = (CheckBox) convertView.findViewById(R.id.chk_compare);
        productNameTxt.setTypeface(lightFont);
        dateTxt.setTypeface(lightFont);
        companyTxt.setTypeface(lightFont);
        starIcon.setChecked(child.starred);
        productNameTxt.setText(child.label);
        compareIcon.setChecked(child.compared);
        // An empty value clears the text explicitly, so a recycled row does not keep the previous
        // company name.
        if (!child.value.isEmpty()) {
            companyTxt.setText(child.value);
        } else {
            companyTxt.setText("");
        }

        if (!child.imageUrl.isEmpty()) {
            try {
                // Encodes the whole URL, then turns the escapes for : / ? = & back into characters
                // and + into %20, leaving all other characters escaped. Example: a path ending in
                // "a b.png" becomes "a%20b.png" while the scheme and slashes stay. An existing
                // "%20" encodes to "%2520", and replacing %25 with % brings it back to "%20"; a
                // literal + stays as %2B.
                Glide.with(context)
                        .load(URLEncoder.encode(child.imageUrl, "UTF-8").replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20"))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.product)
                        .into(productIcon);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        } else {
            // A recycled row drops the previous product's image; clearing shows the placeholder.
            Glide.with(context).clear(productIcon);
        }
        dateTxt.setText(Utility.formatDate(child.date));
        // The swipe callbacks store the row's state in child.swipeOpen and write the variant back
        // into its group. That lets the state outlive view recycling, and the end of this method
        // restores it from that flag.
        swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeRevealLayout v) {
                child.swipeOpen = false;
                ArrayList<ProductVariant> typelist = group.variants;
                typelist.set(childPosition, child);
                group.variants = typelist;
                groups.set(groupPosition, group);
            }

            @Override
            public void onSlide(SwipeRevealLayout v, float newSlidePosition) {
                // Any slide of the swipe layout also dismisses the keyboard.
                Utility.hideKeyboard((Activity) context);
            }

            @Override
            public void onOpened(SwipeRevealLayout v) {
                child.swipeOpen = true;
                ArrayList<ProductVariant> typelist = group.variants;
                typelist.set(childPosition, child);
                group.variants = typelist;
                groups.set(groupPosition, group);
            }
        });
        childlayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the variant's quantity and label plus the group position; the cast needs
                // the context to be a RecentlyAddedActivity.
                AppData.getInstance().productList = groups;
                ((RecentlyAddedActivity) context).openProductDetails(child.quantity, child.label, groupPosition);

            }
        });

        starIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Branches on the state before the click: not starred adds to Starred, starred
                // removes. The message is saved under a different Prefs key in each case.
                if (!child.starred) {
                    String message = productNameTxt.getText().toString() + " " + context.getResources().getString(R.string.star_added);
                    Prefs.putString(context, "name_product", message);
                    new Starred(context).addProduct(String.valueOf(child.quantity), (RecentlyAddedActivity) context);
                } else {
                    String message = productNameTxt.getText().toString() + " " + context.getResources().getString(R.string.star_removed);
                    Prefs.putString(context, "removed_product", message);
                    new Starred(context).removeProduct(String.valueOf(child.quantity), (RecentlyAddedActivity) context);
                }
                // The clicked variant and its group are recorded in AppData after the Starred
                // call.
                AppData.getInstance().starredVariant = child;
                AppData.getInstance().detail = group;
                // Update every entry of the same product in all groups, this one included
                final boolean starred = !child.starred;
                for (int i = 0; i < groups.size(); i++) {
                    CartItem detail = groups.get(i);
                    ArrayList<ProductVariant> typeList = groups.get(i).variants;
                    for (int k = 0; k < typeList.size(); k++) {
                        ProductVariant set = typeList.get(k);
                        // Matches by quantity with Objects.equals, so equal ids held by different
                        // variants count as the same product.
                        if (Objects.equals(set.quantity, child.quantity)) {
                            set.starred = starred;
                            typeList.set(k, set);
                        }
                        detail.variants = typeList;
                    }
                    // The loop changes only model flags; this handler does not call
                    // notifyDataSetChanged, so other rows show the new state when they are next
                    // bound.
                    groups.set(i, detail);
                }
            }
        });

        compareIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // toggleCompareProduct gets the current compared flag and the quantity, and
                    // its result picks the branch: Added or Removed shows a tooltip, anything else
                    // unchecks the box and returns before the model is touched.
                    String result = Utility.toggleCompareProduct(context, child.compared, child.quantity);
                    if (result.equalsIgnoreCase("Added")) {
                        String message = productNameTxt.getText().toString() + " " + context.getResources().getString(R.string.compare_added);
                        SpannableString styledMessage = new SpannableString(message);
                        // Bolds only the product name: the span runs from 0 to the name's length,
                        // so for a 9-character name, characters 0 to 8 are bold and the appended
                        // text is not.
                        styledMessage.setSpan(new StyleSpan(Typeface.BOLD), 0, productNameTxt.getText().toString().length(), 10);
                        ((RecentlyAddedActivity) context).showTooltip(styledMessage, "compare", true);
                    } else if (result.equalsIgnoreCase("Removed")) {
                        String message = productNameTxt.getText().toString() + " " + context.getResources().getString(R.string.compare_removed);
                        SpannableString styledMessage = new SpannableString(message);
                        styledMessage.setSpan(new StyleSpan(Typeface.BOLD), 0, productNameTxt.getText().toString().length(), 10);
                        ((RecentlyAddedActivity) context).showTooltip(styledMessage, "compare", false);
                    } else {
                        // Any other result leaves the model unchanged and forces the box
                        // unchecked.
                        compareIcon.setChecked(false);
                        return;
                    }
                    if (!result.equalsIgnoreCase("Exceeded")) {
                        // Update every entry of the same product in all groups, this one included
                        final boolean compared = !child.compared;
                        for (int i = 0; i < groups.size(); i++) {
                            CartItem detail = groups.get(i);
                            ArrayList<ProductVariant> typeList = groups.get(i).variants;
                            for (int k = 0; k < typeList.size(); k++) {
                                ProductVariant set = typeList.get(k);
                                if (Objects.equals(set.quantity, child.quantity)) {
                                    set.compared = compared;
                                    typeList.set(k, set);
                                }
                                detail.variants = typeList;
                            }
                            groups.set(i, detail);
                        }
                    }
                } catch (Exception e) {
                    // Any exception in this handler is logged to Crashlytics and not rethrown.
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });
        // Restores the swipe position on every bind. A swipeOpen child gets open(true), the
        // state whose onOpened callback sets swipeOpen to true; otherwise close(true).
        if (child.swipeOpen == true) {
            swipeLayout.open(true);
        } else {
            swipeLayout.close(true);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Needs every group's variants list to be non-null; this size is also what getGroupView
        // uses to choose between a header and a product row.
        return this.groups.get(groupPosition).variants.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        // Both row kinds come from one layout; each branch below shows one of swipeLayout and
        // groupLay and hides the other, which also resets a recycled view that last showed the
        // other kind.
        final CartItem group = (CartItem) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.row_recent_product_parent, null);
        }

        convertView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard((Activity) context);
                return false;
            }
        });
        final SwipeRevealLayout swipeLayout = (SwipeRevealLayout) convertView.findViewById(R.id.swipe_layout);
        RelativeLayout parentLay = (RelativeLayout) convertView.findViewById(R.id.rl_parent);
        RelativeLayout groupLay = (RelativeLayout) convertView.findViewById(R.id.rl_normal_parent);
        final TextView productNameTxt2 = (TextView) convertView.findViewById(R.id.tv_product_name_normal);
        final TextView companyTxt2 = (TextView) convertView.findViewById(R.id.tv_company_name_normal);
        final TextView quantity_txt = (TextView) convertView.findViewById(R.id.tv_product_count_normal);
        final TextView dateTxt = (TextView) convertView.findViewById(R.id.tv_recent_date);
        final TextView dateTxt2 = (TextView) convertView.findViewById(R.id.tv_recent_dates);
        final ImageView iconTop = (ImageView) convertView.findViewById(R.id.iv_product_top_arrow);
        final ImageView iconNormal2 = (ImageView) convertView.findViewById(R.id.iv_product_arrow_normal);
        final TextView productNameTxt = (TextView) convertView.findViewById(R.id.tv_product_name);
        final ImageView productIcon2 = (ImageView) convertView.findViewById(R.id.iv_product_normal);
        final TextView companyTxt = (TextView) convertView.findViewById(R.id.tv_company_name);
        final ImageView productIcon = (ImageView) convertView.findViewById(R.id.iv_product);
        final CheckBox starIcon = (CheckBox) convertView.findViewById(R.id.chk_star);
        final CheckBox compareIcon = (CheckBox) convertView.findViewById(R.id.chk_compare);

        // One or more variants makes a header; zero variants makes a product row built from the
        // group itself.
        if (getChildrenCount(groupPosition) > 0) {
            swipeLayout.setVisibility(View.GONE);
            groupLay.setVisibility(View.VISIBLE);
            productNameTxt2.setTypeface(lightFont);
            // Headers show title, while product rows show productName.
            productNameTxt2.setText(group.title);
            companyTxt2.setTypeface(lightFont);
            if (!group.brand.isEmpty()) {
                companyTxt2.setText(group.brand);
            } else {
                companyTxt2.setText("");
            }

            if (!group.familyImageUrl.isEmpty()) {
                try {
                    Glide.with(context)
                            .load(URLEncoder.encode(group.familyImageUrl, "UTF-8").replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20"))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.product)
                            .into(productIcon2);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } else {
                Glide.with(context).clear(productIcon2);
            }

            // The count is the variant number in parentheses, so 3 variants show "(3)". It is made
            // visible here and hidden again below when expanded, so it shows only while the group
            // is collapsed.
            quantity_txt.setTypeface(lightFont);
            quantity_txt.setVisibility(View.VISIBLE);
            quantity_txt.setText("(" + String.valueOf(getChildrenCount(groupPosition)) + ")");
            // Only the typeface of dateTxt2 is set; this branch gives it no text.
            dateTxt2.setTypeface(lightItalicFont);
            // isExpanded swaps the two arrow images: iconTop while expanded, iconNormal2 while
            // collapsed.
            if (isExpanded) {
                iconTop.setVisibility(View.VISIBLE);
                iconNormal2.setVisibility(View.GONE);
                quantity_txt.setVisibility(View.GONE);
            } else {
                iconTop.setVisibility(View.GONE);
                iconNormal2.setVisibility(View.VISIBLE);
                quantity_txt.setVisibility(View.VISIBLE);
            }
        } else {
            swipeLayout.setVisibility(View.VISIBLE);
            groupLay.setVisibility(View.GONE);
            productNameTxt.setTypeface(lightFont);
            companyTxt.setTypeface(lightFont);

            dateTxt.setTypeface(lightItalicFont);
            productNameTxt.setText(group.productName);
            companyTxt.setText(group.brand);
            dateTxt.setText(Utility.formatDate(group.date));
            // Both checkboxes take their state from the group on each bind, so a recycled row
            // matches this group.
            compareIcon.setChecked(group.compared);
            starIcon.setChecked(group.starred);
            if (!group.imageUrl.isEmpty()) {
                try {
                    Glide.with(context)
                            .load(URLEncoder.encode(group.imageUrl, "UTF-8").replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20"))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.product)
                            .into(productIcon);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } else {
                Glide.with(context).clear(productIcon);
            }

            // For a single-product group, the swipe state is kept in group.swipeOpen instead of a
            // variant's swipeOpen flag.
            swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
                @Override
                public void onClosed(SwipeRevealLayout v) {
                    group.swipeOpen = false;
                    groups.set(groupPosition, group);
                }

                @Override
                public void onSlide(SwipeRevealLayout v, float newSlidePosition) {
                    Utility.hideKeyboard((Activity) context);
                }

                @Override
                public void onOpened(SwipeRevealLayout v) {
                    group.swipeOpen = true;
                    groups.set(groupPosition, group);
                }
            });

            // Opens details with the group's own quantity and productName. This needs context to be a
            // RecentlyAddedActivity.
            parentLay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppData.getInstance().productList = groups;
                    ((RecentlyAddedActivity) context).openProductDetails(group.quantity, group.productName, groupPosition);
                }
            });

            starIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Same flow as the child star handler, but the name, quantity and Prefs
                    // message come from the group, and only AppData.detail is set afterwards.
                    if (!group.starred) {
                        String message = productNameTxt.getText().toString() + " " + context.getResources().getString(R.string.star_added);
                        Prefs.putString(context, "name_product", message);
                        new Starred(context).addProduct(String.valueOf(group.quantity), (RecentlyAddedActivity) context);
                    } else {
                        String message = productNameTxt.getText().toString() + " " + context.getResources().getString(R.string.star_removed);
                        Prefs.putString(context, "removed_product", message);
                        new Starred(context).removeProduct(String.valueOf(group.quantity), (RecentlyAddedActivity) context);
                    }
                    AppData.getInstance().detail = group;
                    // Update every product row with the same product, this one included
                    final boolean starred = !group.starred;
                    for (int i = 0; i < groups.size(); i++) {
                        CartItem set = groups.get(i);
                        // Only groups whose kind is "Product", in any case, are updated, so
                        // header groups are skipped. Matching is by quantity value.
                        if (set.kind.equalsIgnoreCase("Product")) {
                            if (Objects.equals(set.quantity, group.quantity)) {
                                set.starred = starred;
                                groups.set(i, set);
                            }
                        }
                    }
                }
            });

            compareIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Same result handling as the child compare handler: only Added or Removed
                        // reach the loop, which sets compared on Product groups with the same
                        // quantity.
                        String result = Utility.toggleCompareProduct(context, group.compared, group.quantity);
                        if (result.equalsIgnoreCase("Added")) {
                            String message = productNameTxt.getText().toString() + " " + context.getResources().getString(R.string.compare_added);
                            SpannableString styledMessage = new SpannableString(message);
                            styledMessage.setSpan(new StyleSpan(Typeface.BOLD), 0, productNameTxt.getText().toString().length(), 10);
                            ((RecentlyAddedActivity) context).showTooltip(styledMessage, "compare", true);
                        } else if (result.equalsIgnoreCase("Removed")) {
                            String message = productNameTxt.getText().toString() + " " + context.getResources().getString(R.string.compare_removed);
                            SpannableString styledMessage = new SpannableString(message);
                            styledMessage.setSpan(new StyleSpan(Typeface.BOLD), 0, productNameTxt.getText().toString().length(), 10);
                            ((RecentlyAddedActivity) context).showTooltip(styledMessage, "compare", false);
                        } else {
                            compareIcon.setChecked(false);
                            return;
                        }
                        if (!result.equalsIgnoreCase("Exceeded")) {
                            // Update every product row with the same product, this one included
                            final boolean compared = !group.compared;
                            for (int i = 0; i < groups.size(); i++) {
                                CartItem set = groups.get(i);
                                if (set.kind.equalsIgnoreCase("Product")) {
                                    if (Objects.equals(set.quantity, group.quantity)) {
                                        set.compared = compared;
                                        groups.set(i, set);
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

            // Restores the swipe position from swipeOpen, using the same pairing as the callbacks
            // above: open(true) when the flag is true.
            if (group.swipeOpen) {
                swipeLayout.open(true);
            } else {
                swipeLayout.close(true);
            }
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they are not stable across setGroups.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list treat child rows as selectable; clicks are still handled by
        // the listeners set in getChildView.
        return true;
    }
}
