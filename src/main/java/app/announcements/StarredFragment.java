/*
 * Shows a device's starred products and starred brands on two tabs, fetched from the server with
 * the device id, and lets the user pick a sort order and toggle three server-side notification
 * options from popups. Every server request passes this fragment as its ResultCallback along with
 * a tag, and onResult switches on that tag. Depending on the tag, it rebuilds a list adapter,
 * ticks notification checkboxes or toasts a message. Sort order lives in the shared preference
 * sortByCategory: the sort popup writes it, the list-building code reads it, and each tab switch
 * resets it to Date. onResume uses the IsFromDetail preference to choose between a fresh product
 * load and reusing AppData.starredProducts, and it reloads brands on every call.
 * updateProductCount and updateBrandCount keep the tab headers, empty texts and sort button in
 * step with productCount, brandCount and currentTab.
 */
package app.announcements;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BrandListAdapter;
import app.adapter.StarredProductAdapter;
import app.listener.ResultCallback;
import app.model.CodeCount;
import app.model.ProductStock;
import app.prefs.AppData;
import app.prefs.Prefs;

import androidx.fragment.app.Fragment;

import com.app.nsfsport.R;
import com.app.nsfsport.utils.ServerCall;
import com.app.nsfsport.utils.ServerCaller;
import com.app.nsfsport.utils.Utility;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * Server replies arrive through onResult with the tag given at request time, and failures arrive
 * through onError, so each request method and its reply handler are paired only by that tag
 * string.
 */
public class StarredFragment extends Fragment implements ResultCallback {
    
    // Views and UI fields
    private View rootView;
    /**
     * Opens the sort popup. It is enabled or disabled by setSortEnabled and by the count methods,
     * depending on whether the visible tab has any items.
     */
    private RelativeLayout sortButton;
    /**
     * Opens the notification popup, which wraps notificationMenuView rather than a freshly
     * inflated view.
     */
    private RelativeLayout notificationButton;
    /**
     * Both popups drop down below this view: the sort popup at offset 0 and the notification popup
     * 10 px to the right.
     */
    private View anchorView;
    /**
     * Text is set only by updateSortLabel and the tab header listeners, from the sortByCategory
     * preference.
     */
    TextView sortTypeText;
    /**
     * This and the following menu views live inside notificationMenuView, not rootView, so they
     * exist before the popup is ever shown.
     */
    RelativeLayout notificationMenuTitle;
    LinearLayout notificationMenuContent;
    LinearLayout removeProductsRow;
    LinearLayout removeBrandsRow;
    LinearLayout newProductsBrandsRow;
    /**
     * The three notification checkboxes line up with starredChecks indices 0, 1 and 2. The row
     * click listeners and the notification_get_selected reply keep each checkbox and its flag in
     * step.
     */
    CheckBox productDropCheck;
    CheckBox brandDropCheck;
    CheckBox brandAddCheck;
    /**
     * Tab headers show their live counts, for example "Products(3/30)". The count methods write
     * the text and the switch methods set the font and colour.
     */
    TextView productsTab;
    TextView brandsTab;
    /**
     * Exactly one indicator is visible at a time, chosen by switchToProducts or switchToBrands.
     */
    View productsIndicator;
    View brandsIndicator;
    RelativeLayout productsLayout;
    RelativeLayout brandsLayout;
    RelativeLayout productsHeader;
    RelativeLayout brandsHeader;
    /**
     * Empty texts are shown in place of their list whenever the matching count is zero.
     */
    TextView emptyProductsText;
    TextView emptyBrandsText;
    RecyclerView productsList;
    RecyclerView brandsList;
    
    // Data and state fields
    String currentTab = "Products";
    /**
     * Replaced wholesale by server replies and, in onResume(), by the shared AppData.starredProducts reference.
     * Code holding the old list reference does not see the new one.
     */
    ArrayList<ProductStock> products = new ArrayList<>();
    /**
     * Replaced by each StarredBrandList reply. updateBrandList sorts this list in place, so the
     * server order is lost until the next load.
     */
    ArrayList<CodeCount> brands = new ArrayList<>();
    /**
     * Recreated every time either list gets a new adapter, so after a rebuild it holds only the
     * most recent list's manager.
     */
    LinearLayoutManager layoutManager;
    /**
     * Stays null until the first non-empty product list is shown. onResume's detail branch calls
     * notifyDataSetChanged on it inside a try, so a null there is logged, and the delayed count
     * update is then never posted.
     */
    StarredProductAdapter productAdapter;
    BrandListAdapter brandAdapter;
    /**
     * Inflated once per view creation and reused by every notification popup, so checkbox states
     * carry over between openings.
     */
    View notificationMenuView;
    /**
     * Holds whichever popup was built last. The sort and notification buttons both overwrite it,
     * and the row listeners dismiss through it.
     */
    PopupWindow popupWindow;
    /**
     * One flag shared by both popups. Each button toggles it, and each popup's dismiss listener
     * clears it.
     */
    boolean popupShowing = false;
    /**
     * Passed to the set, remove and list-load requests; the notification option load passes null
     * instead.
     */
    ProgressDialog progressDialog;
    
    // Checkbox states: [0] = product drop, [1] = brand drop, [2] = brand add
    boolean[] starredChecks = {false, false, false};
    
    // Sort checkbox states: [0] = Date, [1] = Product, [2] = Brand
    boolean[] sortChecks = {true, false, false};
    
    // Server-backed notification options
    ArrayList<String> notificationOptions = new ArrayList<>();
    
    // Counts
    int productCount = 0;
    /**
     * These mirror the last values passed to updateProductCount and updateBrandCount. The tab
     * header listeners and both count methods read them to enable or disable sorting without
     * looking at the lists.
     */
    int brandCount = 0;

    /**
     * Removes a notification option from server
     */
    private void removeNotification(String optionToRemove) {
        // Sends {deviceId, option} to notification/remove. The reply comes back under the tag
        // notification_remove, and onResult toasts it. A failure while building the JSON or
        // starting the call is logged and nothing is sent.
        try {
            JSONObject json = new JSONObject();
            json.put("deviceId", Utility.getDeviceId(getContext()));
            json.put("option", optionToRemove);
            ServerCall serverCall = new ServerCall();
            serverCall.execute2(getContext(), "notification/remove", progressDialog, "notification_remove", this, json);
            Utility.hideKeyboard(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Sets a notification option on server
     */
    private void setNotification(String optionToSet) {
        // Same shape as removeNotification but posts to setnotification with the tag
        // setnotification. The checkbox and starredChecks have already been flipped by the caller
        // before this runs.
        try {
            JSONObject json = new JSONObject();
            json.put("deviceId", Utility.getDeviceId(getContext()));
            json.put("option", optionToSet);
            ServerCall serverCall = new ServerCall();
            serverCall.execute2(getContext(), "setnotification", progressDialog, "setnotification", this, json);
            Utility.hideKeyboard(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Loads starred brands list from server
     */
    private void loadStarredBrands() {
        // Uses ServerCaller.start rather than ServerCall.execute2, with type BRAND. The reply is
        // handled in onResult under the tag StarredBrandList.
        try {
            JSONObject brandListJson = new JSONObject();
            brandListJson.put("deviceId", Utility.getDeviceId(getContext()));
            brandListJson.put("type", "BRAND");
            ServerCaller server = new ServerCaller();
            server.start(getContext(), "starred/getlist", progressDialog, "StarredBrandList", this, brandListJson);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Loads starred products list from server
     */
    private void loadStarredProducts() {
        // Same request as the brand load but with type PRODUCT and the tag StarredProductList. The
        // reply replaces products and AppData.starredProducts when it is not empty.
        try {
            JSONObject productListJson = new JSONObject();
            productListJson.put("deviceId", Utility.getDeviceId(getContext()));
            productListJson.put("type", "PRODUCT");
            ServerCaller server = new ServerCaller();
            server.start(getContext(), "starred/getlist", progressDialog, "StarredProductList", this, productListJson);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Binds all views and sets up initial state
     */
    private void bindViews() {
        // Find main UI elements
        sortButton = (RelativeLayout) rootView.findViewById(R.id.rl_sort_by);
        // Must run after rootView is inflated in onCreateView, because every lookup here reads
        // from it.
        notificationButton = (RelativeLayout) rootView.findViewById(R.id.rl_set_notification);
        // Popups are positioned against this view, not against the buttons that open them.
        anchorView = (View) rootView.findViewById(R.id.below);

        TextView sortLabel = (TextView) rootView.findViewById(R.id.tv_sort);
        sortTypeText = (TextView) rootView.findViewById(R.id.tv_sort_type);
        TextView notificationLabel = (TextView) rootView.findViewById(R.id.tv_set_notification);

        // Typeface is loaded but not applied
        Typeface.createFromAsset(getActivity().getAssets(), "Font/Poppins-Medium.ttf");
        
        // Inflate notification menu view
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the PopupWindow supplies its size later. The same
        // instance is handed to every notification popup created from this view.
        notificationMenuView = inflater.inflate(R.layout.menu_item_2, null);
        notificationMenuTitle = (RelativeLayout) notificationMenuView.findViewById(R.id.rl_title);
        notificationMenuContent = (LinearLayout) notificationMenuView.findViewById(R.id.ll_menu_right_left);
        removeProductsRow = (LinearLayout) notificationMenuView.findViewById(R.id.ll_remove_products);
        removeBrandsRow = (LinearLayout) notificationMenuView.findViewById(R.id.ll_remove_brands);
        newProductsBrandsRow = (LinearLayout) notificationMenuView.findViewById(R.id.ll_new_products_brands);
        // The ids chk_select1 to chk_select3 are reused in the sort menu layout, but here they map
        // to product drop, brand drop and brand add.
        productDropCheck = (CheckBox) notificationMenuView.findViewById(R.id.chk_select1);
        brandDropCheck = (CheckBox) notificationMenuView.findViewById(R.id.chk_select2);
        brandAddCheck = (CheckBox) notificationMenuView.findViewById(R.id.chk_select3);
        
        // Update the sort label with current sort preference
        updateSortLabel();
        
        // Find products and brands layouts with touch listeners
        productsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_starred_products);
        // Returns false so the touch is not consumed: the keyboard is hidden and the event still
        // reaches the layout's children and default handling.
        productsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(getActivity());
                return false;
            }
        });
        
        // Same keyboard-hiding, non-consuming listener as the products layout, applied to the
        // brands layout.
        brandsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_starred_brands);
        brandsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(getActivity());
                return false;
            }
        });

        // Find tab headers and indicators
        productsHeader = (RelativeLayout) rootView.findViewById(R.id.rl_starred_product_header);
        // Clicking either header calls switchToProducts or switchToBrands; the listeners are
        // attached in onCreateView.
        brandsHeader = (RelativeLayout) rootView.findViewById(R.id.rl_starred_brand_header);
        productsTab = (TextView) rootView.findViewById(R.id.tv_starred_product);
        brandsTab = (TextView) rootView.findViewById(R.id.tv_starred_brand);
        // Indicator views sit under the tab titles. Only their visibility changes.
        productsIndicator = (View) rootView.findViewById(R.id.vw_starred_product);
        brandsIndicator = (View) rootView.findViewById(R.id.vw_starred_brand);

        // Find empty state texts with touch handlers
        emptyProductsText = (TextView) rootView.findViewById(R.id.tv_empty_results_products);
        // Touches on the empty texts also hide the keyboard without consuming the event.
        emptyProductsText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(getActivity());
                return false;
            }
        });
        
        emptyBrandsText = (TextView) rootView.findViewById(R.id.tv_empty_results_brands);
        emptyBrandsText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(getActivity());
                return false;
            }
        });

        // Find lists with touch listeners
        productsList = (RecyclerView) rootView.findViewById(R.id.rv_starred_products);
        // Returning false keeps list scrolling and item clicks working while still hiding the
        // keyboard on each touch.
        productsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(getActivity());
                return false;
            }
        });
        
        // Same non-consuming keyboard listener for the brand list.
        brandsList = (RecyclerView) rootView.findViewById(R.id.rv_starred_brands);
        brandsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(getActivity());
                return false;
            }
        });
    }

    /**
     * Updates brand list display
     */
    private void updateBrandList() {
        // The sort runs only when sortByCategory is Brand; any other value keeps the current
        // order. String.compareTo is case-sensitive, so labels "adidas" and "Zeta" sort as Zeta,
        // adidas, because uppercase letters have lower code points.
        if (brands.size() > 0) {
            // Sort brands if sort by brand is selected
            try {
                // A null label makes compareTo throw. The catch logs it, and the adapter below is
                // still built from the list in whatever order it was left.
                if (Prefs.getText(getContext(), "sortByCategory").equalsIgnoreCase("Brand")) {
                    Collections.sort(brands, new Comparator<CodeCount>() {
                        public int compare(CodeCount a, CodeCount b) {
                            return a.label.compareTo(b.label);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            
            // Set up adapter
            layoutManager = new LinearLayoutManager(getContext());
            brandAdapter = new BrandListAdapter(brands, getContext());
            brandsList.setLayoutManager(layoutManager);
            brandsList.setAdapter(brandAdapter);
            if (brands != null) {
                updateBrandCount(brands.size());
            }
            emptyBrandsText.setVisibility(View.GONE);
            brandsList.setVisibility(View.VISIBLE);
        } else {
            // With no brands, the header shows 0 and updateBrandCount applies visibility for the
            // current tab before the brand views are set here.
            updateBrandCount(0);
            emptyBrandsText.setVisibility(View.VISIBLE);
            brandsList.setVisibility(View.GONE);
        }
        // Re-reads sortByCategory so the label matches the order just applied.
        updateSortLabel();
    }

    /**
     * Updates product list display
     */
    private void updateProductList() {
        if (products.size() > 0) {
            // Shares the same list object rather than a copy. The sort below therefore also
            // reorders AppData.starredProducts. An empty list leaves the previous starredProducts in place.
            AppData.getInstance().starredProducts = products;
            
            // Sort products if needed
            try {
                // Any value other than "Date" sorts. The comparator uses name for "Product" and
                // company for everything else, including "Brand". Choosing A–Z by brand on this tab
                // therefore orders products by company.
                if (!Prefs.getText(getContext(), "sortByCategory").equalsIgnoreCase("Date")) {
                    // The preference is read on every comparison, not once per sort. For names "b"
                    // and "A" under Product the result is A, b; under Date this block is skipped
                    // and server order stays.
                    Collections.sort(products, new Comparator<ProductStock>() {
                        public int compare(ProductStock a, ProductStock b) {
                            String valueA;
                            String valueB;
                            if (Prefs.getText(getContext(), "sortByCategory").equalsIgnoreCase("Product")) {
                                valueA = a.name;
                                valueB = b.name;
                            } else {
                                valueA = a.company;
                                valueB = b.company;
                            }
                            // A null name or company throws here. The catch below logs it, and the
                            // adapter is still built from the partly processed list.
                            return valueA.compareTo(valueB);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            
            // Set up adapter
            layoutManager = new LinearLayoutManager(getContext());
            // The adapter receives the list object itself, so later in-place sorts of products are
            // what it shows once it is rebuilt or notified.
            productAdapter = new StarredProductAdapter(products, getContext(), StarredFragment.this);
            productsList.setLayoutManager(layoutManager);
            productsList.setAdapter(productAdapter);
            // updateProductCount runs after this and can override it. For example, on the Brands
            // tab with brandCount 0, the sort button ends disabled even though this line enabled
            // it.
            setSortEnabled(true);
            updateProductCount(products.size());
            emptyProductsText.setVisibility(View.GONE);
            productsList.setVisibility(View.VISIBLE);
        } else {
            // size() is 0 here, so the header reads "Products(0/30)".
            updateProductCount(products.size());
            setSortEnabled(false);
            emptyProductsText.setVisibility(View.VISIBLE);
            productsList.setVisibility(View.GONE);
        }
        // Keeps the label and sortChecks in step with the preference the comparator just used.
        updateSortLabel();
    }

    /**
     * Updates sort label based on current sort preference
     */
    private void updateSortLabel() {
        // Any value other than Date, Product or Brand (compared case-insensitively) matches no
        // branch, so sortChecks and the label keep their previous state.
        if (Prefs.getText(getContext(), "sortByCategory").equalsIgnoreCase("Date")) {
            sortChecks[0] = true;
            sortChecks[1] = false;
            sortChecks[2] = false;
            // The sort popup later reads sortChecks to decide which checkbox starts ticked.
            sortTypeText.setText(getString(R.string.sort_by_date_added));
        } else if (Prefs.getText(getContext(), "sortByCategory").equalsIgnoreCase("Product")) {
            sortChecks[0] = false;
            sortChecks[1] = true;
            sortChecks[2] = false;
            sortTypeText.setText(getString(R.string.sort_by_product_name_a_z));
        } else if (Prefs.getText(getContext(), "sortByCategory").equalsIgnoreCase("Brand")) {
            sortChecks[0] = false;
            sortChecks[1] = false;
            sortChecks[2] = true;
            sortTypeText.setText(getString(R.string.sort_by_brand_a_z));
        }
    }
    
    /**
     * Refreshes the data of the current tab and the starred brands
     */
    @Override
    public void onResume() {
        // Only the visible tab decides whether products are refreshed; brands are reloaded below
        // in every case.
        if (currentTab.equalsIgnoreCase("Products")) {
            // Reload products only if not coming from detail page
            if (Prefs.getText(getContext(), "IsFromDetail").equalsIgnoreCase("N")) {
                // A plain resume, or the first resume after onCreateView wrote "N", fetches
                // products from the server again.
                loadStarredProducts();
            } else {
                // Any value other than "N" means a return from a detail page, so the shared list
                // is reused without a server call.
                try {
                    // Reset first so that the next resume reloads from the server unless the flag
                    // is set again.
                    Prefs.putString(getContext(), "IsFromDetail", "N");
                    // The adapter keeps the list it was built with. notifyDataSetChanged redraws
                    // that list, not this reference unless they are the same object.
                    products = AppData.getInstance().starredProducts;
                    productAdapter.notifyDataSetChanged();
                    
                    // A Handler created here uses the main thread's looper, since onResume runs
                    // there. The 500 ms delay defers the sort-button and count refresh.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Reads products when the Runnable fires. For example, an empty shared
                            // list disables sorting and sets the header to "Products(0/30)".
                            if (products.size() == 0) {
                                setSortEnabled(false);
                            } else {
                                setSortEnabled(true);
                            }
                            updateProductCount(products.size());
                        }
                    }, 500);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
            // switchToProducts also rewrites sortByCategory to Date and refreshes the label, so
            // any earlier A-Z choice is reset on every resume.
            switchToProducts();
        } else {
            // switchToBrands resets sortByCategory to Date as well.
            switchToBrands();
        }
        // Brands are refreshed even on the Products tab, so the Brands header count stays current.
        loadStarredBrands();
        // The base class onResume is called last, after all the reload and view work above.
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_starred, container, false);
        
        // Root click listener to dismiss keyboard
        rootView.setOnClickListener(new View.OnClickListener() {
            // Tapping empty space on the root dismisses the soft keyboard.
            public void onClick(View view) {
                Utility.hideKeyboard(getActivity());
            }
        });
        
        // Starts each new view with a server load on the first refresh. See onResume().
        Prefs.putString(getContext(), "IsFromDetail", "N");

        // Bind all views and initialize progress dialog
        bindViews();
        // Created before any listener can fire a server call, so every later request gets a
        // non-null dialog except the notification options load.
        progressDialog = new ProgressDialog(getContext());

        // Set up sort button click listener
        sortButton.setOnClickListener(new View.OnClickListener() {
            // Each click builds a new popup and a new view, so checkbox states are rebuilt from
            // sortChecks every time rather than kept.
            public void onClick(View view) {
                // Any failure while building the popup is logged and the click does nothing
                // visible.
                try {
                    Utility.hideKeyboard(getActivity());

                    View popupView;
                    DisplayMetrics displayMetrics;
                    int screenWidth;
                    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with no parent; the PopupWindow below supplies the width and
                    // height.
                    popupView = layoutInflater.inflate(R.layout.menu_item_1, null);
                    RelativeLayout titleLayout = (RelativeLayout) popupView.findViewById(R.id.rl_title);
                    LinearLayout dateAddedLayout = (LinearLayout) popupView.findViewById(R.id.ll_date_added);
                    LinearLayout azProductLayout = (LinearLayout) popupView.findViewById(R.id.ll_az_product);
                    LinearLayout azBrandLayout = (LinearLayout) popupView.findViewById(R.id.ll_az_brand);
                    
                    // Declared final so the row click listeners below can capture and tick them.
                    final CheckBox dateCheckbox = (CheckBox) popupView.findViewById(R.id.chk_select1);
                    final CheckBox productCheckbox = (CheckBox) popupView.findViewById(R.id.chk_select2);
                    final CheckBox brandCheckbox = (CheckBox) popupView.findViewById(R.id.chk_select3);

                    // Calculate popup width (about half the screen)
                    displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    screenWidth = displayMetrics.widthPixels;
                    // Roughly half the screen width. For example, 1080 px gives (1080 + 20) / 2 =
                    // 550 px.
                    int popupWidth = (screenWidth + 20) / 2;

                    popupWindow = new PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Focusable with outside touch and a background drawable, so touching outside
                    // or pressing back dismisses the popup and fires the dismiss listener.
                    popupWindow.setFocusable(true);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setTouchable(true);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                    // Toggle popup
                    if (popupWindow != null) {
                        // popupShowing is shared with the notification popup. When it is true,
                        // this click only dismisses the new, unshown window and clears the flag.
                        if (!popupShowing) {
                            popupWindow.showAsDropDown(anchorView, 0, 0);
                            popupShowing = true;
                        } else {
                            popupWindow.dismiss();
                            popupShowing = false;
                        }
                    }

                    // Attached after showing. It still runs on later dismissal, keeping the shared
                    // flag false once the popup closes by any route.
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        public void onDismiss() {
                            popupShowing = false;
                        }
                    });

                    // Tapping the popup title closes it without changing the sort.
                    titleLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            popupWindow.dismiss();
                            popupShowing = false;
                        }
                    });

                    // Set checkbox states based on current sort
                    if (sortChecks[0]) {
                        // The final else ticks Brand whenever neither Date nor Product is set in
                        // sortChecks.
                        dateCheckbox.setChecked(true);
                        productCheckbox.setChecked(false);
                        brandCheckbox.setChecked(false);
                    } else if (sortChecks[1]) {
                        productCheckbox.setChecked(true);
                        dateCheckbox.setChecked(false);
                        brandCheckbox.setChecked(false);
                    } else {
                        brandCheckbox.setChecked(true);
                        dateCheckbox.setChecked(false);
                        productCheckbox.setChecked(false);
                    }
                    
                    // Earlier A-Z sorts reordered the lists in place, so the server's order is
                    // restored by reloading the current tab's list rather than by re-sorting.
                    dateAddedLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            dateCheckbox.setChecked(true);
                            productCheckbox.setChecked(false);
                            brandCheckbox.setChecked(false);
                            sortChecks[0] = true;
                            sortChecks[1] = false;
                            sortChecks[2] = false;
                            // Persisted so the reloaded list and updateSortLabel read the new
                            // choice. It must be written before those calls.
                            Prefs.putString(getContext(), "sortByCategory", "Date");
                            popupWindow.dismiss();
                            popupShowing = false;

                            if (currentTab.equalsIgnoreCase("Products")) {
                                // IsFromSorting records which tab the last sort choice came from.
                                // The header listeners reset to Date only when it reads "N".
                                Prefs.putString(getContext(), "IsFromSorting", "Product");
                                loadStarredProducts();
                            } else {
                                Prefs.putString(getContext(), "IsFromSorting", "Brand");
                                loadStarredBrands();
                            }
                            // Updates the label right away; the reload's reply does not call
                            // updateSortLabel itself.
                            updateSortLabel();
                        }
                    });

                    // Acts only on the Products tab. On the Brands tab the click does nothing and
                    // the popup stays open.
                    azProductLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (currentTab.equalsIgnoreCase("Products")) {
                                productCheckbox.setChecked(true);
                                dateCheckbox.setChecked(false);
                                brandCheckbox.setChecked(false);
                                sortChecks[0] = false;
                                sortChecks[1] = true;
                                sortChecks[2] = false;
                                Prefs.putString(getContext(), "sortByCategory", "Product");
                                popupWindow.dismiss();
                                popupShowing = false;

                                // Sorts the current products in place and rebuilds the adapter
                                // with no server call, so it works offline.
                                updateProductList();
                                updateSortLabel();
                            }
                        }
                    });

                    // Works on both tabs: products are ordered by company, and brands by label
                    // through updateBrandList.
                    azBrandLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            brandCheckbox.setChecked(true);
                            dateCheckbox.setChecked(false);
                            productCheckbox.setChecked(false);
                            sortChecks[0] = false;
                            sortChecks[1] = false;
                            sortChecks[2] = true;
                            Prefs.putString(getContext(), "sortByCategory", "Brand");
                            popupWindow.dismiss();
                            popupShowing = false;

                            if (currentTab.equalsIgnoreCase("Products")) {
                                Prefs.putString(getContext(), "IsFromSorting", "Product");
                                // On the Products tab the comparator treats "Brand" as "sort by
                                // company". See updateProductList.
                                updateProductList();
                            } else {
                                Prefs.putString(getContext(), "IsFromSorting", "Brand");
                                // updateBrandList reads the "Brand" value just written and sorts
                                // brands by label in place.
                                updateBrandList();
                            }
                            updateSortLabel();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        // Returning false lets the click listener still run after the keyboard is hidden.
        sortButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Utility.hideKeyboard(getActivity());
                return false;
            }
        });

        // Set up notification button click listener
        notificationButton.setOnClickListener(new View.OnClickListener() {
            // Unlike the sort button, this builds no new view, so checkbox states come from the
            // last server reply and the user's toggles.
            public void onClick(View view) {
                Utility.hideKeyboard(getActivity());

                // Calculate popup width (full screen)
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Used as the popup width, so the menu spans the full display width.
                int screenWidth = displayMetrics.widthPixels;

                // Same construction as the sort popup but full screen width. It is shown 10 px to
                // the right of the anchor and wraps the shared notificationMenuView.
                popupWindow = new PopupWindow(notificationMenuView, screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Same focus and outside-touch setup as the sort popup, so an outside touch
                // dismisses it and clears popupShowing.
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setTouchable(true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                // Toggle popup
                if (popupWindow != null) {
                    // The shared flag decides between showing and dismissing. If the sort popup's
                    // flag is still set, this click only clears it.
                    if (!popupShowing) {
                        popupWindow.showAsDropDown(anchorView, 10, 0);
                        popupShowing = true;
                    } else {
                        popupWindow.dismiss();
                        popupShowing = false;
                    }
                }

                // Keeps popupShowing false once the menu closes by outside touch or back press.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    public void onDismiss() {
                        popupShowing = false;
                    }
                });

                // Tapping the menu title closes the popup without changing any option.
                notificationMenuTitle.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        popupWindow.dismiss();
                        popupShowing = false;
                    }
                });

                // Tapping the menu's content background closes the popup; the option rows have
                // their own listeners.
                notificationMenuContent.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        popupWindow.dismiss();
                        popupShowing = false;
                    }
                });

                removeProductsRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The flag and checkbox flip at once, before the server replies. When
                        // offline, nothing is sent and neither changes.
                        if (!Utility.isNetworkAvailable(getContext())) {
                            Toast.makeText(getContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Toggles from the local flag, not from the checkbox. For example, with
                        // starredChecks[0] false a tap ticks the box, sets the flag and sends
                        // STARRED_PRODUCT_DROP to setnotification.
                        if (!starredChecks[0]) {
                            productDropCheck.setChecked(true);
                            starredChecks[0] = true;
                            setNotification("STARRED_PRODUCT_DROP");
                        } else {
                            productDropCheck.setChecked(false);
                            starredChecks[0] = false;
                            removeNotification("STARRED_PRODUCT_DROP");
                        }
                    }
                });
                
                // Same offline guard and toggle as the product-drop row, using index 1 and
                // STARRED_BRAND_DROP.
                removeBrandsRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (!Utility.isNetworkAvailable(getContext())) {
                            Toast.makeText(getContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!starredChecks[1]) {
                            brandDropCheck.setChecked(true);
                            starredChecks[1] = true;
                            setNotification("STARRED_BRAND_DROP");
                        } else {
                            brandDropCheck.setChecked(false);
                            starredChecks[1] = false;
                            removeNotification("STARRED_BRAND_DROP");
                        }
                    }
                });
                
                // Same toggle pattern using index 2 and STARRED_BRAND_ADD.
                newProductsBrandsRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (!Utility.isNetworkAvailable(getContext())) {
                            Toast.makeText(getContext(), "No internet connection available!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!starredChecks[2]) {
                            brandAddCheck.setChecked(true);
                            starredChecks[2] = true;
                            setNotification("STARRED_BRAND_ADD");
                        } else {
                            brandAddCheck.setChecked(false);
                            starredChecks[2] = false;
                            removeNotification("STARRED_BRAND_ADD");
                        }
                    }
                });
            }
        });
        
        // Set up tab click listeners
        productsHeader.setOnClickListener(new View.OnClickListener() {
            // switchToProducts has already reset sortByCategory to Date. The sort button then
            // follows the stored productCount, not the list itself.
            public void onClick(View view) {
                switchToProducts();
                Utility.hideKeyboard(getActivity());
                
                if (productCount == 0) {
                    sortButton.setEnabled(false);
                } else {
                    sortButton.setEnabled(true);
                }
                
                // Applies the Date state again only when IsFromSorting reads "N"; otherwise the
                // label set by switchToProducts stays.
                if (Prefs.getText(getContext(), "IsFromSorting").equalsIgnoreCase("N")) {
                    Prefs.putString(getContext(), "sortByCategory", "Date");
                    sortChecks[0] = true;
                    sortChecks[1] = false;
                    sortChecks[2] = false;
                    sortTypeText.setText(getString(R.string.sort_by_date_added));
                }
            }
        });
        
        // Mirrors the products header, using brandCount to enable or disable sorting.
        brandsHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                switchToBrands();
                Utility.hideKeyboard(getActivity());
                
                if (brandCount == 0) {
                    sortButton.setEnabled(false);
                } else {
                    sortButton.setEnabled(true);
                }
                
                if (Prefs.getText(getContext(), "IsFromSorting").equalsIgnoreCase("N")) {
                    Prefs.putString(getContext(), "sortByCategory", "Date");
                    sortChecks[0] = true;
                    sortChecks[1] = false;
                    sortChecks[2] = false;
                    sortTypeText.setText(getString(R.string.sort_by_date_added));
                }
            }
        });
        
        // Must run after bindViews, because the reply checks boxes in notificationMenuView.
        loadNotificationOptions();
        // The returned view is what the fragment displays; all listeners above are attached to
        // views inside it.
        return rootView;
    }

    /**
     * Handles server response callbacks
     */
    @Override
    public void onResult(Object responseObj, String tag) {
        // Tags are matched exactly with String.equals semantics, so a tag spelled differently from
        // the request falls through to default and is ignored.
        switch(tag) {
            case "setnotification":
                try {
                    // A reply that is not a String throws ClassCastException here, which is
                    // logged, and no toast is shown.
                    String setMessage = (String) responseObj;
                    Toast.makeText(getContext(), setMessage, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                break;
                
            case "notification_remove":
                try {
                    String removeMessage = (String) responseObj;
                    Toast.makeText(getContext(), removeMessage, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                break;
                
            case "StarredProductList":
                try {
                    // Unchecked cast. The products field and AppData.starredProducts, when set,
                    // both point at the reply list itself.
                    products = (ArrayList<ProductStock>) responseObj;

                    // An empty reply leaves AppData.starredProducts pointing at its previous list,
                    // while products now holds the empty one.
                    if (products.size() > 0) {
                        AppData.getInstance().starredProducts = products;
                        try {
                            // Same ordering rules as updateProductList: no sort for "Date", name
                            // for "Product", company otherwise.
                            if (!Prefs.getText(getContext(), "sortByCategory").equalsIgnoreCase("Date")) {
                                Collections.sort(products, new Comparator<ProductStock>() {
                                    public int compare(ProductStock a, ProductStock b) {
                                        String valueA;
                                        String valueB;
                                        if (Prefs.getText(getContext(), "sortByCategory").equalsIgnoreCase("Product")) {
                                            valueA = a.name;
                                            valueB = b.name;
                                        } else {
                                            valueA = a.company;
                                            valueB = b.company;
                                        }
                                        return valueA.compareTo(valueB);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                        
                        // Rebuilt exactly as in updateProductList so the reply and the local
                        // re-sort produce the same view state.
                        layoutManager = new LinearLayoutManager(getContext());
                        productAdapter = new StarredProductAdapter(products, getContext(), StarredFragment.this);
                        productsList.setLayoutManager(layoutManager);
                        productsList.setAdapter(productAdapter);
                        setSortEnabled(true);
                        updateProductCount(products.size());
                        emptyProductsText.setVisibility(View.GONE);
                        productsList.setVisibility(View.VISIBLE);
                    } else {
                        // Reports 0 and shows the empty text when the Products tab is current.
                        updateProductCount(products.size());
                        setSortEnabled(false);
                        emptyProductsText.setVisibility(View.VISIBLE);
                        productsList.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                break;

            case "notification_get_selected":
                // Check the options already selected on the server
                notificationOptions = new ArrayList<>();

                // Options in the reply only tick their boxes. Options not listed leave the current
                // checkbox and flag unchanged, and unknown strings are ignored.
                notificationOptions = (ArrayList<String>) responseObj;
                for (String option : notificationOptions) {
                    switch (option) {
                        case "STARRED_PRODUCT_DROP":
                            productDropCheck.setChecked(true);
                            starredChecks[0] = true;
                            break;
                        case "STARRED_BRAND_DROP":
                            brandDropCheck.setChecked(true);
                            starredChecks[1] = true;
                            break;
                        case "STARRED_BRAND_ADD":
                            brandAddCheck.setChecked(true);
                            starredChecks[2] = true;
                            break;
                    }
                }
                break;
                
            case "StarredBrandList":
                try {
                    // Replaces the brand list. A null reply throws on size() and is logged by the
                    // outer catch.
                    brands = (ArrayList<CodeCount>) responseObj;

                    if (brands.size() > 0) {
                        try {
                            // Only "Brand" sorts, using case-sensitive label order; Date and
                            // Product keep the server order.
                            if (Prefs.getText(getContext(), "sortByCategory").equalsIgnoreCase("Brand")) {
                                Collections.sort(brands, new Comparator<CodeCount>() {
                                    public int compare(CodeCount a, CodeCount b) {
                                        return a.label.compareTo(b.label);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                        
                        // Same adapter rebuild as updateBrandList, applied directly to the fresh
                        // reply.
                        layoutManager = new LinearLayoutManager(getContext());
                        brandAdapter = new BrandListAdapter(brands, getContext());
                        brandsList.setLayoutManager(layoutManager);
                        brandsList.setAdapter(brandAdapter);
                        if (brands != null) {
                            updateBrandCount(brands.size());
                        }
                        emptyBrandsText.setVisibility(View.GONE);
                        brandsList.setVisibility(View.VISIBLE);
                    } else {
                        // An empty reply sets the header to "Brands(0/30)" and shows the empty
                        // text.
                        updateBrandCount(0);
                        emptyBrandsText.setVisibility(View.VISIBLE);
                        brandsList.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Receives a failure message from a server helper instead of a tagged result, so no list or
     * checkbox state changes.
     */
    @Override
    public void onError(String errorMessage) {
        // A reply that comes after the tab was left has no screen to show its message on.
        if (getActivity() != null)
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Besides the brand header, it recomputes sort and visibility for whichever tab is current. A
     * brand reply while on Products therefore also re-applies the product views from productCount.
     */
    public void updateBrandCount(int count) {
        brandCount = count;
        // For example, a count of 7 gives "Brands(7/30)".
        brandsTab.setText("Brands(" + String.valueOf(count) + "/30)");
        
        // Branches on the tab, not on which count changed, so the visible tab's count alone
        // decides the sort button.
        if (currentTab.equalsIgnoreCase("Products")) {
            if (productCount == 0) {
                sortButton.setEnabled(false);
                emptyProductsText.setVisibility(View.VISIBLE);
                productsList.setVisibility(View.GONE);
            } else {
                sortButton.setEnabled(true);
                emptyProductsText.setVisibility(View.GONE);
                productsList.setVisibility(View.VISIBLE);
            }
        } else if (brandCount == 0) {
            sortButton.setEnabled(false);
            emptyBrandsText.setVisibility(View.VISIBLE);
            brandsList.setVisibility(View.GONE);
        } else {
            sortButton.setEnabled(true);
            emptyBrandsText.setVisibility(View.GONE);
            brandsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes null as the progress dialog, so this startup request runs without one. The reply is
     * handled under notification_get_selected.
     */
    public void loadNotificationOptions() {
        try {
            JSONObject json = new JSONObject();
            json.put("deviceId", Utility.getDeviceId(getContext()));
            ServerCall serverCall = new ServerCall();
            serverCall.execute2(getContext(), "notification/getselected", null, "notification_get_selected", this, json);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Same tab-based visibility logic as updateBrandCount. For example, a count of 0 gives
     * "Products(0/30)" and, on the Products tab, disables sorting.
     */
    public void updateProductCount(int count) {
        productCount = count;
        productsTab.setText("Products(" + String.valueOf(count) + "/30)");
        
        if (currentTab.equalsIgnoreCase("Products")) {
            if (productCount == 0) {
                sortButton.setEnabled(false);
                emptyProductsText.setVisibility(View.VISIBLE);
                productsList.setVisibility(View.GONE);
            } else {
                sortButton.setEnabled(true);
                emptyProductsText.setVisibility(View.GONE);
                productsList.setVisibility(View.VISIBLE);
            }
        } else if (brandCount == 0) {
            sortButton.setEnabled(false);
            emptyBrandsText.setVisibility(View.VISIBLE);
            brandsList.setVisibility(View.GONE);
        } else {
            sortButton.setEnabled(true);
            emptyBrandsText.setVisibility(View.GONE);
            brandsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both typefaces are loaded from assets on every call, and nothing here reloads or re-sorts
     * the brand list.
     */
    public void switchToBrands() {
        Typeface regularFont = Typeface.createFromAsset(getContext().getAssets(), "Font/trebuchet_ms_regular.ttf");
        Typeface boldFont = Typeface.createFromAsset(getContext().getAssets(), "Font/trebuchet_ms_bold.ttf");
        currentTab = "Brands";

        productsLayout.setVisibility(View.GONE);
        brandsLayout.setVisibility(View.VISIBLE);
        productsTab.setTypeface(regularFont);
        brandsTab.setTypeface(boldFont);
        productsTab.setTextColor(getResources().getColor(R.color.medium_gray));
        brandsTab.setTextColor(getResources().getColor(R.color.text_color));
        brandsTab.setTypeface(boldFont);
        productsIndicator.setVisibility(View.GONE);
        brandsIndicator.setVisibility(View.VISIBLE);

        // Every switch to Brands resets the stored sort to Date. Brands already sorted in place
        // keep their order until the next reload.
        Prefs.putString(getContext(), "sortByCategory", "Date");
        updateSortLabel();
    }

    /**
     * Mirror of switchToBrands for the Products tab, which also resets the stored sort to Date.
     */
    public void switchToProducts() {
        Typeface regularFont = Typeface.createFromAsset(getContext().getAssets(), "Font/trebuchet_ms_regular.ttf");
        Typeface boldFont = Typeface.createFromAsset(getContext().getAssets(), "Font/trebuchet_ms_bold.ttf");
        currentTab = "Products";
        
        productsLayout.setVisibility(View.VISIBLE);
        brandsLayout.setVisibility(View.GONE);
        productsTab.setTypeface(boldFont);
        brandsTab.setTypeface(regularFont);
        productsTab.setTextColor(getResources().getColor(R.color.text_color));
        brandsTab.setTextColor(getResources().getColor(R.color.medium_gray));
        productsIndicator.setVisibility(View.VISIBLE);
        brandsIndicator.setVisibility(View.GONE);
        // Written before updateSortLabel so the label reads the reset value.
        Prefs.putString(getContext(), "sortByCategory", "Date");
        updateSortLabel();
    }
    
    /**
     * Only toggles the button. A later updateProductCount or updateBrandCount call can enable or
     * disable it again based on the current tab's count.
     */
    public void setSortEnabled(boolean enabled) {
        sortButton.setEnabled(enabled);
    }
}
