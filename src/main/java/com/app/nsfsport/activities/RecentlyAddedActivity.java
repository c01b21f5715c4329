/*
 * Shows the recently added products in an expandable list, lets the user narrow them with category
 * filters, and answers star and unstar replies with a short tooltip. onCreate wires the views and
 * sends a "product/search" request. Every server reply comes back through onResult, which picks
 * its branch from the request tag. Tapping the filter bar asks "product/filters" for categories,
 * and the chips controller built from that reply reports checked and unchecked values back through
 * the listener methods, which keep selectedFilters current. buildFiltersJson turns that map into
 * the request's filter array, so the next loadProducts call searches with the current selection,
 * while the bottom bar counters are read from Prefs on creation and again on every resume.
 */
package com.app.nsfsport.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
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

import app.adapter.RecentProductAdapter;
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

import lib.tooltip.ToolTipPopup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own server callback, refresh listener, value listener and dismiss listener, so the
 * server callers and the chips controller hand their events straight back to this screen.
 */
public class RecentlyAddedActivity extends AppCompatActivity implements PairActionListener, RefreshListener, ValueSelectedListener, ResultCallback, FilterDismissListener {
    private TextView titleText;
    private TextView filterText;
    private TextView compareCountText;
    private TextView updateCountText;
    private TextView emptyResultsText;
    private TextView emptyMessageText;
    private ImageView closeButton;
    private ImageView searchIcon;
    private ImageView searchCloseIcon;
    private ImageView filterIcon;
    private AutoCompleteTextView searchInput;
    private AutoCompleteTextView searchInputBack;
    private ExpandableListView recentProductsList;
    private ExpandableListView searchResultsList;
    private LinearLayout chipsLayout;
    RelativeLayout filterLayout;
    RelativeLayout searchingLayout;
    RelativeLayout progressLayout;
    ProgressDialog progressDialog;
    private Activity activity;
    Typeface boldTypeface;
    Typeface lightTypeface;
    private FinishActivityReceiver finishReceiver;
    private NotificationBadgeReceiver notificationReceiver;
    ImageButton scanButton;
    ImageButton homeButton;
    ImageButton starredButton;
    RelativeLayout compareLayout;
    RelativeLayout updatesLayout;
    private SearchBarController searchController;
    /**
     * Maps a category's display name, such as "Brand", to the values checked in it; the listener
     * methods here drop a key as soon as its list empties, so size() counts only categories with
     * at least one value.
     */
    HashMap<String, ArrayList<String>> selectedFilters = new HashMap<>();
    /**
     * Created only by a non-empty FilterSearch reply; restoreFilters calls it, so it must exist
     * before that method finds the flag at "Yes".
     */
    private CategoryChipsActivity filterResultsController;
    /**
     * Rows last handed to the adapter; onResult and onActivityResult replace the reference rather
     * than edit it, and expandOrCollapseGroups walks group indexes 0 to size - 1 of this list.
     */
    ArrayList<CartItem> products = new ArrayList<>();
    private RecentProductAdapter productAdapter;
    /**
     * Product total that decides whether the filter bar is offered; it is read from Prefs only
     * while it is still 0, so the first non-zero total sticks for the life of the screen.
     */
    int productCount = 0;
    /**
     * Popup currently on screen, kept so a newer tooltip can dismiss it before showing itself.
     */
    ToolTipPopup tooltipPopup;


    // ==================== LIFECYCLE ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recently_added);
        activity = RecentlyAddedActivity.this;
        // Each visit starts with the flag at "No", so restoreFilters does not reload until some
        // later step writes "Yes".
        Prefs.putString(activity, "IsFilterSelected", "No");

        // The setup order matters: the later setup calls style, fill or hand over views that
        // findViews looks up, and setupAdapter's updateFilterState hides the filter bar while
        // productCount is still 0.
        findViews();
        setupSearch();
        setupBottomBar();
        setupTypefaces();
        setupAdapter();

        // The title shows zero until the first "recently_added_products" reply replaces it with
        // the stored product total.
        titleText.setText(getResources().getString(R.string.recently_added) + "(0)");
        loadProducts();

        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Search is locked while the filters are in use; in this class only refresh()
                    // turns it back on.
                    searchInput.setEnabled(false);
                    JSONObject params = new JSONObject();
                    params.put("deviceId", Utility.getDeviceId(activity));
                    params.put("searchKey", searchInput.getText().toString());
                    // The request carries the same search key and filter array as the list search,
                    // and its reply reaches onResult under the tag "FilterSearch".
                    params.put("filters", buildFiltersJson());
                    params.put("isRecentProducts", "Y");
                    new ServerCaller().start(activity, "product/filters", progressDialog, "FilterSearch", RecentlyAddedActivity.this, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        // The close icon and the title both end the screen.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counters are read from Prefs again on every resume, so values written while another
        // screen was in front show up here.
        if (compareCountText != null) {
            try {
                int compareCount = Prefs.getInt2(activity, "compare_count");
                compareCountText.setText(compareCount + "/3");
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        try {
            int notificationCount = Prefs.getInt2(activity, "notificationCount");
            if (notificationCount == 0) {
                updateCountText.setVisibility(View.GONE);
            } else {
                // Badge text caps at two digits: 7 shows "7", 99 shows "99", 100 or 150 show
                // "99+"; exactly 0 hides the badge instead.
                String text = notificationCount < 100 ? String.valueOf(notificationCount) : "99+";
                updateCountText.setText(text);
                updateCountText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onStart() {
        super.onStart();

        try {
            // A fresh receiver, handed the update badge view, is registered on every start and
            // unregistered in onStop, which keeps the pair balanced across repeated start and stop
            // cycles.
            notificationReceiver = new NotificationBadgeReceiver(activity, updateCountText);
            // From Android 13 registerReceiver accepts an export flag, passed here so the
            // "NOTIFICATION_SERVICE" broadcast can also arrive from outside the app; older
            // releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationReceiver, new IntentFilter("NOTIFICATION_SERVICE"), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(notificationReceiver, new IntentFilter("NOTIFICATION_SERVICE"));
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
            // Unregistering a receiver that never got registered, for instance because onStart
            // failed, throws, and that is caught and logged here.
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the local "UPDATE" receiver from setupBottomBar; because it is released here
        // rather than in onStop, it keeps listening while the screen is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    // ==================== VIEW SETUP ====================

    private void findViews() {
        // The dialog is created here so both the list search and the filter request can show it.
        progressDialog = new ProgressDialog(activity);
        filterLayout = findViewById(R.id.rl_filter);
        titleText = findViewById(R.id.tv_title);
        filterText = findViewById(R.id.tv_filter);
        closeButton = findViewById(R.id.iv_close);
        filterIcon = findViewById(R.id.iv_filter);
        searchInput = findViewById(R.id.edt_search);
        searchIcon = findViewById(R.id.iv_search);
        searchCloseIcon = findViewById(R.id.iv_search_close);
        searchInputBack = findViewById(R.id.edt_search_back);
        recentProductsList = findViewById(R.id.elv_recent_added_product);
        chipsLayout = findViewById(R.id.chips_layout);
        searchResultsList = findViewById(R.id.exp_searching);
        searchingLayout = findViewById(R.id.layout_searching);
        progressLayout = findViewById(R.id.layout_progress);
        emptyResultsText = findViewById(R.id.tv_empty_results);
        emptyMessageText = findViewById(R.id.tv_empty_msg);
        try {
            // Any touch on the root layout hides the keyboard; returning false leaves the touch
            // unconsumed so the layout's normal handling still runs.
            findViewById(R.id.rl_recently_added).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    Utility.hideKeyboard(RecentlyAddedActivity.this);
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // The filter bar starts disabled and grayed; updateFilterState later decides whether it is
        // hidden or enabled.
        filterLayout.setEnabled(false);
        filterText.setTextColor(getResources().getColor(R.color.gray));
        filterIcon.setImageResource(R.drawable.ic_filter_icon_gray);
    }

    private void setupBottomBar() {
        scanButton = findViewById(R.id.bottom_scan);
        compareLayout = findViewById(R.id.bottom_compare);
        homeButton = findViewById(R.id.bottom_home);
        updatesLayout = findViewById(R.id.bottom_updates);
        starredButton = findViewById(R.id.bottom_starred);
        compareCountText = findViewById(R.id.bottom_comapre_count);
        updateCountText = findViewById(R.id.bottom_update_count);

        // Same badge rules as onResume, with compare shown as "count/3". One try covers every
        // step, so a failure here skips the rest, including the receiver registration and the nav
        // listeners, and is only logged.
        try {
            int compareCount = Prefs.getInt2(activity, "compare_count");
            compareCountText.setText(compareCount + "/3");
            int notificationCount = Prefs.getInt2(activity, "notificationCount");
            if (notificationCount == 0) {
                updateCountText.setVisibility(View.GONE);
            } else {
                String text = notificationCount < 100 ? String.valueOf(notificationCount) : "99+";
                updateCountText.setText(text);
                updateCountText.setVisibility(View.VISIBLE);
            }

            finishReceiver = new FinishActivityReceiver(activity);
            LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("UPDATE"));

            new BottomNavController(activity, scanButton, compareLayout, homeButton, updatesLayout, starredButton,
                    updateCountText).setupListeners();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    private void setupSearch() {
        // The controller takes over the search input, its back copy, the suggestion list and the
        // searching, progress and empty views; onBackPressed checks searchingLayout to know
        // whether that overlay is open.
        searchController = new SearchBarController(activity, searchInput, searchIcon,
                searchCloseIcon, activity, searchInputBack, true, searchResultsList,
                searchingLayout, progressLayout, emptyResultsText);
        searchController.initSuggestionListeners();
    }

    private void setupTypefaces() {
        // Fonts load from the app's assets; bold and light stay in fields, and the italic face is
        // applied only to the two empty-state texts.
        boldTypeface = Typeface.createFromAsset(activity.getAssets(), "Font/Roboto-Bold.ttf");
        lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Font/Roboto-Light.ttf");
        Typeface lightItalicTypeface = Typeface.createFromAsset(activity.getAssets(), "Font/Roboto-LightItalic.ttf");
        titleText.setTypeface(boldTypeface);
        filterText.setTypeface(lightTypeface);
        try {
            emptyResultsText.setTypeface(lightItalicTypeface);
            emptyMessageText.setTypeface(lightItalicTypeface);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    private void setupAdapter() {
        // The adapter starts on the still-empty products list, and updateFilterState runs at once,
        // hiding the filter bar until a reply raises productCount to 10 or more.
        productAdapter = new RecentProductAdapter(this, products);
        recentProductsList.setAdapter(productAdapter);
        updateFilterState();
    }

    // ==================== DATA LOADING ====================

    private void loadProducts() {
        // Sends the search text, the recent-products flag and the filters to "product/search",
        // with an empty array when nothing is selected. The reply arrives in onResult as
        // "recently_added_products"; without a network only a toast appears and the list keeps
        // what it showed.
        try {
            JSONObject params = new JSONObject();
            params.put("deviceId", Utility.getDeviceId(this));
            params.put("searchKey", searchInput.getText().toString());
            params.put("isRecentProducts", "Y");
            params.put("filters", selectedFilters.size() > 0 ? buildFiltersJson() : new JSONArray());

            if (Utility.isNetworkAvailable(activity)) {
                new ServerCall().execute2(this, "product/search", progressDialog, "recently_added_products", this, params);
            } else {
                Toast.makeText(activity, "No internet connection available!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    // ==================== FILTER MANAGEMENT ====================

    // Converts the selected filter values into the server's FIELD_NAME / FIELD_VALUE pairs
    private JSONArray buildFiltersJson() {
        // Walks the categories in this fixed order, not the map's order, and skips any key outside
        // it. Example: {"Flavor":["Vanilla"], "Brand":["A","B"]} gives BRAND/A, BRAND/B, then
        // FLAVOUR/Vanilla, one object per checked value.
        JSONArray filtersArray = new JSONArray();
        String[] filterKeys = {"Product Form", "Purpose / Goal", "Brand",
                "Flavor", "Free of Claims", "Product Type"};

        if (selectedFilters.size() > 0) {
            for (String key : filterKeys) {
                if (selectedFilters.containsKey(key)) {
                    ArrayList<String> values = selectedFilters.get(key);
                    for (int i = 0; i < values.size(); i++) {
                        try {
                            JSONObject filterObj = new JSONObject();
                            int keyIndex = -1;
                            // The first switch turns the display name into a slot from 0 to 5 and
                            // the second turns the slot into FIELD_NAME; every listed key has a
                            // case, so keyIndex never stays -1 here.
                            switch (key) {
                                case "Product Form":
                                    keyIndex = 0;
                                    break;
                                case "Purpose / Goal":
                                    keyIndex = 1;
                                    break;
                                case "Brand":
                                    keyIndex = 2;
                                    break;
                                case "Flavor":
                                    keyIndex = 3;
                                    break;
                                case "Free of Claims":
                                    keyIndex = 4;
                                    break;
                                case "Product Type":
                                    keyIndex = 5;
                                    break;
                            }
                            switch (keyIndex) {
                                case 0:
                                    filterObj.put("FIELD_NAME", "INTAKE_METHOD");
                                    break;
                                case 1:
                                    filterObj.put("FIELD_NAME", "GOAL");
                                    break;
                                case 2:
                                    filterObj.put("FIELD_NAME", "BRAND");
                                    break;
                                case 3:
                                    filterObj.put("FIELD_NAME", "FLAVOUR");
                                    break;
                                case 4:
                                    filterObj.put("FIELD_NAME", "DIETARY_REQUIREMENT");
                                    break;
                                case 5:
                                    filterObj.put("FIELD_NAME", "SUPPLEMENT_TYPE");
                                    break;
                            }
                            // An exception while building one pair is logged, only that value is
                            // left out, and the loop carries on with the next.
                            filterObj.put("FIELD_VALUE", values.get(i));
                            filtersArray.put(filterObj);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                }
            }
        }
        return filtersArray;
    }

    /**
     * Offers the filter bar only for a total of at least 10: a total of 9 disables, hides and
     * grays it, while 10 enables, shows and darkens it. Group expansion is refreshed afterwards
     * either way.
     */
    private void updateFilterState() {
        if (productCount < 10) {
            filterLayout.setEnabled(false);
            filterLayout.setVisibility(View.GONE);
            filterText.setTextColor(getResources().getColor(R.color.gray));
            filterIcon.setImageResource(R.drawable.ic_filter_icon_gray);
        } else {
            filterLayout.setEnabled(true);
            filterLayout.setVisibility(View.VISIBLE);
            filterText.setTextColor(getResources().getColor(R.color.dark_gray));
            filterIcon.setImageResource(R.drawable.ic_filter_icon_black);
        }
        expandOrCollapseGroups();
    }

    /**
     * With any filter selected every product group is expanded; with none, every group is
     * collapsed.
     */
    private void expandOrCollapseGroups() {
        if (selectedFilters.size() > 0) {
            for (int i = 0; i < products.size(); i++) {
                recentProductsList.expandGroup(i);
            }
        } else {
            try {
                if (products.size() > 0) {
                    for (int i = 0; i < products.size(); i++) {
                        recentProductsList.collapseGroup(i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Rebuilds the chips and reruns the search only when the flag reads "Yes"; onCreate and the
     * FilterSearch reply write "No", and onSelected writes "Yes" once the last selection is
     * removed.
     */
    private void restoreFilters() {
        if (Prefs.getString2(activity, "IsFilterSelected").equalsIgnoreCase("Yes")) {
            filterResultsController.buildChips(selectedFilters, chipsLayout);
            loadProducts();
        }
    }

    // ==================== PRODUCT DETAILS ====================

    public void openProductDetails(int sequence, String productName, int position) {
        // Request code 1 routes the result to onActivityResult, which reloads the list from
        // AppData and scrolls to the returned position.
        startActivityForResult(new Intent(activity, ProductDetailsActivity.class)
                .putExtra("modSeq", sequence)
                .putExtra("productName", productName)
                .putExtra("position", position), 1);
    }

    // ==================== TOOLTIP ====================

    public void showTooltip(SpannableString message, String type, boolean isAdded) {
        // Anchors the popup to the star marker when type is "star" and to the compare marker for
        // any other type, then dismisses it on tap or after three seconds.
        View starButtonView = findViewById(R.id.view_left_star);
        View compareButtonView = findViewById(R.id.view_left_compare);
        View tooltipView = getLayoutInflater().inflate(R.layout.layout_tool_tip, null);
        ((TextView) tooltipView.findViewById(R.id.tv_text)).setText(message);
        ImageView arrowView = tooltipView.findViewById(R.id.iv_popup_bottom);
        ImageView iconView = tooltipView.findViewById(R.id.iv_icon);
        arrowView.setBackgroundResource(type.equalsIgnoreCase("star") ? R.drawable.popup_star : R.drawable.popup_compare);
        // isAdded true shows the star or compare icon, and false shows the unstar or uncompare
        // icon.
        iconView.setBackgroundResource(isAdded ? (type.equalsIgnoreCase("star") ? R.drawable.ic_popup_star : R.drawable.ic_popup_compare) : (type.equalsIgnoreCase("star") ? R.drawable.ic_popup_unstar : R.drawable.ic_popup_uncompare));

        // Each call gets its own Handler, so clearing its callbacks on tap or dismiss cancels only
        // this tooltip's timer.
        Handler tooltipHandler = new Handler();
        tooltipView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    if (tooltipPopup != null) {
                        tooltipPopup.dismiss();
                    }
                    tooltipHandler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A popup still showing gives way to the new one.
        if (tooltipPopup != null) {
            tooltipPopup.dismiss();
        }
        tooltipPopup = new ToolTipPopup(RecentlyAddedActivity.this);
        tooltipPopup.setContentView(tooltipView);
        tooltipPopup.setBackgroundColor(Color.TRANSPARENT);
        tooltipPopup.setAnchorView(type.equalsIgnoreCase("star") ? starButtonView : compareButtonView);
        tooltipPopup.setPosition(type.equalsIgnoreCase("star") ? 2 : 3);
        tooltipPopup.setShowAnimation(1000, 0.3f, 1.0f);
        tooltipPopup.setHideAnimation(500, 1.0f, 0.0f);
        tooltipPopup.setDismissOnOutsideTouch(true);
        tooltipPopup.setOutsideTouchable(false);
        tooltipPopup.show();

        tooltipPopup.setOnDismissListener(new ToolTipPopup.DismissListener() {
            @Override
            public void onDismiss() {
                tooltipHandler.removeCallbacksAndMessages(null);
            }
        });

        // Compare tooltips also refresh the "count/3" text from Prefs; star tooltips leave it
        // alone.
        try {
            if (!type.equalsIgnoreCase("star")) {
                int compareCount = Prefs.getInt2(activity, "compare_count");
                compareCountText.setText(compareCount + "/3");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Hide this tooltip automatically after three seconds
        final ToolTipPopup shown = tooltipPopup;
        // The timer dismisses the popup captured in shown rather than the field, so a newer
        // tooltip shown in the meantime is left alone.
        tooltipHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    shown.dismiss();
                    tooltipHandler.removeCallbacks(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3000L);
    }

    // ==================== CALLBACKS ====================

    @Override
    public void onResult(Object result, String tag) {
        // Turns the request tag into a case number; an unknown tag keeps -1, matches no case and
        // the reply is dropped.
        int tagIndex = -1;
        switch (tag) {
            case "recently_added_products":
                tagIndex = 0;
                break;
            case "FilterSearch":
                tagIndex = 1;
                break;
            case "starred_added_product":
                tagIndex = 2;
                break;
            case "starred_remove_product":
                tagIndex = 3;
                break;
        }

        switch (tagIndex) {
            case 0: // recently_added_products
                try {
                    products = new ArrayList<>();
                    // The reply replaces the list outright; an empty reply hides the list and
                    // shows the empty message without clearing the adapter's previous groups.
                    products = (ArrayList<CartItem>) result;
                    if (products.size() > 0) {
                        emptyMessageText.setVisibility(View.GONE);
                        // The title total comes from the stored "ProductCount", so it can differ
                        // from products.size().
                        titleText.setText(getResources().getString(R.string.recently_added) + "(" + Prefs.getInt2(activity, "ProductCount") + ")");
                        productAdapter.setGroups(products);
                        recentProductsList.setVisibility(View.VISIBLE);
                    } else {
                        recentProductsList.setVisibility(View.GONE);
                        emptyMessageText.setVisibility(View.VISIBLE);
                    }
                    // Example: a first reply that stores 25 sets productCount to 25 and shows the
                    // filter bar; a later filtered reply storing 3 leaves it at 25, so the bar
                    // stays available.
                    if (productCount == 0) {
                        productCount = Prefs.getInt2(activity, "ProductCount");
                    }
                    updateFilterState();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                break;
            case 1: // FilterSearch
                ArrayList categoryFilters = (ArrayList) result;
                // An empty category list creates no controller, so search stays disabled from the
                // filter tap.
                if (categoryFilters.size() > 0) {
                    ExpandableListView filterList = findViewById(R.id.elv_filter_results);
                    RelativeLayout filterResultsLayout = findViewById(R.id.filter_results_layout);
                    LinearLayout closeFilterLayout = findViewById(R.id.rl_close);
                    Prefs.putString(activity, "IsFilterSelected", "No");
                    // This activity is passed for every listener slot, so the controller's events
                    // come back to the listener methods below.
                    filterResultsController = new CategoryChipsActivity(activity, filterList, this, filterResultsLayout, closeFilterLayout, this, categoryFilters);
                    filterResultsController.setDismissListener(this);
                    filterResultsController.setItemListener(this);
                    filterResultsController.setSelectionListener(this);
                    filterResultsController.setupListeners();
                }
                break;
            case 2: // starred added
                // The corrected flags are written into the adapter's own list, which is then
                // stored in AppData, so onActivityResult, which reloads from AppData, sees the
                // same state.
                if (((String) result).equalsIgnoreCase("Starred List Exceeds")) {
                    try {
                        CartItem starredProduct = AppData.getInstance().detail;
                        ArrayList<CartItem> productList = productAdapter.groups;
                        for (int i = 0; i < productList.size(); i++) {
                            CartItem product = productList.get(i);
                            // Rows whose kind is "Product" are matched on quantity against
                            // AppData detail and lose their starred flag. Other rows instead have
                            // each variant matched against AppData starredVariant.
                            if (product.kind.equalsIgnoreCase("Product")) {
                                if (starredProduct.quantity == product.quantity) {
                                    product.starred = false;
                                }
                            } else {
                                ArrayList<ProductVariant> variants = productList.get(i).variants;
                                ProductVariant starredVariant = AppData.getInstance().starredVariant;
                                for (int j = 0; j < variants.size(); j++) {
                                    ProductVariant variant = variants.get(j);
                                    if (variant.quantity == starredVariant.quantity) {
                                        // A matching variant is unstarred, which undoes the
                                        // star the refused tap set on every row of the product.
                                        variant.starred = false;
                                        variants.set(j, variant);
                                    }
                                    product.variants = variants;
                                }
                            }
                            productList.set(i, product);
                        }
                        AppData.getInstance().productList = productList;
                        productAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                    alertBuilder.setMessage("You have reached the maximum number of starred products (30)");
                    alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.create().show();
                } else {
                    String msg = Prefs.getText(this, "name_product");
                    // The product name is the text before "added": "Whey Pro added to starred"
                    // bolds its first 8 characters, "Whey Pro". A message without "added" is
                    // bolded whole, since split then returns it unchanged.
                    String name = msg.split("added")[0].trim();
                    SpannableString styledMessage = new SpannableString(msg);
                    styledMessage.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 10);
                    showTooltip(styledMessage, "star", true);
                }
                break;
            case 3: // starred removed
                // Same bolding with "removed": "Whey Pro removed from starred" bolds "Whey Pro",
                // and the tooltip shows the unstar icon.
                String msg = Prefs.getText(this, "removed_product");
                String name = msg.split("removed")[0].trim();
                SpannableString styledMessage = new SpannableString(msg);
                styledMessage.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 10);
                showTooltip(styledMessage, "star", false);
                break;
        }
    }

    @Override
    public void onError(String error) {
        // Every error is shown as a toast; the filter bar is grayed and disabled only when no
        // products are loaded, and its visibility is not changed here.
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        if (products.size() == 0) {
            filterLayout.setEnabled(false);
            filterText.setTextColor(getResources().getColor(R.color.gray));
            filterIcon.setImageResource(R.drawable.ic_filter_icon_gray);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles code 1 from openProductDetails and also code 0, taking the list from AppData. A
        // missing result Intent throws inside the try and is logged before products is touched, so
        // the list stays as it was.
        if (requestCode == 1 || requestCode == 0) {
            try {
                int position = data.getExtras().getInt("position");
                products = AppData.getInstance().productList;
                productAdapter.setGroups(products);
                recentProductsList.setSelection(position);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    // ==================== INTERFACE IMPLEMENTATIONS ====================

    @Override
    public void onSelected(String key, String value) {
        // An empty value clears the whole category and reruns the search; a non-empty value
        // removes only that value without searching. When the map ends up empty either way, the
        // chips are cleared and the flag set to "Yes" so the next refresh reloads; a value under
        // an absent key changes nothing.
        if (value.equalsIgnoreCase("")) {
            selectedFilters.remove(key);
            if (selectedFilters.size() == 0) {
                chipsLayout.removeAllViews();
                Prefs.putString(activity, "IsFilterSelected", "Yes");
            }
            loadProducts();
        } else if (selectedFilters.containsKey(key)) {
            ArrayList<String> values = selectedFilters.get(key);
            values.remove(value);
            selectedFilters.put(key, values);
            if (values.size() == 0) {
                selectedFilters.remove(key);
            }
            if (selectedFilters.size() == 0) {
                chipsLayout.removeAllViews();
                Prefs.putString(activity, "IsFilterSelected", "Yes");
            }
        }
    }

    /**
     * Removes one value and drops the category when its last value goes; unlike onSelected it
     * never touches the chips, the flag or the search.
     */
    @Override
    public void onValueUnchecked(String key, String value) {
        if (selectedFilters.containsKey(key)) {
            ArrayList<String> values = selectedFilters.get(key);
            values.remove(value);
            selectedFilters.put(key, values);
            if (values.size() == 0) {
                selectedFilters.remove(key);
            }
        }
    }

    /**
     * Re-enables the search input locked by the filter tap, then reloads only if restoreFilters
     * finds the flag at "Yes".
     */
    @Override
    public void refresh() {
        searchInput.setEnabled(true);
        restoreFilters();
    }

    /**
     * Adds a value under its category, creating the list on first use; checking a value twice is
     * ignored, so ["A"] stays ["A"] rather than sending the same pair twice.
     */
    @Override
    public void onValueChecked(String key, String value) {
        ArrayList<String> values;
        if (selectedFilters.containsKey(key)) {
            values = selectedFilters.get(key);
            if (values.contains(value)) return;
        } else {
            values = new ArrayList<>();
        }
        values.add(value);
        selectedFilters.put(key, values);
    }

    @Override
    public void onBackPressed() {
        // While the search overlay is showing, back closes the search instead
        // of the screen.
        if (searchingLayout.getVisibility() == View.VISIBLE) {
            searchController.resetSearch();
        } else {
            super.onBackPressed();
        }
    }

}
