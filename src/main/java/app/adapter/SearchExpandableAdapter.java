/*
 * Drives an expandable search result list of section headers, product rows, a "See All" row and
 * supplement type rows, switching one shared group layout between them by each ValueHolder's name.
 * getGroupCount and getGroupView read the items list directly, while getChildrenCount and getChild
 * look inside "Product" groups only, casting the value to CartItem and using its variants.
 * highlightMatches bolds the search text in the labels. Touching a row hides the keyboard. Tapping
 * a product or variant either opens its details directly or first saves the search, stores it in
 * Prefs and resets the SearchBarController, depending on whether the host is
 * SearchResultsActivity.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.CartItem;
import app.model.CountedItem;
import app.model.ProductVariant;
import app.model.ValueHolder;
import app.prefs.Prefs;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.ProductDetailsActivity;
import com.app.nsfsport.activities.SearchResultsActivity;
import com.app.nsfsport.utils.SearchBarController;
import com.app.nsfsport.utils.Utility;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;

/**
 * Expandable list of search results. Each group is a ValueHolder whose name string selects its
 * row: "ProductHeader", "Product", "TypeHeader", "Count" or "Types". Only "Product" groups have
 * children, which are the item's variants.
 */
public class SearchExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Used for inflation, Glide, string resources and starting activities; the touch listeners
     * cast it to Activity, so it has to be one.
     */
    private Context context;
    /**
     * The view fields below, headerLayout onward, are shared by all group rows. bindViews repoints
     * them at the row currently being bound, so they are valid only during one getGroupView call.
     */
    Typeface fontMedium, fontLight, fontLightItalic;
    /**
     * Only the simple name of its class is checked, to tell whether taps happen inside
     * SearchResultsActivity.
     */
    Activity activity;
    /**
     * resetSearch runs on each tap that leaves for another screen, except product and variant taps
     * made inside SearchResultsActivity.
     */
    SearchBarController tracker;
    /**
     * Groups in display order; a group position indexes straight into this list.
     */
    ArrayList<ValueHolder> items = new ArrayList<>();
    /**
     * Query bolded in the labels, and sent on as the new search by the "See All" row.
     */
    String searchText;
    RelativeLayout headerLayout,productLayout, typeLayout;
    ImageView productImage, productArrow, productTopArrow;
    TextView headerText, productName, companyName, productCount, expandedText, purposeTypeList, purposeTypeCount;

    /**
     * The three typefaces are loaded from assets once here rather than per row, so the font files
     * must exist under Font/ in the app's assets.
     */
    public SearchExpandableAdapter(Context context, ArrayList<ValueHolder> items, String searchText, SearchBarController tracker, Activity activity) {
        this.context = context;
        this.items = items;
        this.searchText = searchText;
        this.tracker = tracker;
        this.activity = activity;
        fontMedium = Typeface.createFromAsset(context.getAssets(), "Font/Poppins-Medium.ttf");
        fontLight = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-Light.ttf");
        fontLightItalic = Typeface.createFromAsset(context.getAssets(), "Font/Roboto-LightItalic.ttf");
    }

    // Bolds every occurrence of the query, ignoring case and the diacritics of the text
    public static CharSequence highlightMatches(String query, String text) {

        // A null or empty query returns the text unchanged, with no spans.
        if (query == null || query.equalsIgnoreCase("")) {
            return text;
        }

        // The query is stripped of diacritics and lowercased like the text below, so "café"
        // matches "Café" too.
        String queryMod = Normalizer.normalize(query, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();

        // Offsets are found in textMod and applied to text. A precomposed "é" decomposes to two
        // chars and loses the mark, so the length stays the same, but text that already holds
        // separate combining marks gets shorter.
        String textMod = Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();

        // Example: query "pro" in "Protein Pro" gives textMod "protein pro", with matches at 0 and
        // 8, so both "Pro" words are bolded.
        int start = textMod.indexOf(queryMod);

        if (start < 0) {
            return text;
        } else {
            final Spannable spannable = new SpannableString(text);

            while (start >= 0) {
                // Clamping keeps both span ends inside text whenever textMod's length differs from
                // text's.
                final int spanStart = Math.min(start, text.length());
                final int spanEnd = Math.min(start + queryMod.length(), text.length());

                spannable.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Searching again from spanEnd means matches never overlap: "aa" in "aaa" bolds
                // only the first two letters.
                start = textMod.indexOf(queryMod, spanEnd);
            }

            return spannable;
        }
    }

    /**
     * Each lookup assumes a row_search_parent view, which holds all three layouts, so a recycled
     * row can turn into any kind of group.
     */
    private void bindViews(View view) {
        headerLayout = view.findViewById(R.id.layout_header);
        productLayout = view.findViewById(R.id.layout_product);
        typeLayout = view.findViewById(R.id.layout_type);
        headerText = view.findViewById(R.id.header_text);
        productName = view.findViewById(R.id.tv_product_name);
        companyName = view.findViewById(R.id.tv_company_name);
        productImage = view.findViewById(R.id.iv_product);
        productArrow = view.findViewById(R.id.iv_product_arrow);
        productCount = view.findViewById(R.id.tv_product_count);
        productTopArrow = view.findViewById(R.id.iv_product_top_arrow);
        expandedText = view.findViewById(R.id.tv_expanded_text);
        purposeTypeList = view.findViewById(R.id.tv_purpose_type_list);
        purposeTypeCount = view.findViewById(R.id.tv_purpose_type_list_count);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      // Uses the same name test as getChildrenCount, and only such groups are cast to CartItem.
      if (items.get(groupPosition).name.equalsIgnoreCase("Product")) {
          return ((CartItem) items.get(groupPosition).getValue()).variants.get(childPosition);
      } else
          return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child position is the id, unique only within its group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertview, ViewGroup parent) {

        // Reached only for children that getChildrenCount reports, and those exist only under
        // "Product" groups.
        final ProductVariant variant = (ProductVariant) getChild(groupPosition, childPosition);
        final View convertView;
        LayoutInflater inflate = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated for each child and convertview is not reused, so no image or
        // listener from another variant carries over. With a null parent, the root's layout params
        // are not taken from the list.
        convertView = inflate.inflate(R.layout.row_search_child, null);

        // Returning false lets the touch go on to the click listener once the keyboard is hidden.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard((Activity) context);
                return false;
            }
        });

        final RelativeLayout childLayout = convertView.findViewById(R.id.rl_child);
        final TextView productName = convertView.findViewById(R.id.tv_product_name);
        final TextView companyName = convertView.findViewById(R.id.tv_company_name);
        final ImageView productImage = convertView.findViewById(R.id.iv_product);

        productName.setTypeface(fontLight);
        companyName.setTypeface(fontLight);

        try {
            // With a null imageUrl no Glide request is made for this freshly inflated view.
            if (variant.imageUrl != null) {
                // Encode the image URL while keeping its scheme, path separators, query string and escapes
                Glide.with(context)
                        .load(URLEncoder.encode(variant.imageUrl,"UTF-8").replace("%3A", ":").replace("%2F","/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20"))
                        .placeholder(R.drawable.product)
                        .into(productImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure is also reported to Crashlytics, and the row still gets its text and click
            // below.
            Crashlytics.logException(e);
        }

        // Only the label is highlighted; the value line shows plain text and is blank when null.
        productName.setText(highlightMatches(searchText, variant.label == null ? "" : variant.label));
        companyName.setText(variant.value == null ? "" : variant.value);

        childLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The class name is compared as a string, so a subclass of SearchResultsActivity
                // takes the else branch.
                if (activity.getClass().getSimpleName().equalsIgnoreCase("SearchResultsActivity")) {
                    // The tap is already on the results screen, so details open without recording
                    // the search; the variant's quantity is what travels as "modSeq".
                    context.startActivity(new Intent(context, ProductDetailsActivity.class).putExtra("modSeq", variant.quantity));
                } else {
                    // From other screens the label is saved as a recent search and stored under
                    // "SearchValue", then the search bar is reset before details open.
                    Utility.saveSearch(context, variant.label == null ? "" : variant.label);
                    Prefs.putString(context, "SearchValue", variant.label == null ? "" : variant.label);
                    tracker.resetSearch();
                    context.startActivity(new Intent(context, ProductDetailsActivity.class).putExtra("modSeq", variant.quantity));
                }
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (items.get(groupPosition).name.equalsIgnoreCase("Product")) {
            // A "Product" group with 3 variants reports 3 here, which sets how many child rows the
            // list shows when it expands.
            return ((CartItem) items.get(groupPosition).getValue()).variants.size();
        } else
            return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, matching getChildId's scheme.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflate = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ValueHolder valueHolder = (ValueHolder) getGroup(groupPosition);
        // Group rows are reused, unlike child rows, so each case below has to set every visibility
        // and listener it depends on.
        if (convertView == null) {
            convertView = inflate.inflate(R.layout.row_search_parent, null);
        }

        // Set on every bind; touching any group row hides the keyboard and still lets the click
        // through.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard((Activity) context);
                return false;
            }
        });
        bindViews(convertView);

        // Matching here is case sensitive, unlike the equalsIgnoreCase checks in getChild and
        // getChildrenCount.
        switch (valueHolder.name) {
            case "ProductHeader":
                headerLayout.setVisibility(View.VISIBLE);
                productLayout.setVisibility(View.GONE);
                typeLayout.setVisibility(View.GONE);
                headerText.setTypeface(fontMedium);
                headerText.setText(context.getResources().getString(R.string.product_header));
                break;

            case "Product":
                final CartItem item = (CartItem) valueHolder.value;

                headerLayout.setVisibility(View.GONE);
                productLayout.setVisibility(View.VISIBLE);
                typeLayout.setVisibility(View.GONE);
                productName.setTypeface(fontLight);
                companyName.setTypeface(fontLight);
                productCount.setTypeface(fontLight);

                productName.setText(highlightMatches(searchText, item.title == null ? "" : item.title));
                companyName.setText(item.brand == null ? "" : item.brand);

                // A product with variants shows the arrow and variant count, loads the image in
                // familyImageUrl, and expands to its variants. Without variants, imageUrl and productName
                // (title) are used, and tapping opens the details screen directly.
                if (item.variants.size() != 0) {
                    // A recycled row drops the click of a product without variants, so a tap
                    // reaches the list and expands the group.
                    productLayout.setOnClickListener(null);
                    productLayout.setClickable(false);
                    productArrow.setVisibility(View.VISIBLE);
                    productCount.setVisibility(View.VISIBLE);
                    productCount.setText("(" + item.variants.size() + ")");

                    try {
                        if (item.familyImageUrl != null) {
                            Glide.with(context)
                                    .load(URLEncoder.encode(item.familyImageUrl, "UTF-8").replace("%3A", ":").replace("%2F", "/")
                                            .replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20"))
                                    .placeholder(R.drawable.product)
                                    .into(productImage);
                        } else {
                            Glide.with(context).clear(productImage);
                        }
                    }catch (Exception e) {
                            e.printStackTrace();
                    }

                    // When expanded, the down arrow and count give way to the up arrow and a text
                    // made of the showing string, the count, a line break and then the product
                    // string for exactly one variant, or the products string otherwise.
                    if (isExpanded) {
                        productArrow.setVisibility(View.INVISIBLE);
                        productTopArrow.setVisibility(View.VISIBLE);
                        productCount.setVisibility(View.INVISIBLE);
                        expandedText.setTypeface(fontLightItalic);

                        expandedText.setText(item.variants.size() == 1 ? context.getResources().getString(R.string.showing) + " " + item.variants.size() + "\n" + context.getResources().getString(R.string.product) :
                                context.getResources().getString(R.string.showing) + " " + item.variants.size() + "\n" + context.getResources().getString(R.string.products));
                        expandedText.setVisibility(View.VISIBLE);
                    } else {
                        productArrow.setVisibility(View.VISIBLE);
                        // The text is hidden while the group is collapsed, so this value is never
                        // seen.
                        expandedText.setText("showing");
                        productCount.setVisibility(View.VISIBLE);
                        productTopArrow.setVisibility(View.GONE);
                        expandedText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    productArrow.setVisibility(View.GONE);
                    productCount.setVisibility(View.GONE);
                    productTopArrow.setVisibility(View.GONE);
                    // INVISIBLE rather than GONE keeps the space that expandedText takes in the
                    // layout.
                    expandedText.setVisibility(View.INVISIBLE);

                    try {
                        if (item.imageUrl != null) {
                            Glide.with(context)
                                    .load(URLEncoder.encode(item.imageUrl, "UTF-8").replace("%3A", ":").replace("%2F", "/")
                                            .replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+", "%20"))
                                    .placeholder(R.drawable.product)
                                    .into(productImage);
                        } else {
                            Glide.with(context).clear(productImage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    // Replaces the title set above with productName for products that have no
                    // variants.
                    productName.setText(highlightMatches(searchText, item.productName == null ? "" : item.productName));
                    // This group has no children to expand, so the row opens details itself,
                    // following the same two paths as the variant tap in getChildView.
                    productLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity.getClass().getSimpleName().equalsIgnoreCase("SearchResultsActivity")) {
                                context.startActivity(new Intent(context, ProductDetailsActivity.class).putExtra("modSeq", item.quantity));
                            } else {
                                Utility.saveSearch(context, item.productName == null ? "" : item.productName);
                                Prefs.putString(context, "SearchValue", item.productName == null ? "" : item.productName);
                                tracker.resetSearch();
                                context.startActivity(new Intent(context, ProductDetailsActivity.class).putExtra("modSeq", item.quantity));
                            }
                        }
                    });
                }
                break;

            case "TypeHeader":
                headerLayout.setVisibility(View.VISIBLE);
                productLayout.setVisibility(View.GONE);
                typeLayout.setVisibility(View.GONE);
                // Unlike the product header, this header uses the system bold face.
                headerText.setTypeface(Typeface.DEFAULT_BOLD);
                headerText.setText(context.getResources().getString(R.string.type_header));
                break;

            case "Count":
                headerLayout.setVisibility(View.GONE);
                productLayout.setVisibility(View.GONE);
                typeLayout.setVisibility(View.VISIBLE);
                purposeTypeList.setTypeface(fontLight);
                purposeTypeCount.setTypeface(fontLight);

                try {
                    purposeTypeList.setText("See All");
                    // valueHolder.type is shown in parentheses, so 25 appears as "(25)".
                    purposeTypeCount.setText("(" + String.valueOf(valueHolder.type) + ")");
                    purposeTypeCount.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                // Opens SearchResultsActivity with the full query and type "SeeAll";
                // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward instead of
                // stacking a new one.
                typeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utility.saveSearch(context, searchText);
                        Prefs.putString(context, "SearchValue", searchText);
                        tracker.resetSearch();
                        context.startActivity(new Intent(context, SearchResultsActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("SearchText", searchText ).putExtra("Type", "SeeAll"));
                    }
                });
                break;

            case "Types":
               final CountedItem typeItem = (CountedItem) valueHolder.value;

                headerLayout.setVisibility(View.GONE);
                productLayout.setVisibility(View.GONE);
                typeLayout.setVisibility(View.VISIBLE);
                // The count goes into the highlighted text instead, as in "Protein (4)", so a
                // numeric query can also bold digits of the count.
                purposeTypeCount.setVisibility(View.GONE);
                purposeTypeList.setTypeface(fontLight);
                purposeTypeList.setText(highlightMatches(searchText, typeItem.name + " (" + String.valueOf(typeItem.count) +")"));

                typeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The type name becomes the new search and is sent with type
                        // "SupplementType".
                        Utility.saveSearch(context, typeItem.name);
                        Prefs.putString(context, "SearchValue", typeItem.name);
                        tracker.resetSearch();
                        context.startActivity(new Intent(context, SearchResultsActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("SearchText", typeItem.name ).putExtra("Type", "SupplementType"));
                    }
                });
                break;


            // An unrecognised name leaves the row as its last bind left it, or as the layout
            // inflates it when new.
            default:

                break;
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they only stay tied to the same item while items keeps its order.
        return true;
    }
}
