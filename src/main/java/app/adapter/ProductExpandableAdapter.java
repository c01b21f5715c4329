/*
 * Binds a list of CartItem groups to an expandable list. A group with variants shows a summary
 * header with a count and expands to one child row per variant. A group with no variants shows as
 * a single swipeable product row with star and compare boxes. Every row bolds the search query,
 * loads its image with Glide and wires click handlers. These handlers branch on sourceMode to call
 * back into BrandDetailActivity or SearchResultsActivity, flip starred, compared and swipeOpen
 * flags in place on the shared groups list, and hand that same list to AppData before opening
 * product details. The context must be an Activity of the matching type, since listeners cast it.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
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
import com.app.nsfsport.activities.BrandDetailActivity;
import com.app.nsfsport.activities.SearchResultsActivity;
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
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The adapter keeps the list reference it is given, so the flag changes made by the row handlers
 * land in the caller's list objects and in whatever AppData was handed.
 */
public class ProductExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * Used for inflating rows, reading string resources and fonts, starting Glide loads, and cast
     * to Activity, BrandDetailActivity or SearchResultsActivity inside the listeners.
     */
    private Context context;
    /**
     * After each swipe row restores its own stored swipeOpen state, a true swipeEnabled makes
     * swipeOpened force every such row open or closed instead.
     */
    private boolean swipeOpened, swipeEnabled;
    /**
     * Created once in the constructor and reused for every bound row instead of loading the font
     * assets per bind.
     */
    Typeface lightTypeface, lightItalicTypeface;
    /**
     * Passed to highlightMatch for every title; null or an empty string leaves all titles
     * unbolded.
     */
    String query = "";
    public ArrayList<CartItem> groups;
    /**
     * 0 routes clicks and tooltips to BrandDetailActivity; any other value routes them to
     * SearchResultsActivity and also sets the "HandleResult" preference before opening details.
     */
    int sourceMode = 0;

    /**
     * Stores the flags and query as given and loads the fonts; nothing is inflated until the list
     * asks for rows.
     */
    public ProductExpandableAdapter(Context context, ArrayList<CartItem> groups, boolean swipeOpened, boolean swipeEnabled, String query, int sourceMode) {
        this.context = context;
        this.groups = groups;
        this.swipeOpened = swipeOpened;
        this.swipeEnabled = swipeEnabled;
        this.query = query;
        this.sourceMode = sourceMode;
        // Reads the fonts from the app's assets folder under "Font/", so each name here must exist
        // there.
        Typeface mediumTypeface = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-Bold.ttf");
        lightTypeface = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-Light.ttf");
        lightItalicTypeface = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-LightItalic.ttf");
    }


    // Highlight the occurrences of the search query in bold, ignoring case and diacritics
    public static CharSequence highlightMatch(String query, String in) {
        // A null or empty query returns the text unchanged, with no spans.
        if (query != null && !query.equalsIgnoreCase("")) {
            // Diacritics are stripped from both the text being searched and the query. For
            // example, "Café Latte" becomes "cafe latte", so the query "cafe" or "café" matches at
            // 0..4 and "Café" is bolded in the original text.
            String stripped = Normalizer.normalize(in, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            // Both strings are decomposed and stripped the same way and then lowercased, so the
            // match ignores case and accents, and the indexes found here are applied to the
            // original string as span positions.
            String strLC = stripped.toLowerCase();
            String queryLC = Normalizer.normalize(query, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();

            // The first match decides whether a Spannable is built at all; no match returns the
            // plain input.
            int index = strLC.indexOf(queryLC);
            if (index < 0) {
                return in;
            } else {
                Spannable spannable = new SpannableString(in);
                while (index >= 0) {
                    // Clamps the start so setSpan never receives an index past the end of the
                    // original text.
                    index = Math.min(index, in.length());
                    // The span covers the query's length from the match start, clamped to the text
                    // end. For "Café Latte Café" and query "caf", the first match bolds 0..3, the
                    // next search from 3 finds 11 and bolds 11..14, and the search from 14 returns
                    // -1 and ends the loop.
                    int indexMax = Math.min(index + query.length(), in.length());
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), index, indexMax, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Searching again from the end of the previous span means matches never
                    // overlap; "aa" in "aaaa" bolds 0..2 and 2..4 only.
                    index = strLC.indexOf(queryLC, indexMax);
                }
                return spannable;
            }
        } else
            return in;
    }

    /**
     * Replaces the list reference and notifies the view so both group and child rows are rebuilt
     * from the new data.
     */
    public void setGroups(ArrayList<CartItem> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are the group's variants list; an out-of-range position throws from
        // ArrayList.get.
        return groups.get(groupPosition).variants.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the child position, so it is unique within one group but repeats across
        // groups.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Both objects are captured by the listeners below. The listeners are set again on every
        // bind, so a recycled row never keeps the handlers of the product it showed before.
        final ProductVariant vDetails = (ProductVariant) getChild(groupPosition, childPosition);
        final CartItem detail = groups.get(groupPosition);

        View row_type_child = convertView;

        //CHECK IF CONVERTVIEW IS NULL
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //INFLATE CONVERTVIEW IF NULL
            row_type_child = inflater.inflate(R.layout.row_type_product_child, null);
        }
        // Returning false leaves the touch unconsumed, so swiping and the click listeners on the
        // inner views still receive it.
        row_type_child.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hide the keyboard when the row is touched
                Utility.hideKeyboard((Activity) context);
                return false;
            }
        });
        final TextView product_name = (TextView) row_type_child.findViewById(R.id.tv_product_name);
        final TextView brand_name = (TextView) row_type_child.findViewById(R.id.tv_company_name);

        ImageView iv_product = (ImageView) row_type_child.findViewById(R.id.iv_product);

        SwipeRevealLayout swipeLayout = (SwipeRevealLayout) row_type_child.findViewById(R.id.swipe_layout);
        RelativeLayout swipeChild = (RelativeLayout) row_type_child.findViewById(R.id.rl_child);

        final CheckBox check_box_star = (CheckBox) row_type_child.findViewById(R.id.chk_star);
        final CheckBox check_box_compare = (CheckBox) row_type_child.findViewById(R.id.chk_compare);


        product_name.setTypeface(lightTypeface);

        // Highlight the search query

        product_name.setText(highlightMatch(query, vDetails.label));

        brand_name.setTypeface(lightTypeface);

        // Checkbox states come from the variant's flags on every bind, because a recycled row
        // would otherwise show the previous product's checks.
        check_box_star.setChecked(vDetails.starred);
        check_box_compare.setChecked(vDetails.compared);

        // Setting an empty string explicitly clears text left by a recycled row; value must not be
        // null here, as isEmpty is called on it.
        if (!vDetails.value.isEmpty()) {
            brand_name.setText(vDetails.value);
        } else {
            brand_name.setText("");
        }

        // An empty URL skips loading. A non-empty one is encoded and loaded without disk caching
        // and with the product drawable as placeholder.
        if (!vDetails.imageUrl.isEmpty()) {
            try {
                // URLEncoder escapes ':' and '/' and turns spaces into '+'. The replaces restore
                // ':', '/', the query string's '?', '=' and '&' and the '%' of escapes already in
                // the URL, and turn '+' into "%20". For example, "img/a b.png" becomes
                // "img%2Fa+b.png" and then "img/a%20b.png". A literal '+' was already encoded as
                // "%2B", so it is unaffected.
                Glide.with(context).load(URLEncoder.encode(vDetails.imageUrl, "UTF-8").replace("%3A", ":")
                        .replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20"))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.product)
                        .into(iv_product);
            } catch (Exception e) {
                // Encoding or load-setup errors are printed and logged to Crashlytics, and the
                // rest of the row is still bound.
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        } else {
            // A recycled row drops the previous product's image; clearing shows the placeholder.
            Glide.with(context).clear(iv_product);
        }

        // The listener is replaced on each bind so swipe events update the variant now shown in
        // this row.
        swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeRevealLayout view) {
                // The swipe state is kept on the variant (false here, true in onOpened) and
                // written back into groups, so a recycled row can restore it below.
                vDetails.swipeOpen = false;
                // vDetails is the object already held at this slot of detail.variants, so the flag
                // change is visible through groups at once; the set calls put that same object
                // back in its slot.
                ArrayList<ProductVariant> variantNew = detail.variants;
                variantNew.set(childPosition, vDetails);
                detail.variants = variantNew;
                groups.set(groupPosition, detail);
            }

            @Override
            public void onSlide(SwipeRevealLayout view, float slideOffset) {
                // Any slide movement closes the soft keyboard, as a touch on the row does.
                Utility.hideKeyboard((Activity) context);
            }

            @Override
            public void onOpened(SwipeRevealLayout view) {
                vDetails.swipeOpen = true;
                ArrayList<ProductVariant> variantNew = detail.variants;
                variantNew.set(childPosition, vDetails);
                detail.variants = variantNew;
                groups.set(groupPosition, detail);
            }
        });
        // Tapping the row content opens product details for this variant, passing its quantity,
        // label and the group position.
        swipeChild.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cast must match the hosting activity: sourceMode 0 requires
                // BrandDetailActivity, any other value SearchResultsActivity, or the click throws
                // ClassCastException.
                if (sourceMode == 0) {
                    // opened from brand details
                    AppData.getInstance().productList = groups;
                    ((BrandDetailActivity) context).openProductDetails(vDetails.quantity, vDetails.label, groupPosition);
                } else {
                    // search was performed
                    Prefs.putString(context, "HandleResult", "Y");
                    // The list is published to AppData before openProductDetails, so the details
                    // screen sees the same objects, including flags changed in this adapter.
                    AppData.getInstance().productList = groups;
                    ((SearchResultsActivity) context).openProductDetails(vDetails.quantity, vDetails.label, groupPosition);
                }
            }
        });

        // Adds or removes the star for this variant's quantity through Starred, saves a message
        // text in preferences, then mirrors the new state into every matching variant in groups.
        check_box_star.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // opened from brand details
                if (sourceMode == 0) {
                    // The decision uses vDetails.starred before the loop below changes it. The
                    // message stored under "removed_product" or "name_product" is the displayed
                    // name followed by the star string.
                    if (vDetails.starred) {
                        // product has been Starred
                        String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.star_removed);
                        // The quantity is passed as a string to Starred together with the hosting
                        // activity, which is cast the same way as for opening details.
                        Prefs.putString(context, "removed_product", text);
                        Starred starRemove = new Starred(context);
                        starRemove.removeProduct(String.valueOf(vDetails.quantity), (BrandDetailActivity) context);
                    } else {
                        // product has not been Starred
                        String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.star_added);
                        Prefs.putString(context, "name_product", text);
                        Starred star = new Starred(context);
                        star.addProduct(String.valueOf(vDetails.quantity), (BrandDetailActivity) context);
                    }
                } else {
                    // search was performed
                    if (vDetails.starred) {
                        // product has been Starred
                        String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.star_removed);
                        Prefs.putString(context, "removed_product", text);

                        Starred starRemove = new Starred(context);
                        starRemove.removeProduct(String.valueOf(vDetails.quantity), (SearchResultsActivity) context);
                    } else {
                        // product has not been Starred
                        String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.star_added);
                        Prefs.putString(context, "name_product", text);

                        Starred star = new Starred(context);
                        star.addProduct(String.valueOf(vDetails.quantity), (SearchResultsActivity) context);
                    }
                }
                // remember the toggled product and its group
                AppData.getInstance().starredVariant = vDetails;
                AppData.getInstance().detail = detail;
                // toggle the star on every row showing this product, this one included
                final boolean starred = !vDetails.starred;
                // The new value is computed once before the loop, because vDetails itself is among
                // the variants changed. For example, with starred true, starred becomes false and
                // every variant whose quantity equals this one, in any group, is set to false,
                // including vDetails.
                for (int i = 0; i < groups.size(); i++) {
                    CartItem categories = groups.get(i);
                    ArrayList<ProductVariant> variants = groups.get(i).variants;
                    for (int j = 0; j < variants.size(); j++) {

                        ProductVariant variant = variants.get(j);
                        // Objects.equals compares quantity values and also matches when both are
                        // null.
                        if (Objects.equals(variant.quantity, vDetails.quantity)) {
                            variant.starred = starred;
                            variants.set(j, variant);
                        }
                        // categories.variants already is this list, so the assignment and the set
                        // below leave the same objects in place.
                        categories.variants = variants;
                    }
                    groups.set(i, categories);
                }
            }
        });

        // Toggles the comparison through Utility and, on success, shows a tooltip naming the
        // product and flips compared on every variant with the same quantity.
        check_box_compare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The current compared flag is passed in, and the returned string is compared
                    // case-insensitively against "Added" and "Removed".
                    String result = Utility.toggleCompareProduct(context, vDetails.compared, vDetails.quantity);
                    // "Added" shows the tooltip with true and "Removed" with false; any other
                    // result unchecks the box and returns before any flag is changed.
                    if (result.equalsIgnoreCase("Added")) {
                        // opened from brand details
                        if (sourceMode == 0) {
                            String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.compare_added);
                            SpannableString str = new SpannableString(text);
                            // Only the product name part is bolded. With the name "Shoe", the span
                            // runs 0..4 and the appended compare string stays plain.
                            str.setSpan(new StyleSpan(Typeface.BOLD), 0, product_name.getText().toString().length(), 10);
                            ((BrandDetailActivity) context).showToolTip(str, "compare", true);
                        } else {
                            // search was performed
                            String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.compare_added);
                            SpannableString str = new SpannableString(text);
                            str.setSpan(new StyleSpan(Typeface.BOLD), 0, product_name.getText().toString().length(), 10);
                            ((SearchResultsActivity) context).showToolTip(str, "compare", true);
                        }
                    } else if (result.equalsIgnoreCase("Removed")) {
                        // Comparison Removed
                        // opened from brand details
                        if (sourceMode == 0) {
                            String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.compare_removed);
                            SpannableString str = new SpannableString(text);
                            str.setSpan(new StyleSpan(Typeface.BOLD), 0, product_name.getText().toString().length(), 10);
                            ((BrandDetailActivity) context).showToolTip(str, "compare", false);
                        } else {
                            // search was performed
                            String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.compare_removed);
                            SpannableString str = new SpannableString(text);
                            str.setSpan(new StyleSpan(Typeface.BOLD), 0, product_name.getText().toString().length(), 10);
                            ((SearchResultsActivity) context).showToolTip(str, "compare", false);
                        }
                    } else {
                        // product could not be added to the comparison, undo the check
                        check_box_compare.setChecked(false);
                        // The model's compared flag is untouched here, so the next bind sets the
                        // box from the unchanged vDetails.compared.
                        return;
                    }
                    if (!result.equalsIgnoreCase("Exceeded")) {
                        // Computed once before the loop for the same reason as starred: vDetails
                        // is updated inside it, and reading its flag per variant would flip later
                        // matches back.
                        final boolean compared = !vDetails.compared;
                        for (int i = 0; i < groups.size(); i++) {
                            CartItem categories = groups.get(i);
                            ArrayList<ProductVariant> variants = groups.get(i).variants;
                            for (int j = 0; j < variants.size(); j++) {
                                ProductVariant variant = variants.get(j);
                                if (Objects.equals(variant.quantity, vDetails.quantity)) {
                                    variant.compared = compared;
                                    variants.set(j, variant);
                                }
                                categories.variants = variants;
                            }
                            groups.set(i, categories);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the toggle or the tooltip is printed and logged, and the
                    // click is otherwise dropped.
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        // Restores the swipe position saved on the variant by the listener, so a recycled row
        // shows its own product's state.
        if (vDetails.swipeOpen) {
            swipeLayout.open(true);
        } else {
            swipeLayout.close(true);
        }

        // When swipeEnabled is set, this runs after the stored state and so decides the final
        // position.
        if (swipeEnabled) {
            if (swipeOpened) {
                swipeLayout.open(true);
            } else {
                swipeLayout.close(true);
            }
        }

        return row_type_child;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the size of the variants list, which must not be null for any group;
        // 0 makes getGroupView show the single-product layout.
        return groups.get(groupPosition).variants.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the CartItem itself, and getGroupView casts it back.
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // One list entry per group; setGroups changes what this returns.
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The id is the position, matching getChildId's use of positions.
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // detail is captured by the listeners of the single-product layout, which write flags back
        // into groups.
        final CartItem detail = (CartItem) getGroup(groupPosition);

        View row_type_parent = convertView;

        //CHECK IF CONVERTVIEW IS NULL
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //INFLATE CONVERTVIEW IF NULL
            row_type_parent = inflater.inflate(R.layout.row_type_product_parent, null);
        }
        // Returns false so the event continues to the row's swipe and click handling, as in the
        // child row.
        row_type_parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hide the keyboard when the row is touched
                Utility.hideKeyboard((Activity) context);
                return false;
            }
        });
        // Each inflated parent row holds both layouts, the swipe row and the summary row, and only
        // visibility decides which one shows, so both must be reset on every bind.
        SwipeRevealLayout swipeLayout = (SwipeRevealLayout) row_type_parent.findViewById(R.id.swipe_layout);
        RelativeLayout groupParent = (RelativeLayout) row_type_parent.findViewById(R.id.rl_parent);
        RelativeLayout groupSingle = (RelativeLayout) row_type_parent.findViewById(R.id.rl_normal_parent);

        final TextView tv_product_count_normal = (TextView) row_type_parent.findViewById(R.id.tv_product_count_normal);
        final TextView tv_expanded_text = (TextView) row_type_parent.findViewById(R.id.tv_expanded_text);
        ImageView iv_product_top_arrow = (ImageView) row_type_parent.findViewById(R.id.iv_product_top_arrow);
        ImageView iv_product_arrow_normal = (ImageView) row_type_parent.findViewById(R.id.iv_product_arrow_normal);
        ImageView iv_product_normal = (ImageView) row_type_parent.findViewById(R.id.iv_product_normal);


        TextView tv_product_name_normal = (TextView) row_type_parent.findViewById(R.id.tv_product_name_normal);
        TextView tv_company_name_normal = (TextView) row_type_parent.findViewById(R.id.tv_company_name_normal);


        final TextView product_name = (TextView) row_type_parent.findViewById(R.id.tv_product_name);
        final TextView brand_name = (TextView) row_type_parent.findViewById(R.id.tv_company_name);

        final ImageView iv_product = (ImageView) row_type_parent.findViewById(R.id.iv_product);

        final CheckBox check_box_star = (CheckBox) row_type_parent.findViewById(R.id.chk_star);
        final CheckBox check_box_compare = (CheckBox) row_type_parent.findViewById(R.id.chk_compare);

        // The layout is chosen by variant count. With 3 variants the summary shows the family
        // title, brand, family image and "(3)". With 0 variants the swipe row shows the product
        // itself with its star and compare boxes.
        if (getChildrenCount(groupPosition) > 0) {
            swipeLayout.setVisibility(View.GONE);
            groupSingle.setVisibility(View.VISIBLE);

            tv_product_name_normal.setTypeface(lightTypeface);
            tv_product_name_normal.setText(highlightMatch(query, detail.title));   // highlighted search query
            tv_product_count_normal.setTypeface(lightTypeface);
            tv_product_count_normal.setVisibility(View.VISIBLE);
            tv_company_name_normal.setTypeface(lightTypeface);
            // The count text is wrapped in parentheses, so 3 variants show as "(3)".
            tv_product_count_normal.setText("(" + String.valueOf(getChildrenCount(groupPosition)) + ")");
            if (!detail.brand.isEmpty()) {
                tv_company_name_normal.setText(detail.brand);
            } else {
                tv_company_name_normal.setText("");
            }

            // Uses the same encoding and Glide setup as the variant image, but reads
            // familyImageUrl instead of imageUrl.
            if (!detail.familyImageUrl.isEmpty()) {
                try {
                    Glide.with(context).load(URLEncoder.encode(detail.familyImageUrl, "UTF-8").replace("%3A", ":")
                            .replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20"))
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.product)
                            .into(iv_product_normal);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } else {
                Glide.with(context).clear(iv_product_normal);
            }

            // When expanded, the italic text shows the count on one line and the product word on
            // the next, the top arrow appears, and the count and normal arrow are hidden.
            // Collapsing reverses these settings.
            if (isExpanded) {
                tv_expanded_text.setTypeface(lightItalicTypeface);
                tv_expanded_text.setVisibility(View.VISIBLE);
                // Exactly one variant uses the singular string; any other count uses the plural.
                if (getChildrenCount(groupPosition) == 1) {
                    tv_expanded_text.setText(context.getResources().getString(R.string.showing) + " " + String.valueOf(getChildrenCount(groupPosition)) + "\n" + context.getResources().getString(R.string.product));
                } else {
                    tv_expanded_text.setText(context.getResources().getString(R.string.showing) + " " + String.valueOf(getChildrenCount(groupPosition)) + "\n" + context.getResources().getString(R.string.products));
                }
                iv_product_top_arrow.setVisibility(View.VISIBLE);
                iv_product_arrow_normal.setVisibility(View.GONE);
                tv_product_count_normal.setVisibility(View.GONE);
            } else {
                // INVISIBLE rather than GONE keeps the text's space in the layout, so the header
                // does not change size between the two states.
                tv_expanded_text.setVisibility(View.INVISIBLE);
                tv_expanded_text.setText("showing");
                iv_product_top_arrow.setVisibility(View.GONE);
                iv_product_arrow_normal.setVisibility(View.VISIBLE);
                tv_product_count_normal.setVisibility(View.VISIBLE);
            }
        } else {
            // Groups without variants are shown as one product row whose flags live on the
            // CartItem itself.
            swipeLayout.setVisibility(View.VISIBLE);
            groupSingle.setVisibility(View.GONE);

            product_name.setTypeface(lightTypeface);
            // productName is turned into a string before highlighting, so any styling it carries
            // is replaced by the query bolding.
            product_name.setText(highlightMatch(query, detail.productName.toString()));  // highlighted search query

            brand_name.setTypeface(lightTypeface);

            brand_name.setText(detail.brand);
            // Both checkboxes are set from the group's own flags on every bind to overwrite
            // recycled state.
            check_box_compare.setChecked(detail.compared);

            // product is starred
            check_box_star.setChecked(detail.starred);

            // The product image URL goes through the same encoding and Glide settings as the other
            // images.
            if (!detail.imageUrl.isEmpty()) {
                try {
                    Glide.with(context).load(URLEncoder.encode(detail.imageUrl, "UTF-8").replace("%3A", ":")
                            .replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20"))
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.product)
                            .into(iv_product);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            } else {
                Glide.with(context).clear(iv_product);
            }

            // Replaced on each bind so swipe events update the CartItem now shown in this row.
            swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
                @Override
                public void onClosed(SwipeRevealLayout view) {
                    // For single-product groups the swipe state lives in swipeOpen (false here, true
                    // in onOpened) and is restored at the end of this branch.
                    detail.swipeOpen = false;
                    // detail is the object already at this position, so set keeps the same object
                    // there; the flag change is visible through groups either way.
                    groups.set(groupPosition, detail);
                }

                @Override
                public void onSlide(SwipeRevealLayout view, float slideOffset) {
                    Utility.hideKeyboard((Activity) context);
                }

                @Override
                public void onOpened(SwipeRevealLayout view) {
                    detail.swipeOpen = true;
                    groups.set(groupPosition, detail);
                }
            });

            // parent click event to open product details

            groupParent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // opened from brand details
                    if (sourceMode == 0) {
                        // As in the child row, groups is published to AppData before details open,
                        // and search mode also writes "HandleResult" = "Y".
                        AppData.getInstance().productList = groups;
                        ((BrandDetailActivity) context).openProductDetails(detail.quantity, detail.productName, groupPosition);
                    } else {
                        // search was performed
                        AppData.getInstance().productList = groups;
                        Prefs.putString(context, "HandleResult", "Y");

                        ((SearchResultsActivity) context).openProductDetails(detail.quantity, detail.productName, groupPosition);
                    }
                }
            });

            // toggle the star of a single product row
            check_box_star.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // opened from brand details
                    if (sourceMode == 0) {
                        // The add or remove decision is based on detail.starred before the loop
                        // below changes it.
                        if (detail.starred) {
                            // The message text uses the displayed, highlighted name followed by
                            // the star string and is saved under "removed_product" or, on the add
                            // branch, "name_product".
                            String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.star_removed);
                            Prefs.putString(context, "removed_product", text);
                            Starred starRemove = new Starred(context);
                            starRemove.removeProduct(String.valueOf(detail.quantity), (BrandDetailActivity) context);
                        } else {
                            String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.star_added);
                            Prefs.putString(context, "name_product", text);
                            Starred star = new Starred(context);
                            star.addProduct(String.valueOf(detail.quantity), (BrandDetailActivity) context);
                        }

                    } else {
                        if (detail.starred) {
                            String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.star_removed);
                            Prefs.putString(context, "removed_product", text);
                            Starred starRemove = new Starred(context);
                            starRemove.removeProduct(String.valueOf(detail.quantity), (SearchResultsActivity) context);
                        } else {
                            String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.star_added);
                            Prefs.putString(context, "name_product", text);
                            Starred star = new Starred(context);
                            star.addProduct(String.valueOf(detail.quantity), (SearchResultsActivity) context);
                        }
                    }

                    // remember the toggled product
                    AppData.getInstance().detail = detail;

                    // toggle the star on every product row showing this product, this one included
                    final boolean starred = !detail.starred;
                    // Only single-product groups are scanned. A product that also appears as a
                    // variant in another group keeps that variant's own starred flag.
                    for (int i = 0; i < groups.size(); i++) {
                        CartItem categories = groups.get(i);
                        // Only groups whose kind equals "Product", ignoring case, and whose
                        // quantity matches are updated. Groups with variants are never touched by
                        // this loop.
                        if (categories.kind.equalsIgnoreCase("Product") && Objects.equals(detail.quantity, categories.quantity)) {
                            // The new value was computed before the loop, so detail, which is
                            // among the matches, does not flip the value used for later groups.
                            categories.starred = starred;
                            groups.set(i, categories);
                        }
                    }
                }
            });

            // toggle the comparison of a single product row
            check_box_compare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The group's compared flag is passed as the current compare state,
                        // mirroring compared on variants.
                        String result = Utility.toggleCompareProduct(context, detail.compared, detail.quantity);
                        // The same three-way result handling as the variant row: "Added" and
                        // "Removed" show a tooltip, anything else unchecks the box and leaves the
                        // flags alone.
                        if (result.equalsIgnoreCase("Added")) {
                            // opened from brand details
                            if (sourceMode == 0) {
                                String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.compare_added);
                                SpannableString str = new SpannableString(text);
                                // Bolds only the name part, from 0 to the length of the displayed
                                // name.
                                str.setSpan(new StyleSpan(Typeface.BOLD), 0, product_name.getText().toString().length(), 10);
                                ((BrandDetailActivity) context).showToolTip(str, "compare", true);
                            } else {
                                // search was performed
                                String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.compare_added);
                                SpannableString str = new SpannableString(text);
                                str.setSpan(new StyleSpan(Typeface.BOLD), 0, product_name.getText().toString().length(), 10);
                                ((SearchResultsActivity) context).showToolTip(str, "compare", true);
                            }
                        } else if (result.equalsIgnoreCase("Removed")) {
                            // Comparison Removed
                            // opened from brand details
                            if (sourceMode == 0) {
                                String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.compare_removed);
                                SpannableString str = new SpannableString(text);
                                str.setSpan(new StyleSpan(Typeface.BOLD), 0, product_name.getText().toString().length(), 10);
                                ((BrandDetailActivity) context).showToolTip(str, "compare", false);
                            } else {
                                // search was performed
                                String text = product_name.getText().toString() + " " + context.getResources().getString(R.string.compare_removed);
                                SpannableString str = new SpannableString(text);
                                str.setSpan(new StyleSpan(Typeface.BOLD), 0, product_name.getText().toString().length(), 10);
                                ((SearchResultsActivity) context).showToolTip(str, "compare", false);
                            }
                        } else {
                            // product could not be added to the comparison, undo the check
                            check_box_compare.setChecked(false);
                            // Leaves detail.compared as it was, so the next bind shows the box
                            // from the unchanged model.
                            return;
                        }
                        if (!result.equalsIgnoreCase("Exceeded")) {
                            // Computed before the loop so that updating detail inside it does not
                            // change the value applied to later matches.
                            final boolean compared = !detail.compared;
                            for (int i = 0; i < groups.size(); i++) {
                                CartItem categories = groups.get(i);
                                // Matching requires kind "Product", ignoring case, and an equal
                                // quantity; Objects.equals also matches two null quantities.
                                if (categories.kind.equalsIgnoreCase("Product")) {
                                    if (Objects.equals(detail.quantity, categories.quantity)) {
                                        categories.compared = compared;
                                        groups.set(i, categories);
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Exceptions from the toggle or the tooltip are printed and logged to
                        // Crashlytics, and the checkbox is left as the user set it.
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            });

            // Restores the swipe position stored in swipeOpen. When swipeEnabled is set, swipeOpened
            // then overrides it.
            if (detail.swipeOpen) {
                // Reapplies the stored position; an open stored state is still closed if
                // swipeEnabled is set and swipeOpened is false.
                swipeLayout.open(true);
            } else {
                swipeLayout.close(true);
            }

            if (swipeEnabled) {
                if (swipeOpened) {
                    swipeLayout.open(true);
                } else {
                    swipeLayout.close(true);
                }
            }
        }


        // The same view holds both layouts, so the next bind of either kind can reuse it.
        return row_type_parent;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they are not stable across setGroups.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports as selectable, so the list delivers child clicks. Each row also
        // handles its own clicks through the listeners set in getChildView.
        return true;
    }
}
