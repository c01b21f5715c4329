/*
 * Shows the products for one purpose goal or supplement type, picked by the "Value" and "subValue"
 * intent extras, and lets the user narrow them with filter chips. onCreate builds a fixed base
 * filter from those extras, then fetchProducts posts it, plus the chosen filters from
 * buildFilterJson, to "product/search". Server replies come back through onResult, keyed by the
 * tag given to each call: "goal" and "supplement" fill the list, "FilterSearch" opens the filter
 * panel, and the starred tags show a tooltip or roll back a star. Chosen filters live in
 * selectedFilters, which is synced with the application's grouped items. A "Yes" value in the
 * "IsFilterSelected" pref tells applyFilters to refetch when refresh is called.
 */
package com.app.nsfsport.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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

import app.adapter.ProductExpandableAdapter2;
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

import lib.tooltip.ToolTipPopup;

import com.app.nsfsport.R;
import com.app.nsfsport.utils.AppConfig;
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
 * The five listener interfaces let the server callers, the search and filter helpers and the
 * adapter report back to this one activity. Replies from ServerCall and ServerCaller arrive in
 * onResult or onError.
 */
public class PurposeTypeProductsActivity extends AppCompatActivity implements PairActionListener, RefreshListener, ValueSelectedListener, ResultCallback, FilterDismissListener {
    private Activity activity;
    Typeface boldTypeface, lightTypeface;

    RelativeLayout filterLayout;
    private TextView purposeTypeText;
    private TextView filterText;
    private ImageView closeImage;
    private ImageView filterImage;
    private AutoCompleteTextView searchEdit;
    private ImageView searchImage;
    private ImageView searchCloseImage;
    private AutoCompleteTextView searchBackEdit;
    private ExpandableListView recentProductsList;
    private TextView emptyProductsText;
    private LinearLayout chipsLayout;
    ProgressDialog progressDialog;
    /**
     * Maps a filter header label such as "Brand" to its chosen values. onCreate and
     * buildFilterJson reload it from the application's grouped items, and buildFilterJson writes
     * it back after each build.
     */
    HashMap<String, ArrayList<String>> selectedFilters = new HashMap<>();

    private CategoryChipsActivity filterManager;
    private ProductExpandableAdapter2 productAdapter;
    /**
     * The list the adapter shows. showProducts and onActivityResult replace it, and its size
     * drives expandGroups and the empty state in onError.
     */
    ArrayList<CartItem> products = new ArrayList<>();
    /**
     * Both start empty and are set only by readIntentExtras. With no extras, the goal check fails
     * and the supplement branch is taken.
     */
    String subValue = "";
    String value = "";

    ExpandableListView searchingList;
    RelativeLayout progressLayout;
    RelativeLayout searchingLayout;
    private TextView emptyResultsText;
    private FinishActivityReceiver updateReceiver;
    // Updates the notification badge count
    private NotificationBadgeReceiver notificationReceiver;
    /**
     * Always the first entry of the filters array that buildFilterJson builds, so every search is
     * scoped to this screen's goal or supplement type.
     */
    JSONObject baseFilter;
    // Bottom bar
    private TextView compareCountText, updateCountText;
    ImageButton scanButton, homeButton, starredButton;

    /**
     * Holds the tooltip currently shown, so showTooltip can dismiss it before showing a new one.
     */
    ToolTipPopup tooltip;
    /**
     * Read from the "ProductCount" pref only while it is still 0, so a stored value of 0 is read
     * again on every result.
     */
    int productCount = 0;
    private SearchBarController searchManager;

    /**
     * Registers the badge receiver for the "NOTIFICATION_SERVICE" action. On Android 13 and later,
     * a dynamically registered receiver must say whether it is exported, so that branch passes
     * RECEIVER_EXPORTED. onStop unregisters it, so it is only live while the screen is visible.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onStart() {
        super.onStart();
        try {
            notificationReceiver = new NotificationBadgeReceiver(activity, updateCountText);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationReceiver, new IntentFilter("NOTIFICATION_SERVICE"), RECEIVER_EXPORTED);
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
            // unregisterReceiver throws if the receiver was never registered, for example when
            // registration failed in onStart. The catch covers that.
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the local "UPDATE" registration made in initBottomBar during onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purpose_type_products);
        activity = this;
        // Starts the flag at "No", so applyFilters does nothing until a filter change sets it to
        // "Yes".
        Prefs.putString(activity, "IsFilterSelected", "No");
        // initViews has to run first, because the following setup calls use the views it finds.
        // readIntentExtras has to run before the base filter is built below, since that choice
        // depends on value and subValue.
        initViews();
        initSearchManager();
        initBottomBar();
        loadFonts();
        readIntentExtras();
        AppConfig application = (AppConfig) getApplication();
        application.setRefreshing(true);

        // Filters already grouped in the application are shown as chips straight away. This
        // CategoryChipsActivity gets no list and is used only to build chips.
        if (application.getGroupedItems().size() > 0) {
            selectedFilters = application.getGroupedItems();
            filterManager = new CategoryChipsActivity(activity, null, null, null, null, null, null);
            filterManager.setDismissListener(this); filterManager.setItemListener(this);
            filterManager.buildChips(selectedFilters, chipsLayout);
        }
        try {
            baseFilter = new JSONObject();
            String category;
            // The comparison ignores case. For example, when value matches the purpose_goal
            // string, baseFilter becomes {"FIELD_NAME":"GOAL","FIELD_VALUE":subValue} and the
            // category becomes "PurposeGoalListLevel2". Any other value, including an empty one,
            // gives SUPPLEMENT_TYPE and "SupplementTypeListLevel2".
            if (value.equalsIgnoreCase(getResources().getString(R.string.purpose_goal))) {
                baseFilter.put("FIELD_NAME", "GOAL").put("FIELD_VALUE", subValue);
                category = "PurposeGoalListLevel2";
            } else {
                baseFilter.put("FIELD_NAME", "SUPPLEMENT_TYPE").put("FIELD_VALUE", subValue);
                category = "SupplementTypeListLevel2";
            }
            application.setCategory(category);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }


        // The adapter must exist before fetchProducts, because showProducts hands results to
        // productAdapter.setGroups. setupAdapter also runs updateFilterUi, which enables the filter
        // bar that initViews left disabled.
        setupAdapter();
        // Without a network connection, no fetch is made. The list stays empty, while setupAdapter
        // has already enabled the filter bar.
        if (Utility.isNetworkAvailable(getApplicationContext())) {
            fetchProducts();
        } else {
            Toast.makeText(getApplicationContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
        }

        // Asks the server for the available filters, using the current search text and the filters
        // built so far. The reply reaches onResult with the "FilterSearch" tag, which opens the
        // filter panel.
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.isNetworkAvailable(getApplicationContext())) {
                    try {
                        // Search stays disabled while the filter panel is in use. refresh turns it
                        // back on.
                        searchEdit.setEnabled(false);
                        JSONObject fetchFiltersPayload = new JSONObject();
                        fetchFiltersPayload.put("deviceId", Utility.getDeviceId(activity));
                        fetchFiltersPayload.put("searchKey", searchEdit.getText().toString());
                        fetchFiltersPayload.put("filters", buildFilterJson());
                        new ServerCaller().start(activity, "product/filters", progressDialog, "FilterSearch", PurposeTypeProductsActivity.this, fetchFiltersPayload);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Returns false so the touch is not consumed, and the click listener above still fires
        // after the keyboard is hidden.
        filterLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(PurposeTypeProductsActivity.this);
                return false;
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppConfig) activity.getApplication()).clearGroupedItems();
                finish();
            }
        });

        purposeTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // While the search overlay is showing, Back resets the search instead of leaving the
        // screen.
        if (searchingLayout.getVisibility() == View.VISIBLE) {
            searchManager.resetSearch();
        } else {
            super.onBackPressed();
        }
    }

    private void setupAdapter() {
        // Built over the current products list, which is still empty during onCreate. Later
        // results are passed in through setGroups.
        productAdapter = new ProductExpandableAdapter2(this, products);
        recentProductsList.setAdapter(productAdapter);
        productAdapter.notifyDataSetChanged();

        updateFilterUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // compareCountText is found in initBottomBar, so it is normally set here. The badge shows
        // the compare count out of a fixed 3.
        if (compareCountText != null) {
            try {
                int count = Prefs.getInt2(activity, "compare_count");

                compareCountText.setText(String.valueOf(count) + "/3");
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
                // A count of 7 shows "7", and any count from 100 up shows "99+". A count of 0
                // hides the badge, as handled above.
                String countLabel = (notificationCount < 100) ? String.valueOf(notificationCount) : "99+";
                updateCountText.setText(countLabel);
                updateCountText .setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    private void loadFonts() {
        boldTypeface = Typeface.createFromAsset(activity.getAssets(), "Font/Roboto-Bold.ttf");
        lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Font/Roboto-Light.ttf");
        // The italic face is used only for the empty-results text, so it is not kept in a field.
        Typeface italic = Typeface.createFromAsset(activity.getAssets(), "Font/Roboto-LightItalic.ttf");
        purposeTypeText.setTypeface(boldTypeface);
        filterText.setTypeface(lightTypeface);
        emptyProductsText.setTypeface(italic);
    }

    private void initViews() {
        progressDialog = new ProgressDialog(activity);
        filterLayout = (RelativeLayout) findViewById(R.id.rl_filter);
        purposeTypeText = (TextView) findViewById(R.id.tv_purpose_type_product);
        filterText = (TextView) findViewById(R.id.tv_filter);
        closeImage = (ImageView) findViewById(R.id.iv_close);
        filterImage = (ImageView) findViewById(R.id.iv_filter);
        searchEdit = (AutoCompleteTextView) findViewById(R.id.edt_search);
        searchImage = (ImageView) findViewById(R.id.iv_search);
        searchCloseImage = (ImageView) findViewById(R.id.iv_search_close);
        searchBackEdit = (AutoCompleteTextView) findViewById(R.id.edt_search_back);
        recentProductsList = (ExpandableListView) findViewById(R.id.elv_recent_added_product);
        emptyProductsText = (TextView) findViewById(R.id.tv_empty_results_1);
        chipsLayout = (LinearLayout) findViewById(R.id.chips_layout);

        searchingList = (ExpandableListView) findViewById(R.id.exp_searching);
        searchingLayout = (RelativeLayout) findViewById(R.id.layout_searching);
        progressLayout = (RelativeLayout) findViewById(R.id.layout_progress);
        emptyResultsText = (TextView) findViewById(R.id.tv_empty_results);

        try {
            // Touching the screen background hides the keyboard. Returning false lets the touch
            // carry on to the views. If the view is missing, the NullPointerException is caught
            // below.
            findViewById(R.id.rl_purpose_type_product_list).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utility.hideKeyboard(PurposeTypeProductsActivity.this);
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        recentProductsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(PurposeTypeProductsActivity.this);
                return false;
            }
        });

        // The filter bar starts disabled and gray. setupAdapter enables it, and onError disables
        // it again when no products are loaded.
        filterLayout.setEnabled(false);
        filterText.setTextColor(getResources().getColor(R.color.gray));
        filterImage.setImageResource(R.drawable.ic_filter_icon_gray);
    }

    private void initSearchManager() {
        // Search handling is delegated to SearchBarController, which receives the search fields
        // and the overlay list and layouts. onBackPressed calls its resetSearch.
        searchManager = new SearchBarController(
                activity,
                searchEdit,
                searchImage,
                searchCloseImage,
                activity,
                searchBackEdit,
                true,
                searchingList,
                searchingLayout,
                progressLayout,
                emptyResultsText
        );
        searchManager.initSuggestionListeners();
    }

    private void initBottomBar() {
        scanButton = (ImageButton) findViewById(R.id.bottom_scan);
        RelativeLayout compareButton = (RelativeLayout) findViewById(R.id.bottom_compare);
        homeButton = (ImageButton) findViewById(R.id.bottom_home);
        RelativeLayout updateButton = (RelativeLayout) findViewById(R.id.bottom_updates);
        starredButton = (ImageButton) findViewById(R.id.bottom_starred);
        compareCountText = (TextView) findViewById(R.id.bottom_comapre_count);
        updateCountText = (TextView) findViewById(R.id.bottom_update_count);

        try {
            // Same badge rules as in onResume: the compare count is shown out of 3, a notification
            // count of 0 hides the badge, and 100 or more shows "99+".
            int compareCount = Prefs.getInt2(activity, "compare_count");
            compareCountText.setText(String.valueOf(compareCount)+"/3");
            int notificationCount = Prefs.getInt2(activity, "notificationCount");
            if (notificationCount == 0) {
                updateCountText.setVisibility(View.GONE);
            } else {
                String countLabel = (notificationCount < 100) ? String.valueOf(notificationCount) : "99+";
                updateCountText.setText(countLabel);
                updateCountText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // Listens for the local "UPDATE" broadcast for the whole life of the activity, and is
        // unregistered in onDestroy.
        updateReceiver = new FinishActivityReceiver(activity);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("UPDATE"));
        new BottomNavController(activity, scanButton, compareButton, homeButton, updateButton, starredButton, updateCountText).setupListeners();

    }

    private void readIntentExtras() {
        // "Value" is read only when "subValue" is present, and subValue also becomes the screen
        // title.
        if (getIntent().hasExtra("subValue")) {
            subValue = getIntent().getExtras().getString("subValue");
            value = getIntent().getExtras().getString("Value");
            purposeTypeText.setText(subValue);
        }
    }

    /**
     * Builds the filters array as baseFilter followed by one object per chosen value, with headers
     * taken in the fixed filterKeys order. For example, {"Flavor":["X"], "Brand":["A","B"]} gives
     * [base, {BRAND,A}, {BRAND,B}, {FLAVOUR,X}], since Brand comes before Flavor in the key list.
     * Headers that are not in filterKeys are left out.
     */
    private JSONArray buildFilterJson() {
        JSONArray filters = new JSONArray();
        try {
            filters.put(baseFilter);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        String[] filterKeys = {"Product Form", "Purpose / Goal", "Brand","Flavor", "Free of Claims", "Product Type"};
        // First check global application store..
        AppConfig application = (AppConfig) getApplication();
        selectedFilters = application.getGroupedItems();
        if (selectedFilters.size() > 0) {
            // Loop through for hardcoded sequence and look if any related value is selected, then loop through its items and add to arraylist..
            for (String s : filterKeys) {
                if (selectedFilters.containsKey(s)) {
                    ArrayList<String> values = selectedFilters.get(s);
                    for (int i = 0; i < values.size(); i++) {
                        try {
                            JSONObject json = new JSONObject();
                            String fieldName = "";

                            // Every entry in filterKeys has a case here, so each object built in
                            // this loop gets a FIELD_NAME.
                            switch(s){
                                case "Product Form":
                                    fieldName = "INTAKE_METHOD";
                                    json.put("FIELD_NAME", fieldName);
                                    break;

                                case "Flavor":
                                    fieldName = "FLAVOUR";
                                    json.put("FIELD_NAME", fieldName);
                                    break;

                                case "Purpose / Goal":
                                    fieldName = "GOAL";
                                    json.put("FIELD_NAME", fieldName);
                                    break;

                                case "Brand":
                                    fieldName = "BRAND";
                                    json.put("FIELD_NAME", fieldName);
                                    break;

                                case "Product Type":
                                    fieldName = "SUPPLEMENT_TYPE";
                                    json.put("FIELD_NAME", fieldName);
                                    break;

                                case "Free of Claims":
                                    fieldName = "DIETARY_REQUIREMENT";
                                    json.put("FIELD_NAME", fieldName);
                                    break;
                            }
                            json.put("FIELD_VALUE", values.get(i));
                            filters.put(json);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                }
            }
        }
        // Writes the map back to the application, so the chips and the next fetch see the same
        // selection.
        application.setGroupedItems(selectedFilters);
        return filters;
    }

    /**
     * Both branches send the same payload to "product/search" and differ only in the reply tag.
     * onResult sends both "goal" and "supplement" to showProducts. In the goal branch, a title
     * containing "CBD/Hemp" first shows a warning, and the request is sent straight after without
     * waiting for it.
     */
    private void fetchProducts() {
        try {
            selectedFilters = new AppConfig().getGroupedItems();
            JSONObject payload;
            ServerCall fetchProductsApiCall;
            if (value.equalsIgnoreCase(getResources().getString(R.string.purpose_goal))) {
                if (purposeTypeText.getText().toString().contains("CBD/Hemp")) {
                    // The warning is shown on every fetch for such a title, including refetches
                    // after each filter change. setCancelable(false) means only the OK button
                    // closes it.
                    AlertDialog.Builder alert = new AlertDialog.Builder(this.activity, R.style.GreenAlertDialogTheme);
                    alert.setMessage("Some governing organizations do not permit use of hemp or CBD. Prior to consuming hemp or CBD"
                            + " " + "products, check with the relevant governing organization regarding use.");
                    alert.setCancelable(false);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = alert.create();
                    dialog.show();

                }

                payload = new JSONObject();
                payload.put("deviceId", Utility.getDeviceId(this.activity));
                // An empty search key with isRecentProducts "N" asks for the full list for the
                // filters, not a text search.
                payload.put("searchKey", "");
                payload.put("isRecentProducts", "N");
                payload.put("filters", buildFilterJson());
                fetchProductsApiCall = new ServerCall();
                fetchProductsApiCall.execute2(this.activity, "product/search", progressDialog, "goal", this, payload);
            } else {
                {
                    payload = new JSONObject();
                    payload.put("deviceId", Utility.getDeviceId(this.activity));
                    payload.put("searchKey", "");
                    payload.put("isRecentProducts", "N");
                    payload.put("filters", buildFilterJson());
                    fetchProductsApiCall = new ServerCall();
                    fetchProductsApiCall.execute2(this.activity, "product/search", progressDialog, "supplement", this, payload);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Opens the details screen with request code 1. onActivityResult accepts that code and
     * rebuilds the list from AppData.productList.
     */
    public void openProductDetails(int modSeqNo, String productName, int position) {
        Intent i = new Intent(activity, ProductDetailsActivity.class);
        // Only "position" is read back in onActivityResult.
        i.putExtra("modSeq", modSeqNo);
        i.putExtra("productName", productName);
        i.putExtra("position", position);
        startActivityForResult(i, 1);
    }


    /**
     * Shows a popup confirming a star or compare change, anchored to the matching bottom-bar view.
     * A "star" value for from picks the star artwork and anchor, and any other value picks
     * compare, while added picks the icon. A Handler dismisses the popup after 3000 ms, and
     * tapping or dismissing it clears that handler, so the timer does not fire later.
     */
    public void showTooltip(SpannableString product, String from, boolean added) {
        View targetStar = findViewById(R.id.view_left_star);
        View targetCompare = findViewById(R.id.view_left_compare);
        View tipView = this.getLayoutInflater().inflate(R.layout.layout_tool_tip, null);

        TextView txt = (TextView) tipView.findViewById(R.id.tv_text);
        txt.setText(product);

        // Setup images changes based on bg..
        ImageView iv = (ImageView) tipView.findViewById(R.id.iv_popup_bottom);
        ImageView tipIcon = (ImageView) tipView.findViewById(R.id.iv_icon);
        if (from.equalsIgnoreCase("star")) {
            iv.setBackgroundResource(R.drawable.popup_star);
        } else {
            iv.setBackgroundResource(R.drawable.popup_compare);
        }

        // Tooltip icon based on bg of popup..
        int iconId;
        if (added) {
            iconId = (from.equalsIgnoreCase("star")) ? R.drawable.ic_popup_star : R.drawable.ic_popup_compare;
        } else {
            iconId = (from.equalsIgnoreCase("star")) ? R.drawable.ic_popup_unstar : R.drawable.ic_popup_uncompare;
        }
        tipIcon.setBackgroundResource(iconId);

        // Hide message..
        final Handler handler = new Handler();
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (tooltip != null)
                        tooltip.dismiss();
                    handler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // A view keeps only its last click listener, so this is the one in effect. A tap dismisses
        // the popup and cancels the pending auto-dismiss.
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (tooltip != null)
                        tooltip.dismiss();
                    handler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A tooltip still showing gives way to the new one.
        if (tooltip != null)
            tooltip.dismiss();
        tooltip = new ToolTipPopup(this);
        tooltip.setContentView(tipView);
        tooltip.setBackgroundColor(Color.TRANSPARENT);
        // The popup is anchored to the star view for "star" and to the compare view for anything
        // else.
        tooltip.setAnchorView((from.equalsIgnoreCase("star")) ? targetStar : targetCompare);
        tooltip.setPosition((from.equalsIgnoreCase("star")) ? 2 : 3);
        tooltip.setShowAnimation(1000, 0.3f, 1.0f);
        tooltip.setHideAnimation(500, 1, 0f);
        tooltip.setDismissOnOutsideTouch(true);
        tooltip.setOutsideTouchable(false);
        tooltip.show();
        tooltip.setOnDismissListener(new ToolTipPopup.DismissListener() {
            @Override
            public void onDismiss() {
                handler.removeCallbacksAndMessages(null);
            }
        });

        // The compare badge is refreshed only for compare tooltips, since a star change does not
        // alter that count.
        try {
            if (!from.equalsIgnoreCase("star")) {
                int count = Prefs.getInt2(activity, "compare_count");
                compareCountText.setText(String.valueOf(count) + "/3");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // A final copy is captured so that the delayed task dismisses this popup, even if a later
        // call has put a new one in tooltip.
        final ToolTipPopup shown = tooltip;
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

    /**
     * The result is cast to ArrayList<CartItem>. A payload of the wrong type throws
     * ClassCastException, which the catch logs. An empty list shows the empty text, and
     * updateFilterUi then enables the filter bar and expands or collapses the groups.
     */
    private void showProducts(Object result) {
        try {
            products = new ArrayList<>();
            products = (ArrayList<CartItem>) result;
            if (productCount == 0) {
                productCount = Prefs.getInt2(activity, "ProductCount");
            }
            productAdapter.setGroups(products);
            if (products.size() == 0) {
                emptyProductsText.setVisibility(View.VISIBLE);
            } else {
                emptyProductsText.setVisibility(View.GONE);
            }
            updateFilterUi();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    /**
     * Relies on filterManager having been created, either in onCreate from stored filters or on a
     * "FilterSearch" result. It rebuilds the chips from selectedFilters before refetching with
     * them.
     */
    private void applyFilters() {
        // Acts only when the flag is "Yes", which the filter list sets when a value is picked
        // and onSelected sets after the last filter is removed.
        if (Prefs.getString2(activity, "IsFilterSelected").equalsIgnoreCase("Yes")) {
            filterManager.buildChips(selectedFilters, chipsLayout);
            if (Utility.isNetworkAvailable(getApplicationContext())) {
                fetchProducts();
            } else {
                Toast.makeText(getApplicationContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onResult(Object result, String from) {
        // The tag is the string passed to the server call that produced this result.
        switch (from) {
            case "FilterSearch":
                // Builds a CategoryChipsActivity over the filter panel, with this activity as its
                // dismiss, value-selected and selection listener. The flag is reset to "No" so
                // dismissing the panel without a change does not refetch.
                ArrayList filterResults = (ArrayList) result;
                ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.elv_filter_results);
                RelativeLayout filterResultsLayout = (RelativeLayout) findViewById(R.id.filter_results_layout);
                LinearLayout closeLayout = (LinearLayout) this.findViewById(R.id.rl_close);

                Prefs.putString(activity, "IsFilterSelected", "No");
                filterManager = new CategoryChipsActivity(activity, expandableListView, this, filterResultsLayout, closeLayout, this, filterResults);
                filterManager.setDismissListener(this);
                filterManager.setItemListener(this);
                filterManager.setSelectionListener(this);
                filterManager.setupListeners();
                break;

            case "supplement":
            case "goal":
                showProducts(result);
                break;

            case "starred_added_product":
                // The server refused the star because the starred list is full, so the local star
                // state is rolled back. For rows whose kind is not "Product", each variant
                // whose quantity equals the stored starredVariant gets starred cleared.
                // For "Product" rows, only the row whose quantity
                // equals the stored detail item has starred cleared. The shared
                // AppData.productList is then replaced with the adapter's list.
                if (((String) result).equalsIgnoreCase("Starred List Exceeds")) {
                    try {
                        CartItem starredItem = AppData.getInstance().detail;
                        // The adapter's own list is edited in place, so notifyDataSetChanged below
                        // redraws the rolled-back stars.
                        ArrayList<CartItem> items = productAdapter.groups;
                        for (int i = 0; i < items.size(); i++) {
                            CartItem temp;
                            if (!items.get(i).kind.equalsIgnoreCase("Product")) {
                                temp = items.get(i);
                                ArrayList<ProductVariant> variants = items.get(i).variants;
                                ProductVariant variant = AppData.getInstance().starredVariant;
                                for (int x = 0; x < variants.size(); x++) {
                                    ProductVariant subVar = variants.get(x);
                                    // Variants are matched only by an equal quantity value. For
                                    // example, with a stored variant quantity of 2, every variant
                                    // of that row with quantity 2 is unstarred.
                                    if (subVar.quantity == variant.quantity) {
                                        subVar.starred = false;
                                        variants.set(x, subVar);
                                    }
                                    temp.variants = variants;
                                }
                            } else {
                                temp = items.get(i);
                                // For example, if the stored detail has quantity 5, only rows with
                                // quantity 5 are unstarred, and every other row is skipped by
                                // continue.
                                if (starredItem.quantity != temp.quantity) {
                                    continue;
                                }
                                temp.starred = false;
                            }
                            items.set(i, temp);
                        }
                        AppData.getInstance().productList = items;
                        productAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    // Show alert.. as max limit of starred item is 30
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("You have reached the maximum number of starred products" + " (30)");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // The text before the first "added" is made bold. For example, "Whey added to
                    // starred" bolds the first 4 characters, "Whey". If the message has no
                    // "added", the whole trimmed message is bold.
                    String popUpMessage = Prefs.getText(this, "name_product");
                    String[] split = popUpMessage.split("added");
                    String boldPart = split[0].trim();
                    SpannableString str = new SpannableString(popUpMessage);
                    str.setSpan(new StyleSpan(Typeface.BOLD), 0, boldPart.length(), 10);
                    showTooltip(str, "star", true);
                }
                break;

            // Built the same way as the added message, splitting on "removed", and shown with the
            // unstar icon.
            case "starred_remove_product":
                String popUpMessage = Prefs.getText(this, "removed_product");
                String[] split = popUpMessage.split("removed");
                String boldPart = split[0].trim();
                SpannableString str = new SpannableString(popUpMessage);
                str.setSpan(new StyleSpan(Typeface.BOLD), 0, boldPart.length(), 10);
                showTooltip(str, "star", false);
                break;
        }
    }

    @Override
    public void onError(String message) {
        // Concatenating with "" turns a null message into the text "null" rather than failing.
        Toast.makeText(activity, "" + message, Toast.LENGTH_SHORT).show();
        // When nothing has loaded yet, the empty text shows and the filter bar goes back to its
        // disabled gray state. Otherwise the existing list stays as it is.
        if (products.size() == 0) {
            emptyProductsText.setVisibility(View.VISIBLE);

            filterLayout.setEnabled(false);
            filterText.setTextColor(getResources().getColor(R.color.gray));
            filterImage.setImageResource(R.drawable.ic_filter_icon_gray);
        } else {
            emptyProductsText.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
        searchEdit.setEnabled(true);
        applyFilters();
    }


    /**
     * Puts the filter bar in its enabled, dark state, then sets the groups' expansion to match the
     * current filters.
     */
    private void updateFilterUi() {
        filterLayout.setEnabled(true);
        filterLayout.setVisibility(View.VISIBLE);
        filterText.setTextColor(getResources().getColor(R.color.dark_gray));
        filterImage.setImageResource(R.drawable.ic_filter_icon_black);
        expandGroups();
    }

    /**
     * When any filter is selected, every product group is expanded. With none selected, every
     * group is collapsed. The loop runs over products, so it assumes the adapter holds the same
     * groups.
     */
    private void expandGroups() {
        if (selectedFilters.size() > 0) {
            for (int k = 0; k < products.size(); k++) {
                recentProductsList.expandGroup(k);
            }
        } else {
            try {
                if (products.size() > 0) {
                    for (int k = 0; k < products.size(); k++) {
                        recentProductsList.collapseGroup(k);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

        }
    }

    /**
     * An empty value removes the whole header and refetches at once. Any other value removes just
     * that value and drops the header once it has no values left. When no filters remain in either
     * case, the chips are cleared and the flag is set to "Yes", so a later applyFilters refetches
     * without filters.
     */
    @Override
    public void onSelected(String header, String value) {
        if (value.equalsIgnoreCase("")) {
            selectedFilters.remove(header);
            if (selectedFilters.size() == 0) {
                chipsLayout.removeAllViews();
                Prefs.putString(activity, "IsFilterSelected", "Yes");
            }
            if (Utility.isNetworkAvailable(getApplicationContext())) {
                fetchProducts();
            } else {
                Toast.makeText(getApplicationContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (selectedFilters.containsKey(header)) {
                ArrayList<String> items = selectedFilters.get(header);
                items.remove(value);
                selectedFilters.put(header, items);

                if (items.size() == 0) {
                    selectedFilters.remove(header);
                }

                if (selectedFilters.size() == 0) {
                    chipsLayout.removeAllViews();
                    Prefs.putString(activity, "IsFilterSelected", "Yes");
                }
            }
        }
    }

    /**
     * Removes one value and drops the header once its list is empty. An unknown header is ignored,
     * and the flag is not changed.
     */
    @Override
    public void onValueUnchecked(String header, String value) {
        if (selectedFilters.containsKey(header)) {
            ArrayList<String> items = selectedFilters.get(header);
            items.remove(value);
            selectedFilters.put(header, items);

            if (items.size() == 0) {
                selectedFilters.remove(header);
            }
        }
    }

    /**
     * Adds a value under its header, creating the list for a new header. A value already present
     * is skipped, so checking "Brand"/"A" twice still gives ["A"].
     */
    @Override
    public void onValueChecked(String header, String value) {
        ArrayList<String> items;
        if (selectedFilters.containsKey(header)) {
            items = selectedFilters.get(header);
            if (items.contains(value)) {
                return;
            }
        } else {
            items = new ArrayList<>();
        }
        items.add(value);
        selectedFilters.put(header, items);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles both request codes 0 and 1. If data is null, the NullPointerException is caught
        // and the list is left as it was.
        if (requestCode == 1 || requestCode == 0) {
            try {
                int position = data.getExtras().getInt("position");
                // Takes the list from AppData.productList, which the star rollback in onResult
                // also writes, then scrolls back to the row that was opened.
                products = AppData.getInstance().productList;
                productAdapter.setGroups(products);
                recentProductsList.setSelection(position);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

}
