/*
 * Shows the product search results for the search text saved in Prefs and lets the user narrow
 * them with filter values, star or compare products, and open product details. onResume restores
 * the search text and, unless the "HandleResult" flag says otherwise, posts the search through
 * loadSearchResults. Every server reply comes back to onResult under an action id, which rebuilds
 * the list adapter, the header count or the filter panel. Filter choices arrive through the
 * listener callbacks and are kept in selectedFilters, which buildFilterArray turns into server
 * filter objects for the next request. Two broadcast receivers are registered during setup and
 * released in onStop and onDestroy.
 */
package com.app.nsfsport.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapter.ProductExpandableAdapter;
import app.listener.FilterDismissListener;
import app.listener.FinishActivityReceiver;
import app.listener.NotificationBadgeReceiver;
import app.listener.PairActionListener;
import app.listener.RefreshListener;
import app.listener.ResultCallback;
import app.listener.ValueSelectedListener;
import app.model.CartItem;
import app.model.ProductVariant;
import app.prefs.AppData;
import app.prefs.Prefs;

import com.app.nsfsport.R;
import com.app.nsfsport.utils.BottomNavController;
import com.app.nsfsport.utils.CategoryChipsActivity;
import com.app.nsfsport.utils.SearchBarController;
import com.app.nsfsport.utils.ServerCall;
import com.app.nsfsport.utils.ServerCaller;
import com.app.nsfsport.utils.Utility;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own callback target for server replies, filter panel events and refresh requests, so
 * the overridden methods below are called by the helpers this screen creates, such as ServerCall,
 * ServerCaller and CategoryChipsActivity.
 */
public class SearchResultsActivity extends AppCompatActivity implements RefreshListener, PairActionListener, ResultCallback, ValueSelectedListener, FilterDismissListener {
    private ExpandableListView resultsList, searchingList;
    private RelativeLayout addToLayout, addFilterLayout, productsHeaderLayout, searchingLayout, progressLayout,filterResultsLayout;
    LinearLayout chipsLayout, optionsLayout, tabsLayout;
    TextView productsHeaderText, addToText, addFilterText, emptyResultsText, emptyResultsSubText, bottomCompareCountText, bottomUpdateCountText;
    private ImageView closeButton, productsHeaderIcon, searchIcon, searchCloseIcon;
    private AutoCompleteTextView searchEdit, searchBackEdit;
    lib.tooltip.ToolTipPopup tooltipPopup;
    /**
     * Replaced on every search reply and on every AddTo toggle, so code holding an older adapter
     * sees stale groups; the starred undo path reads the current adapter's groups.
     */
    private ProductExpandableAdapter adapter;
    Typeface mediumTypeface, lightTypeface, lightItalicTypeface;
    /**
     * Reassigned rather than refilled: onResult swaps in the server's list and onActivityResult
     * swaps in AppData's productList, so the list object changes over the screen's life.
     */
    ArrayList<CartItem> products = new ArrayList<>();
    /**
     * Keys are the filter titles shown to the user, and values are the chosen values under each
     * title. onSelected and onValueUnchecked drop a title once its list is empty, so size() > 0 means at
     * least one title is still held.
     */
    HashMap<String, ArrayList<String>> selectedFilters = new HashMap<>();
    private CategoryChipsActivity categoryChips;
    private SearchBarController searchBar;
    /**
     * searchType comes from the intent extra "Type" and picks the default filter: "" and "SeeAll"
     * send none, "SupplementType" adds a SUPPLEMENT filter even when other filters are chosen, and
     * any other value adds one only when none are chosen.
     */
    private String searchType = "", searchValue = "";
    private FinishActivityReceiver finishReceiver;
    private NotificationBadgeReceiver badgeReceiver;
    /**
     * addToSelected and filterSelected mirror the pressed look of the two option buttons and are
     * flipped only through toggleSelection or reset in resetFilters; moveToFrontOnFinish is set by
     * onNewIntent and read by finish.
     */
    boolean addToSelected = false, filterSelected = false, moveToFrontOnFinish = false;
    ProgressDialog progressDialog;
    /**
     * Stays 0 until the first search reply, which stores the "ProductCount" preference here as the
     * total shown in the header; later replies keep that total.
     */
    int productCount = 0;
    private Activity activity;

    /**
     * A total of 0 disables the header and resets its colour, typeface and icon but leaves its
     * text unchanged. Otherwise the text becomes the products title followed by the counts, for
     * example current 12 and total 40 give "<title> (12/40)".
     */
    private void updateProductsHeader(int currentCount, int totalCount) {
        if (totalCount == 0) {
            productsHeaderLayout.setEnabled(false);
            productsHeaderText.setTextColor(getResources().getColor(R.color.dark_blue));
            productsHeaderText.setTypeface(mediumTypeface);
            productsHeaderIcon.setImageResource(R.color.dark_blue);
        } else {
            String tabName = getResources().getString(R.string.products_title);
            productsHeaderText.setText(tabName + " (" + currentCount + "/" + totalCount + ")");
        }
    }

    /**
     * "AddTo", compared without case, flips the add-to flag; any other string flips the filter
     * flag. The new state is returned, so a caller gets true right after switching a button on and
     * then loads its data, or false after switching it off and then restores the plain view.
     */
    private boolean toggleSelection(String type) {
        if (type.equalsIgnoreCase("AddTo")) {
            if (addToSelected) {
                addToSelected = false;
                addToLayout.setBackgroundResource(R.drawable.bg_addto_normal);
                addToText.setTextColor(getResources().getColor(R.color.white));
                // Only switching off resets the text colour and style; switching on changes the
                // background alone.
                addToText.setTypeface(null, Typeface.NORMAL);
            } else {
                addToSelected = true;
                addToLayout.setBackgroundResource(R.drawable.bg_addto_pressed);
            }
            return addToSelected;
        } else {
            if (filterSelected) {
                filterSelected = false;
                addFilterLayout.setBackgroundResource(R.drawable.bg_filter_normal);
            } else {
                filterSelected = true;
                addFilterLayout.setBackgroundResource(R.drawable.bg_filter_pressed);
            }
            return filterSelected;
        }
    }

    /**
     * Only the "Product" case does anything: it restyles the header and shows the results list.
     * Any other string leaves the views as they are.
     */
    private void showProductTab(String type) {
        switch (type) {
            case "Product":
                productsHeaderText.setTypeface(mediumTypeface);
                productsHeaderIcon.setImageResource(R.color.dark_blue);
                resultsList.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Builds a fresh adapter over the current products with both option flags false. While any
     * filter is chosen every group is expanded; with no filter, groups are expanded only when
     * there are fewer than three, so two results open up and three stay collapsed.
     */
    private void setupAdapter() {
        try {
            adapter = new ProductExpandableAdapter(SearchResultsActivity.this, products, false, false, searchValue, 1);
            resultsList.setAdapter(adapter);
            if (selectedFilters.size() > 0) {
                for (int i = 0; i < products.size(); i++) {
                    resultsList.expandGroup(i);
                }
            } else {
                if (products.size() < 3) {
                    for (int i = 0; i < products.size(); i++) {
                        resultsList.expandGroup(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Clears the filter button's pressed state, redraws the chips from selectedFilters without
     * emptying it, runs the search again and then resets the AddTo button. It relies on
     * categoryChips, which is only assigned once a "FilterSearch" reply has arrived.
     */
    private void resetFilters() {
        filterSelected = false;
        addFilterLayout.setBackgroundResource(R.drawable.bg_filter_normal);
        categoryChips.buildChips(selectedFilters, chipsLayout);
        // Runs before the AddTo reset; the rebuilt list comes from setupAdapter once the reply
        // reaches onResult, so it always starts with both adapter flags false.
        refreshResults();
        addToSelected = false;
        addToLayout.setBackgroundResource(R.drawable.bg_addto_normal);
        addToText.setTextColor(getResources().getColor(R.color.white));
        addToText.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * A plain alias for loadSearchResults, used after filters change.
     */
    private void refreshResults() {
        loadSearchResults();
    }

    /**
     * Fills both the search box and searchValue, which the adapter receives, from the
     * "SearchValue" preference. searchType is overwritten only when the current intent carries
     * "Type", so otherwise it keeps its earlier value, "" at first.
     */
    private void restoreSearch() {
        searchEdit.setText(Prefs.getText(activity, "SearchValue"));
        searchValue = Prefs.getText(activity, "SearchValue");
        if (SearchResultsActivity.this.getIntent().hasExtra("Type")) {
            Bundle b = getIntent().getExtras();
            searchType = b.getString("Type");
        }
        // Drops focus from the box just filled.
        searchEdit.clearFocus();
    }

    /**
     * Finds the bottom bar views, shows the compare and update counts from Prefs, registers
     * finishReceiver for local "UPDATE" broadcasts and hands the views to BottomNavController to
     * wire their clicks. It runs once, from onCreate.
     */
    private void setupBottomBar() {
        ImageButton scanButton = findViewById(R.id.bottom_scan);
        RelativeLayout compareLayout = findViewById(R.id.bottom_compare);
        ImageButton homeButton = findViewById(R.id.bottom_home);
        RelativeLayout updatesLayout = findViewById(R.id.bottom_updates);
        ImageButton starredButton = findViewById(R.id.bottom_starred);
        bottomCompareCountText = findViewById(R.id.bottom_comapre_count);
        bottomUpdateCountText = findViewById(R.id.bottom_update_count);
        try {
            int compareCount = Prefs.getInt2(activity, "compare_count");
            // The compare count is shown out of three, so a stored 2 reads "2/3".
            bottomCompareCountText.setText(String.valueOf(compareCount) + "/3");
            int notificationCount = Prefs.getInt2(activity, "notificationCount");
            if (notificationCount == 0) {
                bottomUpdateCountText.setVisibility(View.GONE);
            } else {
                // Counts up to 99 are shown as they are and larger ones are capped, so 7 reads "7"
                // and 150 reads "99+"; a count of 0 hides the badge instead.
                String count = notificationCount < 100 ? String.valueOf(notificationCount) : "99+";
                bottomUpdateCountText.setText(count);
                bottomUpdateCountText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        finishReceiver = new FinishActivityReceiver(activity);
        // This registration pairs with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("UPDATE"));
        BottomNavController bottomNavController = new BottomNavController(activity, scanButton, compareLayout, homeButton, updatesLayout, starredButton, bottomUpdateCountText);
        bottomNavController.setupListeners();
    }

    /**
     * Posts a JSON body with deviceId, searchKey and filters to "product/search"; the reply
     * returns to onResult as "product_search_result". Chosen filters come from buildFilterArray.
     * With none chosen, searchType "" or "SeeAll" sends an empty array and any other type sends
     * one SUPPLEMENT filter holding the trimmed search text.
     */
    private void loadSearchResults() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("deviceId", Utility.getDeviceId(SearchResultsActivity.this));
            // The two replaceAll calls trim leading and trailing whitespace only, so "  whey
            // protein " becomes "whey protein".
            String searchKey = searchEdit.getText().toString().replaceAll("^\\s+", "").replaceAll("\\s+$", "");
            jsonObject.put("searchKey", searchKey);
            JSONArray filters;
            if (selectedFilters.size() > 0) {
                filters = buildFilterArray();
                jsonObject.put("filters", filters);
            } else {
                // For example, no chosen filters, searchType "SupplementType" and text "whey" send
                // filters [{"FIELD_NAME":"SUPPLEMENT","FIELD_VALUE":"whey"}].
                if (searchType.equalsIgnoreCase("SeeAll") || searchType.equalsIgnoreCase("")) {
                    filters = new JSONArray();
                    jsonObject.put("filters", filters);
                } else {
                    filters = new JSONArray();
                    JSONObject filterField = new JSONObject();
                    filterField.put("FIELD_NAME", "SUPPLEMENT");
                    filterField.put("FIELD_VALUE", searchEdit.getText().toString().replaceAll("^\\s+", "").replaceAll("\\s+$", ""));
                    filters.put(filterField);
                    jsonObject.put("filters", filters);
                }
            }
            ServerCall caller = new ServerCall();
            // If building the JSON throws, the exception is logged and no request is sent.
            caller.execute2(this, "product/search", progressDialog, "product_search_result", this, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * A new SearchBarController is created on every onResume and wired to the search views; the
     * searching overlay it drives is what onBackPressed checks.
     */
    private void setupSearchBar() {
        searchBar = new SearchBarController(activity, searchEdit, searchIcon, searchCloseIcon,
                activity, searchBackEdit, true, searchingList, searchingLayout, progressLayout, emptyResultsText);
        searchBar.initActivityListeners();
    }

    /**
     * Looks up the views into fields and creates the progress dialog, so it must run before any
     * method that touches them; onCreate calls it first.
     */
    private void bindViews() {
        progressDialog = new ProgressDialog(activity);
        addToLayout = findViewById(R.id.rl_add_to);
        addFilterLayout = findViewById(R.id.rl_add_filter);
        productsHeaderLayout = findViewById(R.id.rl_products_header);
        resultsList = findViewById(R.id.elv_search_result);
        chipsLayout = findViewById(R.id.chips_layout);
        optionsLayout = findViewById(R.id.ll_options);
        tabsLayout = findViewById(R.id.ll_tabs);
        productsHeaderText = findViewById(R.id.tv_products_header);
        emptyResultsText = findViewById(R.id.tv_empty_results);
        emptyResultsSubText = findViewById(R.id.tv_empty_results_1);
        addToText = findViewById(R.id.tv_add_to);
        addFilterText = findViewById(R.id.tv_add_filter);
        closeButton = findViewById(R.id.iv_close);
        productsHeaderIcon = findViewById(R.id.iv_products_header);
        ImageView iv_filter = findViewById(R.id.iv_filter);
        searchEdit = findViewById(R.id.edt_search);
        searchIcon = findViewById(R.id.iv_search);
        searchCloseIcon = findViewById(R.id.iv_search_close);
        closeButton = findViewById(R.id.iv_close);
        searchBackEdit = findViewById(R.id.edt_search_back);
        ImageView iv_add_logo = findViewById(R.id.iv_add_logo);
        TextView tv_product_count = findViewById(R.id.tv_product_count);
        searchingList = findViewById(R.id.exp_searching);
        searchingLayout = findViewById(R.id.layout_searching);
        progressLayout = findViewById(R.id.layout_progress);
        filterResultsLayout = findViewById(R.id.filter_results_layout);
        try {
            View layout_toolbar = findViewById(R.id.rl_search_result);
            // Any touch on the toolbar area hides the keyboard; returning false lets the touch
            // carry on to the views' other handlers.
            layout_toolbar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utility.hideKeyboard(SearchResultsActivity.this);
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * With searchType "SupplementType" a SUPPLEMENT entry for the search text comes first. Then,
     * for each of the six known titles in fixed order, one object is added per chosen value. For
     * example, {"Brand":["A","B"],"Flavor":["Vanilla"]} gives BRAND A, BRAND B, then FLAVOUR
     * Vanilla.
     */
    private JSONArray buildFilterArray() {
        JSONArray filters = new JSONArray();
        if (searchType.equalsIgnoreCase("SupplementType")) {
            try {
                JSONObject filter = new JSONObject();
                filter.put("FIELD_NAME", "SUPPLEMENT");
                String searchKey = searchEdit.getText().toString().replaceAll("^\\s+", "").replaceAll("\\s+$", "");
                filter.put("FIELD_VALUE", searchKey);
                filters.put(filter);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        // Titles must match these strings exactly, since containsKey is case-sensitive; a selected
        // title not in this list is never sent.
        String[] keys = {"Product Form", "Purpose / Goal", "Brand", "Flavor", "Free of Claims", "Product Type"};
        for (String key : keys) {
            if (selectedFilters.containsKey(key)) {
                ArrayList<String> filterList = selectedFilters.get(key);
                for (int i = 0; i < filterList.size(); i++) {
                    try {
                        JSONObject filter = new JSONObject();
                        // Map the filter title shown to the user to the server's field name
                        switch (key) {
                            case "Product Form":
                                filter.put("FIELD_NAME", "INTAKE_METHOD");
                                break;
                            case "Purpose / Goal":
                                filter.put("FIELD_NAME", "GOAL");
                                break;
                            case "Brand":
                                filter.put("FIELD_NAME", "BRAND");
                                break;
                            case "Flavor":
                                filter.put("FIELD_NAME", "FLAVOUR");
                                break;
                            case "Free of Claims":
                                filter.put("FIELD_NAME", "DIETARY_REQUIREMENT");
                                break;
                            case "Product Type":
                                filter.put("FIELD_NAME", "SUPPLEMENT_TYPE");
                                break;
                        }
                        // Each value becomes its own object, and one that fails to build is logged
                        // and left out while the rest are still added.
                        filter.put("FIELD_VALUE", filterList.get(i));
                        filters.put(filter);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        }
        return filters;
    }

    /**
     * With no products it hides the options row, the tabs and the list and shows the empty-results
     * sub text in light italic; otherwise it reverses that and shows the product tab.
     */
    private void updateEmptyState() {
        if (products.size() == 0) {
            optionsLayout.setVisibility(View.GONE);
            tabsLayout.setVisibility(View.GONE);
            resultsList.setVisibility(View.GONE);
            emptyResultsSubText.setVisibility(View.VISIBLE);
            emptyResultsSubText.setTypeface(lightItalicTypeface);
        } else {
            emptyResultsSubText.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            tabsLayout.setVisibility(View.VISIBLE);
            if (products.size() > 0) {
                showProductTab("Product");
            }
        }
    }

    /**
     * Loads three fonts from the app's assets and applies them. It runs on every onResume, before
     * the search and the header update that use mediumTypeface and lightItalicTypeface.
     */
    private void loadTypefaces() {
        mediumTypeface = Typeface.createFromAsset(activity.getAssets(), "Font/Poppins-Medium.ttf");
        lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Font/Roboto-Light.ttf");
        lightItalicTypeface = Typeface.createFromAsset(activity.getAssets(), "Font/Roboto-LightItalic.ttf");
        addToText.setTypeface(lightTypeface);
        addFilterText.setTypeface(lightTypeface);
        searchEdit.setTypeface(lightTypeface);
        productsHeaderText.setTypeface(mediumTypeface);
    }

    /**
     * Opens the details screen with request code 1, passing modSeq, productName and the list
     * position; onActivityResult reads "position" back to scroll the list.
     */
    public void openProductDetails(int modSeq, String productName, int pos) {
        Intent intent = new Intent(activity, ProductDetailsActivity.class).putExtra("modSeq", modSeq)
                .putExtra("productName", productName)
                .putExtra("position", pos);
        startActivityForResult(intent, 1);
    }

    /**
     * Shows a tooltip with the given text, anchored to the starred view at position 2 when type is
     * "star" (any case) and to the compare view at position 3 otherwise. isAdd picks the add or
     * remove icon. Any tooltip already showing is replaced, and each one dismisses itself after
     * three seconds.
     */
    public void showToolTip(SpannableString string, String type, boolean isAdd) {
        Handler handler;
        View starredView = findViewById(R.id.view_left_star);
        View compareView = findViewById(R.id.view_left_compare);
        View popupView = getLayoutInflater().inflate(R.layout.layout_tool_tip, null);
        TextView productText = popupView.findViewById(R.id.tv_text);
        productText.setText(string);
        ImageView arrowView = popupView.findViewById(R.id.iv_popup_bottom);
        ImageView iconView = popupView.findViewById(R.id.iv_icon);
        int popupDrawable = type.equalsIgnoreCase("star") ? R.drawable.popup_star : R.drawable.popup_compare;
        arrowView.setBackgroundResource(popupDrawable);
        // The outer choice is add or remove and the inner one is star or compare, so type
        // "compare" with isAdd false gives ic_popup_uncompare.
        int iconDrawable = isAdd ? type.equalsIgnoreCase("star") ? R.drawable.ic_popup_star : R.drawable.ic_popup_compare : type.equalsIgnoreCase("star") ? R.drawable.ic_popup_unstar : R.drawable.ic_popup_uncompare;
        iconView.setBackgroundResource(iconDrawable);
        // A new Handler is created on each call, on the calling thread's looper, so each tooltip
        // has its own timer, and clearing it cannot affect another tooltip's.
        handler = new Handler();
        // Tapping the tooltip dismisses it and cancels its pending auto-dismiss.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (tooltipPopup != null) {
                        tooltipPopup.dismiss();
                    }
                    handler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (tooltipPopup != null) {
                        tooltipPopup.dismiss();
                    }
                    handler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });
        // A popup still showing gives way to the new one.
        if (tooltipPopup != null) {
            tooltipPopup.dismiss();
        }
        tooltipPopup = new lib.tooltip.ToolTipPopup(this);
        tooltipPopup.setContentView(popupView);
        tooltipPopup.setBackgroundColor(Color.TRANSPARENT);
        tooltipPopup.setAnchorView(type.equalsIgnoreCase("star") ? starredView : compareView);
        tooltipPopup.setPosition(type.equalsIgnoreCase("star") ? 2 : 3);
        tooltipPopup.setShowAnimation(1000, 0.3f, 1.0f);
        tooltipPopup.setHideAnimation(500, 1.0f, 0.0f);
        tooltipPopup.setDismissOnOutsideTouch(true);
        tooltipPopup.setOutsideTouchable(false);
        tooltipPopup.show();
        tooltipPopup.setOnDismissListener(new lib.tooltip.ToolTipPopup.DismissListener() {
            @Override
            public void onDismiss() {
                // However the popup goes away, its pending timer is cleared.
                handler.removeCallbacksAndMessages(null);
            }
        });
        try {
            // Compare tooltips follow a change to the compare list, so the bottom counter is
            // refreshed from Prefs; star tooltips leave it alone.
            if (!type.equalsIgnoreCase("star")) {
                int compareCount = Prefs.getInt2(activity, "compare_count");
                bottomCompareCountText.setText(String.valueOf(compareCount) + "/3");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // Dismiss this tooltip automatically after three seconds
        final lib.tooltip.ToolTipPopup shown = tooltipPopup;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    shown.dismiss();
                    handler.removeCallbacks(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3000);
    }

    @Override
    public void onResult(Object result, String actionId) {
        switch (actionId) {
            case "product_search_result":
                try {
                    // The result is cast without a check, so a list holding other element types
                    // fails later rather than here.
                    products = new ArrayList<>();
                    products = (ArrayList<CartItem>) result;
                    setupAdapter();
                    updateEmptyState();
                    // The first reply stores "ProductCount" as the total and later replies keep
                    // it, so a first count of 40 shows "(40/40)" and a filtered reply with 12 then
                    // shows "(12/40)".
                    if (productCount == 0) {
                        productCount = Prefs.getInt2(activity, "ProductCount");
                        updateProductsHeader(Prefs.getInt2(activity, "ProductCount"), productCount);
                    } else {
                        updateProductsHeader(Prefs.getInt2(activity, "ProductCount"), productCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                break;
            // Each filter reply builds a new CategoryChipsActivity over the returned filter data,
            // stores "No" under "IsFilterSelected" and registers this screen for its dismiss, item
            // and selection events.
            case "FilterSearch":
                try {
                    ArrayList productFilters = (ArrayList) result;
                    ExpandableListView filterList = findViewById(R.id.elv_filter_results);
                    LinearLayout closeLayout = findViewById(R.id.rl_close);
                    Prefs.putString(activity, "IsFilterSelected", "No");
                    categoryChips = new CategoryChipsActivity(activity, filterList, this, filterResultsLayout, closeLayout, this, productFilters);
                    categoryChips.setDismissListener(this);
                    categoryChips.setItemListener(this);
                    categoryChips.setSelectionListener(this);
                    categoryChips.setupListeners();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                break;
            // Here the result is a String message rather than a list.
            case "starred_added_product":
                // The server refused the star, so the star that was just set is undone in the
                // list. Entries whose kind is "Product" are matched to AppData's detail by
                // quantity and unstarred. For other entries, variants are matched to AppData's
                // starredVariant by quantity and their starred flag is set to the opposite of the
                // starredVariant's flag.
                if (((String) result).equalsIgnoreCase("Starred List Exceeds")) {
                    // The star could not be added, so undo it on the affected product or variant
                    try {
                        CartItem starredProduct = AppData.getInstance().detail;
                        // The adapter's groups list is changed in place and then stored as
                        // AppData's productList, the list onActivityResult later reads back.
                        ArrayList<CartItem> productList = adapter.groups;
                        for (int i = 0; i < productList.size(); i++) {
                            CartItem newDetails = null;
                            if (productList.get(i).kind.equalsIgnoreCase("Product")) {
                                // Products are matched only by equal quantity, so every "Product"
                                // entry with the same quantity as AppData's detail is unstarred.
                                if (starredProduct.quantity != productList.get(i).quantity) {
                                    continue;
                                }
                                newDetails = productList.get(i);
                                newDetails.starred = false;
                            } else {
                                ArrayList<ProductVariant> variants = productList.get(i).variants;
                                ProductVariant starredVariant = AppData.getInstance().starredVariant;
                                for (int j = 0; j < variants.size(); j++) {
                                    ProductVariant variant = variants.get(j);
                                    if (variant.quantity == starredVariant.quantity) {
                                        variant.starred = false;
                                        variants.set(j, variant);
                                    }
                                }
                                newDetails = productList.get(i);
                                newDetails.variants = variants;
                            }
                            productList.set(i, newDetails);
                        }
                        AppData.getInstance().productList = productList;
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The limit dialog is shown even when the undo above failed and was logged.
                    builder.setMessage("You have reached the maximum number of starred products (30)");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    // The text before the first "added" in the saved message is bold, so "Whey Pro
                    // added to starred" bolds "Whey Pro"; a message without "added" is bolded to
                    // its trimmed length.
                    String productMessage = Prefs.getText(SearchResultsActivity.this, "name_product");
                    String productName = productMessage.split("added")[0].trim();
                    SpannableString string = new SpannableString(productMessage);
                    string.setSpan(new StyleSpan(Typeface.BOLD), 0, productName.length(), 10);
                    showToolTip(string, "star", true);
                }
                break;
            case "starred_remove_product":
                // Same pattern for removal: the text before the first "removed" is bold and the
                // remove-star icon is shown.
                String removedMessage = Prefs.getText(SearchResultsActivity.this, "removed_product");
                String removedProductName = removedMessage.split("removed")[0].trim();
                SpannableString string = new SpannableString(removedMessage);
                string.setSpan(new StyleSpan(Typeface.BOLD), 0, removedProductName.length(), 10);
                showToolTip(string, "star", false);
                break;
        }
    }

    @Override
    public void onError(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSelected(String title, String subTitle) {
        if (subTitle.equalsIgnoreCase("")) {
            selectedFilters.remove(title);
            if (selectedFilters.size() == 0) {
                chipsLayout.removeAllViews();
            }
            loadSearchResults();
        } else {
            if (selectedFilters.containsKey(title)) {
                ArrayList<String> values = selectedFilters.get(title);
                values.remove(subTitle);
                selectedFilters.put(title, values);
                if (values.size() == 0) {
                    selectedFilters.remove(title);
                }
                if (selectedFilters.size() == 0) {
                    chipsLayout.removeAllViews();
                }
            }
        }
    }

    @Override
    public void onValueUnchecked(String title, String subTitle) {
        if (selectedFilters.containsKey(title)) {
            ArrayList<String> values = selectedFilters.get(title);
            values.remove(subTitle);
            selectedFilters.put(title, values);
            if (values.size() == 0) {
                selectedFilters.remove(title);
            }
        }
    }

    @Override
    public void refresh() {
        searchEdit.setEnabled(true);
        resetFilters();
    }

    @Override
    public void onValueChecked(String title, String subTitle) {
        ArrayList<String> values;
        if (selectedFilters.containsKey(title)) {
            values = selectedFilters.get(title);
            if (values.contains(subTitle)) {
                return;
            }
        } else {
            values = new ArrayList<>();
        }
        values.add(subTitle);
        selectedFilters.put(title, values);
    }

    @Override
    public void finish() {
        super.finish();
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && !isTaskRoot() && moveToFrontOnFinish) {
                ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
                activityManager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 || requestCode == 0) {
            try {
                Bundle bundle = data.getExtras();
                int position = bundle.getInt("position");
                products = AppData.getInstance().productList;
                adapter.setGroups(products);
                resultsList.setSelection(position);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (searchingLayout.getVisibility() == View.VISIBLE) {
            searchBar.resetSearch();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        activity = this;
        bindViews();
        setupBottomBar();
        addToLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(SearchResultsActivity.this);
                // Turning this on rebuilds the adapter and expands every group. Turning it off
                // collapses the groups and clears swipeOpen on "Product" entries and swipeOpen on
                // every variant. It then rebuilds the adapter with both flags false.
                boolean showProductNames = toggleSelection("AddTo");
                if (showProductNames) {
                    adapter = new ProductExpandableAdapter(SearchResultsActivity.this, products, true, true, searchValue, 1);
                    resultsList.setAdapter(adapter);
                    for (int i = 0; i < products.size(); i++) {
                        resultsList.expandGroup(i);
                    }
                } else {
                    adapter = new ProductExpandableAdapter(SearchResultsActivity.this, products, false, true, searchValue, 1);
                    resultsList.setAdapter(adapter);
                    for (int i = 0; i < products.size(); i++) {
                        resultsList.collapseGroup(i);
                        if (products.get(i).kind.equalsIgnoreCase("Product")) {
                            CartItem item = products.get(i);
                            item.swipeOpen = false;
                            products.set(i, item);
                        } else {
                            CartItem item = products.get(i);
                            ArrayList<ProductVariant> variants = item.variants;
                            for (int j = 0; j < variants.size(); j++) {
                                ProductVariant variant = variants.get(j);
                                variant.swipeOpen = false;
                                variants.set(j, variant);
                            }
                            item.variants = variants;
                            products.set(i, item);
                        }
                    }
                    adapter = new ProductExpandableAdapter(SearchResultsActivity.this, products, false, false, searchValue, 1);
                    resultsList.setAdapter(adapter);
                }
            }
        });
        // Switching filters on disables the search box and posts the search text, pageNo 1 and the
        // current filters to "product/filters", whose reply arrives in onResult as "FilterSearch".
        // Switching off hides the filter panel, re-enables the box and resets.
        addFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Utility.hideKeyboard(SearchResultsActivity.this);
                    boolean showFilterNames = toggleSelection("Filter");
                    if (showFilterNames) {
                        searchEdit.setEnabled(false);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("deviceId", Utility.getDeviceId(activity));
                        String searchKey = searchEdit.getText().toString().replaceAll("^\\s+", "").replaceAll("\\s+$", "");
                        jsonObject.put("searchKey", searchKey);
                        jsonObject.put("pageNo", 1);
                        JSONArray filters;
                        if (selectedFilters.size() > 0) {
                            filters = buildFilterArray();
                        } else {
                            filters = new JSONArray();
                        }
                        jsonObject.put("filters", filters);
                        ServerCaller caller = new ServerCaller();
                        caller.start(activity, "product/filters", progressDialog, "FilterSearch", SearchResultsActivity.this, jsonObject);
                    } else {
                        filterResultsLayout.setVisibility(View.GONE);
                        searchEdit.setEnabled(true);
                        resetFilters();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });
        // The close button goes through the overridden finish, so the move-to-front rule applies.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) > 0) {
            moveToFrontOnFinish = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupSearchBar();
        loadTypefaces();
        restoreSearch();
        if (Prefs.getText(activity, "HandleResult").equalsIgnoreCase("N")) {
            loadSearchResults();
            // Disables the header and resets its look until a reply fills in the counts.
            updateProductsHeader(0, 0);
        } else {
            Prefs.putString(activity, "HandleResult", "N");
        }
        try {
            // Refreshes both bottom badges from Prefs, since they may have changed while another
            // screen was in front.
            if (bottomCompareCountText != null) {
                int compareCount = Prefs.getInt2(activity, "compare_count");
                bottomCompareCountText.setText(String.valueOf(compareCount) + "/3");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        try {
            int notificationCount = Prefs.getInt2(activity, "notificationCount");
            if (notificationCount == 0) {
                bottomUpdateCountText.setVisibility(View.GONE);
            } else {
                String count = notificationCount < 100 ? String.valueOf(notificationCount) : "99+";
                bottomUpdateCountText.setText(count);
                bottomUpdateCountText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            badgeReceiver = new NotificationBadgeReceiver(activity, bottomUpdateCountText);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(badgeReceiver, new IntentFilter("NOTIFICATION_SERVICE"), RECEIVER_EXPORTED);
            } else {
                registerReceiver(badgeReceiver, new IntentFilter("NOTIFICATION_SERVICE"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            unregisterReceiver(badgeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }
}
