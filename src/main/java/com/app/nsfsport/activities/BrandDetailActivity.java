/*
 * Shows one brand's screen. The brand name comes from the launching intent's "Title" extra, and
 * onCreate sends a logo request, an info request and a product search, each keyed by that name;
 * every reply comes back through onResult under its own tag string. Those replies fill the logo,
 * the contact card, the starred checkbox and the expandable product list, and decide whether the
 * filter button shows. Filter choices arrive through onValueChecked, onValueUnchecked and
 * onSelected and collect in selectedFilters; searchProducts and buildFilterJson turn them, always
 * led by the fixed brandFilter, into the request's filter array. Starred replies open a tooltip
 * popup over the bottom bar, and two receivers registered across the lifecycle keep the bottom
 * bar's badge and screen state current.
 */
package com.app.nsfsport.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapter.ProductExpandableAdapter;
import app.listener.FilterDismissListener;
import app.listener.FinishActivityReceiver;
import app.listener.NotificationBadgeReceiver;
import app.listener.PairActionListener;
import app.listener.RefreshListener;
import app.listener.ResultCallback;
import app.listener.ValueSelectedListener;
import app.model.BrandModel;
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
import com.app.nsfsport.utils.ServerCaller;
import com.app.nsfsport.utils.Starred;
import com.app.nsfsport.utils.Utility;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrandDetailActivity extends AppCompatActivity implements ResultCallback, PairActionListener, RefreshListener, ValueSelectedListener, FilterDismissListener
{
    /**
     * Set to this as the first step of onCreate, so every helper and request created afterwards
     * gets a non-null Context.
     */
    private Activity activity;

    /**
     * A fresh ServerCaller is assigned before each request this class sends, so the field only
     * holds the most recent one; the filter button makes its own instance instead.
     */
    ServerCaller requestClient;
    /**
     * One dialog is shared by every request this screen sends, and searchProducts makes it
     * non-cancelable before starting.
     */
    ProgressDialog progressDialog;
    Typeface poppinsFont, robotoLightFont, robotoLightItalicFont;

    private SearchBarController searchHelper;

    private ImageView closeIcon, infoIcon,filterIcon, detailInfoIcon, detailCloseIcon, brandLogo,searchIcon,searchCloseIcon;

    private TextView brandTitle, brandName, filterLabel, contactTitle, contactName, contactNo, contactEmail, locationTitle, location, closeLabel;

    private AutoCompleteTextView searchEdit,searchBackEdit;

    private CheckBox starredCheckBox;

    private ExpandableListView productList;

    private ProductExpandableAdapter productAdapter;

    ExpandableListView searchList;

    CardView detailCard;

    private RelativeLayout filterLayout;

    RelativeLayout searchLayout,progressLayout;

    private LinearLayout chipsLayout;

    /**
     * Holds the BRAND / brand-name pair built in onCreate; it is always the first element of every
     * filter array sent, which keeps each search limited to this brand.
     */
    private JSONObject brandFilter;

    /**
     * Stays null until the "BrandInfo" reply arrives; the starred click handler does nothing while
     * it is null.
     */
    BrandModel brand;
    /**
     * Maps a filter category label, as spelled in buildFilterJson's itemNames, to the values
     * checked under it. A category is removed once its list empties, so size() greater than 0
     * means at least one value is chosen.
     */
    HashMap<String, ArrayList<String>> selectedFilters = new HashMap<>();
    /**
     * Row order here matches the group indexes of productList, which toggleGroups and
     * onActivityResult rely on.
     */
    ArrayList<CartItem> products = new ArrayList<>();
    /**
     * Stays 0 until the first products reply, when it is read once from the "ProductCount" pref
     * and then kept; updateFilterState compares it against 10.
     */
    int productCount = 0;

    /**
     * Null until the first "FilterSearch" reply creates it; reapplyFilters calls it, so that path
     * relies on the filter panel having been built first.
     */
    private CategoryChipsActivity filterHelper;
    private FinishActivityReceiver localUpdateReceiver;
    private NotificationBadgeReceiver notificationReceiver;

    LinearLayout detailCloseLayout;
    /**
     * The popup currently shown, or the last one shown; showToolTip dismisses it before making a
     * new one, so at most one tooltip is open.
     */
    ToolTipPopup toolTip;
    TextView compareCount,notificationCount,emptyResults,emptyProductsText;

    /**
     * Opens a send chooser limited to the package checked below, with the given address as sole
     * recipient and a fixed subject and body. If that package is not installed, a toast is shown
     * instead. Any exception from building or launching is printed and logged to Crashlytics, the
     * pattern every catch in this class follows.
     */
    private void sendEmail(String email){
        try{
            if (Utility.isPackageInstalled(BrandDetailActivity.this, "com.google.android.gm")) {
                String[] recipients = new String[]{email};
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                intent.putExtra(Intent.EXTRA_SUBJECT, "NSF Sport");
                intent.putExtra(Intent.EXTRA_TEXT, "My message body.");
                // The "message/rfc822" type marks the intent as an email, and setPackage narrows
                // the chooser to that one app.
                intent.setType("message/rfc822");
                intent.setPackage("com.google.android.gm");

                startActivity(Intent.createChooser(intent, "Send email"));
            }else{
                Toast.makeText(activity,"There is no GMail App,Please Install",Toast.LENGTH_SHORT).show();
            }

        }catch (Exception e){
            e.printStackTrace();Crashlytics.logException(e);
        }
    }


    /**
     * Acts only when the "IsFilterSelected" pref equals "Yes", ignoring case: it rebuilds the
     * chips from selectedFilters and reruns the search. The "FilterSearch" reply sets the pref to
     * "No", and onSelected sets it to "Yes" when the last filter is removed.
     */
    private void reapplyFilters(){
        String isFilterSelect = Prefs.getString2(activity,"IsFilterSelected");
        if(isFilterSelect.equalsIgnoreCase("Yes")){
            filterHelper.buildChips(selectedFilters,chipsLayout);
            searchProducts();
        }
    }

    /**
     * Shows and enables the filter button only when productCount is at least 10: a count of 9
     * hides it and grays the label and icon, while 10 shows it with dark styling. It always ends
     * by syncing the group expansion state.
     */
    private void updateFilterState(){
        if(productCount < 10){
            filterLayout.setEnabled(false);
            filterLayout.setVisibility(View.GONE);
            filterLabel.setTextColor(getResources().getColor(R.color.gray));
            filterIcon.setImageResource(R.drawable.ic_filter_icon_gray);
        }else {
            filterLayout.setEnabled(true);
            filterLayout.setVisibility(View.VISIBLE);
            filterLabel.setTextColor(getResources().getColor(R.color.dark_gray));
            filterIcon.setImageResource(R.drawable.ic_filter_icon_black);
        }
        toggleGroups();
    }

    /**
     * Expands every product group while any filter is chosen and collapses them all when none is.
     * Indexes run from 0 to products.size() - 1, which match the adapter's groups because the
     * "BrandProducts" reply builds the adapter from the same list.
     */
    private void toggleGroups(){
        int filterSize = selectedFilters.size();

        if(filterSize > 0){
            for (int j = 0; j < products.size(); j++) {
                productList.expandGroup(j);
            }
        }else {
            try {
                if(products.size()>0) {
                    for (int j = 0; j < products.size(); j++) {
                        productList.collapseGroup(j);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();Crashlytics.logException(e);
            }
        }
    }

    /**
     * Posts to "product/search" with an empty search key and "isRecentProducts" set to "N"; the
     * reply comes back tagged "BrandProducts". With no filters the array holds only brandFilter;
     * otherwise buildFilterJson supplies it, also led by brandFilter. For example, one chosen
     * Flavor value sends two entries: the brand pair and the flavour pair.
     */
    private void searchProducts(){
        try {
            requestClient = new ServerCaller();
            JSONObject params = new JSONObject();
            params.put("deviceId", Utility.getDeviceId(activity));
            params.put("searchKey", "");
            params.put("isRecentProducts", "N");
            progressDialog.setCancelable(false);
            JSONArray array;
            if(selectedFilters.size() > 0){
                array = buildFilterJson();
            }else{
                array = new JSONArray();
                array.put(brandFilter);
            }

            params.put("filters", array);
            requestClient.start(activity, "product/search", progressDialog, "BrandProducts", this, params);

        }catch (Exception e){
            e.printStackTrace();Crashlytics.logException(e);
        }
    }

    /**
     * Both the toolbar title and the brand name view get the "Title" extra. brandName's text is
     * later read as the brand key for brandFilter and for every request, so this must run before
     * onCreate builds brandFilter and calls loadBrandDetails. Without the extra, both views keep
     * their layout text.
     */
    private void showTitle(){
        if(getIntent().hasExtra("Title")){
            brandTitle.setText(getIntent().getExtras().getString("Title"));
            brandName.setText(getIntent().getExtras().getString("Title"));
        }
    }

    /**
     * Finds the bottom bar views, shows the compare count as a fraction of 3 and the notification
     * badge from Prefs, then hands the views to BottomNavController to wire their clicks.
     */
    private void setupBottomBar(){
        ImageButton scanIcon = findViewById(R.id.bottom_scan);
        RelativeLayout compareBtn = findViewById(R.id.bottom_compare);
        ImageButton homeIcon = findViewById(R.id.bottom_home);
        RelativeLayout updatesBtn = findViewById(R.id.bottom_updates);
        ImageButton starredIcon =findViewById(R.id.bottom_starred);
        compareCount = findViewById(R.id.bottom_comapre_count);
        notificationCount = findViewById(R.id.bottom_update_count);
        try {
            int count = Prefs.getInt2(activity, "compare_count");
            compareCount.setText(String.valueOf(count)+ "/3");
            int nCount = Prefs.getInt2(activity, "notificationCount");
            if(nCount==0){
                notificationCount.setVisibility(View.GONE);
            }
            else{
                // The badge is capped: a stored count of 7 shows "7", and any count of 100 or more
                // shows "99+". A count of 0 hides the badge.
                String value = "99+";
                if(nCount < 100){
                    value = String.valueOf(nCount);
                }
                notificationCount.setText(value);
                notificationCount.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();Crashlytics.logException(e);
        }
        // This local "UPDATE" registration is paired with the unregister call in onDestroy.
        localUpdateReceiver = new FinishActivityReceiver(activity);
        LocalBroadcastManager.getInstance(this).registerReceiver(localUpdateReceiver, new IntentFilter("UPDATE"));

        new BottomNavController(activity,scanIcon,compareBtn,homeIcon,updatesBtn,starredIcon,notificationCount).setupListeners();
    }

    /**
     * Hands the search inputs, the suggestion list and its progress and empty-result views to
     * SearchBarController, which wires the suggestion listeners. onBackPressed later calls its
     * resetSearch while the search layout is visible.
     */
    private void setupSearch(){
        searchHelper = new SearchBarController(activity, searchEdit, searchIcon, searchCloseIcon, activity, searchBackEdit, true,searchList,searchLayout,progressLayout,emptyResults);
        searchHelper.initSuggestionListeners();
    }

    /**
     * Looks up every view field. It must run before any other method here, since they all
     * dereference these fields.
     */
    private void bindViews(){
        closeIcon = findViewById(R.id.iv_close);  //Action Bar Close Icon
        infoIcon = findViewById(R.id.iv_info);    //Action bar Info Icon
        filterLayout = findViewById(R.id.rl_filter);
        searchEdit = findViewById(R.id.edt_search);
        searchIcon = findViewById(R.id.iv_search);
        searchCloseIcon = findViewById(R.id.iv_search_close);
        searchBackEdit = findViewById(R.id.edt_search_back);
        brandTitle = findViewById(R.id.tv_brand_title); //Action Bar Title
        brandName = findViewById(R.id.tv_brand_name);   //First Layout Brand Name
        filterLabel = findViewById(R.id.tv_filter);
        starredCheckBox = findViewById(R.id.chk_starred);           //Brand Name Starred Information
        contactTitle = findViewById(R.id.tv_contact_title);
        contactName = findViewById(R.id.tv_contact_name);
        contactNo = findViewById(R.id.tv_contact_no);
        contactEmail = findViewById(R.id.tv_contact_email);
        locationTitle = findViewById(R.id.tv_location_title);
        location = findViewById(R.id.tv_location);
        closeLabel = findViewById(R.id.tv_close);
        productList = findViewById(R.id.elv_product_list);
        brandLogo = findViewById(R.id.iv_brand);
        filterIcon = findViewById(R.id.iv_filter);
        detailInfoIcon = findViewById(R.id.iv_detail_info);
        detailCloseIcon = findViewById(R.id.iv_detail_close);
        detailCard = findViewById(R.id.cv_brand_detail);
        detailCloseLayout = findViewById(R.id.ll_brand_detail_close);
        chipsLayout = findViewById(R.id.chips_layout);
        searchList = findViewById(R.id.exp_searching);
        searchLayout = findViewById(R.id.layout_searching);
        progressLayout = findViewById(R.id.layout_progress);
        emptyResults = findViewById(R.id.tv_empty_results);
        emptyProductsText = findViewById(R.id.tv_empty_results_1);


        starredCheckBox.setEnabled(false);  //It will enabled after getting response from server
        // The filter button starts disabled and gray; updateFilterState decides its real state
        // after the first products reply.
        filterLayout.setEnabled(false);
        filterLabel.setTextColor(getResources().getColor(R.color.gray));
        filterIcon.setImageResource(R.drawable.ic_filter_icon_gray);

        try {
            // These touch listeners hide the keyboard and return false, so the touch still reaches
            // the view's own scrolling and click handling.
            findViewById(R.id.rl_brand_details).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Utility.hideKeyboard(BrandDetailActivity.this);
                    return false;
                }
            });
        }catch(Exception e){
            e.printStackTrace();Crashlytics.logException(e);
        }

        productList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Utility.hideKeyboard(BrandDetailActivity.this);
                return false;
            }
        });
    }

    /**
     * Sends three independent requests, all keyed by brandName's current text. onResult handles
     * each reply by its tag ("BrandLogo", "BrandInfo", "BrandProducts"), so no reply depends on
     * another arriving first.
     */
    private void loadBrandDetails(){
        //Getting Brand Logo
        try {
            requestClient = new ServerCaller();
            JSONObject logoParams = new JSONObject();
            logoParams.put("deviceId", Utility.getDeviceId(activity));
            AppConfig config = (AppConfig) getApplication();
            config.setCategory("BrandDetailsScreen");
            logoParams.put("brandName", brandName.getText().toString());
            requestClient.start(activity, "brand/getlogo", progressDialog, "BrandLogo", this, logoParams);
        }catch (Exception e){
            e.printStackTrace();Crashlytics.logException(e);
        }

        //Getting Brand Information
        try {
            requestClient = new ServerCaller();
            JSONObject jsInfo = new JSONObject();
            jsInfo.put("deviceId",Utility.getDeviceId(activity));
            jsInfo.put("brandName",brandName.getText().toString());
            AppConfig config = (AppConfig) getApplication();
            config.onStateChanged("BrandDetailsScreen");
            config.setQueryText(brandName.getText().toString());
            config.setRefreshing(true);
            requestClient.start(activity,"brand/getinfo",progressDialog,"BrandInfo",this,jsInfo);
        }catch (Exception e){
            e.printStackTrace();Crashlytics.logException(e);
        }

        //Getting Brand Product
        searchProducts();
    }

    /**
     * Turns selectedFilters into the server's filter array: brandFilter first, then one FIELD_NAME
     * / FIELD_VALUE object per chosen value. Categories are walked in itemNames order, so the
     * output order does not depend on HashMap iteration, and keys not listed in itemNames are left
     * out. Example: {"Flavor": [Vanilla, Chocolate]} gives [brandFilter, {FLAVOUR, Vanilla},
     * {FLAVOUR, Chocolate}].
     */
    private JSONArray buildFilterJson(){
        JSONArray array = new JSONArray();
        JSONObject filters;
        String[] itemNames = {"Product Form","Purpose / Goal","Brand","Flavor","Free of Claims","Product Type"};
        try {
            array.put(brandFilter);
        }catch (Exception e){
            e.printStackTrace();Crashlytics.logException(e);
        }
        if(selectedFilters.size() > 0){
            for(String name:itemNames){
                if(selectedFilters.containsKey(name)){
                    ArrayList<String> list = selectedFilters.get(name);
                    for(int i=0; i < list.size(); i++){
                        try {
                            filters = new JSONObject();
                            // Every label in itemNames has a case here, so FIELD_NAME is always
                            // set before FIELD_VALUE.
                            switch (name) {
                                case "Flavor":
                                    filters.put("FIELD_NAME", "FLAVOUR");
                                    break;
                                case "Product Form":
                                    filters.put("FIELD_NAME", "INTAKE_METHOD");
                                    break;
                                case "Purpose / Goal":
                                    filters.put("FIELD_NAME", "GOAL");
                                    break;
                                case "Free of Claims":
                                    filters.put("FIELD_NAME", "DIETARY_REQUIREMENT");
                                    break;
                                case "Product Type":
                                    filters.put("FIELD_NAME","SUPPLEMENT_TYPE");
                                    break;
                                case "Brand":
                                    filters.put("FIELD_NAME", "BRAND");
                                    break;
                            }
                            // A failure while building one value's object only skips that value;
                            // the rest are still added.
                            filters.put("FIELD_VALUE", list.get(i));
                            array.put(filters);
                        }catch (Exception e){
                            e.printStackTrace();Crashlytics.logException(e);

                        }
                    }
                }
            }
        }
        return array;
    }

    /**
     * Opens the dialer prefilled through a "tel:" URI built from the shown number. ACTION_DIAL
     * only fills in the number and needs no call permission. An empty number shows a toast
     * instead.
     */
    private void dialContact(){
        try {
            if(contactNo.getText().length() != 0) {
                Uri phone = Uri.parse("tel:" + contactNo.getText().toString());
                Intent intent = new Intent(Intent.ACTION_DIAL, phone);
                startActivity(intent);
            }else{
                Toast.makeText(activity,"Please provide Contact no.",Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            e.printStackTrace();Crashlytics.logException(e);
        }
    }

    /**
     * Loads three fonts from assets on each call and applies them: Poppins Medium to names and
     * values, Roboto Light to labels and search inputs, and Roboto Light Italic to the
     * empty-products text. It must run after bindViews.
     */
    private void applyTypefaces(){
        poppinsFont = Typeface.createFromAsset(activity.getAssets(), "Font/Poppins-Medium.ttf");
        robotoLightFont = Typeface.createFromAsset(activity.getAssets(),"Font/Roboto-Light.ttf");
        robotoLightItalicFont = Typeface.createFromAsset(activity.getAssets(),"Font/Roboto-LightItalic.ttf");

        filterLabel.setTypeface(robotoLightFont);
        brandTitle.setTypeface(poppinsFont);
        brandName.setTypeface(poppinsFont);
        contactTitle.setTypeface(robotoLightFont);
        contactName.setTypeface(poppinsFont);
        contactNo.setTypeface(poppinsFont);
        contactEmail.setTypeface(robotoLightFont);
        locationTitle.setTypeface(robotoLightFont);
        location.setTypeface(poppinsFont);
        closeLabel.setTypeface(robotoLightFont);
        searchEdit.setTypeface(robotoLightFont);
        searchBackEdit.setTypeface(robotoLightFont);
        emptyProductsText.setTypeface(robotoLightItalicFont);
    }

    /**
     * Makes the contact card visible and underlines the whole email text, which opens sendEmail
     * when tapped. Each call sets the listeners again; setOnClickListener replaces the previous
     * listener rather than adding another.
     */
    private void showDetailCard(){
        detailCard.setVisibility(View.VISIBLE);
        String text =contactEmail.getText().toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        int start = 0;
        int end = text.length();
        int flag = 0;

        UnderlineSpan underlineSpan = new UnderlineSpan();
        // The span runs from 0 to the text length with flags 0; an empty email gives an empty
        // span.
        ssb.setSpan(underlineSpan,start,end,flag);

        contactEmail.setText(ssb);

        detailCloseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(BrandDetailActivity.this);
                detailCard.setVisibility(View.GONE);
            }
        });

        detailInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(BrandDetailActivity.this);
                detailCard.setVisibility(View.GONE);
            }
        });

        // Unlike the other two controls, which only hide the card, this icon closes the whole
        // screen.
        detailCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        detailCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(BrandDetailActivity.this);
            }
        });
        // Returning true consumes every touch on the card, so touches on it do not reach the views
        // beneath.
        detailCard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Utility.hideKeyboard(BrandDetailActivity.this);
                return true;
            }
        });
    }

    /**
     * Starts ProductDetailsActivity with request code 1, passing modSeq, productName and position.
     * onActivityResult reads "position" back and reloads the rows from AppData.
     */
    public void openProductDetails(int modSeqNo, String name,int position) {
        startActivityForResult(new Intent(activity,ProductDetailsActivity.class).putExtra("modSeq",modSeqNo).putExtra("productName",name).putExtra("position",position), 1);
    }

    /**
     * Builds a popup from layout_tool_tip showing the given message. A type of "star", ignoring
     * case, uses the star background and is anchored to the left star view with position code 2;
     * any other type uses the compare background and the compare view with position code 3. The
     * flag chooses between the added and the removed icon.
     */
    public void showToolTip(SpannableString message, String type,boolean flag) {

        View anchorLeft = findViewById(R.id.view_left_star);
        View anchorRight = findViewById(R.id.view_left_compare);
        final View content = getLayoutInflater().inflate(R.layout.layout_tool_tip, null);

        ((TextView) content.findViewById(R.id.tv_text)).setText(message);

        ImageView popupBg = (ImageView)content.findViewById(R.id.iv_popup_bottom);
        ImageView icon = (ImageView)content.findViewById(R.id.iv_icon);

        if(type.equalsIgnoreCase("star")){
            popupBg.setBackgroundResource(R.drawable.popup_star);
            if(flag){
                icon.setBackgroundResource(R.drawable.ic_popup_star);
            }else{
                icon.setBackgroundResource(R.drawable.ic_popup_unstar);
            }

        }else{
            popupBg.setBackgroundResource(R.drawable.popup_compare);
            if(flag){
                icon.setBackgroundResource(R.drawable.ic_popup_compare);
            }else{
                icon.setBackgroundResource(R.drawable.ic_popup_uncompare);
            }
        }

        // This handler owns the 3000 ms auto-dismiss callback; both the content tap and the
        // dismiss listener clear its queue.
        final Handler handler = new Handler();

        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(toolTip != null)
                        toolTip.dismiss();
                    handler.removeCallbacksAndMessages(null);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Creating the popup, in place of one still showing
        if(toolTip != null)
            toolTip.dismiss();
        toolTip = new ToolTipPopup(this);
        toolTip.setContentView(content);
        toolTip.setBackgroundColor(Color.TRANSPARENT);
        if(type.equalsIgnoreCase("star")){
            toolTip.setAnchorView(anchorLeft);
            toolTip.setPosition(2);
        }
        else{
            toolTip.setAnchorView(anchorRight);
            toolTip.setPosition(3);
        }
        toolTip.setShowAnimation(1000, 0.3f, 1.0f);
        toolTip.setHideAnimation(500, 1.0f, 0.0f);
        toolTip.setDismissOnOutsideTouch(true);
        toolTip.setOutsideTouchable(false);
        toolTip.show();

        toolTip.setOnDismissListener(new ToolTipPopup.DismissListener() {
            @Override
            public void onDismiss() {
                handler.removeCallbacksAndMessages(null);
            }
        });

        // For non-star types, the compare count label is re-read from Prefs so it shows the stored
        // count when the popup appears.
        try{
            if(!type.equalsIgnoreCase("star")){
                int count = Prefs.getInt2(activity, "compare_count");
                compareCount.setText(String.valueOf(count)+ "/3");
            }

        }catch (Exception e){
            e.printStackTrace();Crashlytics.logException(e);
        }

        // Auto-dismisses this popup after 3000 ms. Tapping the content or any other dismiss clears
        // this pending callback, so it does not fire on a popup that is already closed.
        final ToolTipPopup popup = toolTip;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    popup.dismiss();
                    handler.removeCallbacks(this);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 3000);
    }

    /**
     * Dispatches each server reply by its tag. Every case catches its own exceptions, so a
     * malformed reply is logged without affecting other cases, and an unknown tag is ignored.
     */
    @Override
    public void onResult(Object val, String tag)
    {
        switch (tag)
        {
            case "BrandProducts":
                try {
                    if(val!=null) {
                        products = (ArrayList<CartItem>)val;
                        // A new adapter is built for each products reply, replacing the previous
                        // one on the list.
                        productAdapter = new ProductExpandableAdapter(this, products, false,false,"",0);
                        productList.setAdapter(productAdapter);
                        // productCount is read from Prefs only while it is 0, so later searches
                        // with filters do not change whether the filter button shows.
                        if(productCount == 0){
                            productCount = Prefs.getInt2(activity, "ProductCount");
                        }
                        updateFilterState();
                        // An empty result hides the list and shows the empty-products text; a
                        // non-empty result does the reverse.
                        if(products.size() == 0){
                            emptyProductsText.setVisibility(View.VISIBLE);
                            productList.setVisibility(View.GONE);
                        }else{
                            emptyProductsText.setVisibility(View.GONE);
                            productList.setVisibility(View.VISIBLE);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();Crashlytics.logException(e);
                }
                break;
            case "BrandInfo":
                try {
                    // The box is enabled only when brand info came back, since the click handler
                    // ignores clicks while brand is null.
                    starredCheckBox.setEnabled(val != null);
                    if(val !=null ) {
                        brand = (BrandModel)val;
                        contactName.setText(brand.contactName);
                        contactNo.setText(brand.contactNo);
                        contactEmail.setText(brand.email);
                        starredCheckBox.setChecked(brand.starred);
                        location.setText(brand.city+", "+brand.address2+", "+brand.address3+", "+brand.state+" "+brand.postCode);
                        String city,address2,address3,postCode,state;
                        city = brand.city;
                        address2 = brand.address2;
                        address3 = brand.address3;
                        postCode = brand.postCode;
                        state = brand.state;

                        // address2 is left out when it is null or empty: city "X", address2 "",
                        // address3 "Y", state "S" and postCode "P" give "X, Y, S P".
                        String value = city +((address2!=null && address2.length() > 0)?", "+address2:"")+", "+address3+", "+state+" "+postCode;
                        location.setText(value);
                    }
                }catch (Exception e){
                    e.printStackTrace();Crashlytics.logException(e);
                }
                break;
            case "BrandLogo":
                try {
                    if(val != null){
                        String url = URLEncoder.encode((String)val, "UTF-8").replace("%3A",":").replace("%2F","/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+","%20");

                        Glide.with(activity).load(url).error(R.drawable.product).into(brandLogo);
                    }
                }catch (Exception e){
                    e.printStackTrace();Crashlytics.logException(e);
                }

                break;
            // Builds a new filter panel from each reply's result list and registers this activity
            // for its selection, dismiss and item callbacks. The "IsFilterSelected" pref is reset
            // to "No" first, so reapplyFilters stays idle until onSelected sets it to "Yes".
            case "FilterSearch":
                try {
                    ArrayList filterBrands;
                    filterBrands = (ArrayList) val;
                    ExpandableListView filterBrandList = (ExpandableListView) findViewById(R.id.elv_filter_results);
                    RelativeLayout filterRelativeLayout = (RelativeLayout)findViewById(R.id.filter_results_layout);

                    LinearLayout linearLayout = (LinearLayout)findViewById(R.id.rl_close);
                    Prefs.putString(activity,"IsFilterSelected", "No");
                    filterHelper = new CategoryChipsActivity(activity,filterBrandList,this,filterRelativeLayout,linearLayout,this,filterBrands);
                    filterHelper.setSelectionListener(this);
                    filterHelper.setDismissListener(this);
                    filterHelper.setItemListener(this);
                    filterHelper.setupListeners();
                }catch (Exception e){
                    e.printStackTrace();Crashlytics.logException(e);
                }
                break;
            // A reply equal to "Starred List Exceeds", ignoring case, means the cap was hit. The
            // alert is shown and both brand.starred and the checkbox are reset, because the click
            // handler already flipped them. Any other reply shows a tooltip with the text the
            // click handler saved under "name_brand".
            case "starred_added_brand":
                try{
                    String str = (String)val;
                    if(str.equalsIgnoreCase("Starred List Exceeds")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("You have reached the maximum number of starred brands (30)");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.create().show();
                        brand.starred = false;
                        starredCheckBox.setChecked(false);
                    }else {
                        String valueBrand = Prefs.getText(this, "name_brand");
                        // The bold span covers the text before "added". For example, "Acme added
                        // to starred" bolds "Acme". If "added" is absent, split returns the whole
                        // string, so the whole message is bold.
                        String firstWord = valueBrand.split("added")[0].trim();
                        SpannableString message = new SpannableString(valueBrand);
                        message.setSpan(new StyleSpan(Typeface.BOLD), 0, firstWord.length(), 10);
                        showToolTip(message, "star",true);

                    }
                }catch (Exception e){
                    e.printStackTrace();Crashlytics.logException(e);
                }
                break;
            // When the cap is hit, the rows just starred are un-starred in the adapter's groups.
            // The list is also stored back into AppData.productList, so the change survives the
            // reload in onActivityResult.
            case "starred_added_product":
                try{
                    String str = (String)val;
                    if(str.equalsIgnoreCase("Starred List Exceeds")){
                        try{
                            // Product rows are matched by quantity, and other rows are matched on
                            // quantity against the variant held in AppData.
                            CartItem item = AppData.getInstance().detail;
                            ArrayList<CartItem> items = productAdapter.groups;
                            for(int i=0; i < items.size(); i++){
                                CartItem row = items.get(i);
                                if(row.kind.equalsIgnoreCase("Product")){
                                    if(item.quantity == row.quantity){
                                        row.starred = false;
                                        items.set(i,row);
                                    }
                                }else{
                                    ArrayList<ProductVariant> variants = items.get(i).variants;
                                    ProductVariant starredVariant = AppData.getInstance().starredVariant;
                                    for(int j=0; j < variants.size(); j++){
                                        ProductVariant variant = variants.get(j);
                                        if(variant.quantity == starredVariant.quantity){
                                            variant.starred = false;
                                            variants.set(j,variant);
                                        }
                                        row.variants = variants;
                                    }
                                }
                                items.set(i,row);
                            }
                            AppData.getInstance().productList = items;
                            productAdapter.notifyDataSetChanged();
                        }catch (Exception e){
                            e.printStackTrace();Crashlytics.logException(e);
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("You have reached the maximum number of starred products (30)");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.create().show();
                    }else {
                        String valueProduct = Prefs.getText(this, "name_product");
                        String firstWord = valueProduct.split("added")[0].trim();
                        SpannableString message = new SpannableString(valueProduct);
                        message.setSpan(new StyleSpan(Typeface.BOLD), 0, firstWord.length(), 10);
                        showToolTip(message, "star",true);
                    }
                }catch (Exception e){
                    e.printStackTrace();Crashlytics.logException(e);
                }
                break;

            // Removal replies always show the tooltip: the text saved under "removed_brand" with
            // the part before "removed" in bold, and flag false to select the unstar icon.
            case "starred_remove_brand":
                try {
                    String valueBrandRemove = Prefs.getText(this, "removed_brand");
                    String firstWord = valueBrandRemove.split("removed")[0].trim();
                    SpannableString message = new SpannableString(valueBrandRemove);
                    message.setSpan(new StyleSpan(Typeface.BOLD), 0, firstWord.length(), 10);
                    showToolTip(message, "star",false);
                }catch (Exception e){
                    e.printStackTrace();Crashlytics.logException(e);
                }
                break;
            // Same as the brand removal, using the text saved under "removed_product".
            case "starred_remove_product":
                try {
                    String valueProductRemove = Prefs.getText(this, "removed_product");
                    String firstWordProduct = valueProductRemove.split("removed")[0].trim();
                    SpannableString message = new SpannableString(valueProductRemove);
                    message.setSpan(new StyleSpan(Typeface.BOLD), 0, firstWordProduct.length(), 10);
                    showToolTip(message, "star",false);
                }catch (Exception e){
                    e.printStackTrace();Crashlytics.logException(e);
                }

                break;

        }
    }

    /**
     * The ""+ concatenation turns a null error into the text "null" instead of failing.
     */
    @Override
    public void onError(String error) {
        Toast.makeText(activity, ""+error, Toast.LENGTH_SHORT).show();
        // Re-enables the search input that the filter button disabled, as no filter panel opens.
        searchEdit.setEnabled(true);
    }

    /**
     * An empty item means the whole category was cleared: that category is removed and the search
     * reruns. A non-empty item removes just that value without searching. In both paths, once no
     * filters remain the chips are cleared and the pref is set to "Yes", so the next
     * reapplyFilters call rebuilds the chips and searches again.
     */
    @Override
    public void onSelected(String category, String item) {
        if(item.equalsIgnoreCase("")){
            selectedFilters.remove(category);
            if(selectedFilters.size() == 0) {
                chipsLayout.removeAllViews();
                Prefs.putString(activity, "IsFilterSelected", "Yes");
            }
            searchProducts();
        }
        else {
            if(selectedFilters.containsKey(category)){
                ArrayList<String> list = selectedFilters.get(category);
                // ArrayList.remove(Object) removes the first equal entry; if the value is absent,
                // the list is unchanged.
                list.remove(item);
                selectedFilters.put(category,list);
                if(list.size() == 0){
                    selectedFilters.remove(category);
                }
                if(selectedFilters.size() == 0) {
                    chipsLayout.removeAllViews();
                    Prefs.putString(activity, "IsFilterSelected", "Yes");
                }
            }
        }
    }

    /**
     * Removes one value and drops its category when the list empties, without touching the chips
     * or running a search.
     */
    @Override
    public void onValueUnchecked(String category, String item) {
        if(selectedFilters.containsKey(category)){
            ArrayList<String> list = selectedFilters.get(category);
            list.remove(item);
            selectedFilters.put(category,list);
            if (list.size() == 0) {
                selectedFilters.remove(category);
            }
        }
    }

    /**
     * Re-enables the search input that the filter button disabled, then reruns the search only if
     * reapplyFilters finds the pref set to "Yes".
     */
    @Override
    public void refresh() {
        searchEdit.setEnabled(true);
        reapplyFilters();
    }

    /**
     * Adds a value under its category, creating the list for the first value. A repeated value is
     * ignored: checking "Vanilla" twice under "Flavor" leaves one entry.
     */
    @Override
    public void onValueChecked(String category, String item) {
        ArrayList<String> list;
        if(selectedFilters.containsKey(category)){
            list = selectedFilters.get(category);
            if(list.contains(item)){
                return;
            }
        }else {
            list = new ArrayList<>();
        }
        list.add(item);
        selectedFilters.put(category,list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from openProductDetails. The rows are reloaded from AppData, so
        // star changes made on the details screen appear here, and the list scrolls to the
        // returned position. A null data intent or a missing adapter throws, and the exception is
        // caught and logged.
        if (requestCode==1 || requestCode==0)
        {
            try
            {
                int position = data.getExtras().getInt("position");

                products = AppData.getInstance().productList;
                productAdapter.setGroups(products);
                productList.setSelection(position);
            }
            catch (Exception e){
                e.printStackTrace();Crashlytics.logException(e);
            }
        }
    }

    /**
     * While the search overlay is visible, the first back press only resets the search; the next
     * one leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if(searchLayout.getVisibility()==View.VISIBLE){
            searchHelper.resetSearch();
        }else{super.onBackPressed();}
    }

    /**
     * The order of steps matters: views are bound first, the title is set before brandFilter reads
     * brandName, and brandFilter is built before loadBrandDetails starts the product search that
     * uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_brand_detail);
        // The pref is reset when the screen opens, so a value left by an earlier screen does not
        // make reapplyFilters act here.
        Prefs.putString(activity,"IsFilterSelected", "No");
        requestClient = new ServerCaller();
        progressDialog = new ProgressDialog(activity);

        bindViews();
        setupSearch();
        showTitle();

        brandFilter = new JSONObject();
        try{
            brandFilter.put("FIELD_NAME","BRAND");
            brandFilter.put("FIELD_VALUE",brandName.getText().toString());
            ((AppConfig) getApplication()).setQueryText(brandName.getText().toString());
        }
        catch (Exception e){
            e.printStackTrace();Crashlytics.logException(e);
        }
        applyTypefaces();
        setupBottomBar();
        loadBrandDetails();

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Tapping the toolbar title also closes the screen, like the close icon.
        brandTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(BrandDetailActivity.this);
                showDetailCard();
            }
        });

        // Posts the current search text and the filter array to "product/filters"; the reply
        // arrives as "FilterSearch" and builds the filter panel.
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Search input stays disabled while the filter panel is open. refresh, or
                    // onError when the request fails, re-enables it.
                    searchEdit.setEnabled(false);
                    JSONObject params = new JSONObject();
                    params.put("deviceId",Utility.getDeviceId(activity));
                    params.put("searchKey",searchEdit.getText().toString());
                    params.put("filters",buildFilterJson());
                    new ServerCaller().start(activity,"product/filters",progressDialog,"FilterSearch",BrandDetailActivity.this,params);
                }catch (Exception e){
                    e.printStackTrace();Crashlytics.logException(e);
                }
            }
        });

        // Returns false so the click listener above still fires after the keyboard is hidden.
        filterLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Utility.hideKeyboard(BrandDetailActivity.this);
                return false;
            }
        });

        // The click flips brand.starred right away, before the server replies; the
        // "starred_added_brand" handler sets it back if the cap is hit. The tooltip text is saved
        // to Prefs before the request starts, so onResult can read it when the reply arrives.
        starredCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    if(brand != null){
                        if(brand.starred){
                            String value = brandName.getText().toString()+" "+activity.getResources().getString(R.string.star_removed);
                            Prefs.putString(activity, "removed_brand",value);
                            new Starred(activity).removeBrand(brandName.getText().toString(),BrandDetailActivity.this);
                        }else{
                            String value = brandName.getText().toString()+" "+activity.getResources().getString(R.string.star_added);
                            Prefs.putString(activity, "name_brand", value);
                            new Starred(activity).addBrand(brandName.getText().toString(),BrandDetailActivity.this);
                        }
                        brand.starred = !brand.starred;
                    }
                }catch (Exception e){
                    e.printStackTrace();Crashlytics.logException(e);
                }
            }
        });

        starredCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });

        // Tapping the number opens the dialer through dialContact.
        contactNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialContact();
            }
        });

        contactEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.hideKeyboard(BrandDetailActivity.this);
                sendEmail(contactEmail.getText().toString());
            }
        });
    }

    /**
     * On every return to the foreground, this re-reads the compare count and notification count
     * from Prefs, using the same "99+" cap as setupBottomBar. The compareCount null check guards
     * the compare label only.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(compareCount!=null)
        {
            try{
                int count = Prefs.getInt2(activity, "compare_count");
                compareCount.setText(String.valueOf(count)+ "/3");
            }catch (Exception e){
                e.printStackTrace();Crashlytics.logException(e);
            }
        }
        try{
            int nCount = Prefs.getInt2(activity, "notificationCount");
            if(nCount==0){
                notificationCount.setVisibility(View.GONE);
            }
            else{
                String value = "99+";
                if(nCount < 100){
                    value = String.valueOf(nCount);
                }
                notificationCount.setText(value);
                notificationCount.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();Crashlytics.logException(ex);
        }
    }

    /**
     * Registers the badge receiver on each start, paired with the unregister call in onStop. From
     * API 33 (TIRAMISU) the platform requires an export flag for receivers registered at runtime,
     * so the call is split by SDK level.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            notificationReceiver = new NotificationBadgeReceiver(activity, notificationCount);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationReceiver, new IntentFilter("NOTIFICATION_SERVICE"), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(notificationReceiver, new IntentFilter("NOTIFICATION_SERVICE"));
            }
        } catch (Exception e) {
            e.printStackTrace();Crashlytics.logException(e);
        }
    }

    /**
     * Unregisters the receiver registered in onStart; any failure is logged rather than thrown.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();Crashlytics.logException(e);
        }
    }

    /**
     * Unregisters the local "UPDATE" receiver that setupBottomBar registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localUpdateReceiver);
    }
}
