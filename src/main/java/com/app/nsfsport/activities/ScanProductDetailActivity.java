/*
 * Shows the result of a product scan, taking the outcome type, lot number and module sequence from
 * the launching intent. It sends lot and label requests and sets the screen to a found or
 * not-found look. onCreate binds the views and takes the captured photo from AppData before
 * readIntentExtras runs, so showScanResult can draw the photo. Server replies come back through
 * onResult, keyed by tag; a lot reply is stored in productInfo and fills in the product image,
 * name, brand and up to three lot rows. The see-more dialog and the View product link both read
 * productInfo, which is null until a lot reply is stored. One "UPDATE" local receiver lives from
 * onCreate to onDestroy, and one badge receiver from onStart to onStop.
 */
package com.app.nsfsport.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapter.LotNumberAdapter2;
import app.listener.FinishActivityReceiver;
import app.listener.NotificationBadgeReceiver;
import app.listener.ResultCallback;
import app.model.ExpandableSection;
import app.prefs.AppData;
import app.prefs.Prefs;

import com.app.nsfsport.R;
import com.app.nsfsport.utils.BottomNavController;
import com.app.nsfsport.utils.ServerCall;
import com.app.nsfsport.utils.ServerCaller;
import com.app.nsfsport.utils.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the two info panels; all other buttons get inline
 * listeners in onCreate. ResultCallback lets ServerCall and ServerCaller send their replies to
 * onResult and their failures to onError.
 */
public class ScanProductDetailActivity extends AppCompatActivity implements View.OnClickListener, ResultCallback {

    private RelativeLayout background, viewInfoLayout, lotNumber1Layout, lotNumber2Layout, lotNumber3Layout, productFoundInfo, infoNotFoundLayout;
    private LinearLayout captureImageLayout, reScanLayout, viewProductLayout, notLotNumberLayout, confirmLotNumberLayout, lotNumberListLayout;
    private ScrollView productFoundScroll, productNotFoundScroll;
    private TextView updateCountText, scanTitle, compareCountText, lotProductName, lotBrandName, moreLotNumber1, moreLotNumber2,
            moreLotNumber3, expiryDate1, expiryDate2, expiryDate3, seeMoreText;
    /**
     * Last lot reply. title is the product image URL, body the product name, footer the brand, and
     * subtitle is parsed as the int modSeq for the details screen. sections gives one lot row each
     * (heading in the lot text, content in the date text), and expanded switches to the
     * no-lot-number panel.
     */
    ExpandableSection productInfo;
    ImageView topImage, certifiedImage, lotProductImage, notFoundImage;
    private Activity activity;
    ProgressDialog progressDialog;
    /**
     * Captured scan photo, copied from AppData in onCreate before readIntentExtras. When it is
     * null, showScanResult still sets the panels but leaves the image views as they are.
     */
    private byte[] imageBytes = null;
    /**
     * Filled by the "ProductLabel" reply; a non-empty value shows the View product link.
     */
    String productLabel = "";
    /**
     * lotNo and modSeq come from intent extras and go into both lot request bodies. Each keeps its
     * "" start value when its extra is absent.
     */
    String lotNo = "";
    String scanType = "";
    String modSeq = "";
    /**
     * Listens for the local "UPDATE" action; registered in setupBottomBar and removed in
     * onDestroy.
     */
    private FinishActivityReceiver updateReceiver;
    /**
     * A new instance is made and registered in each onStart and unregistered in each onStop.
     */
    private NotificationBadgeReceiver notificationReceiver;

    /**
     * Maps the three known outcome strings to a header style, a visible scroll panel and a photo
     * target; any other string changes nothing. "Certified product" draws the photo into
     * certifiedImage, and both failure outcomes draw it into notFoundImage. "No product found"
     * leaves captureImageLayout and confirmLotNumberLayout as they were.
     */
    private void showScanResult(String result) {
        switch (result) {
            case "Certified product":
                showFoundState();
                productFoundScroll.setVisibility(View.VISIBLE);
                productNotFoundScroll.setVisibility(View.GONE);
                captureImageLayout.setVisibility(View.VISIBLE);
                confirmLotNumberLayout.setVisibility(View.GONE);
                // This return only skips the photo step. The visibility changes above have already
                // been applied.
                if (imageBytes == null) {
                    return;
                }
                // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, and
                // setImageBitmap(null) then clears the view.
                Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                certifiedImage.setImageBitmap(bmp);
                break;

            case "Lot no not found":
                showNotFoundState();
                productFoundScroll.setVisibility(View.GONE);
                productNotFoundScroll.setVisibility(View.VISIBLE);
                captureImageLayout.setVisibility(View.VISIBLE);
                confirmLotNumberLayout.setVisibility(View.GONE);
                if (imageBytes == null) {
                    return;
                }
                bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                notFoundImage.setImageBitmap(bmp);
                break;

            case "No product found":
                showNoProductState();
                productFoundScroll.setVisibility(View.GONE);
                productNotFoundScroll.setVisibility(View.VISIBLE);
                if (imageBytes == null) {
                    return;
                }
                bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                notFoundImage.setImageBitmap(bmp);
                break;
            default:
                break;
        }
    }

    /**
     * Picks the network work from the extras. "Certified product" calls requestLotStatus, whose
     * reply goes to populateProduct. "Lot no not found" without all_lots calls requestLotConfirm,
     * whose reply goes to populateProductFound. Every path that has a Type also asks for the
     * product label and then calls showScanResult.
     */
    private void readIntentExtras() {
        if (getIntent().hasExtra("LotNo")) {
            lotNo = getIntent().getExtras().getString("LotNo");
        }
        if (getIntent().hasExtra("ModSeqNo")) {
            modSeq = getIntent().getExtras().getString("ModSeqNo");
        }
        if (getIntent().hasExtra("Barcode")) {
            getIntent().getExtras().getString("Barcode");
        }

        // When "all_lots" is present, only "Certified product" starts a lot request. Other types
        // still reach showScanResult, making at most the label request below.
        if (getIntent().hasExtra("Type") && getIntent().hasExtra("all_lots")) {
            scanType = getIntent().getExtras().getString("Type");
            switch (scanType) {
                case "Certified product":
                    requestLotStatus(); // Lot Status request
                    break;
                default:
                    break;
            }
        } else if (getIntent().hasExtra("Type")) {
            // Without all_lots, a lot-not-found scan also starts the confirm request. Types other
            // than the two named start no lot request.
            scanType = getIntent().getExtras().getString("Type");
            switch (scanType) {
                case "Certified product":
                    requestLotStatus(); // Lot Status request
                    break;
                case "Lot no not found":
                    requestLotConfirm(); // Lot no Confirm request
                    break;
                default:
                    break;
            }
        } else {
            // With no Type extra nothing is requested and showScanResult is not called, so the
            // screen keeps its inflated look. onCreate still sets up the bottom bar afterwards.
            return;
        }
        // "View product" shows once the product's label has come (onResult, "ProductLabel").
        if (modSeq != null) {
            try {
                // The reply is tagged "ProductLabel", so onResult treats it as the label string.
                new ServerCaller().start(activity, "product/getlabel", progressDialog, "ProductLabel", this,
                        new JSONObject().put("deviceId", Utility.getDeviceId(activity)).put("modSeq", modSeq));
            } catch (JSONException e) {
                // A JSONException here skips only the label request; showScanResult below still
                // runs.
                e.printStackTrace();
            }
        }
        // Runs as soon as the requests are started, so the colours, title and photo appear before
        // any reply. The product details are filled in later from onResult.
        showScanResult(scanType);
    }

    /**
     * Calls the same endpoint as requestLotStatus with the same body. The only difference is the
     * tag "scan_lotno_confirm_", which makes onResult use populateProductFound. When offline it
     * shows a toast and sends nothing, so productInfo stays as it was.
     */
    private void requestLotConfirm() {
        try {
            if (Utility.isNetworkAvailable(activity)) {
                new ServerCall().execute2(activity, "scan/lotno/getstatus", progressDialog, "scan_lotno_confirm_", this,
                        new JSONObject()
                                .put("deviceId", Utility.getDeviceId(activity))
                                .put("lotNo", lotNo)
                                .put("modSeq", modSeq));
            } else {
                Toast.makeText(activity, "No internet connection available!", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The "scan_lotno_getstatus" tag sends the reply to populateProduct, or to a toast when the
     * reply is null. JSON build failures here are also reported to Crashlytics.
     */
    private void requestLotStatus() {
        try {
            if (Utility.isNetworkAvailable(activity)) {
                new ServerCall().execute2(activity, "scan/lotno/getstatus", progressDialog, "scan_lotno_getstatus", this,
                        new JSONObject()
                                .put("deviceId", Utility.getDeviceId(activity))
                                .put("lotNo", lotNo)
                                .put("modSeq", modSeq));
            } else {
                Toast.makeText(activity, "No internet connection available!", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Binds the shared bottom bar, hands its buttons to BottomNavController and sets the first
     * badge value. The "UPDATE" action registered here is the same one the re-scan button
     * broadcasts.
     */
    private void setupBottomBar() {
        ImageButton scan = (ImageButton) findViewById(R.id.bottom_scan);
        RelativeLayout compare = (RelativeLayout) findViewById(R.id.bottom_compare);
        ImageButton homeBtn = (ImageButton) findViewById(R.id.bottom_home);
        RelativeLayout updates = (RelativeLayout) findViewById(R.id.bottom_updates);
        ImageButton starred = (ImageButton) findViewById(R.id.bottom_starred);
        compareCountText = (TextView) findViewById(R.id.bottom_comapre_count);
        updateCountText = (TextView) findViewById(R.id.bottom_update_count);

        updateReceiver = new FinishActivityReceiver(activity);
        // Registered on the activity's LocalBroadcastManager; onDestroy must remove it from the
        // same instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("UPDATE"));

        (new BottomNavController(activity, scan, compare, homeBtn, updates, starred, updateCountText))
                .setupListeners();

        try {
            // Badge rule: 0 hides the badge, 1 to 99 shows the number, and 100 or more shows
            // "99+". For example, 42 shows "42" and 150 shows "99+". If reading the preference
            // throws, the badge keeps its layout visibility.
            int notificationCount = Prefs.getInt2(activity, "notificationCount");
            if (notificationCount == 0) {
                updateCountText.setVisibility(View.GONE);
            } else {
                String countText;
                if (notificationCount < 100)
                    countText = String.valueOf(notificationCount);
                else
                    countText = "99+";

                updateCountText.setText(countText);
                updateCountText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    private void setClickListeners() {
        productFoundInfo.setOnClickListener(this);
        infoNotFoundLayout.setOnClickListener(this);
    }

    /**
     * Must run right after setContentView and before any method that touches these fields. It also
     * creates progressDialog, which the requests in readIntentExtras show.
     */
    private void bindViews() {
        background = (RelativeLayout) findViewById(R.id.rl_background);
        viewInfoLayout = (RelativeLayout) findViewById(R.id.rl_view_info);
        topImage = (ImageView) findViewById(R.id.iv_top_image);
        scanTitle = (TextView) findViewById(R.id.tv_scan_title);
        reScanLayout = (LinearLayout) findViewById(R.id.ll_re_scan);
        productFoundScroll = (ScrollView) findViewById(R.id.sv_layout_product_found);
        productNotFoundScroll = (ScrollView) findViewById(R.id.sv_layout_product_not_found);
        captureImageLayout = (LinearLayout) findViewById(R.id.ll_capture_image);
        certifiedImage = (ImageView) findViewById(R.id.iv_product_certified);
        lotProductImage = (ImageView) findViewById(R.id.iv_lot_product);
        lotProductName = (TextView) findViewById(R.id.tv_lot_product_name);
        lotBrandName = (TextView) findViewById(R.id.tv_lot_brand_name);
        viewProductLayout = (LinearLayout) findViewById(R.id.ll_view_product);
        productFoundInfo = (RelativeLayout) findViewById(R.id.rl_info_product_found);
        lotNumber1Layout = (RelativeLayout) findViewById(R.id.rl_lot_number1);
        lotNumber2Layout = (RelativeLayout) findViewById(R.id.rl_lot_number2);
        lotNumber3Layout = (RelativeLayout) findViewById(R.id.rl_lot_number3);
        moreLotNumber1 = (TextView) findViewById(R.id.tv_more_lot_number1);
        moreLotNumber2 = (TextView) findViewById(R.id.tv_more_lot_number2);
        moreLotNumber3 = (TextView) findViewById(R.id.tv_more_lot_number3);
        expiryDate1 = (TextView) findViewById(R.id.tv_more_lot_expiry_date1);
        expiryDate2 = (TextView) findViewById(R.id.tv_more_lot_expiry_date2);
        expiryDate3 = (TextView) findViewById(R.id.tv_more_lot_expiry_date3);
        seeMoreText = (TextView) findViewById(R.id.tv_more_lot_see_more);
        notLotNumberLayout = (LinearLayout) findViewById(R.id.ll_not_lot_number);
        confirmLotNumberLayout = (LinearLayout) findViewById(R.id.ll_tv_confirm_lot_number);
        lotNumberListLayout = (LinearLayout) findViewById(R.id.ll_lot_number_list);
        notFoundImage = (ImageView) findViewById(R.id.iv_product_not_found);
        infoNotFoundLayout = (RelativeLayout) findViewById(R.id.rl_info_not_found);
        // One dialog is shared by every request this screen starts.
        progressDialog = new ProgressDialog(this);

    }

    private void showFoundState() {
        background.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_green));
        topImage.setBackgroundResource(R.drawable.ic_tick_mark_white);
        scanTitle.setText(getString(R.string.title_product_found_lots));
    }

    private void showNotFoundState() {
        background.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_red));
        topImage.setBackgroundResource(R.drawable.ic_close);
        scanTitle.setText(getString(R.string.title_product_not_found));
    }

    /**
     * Sets the same colour, icon and title as showNotFoundState. The two failure outcomes differ
     * only in which panels showScanResult toggles.
     */
    private void showNoProductState() {
        background.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_red));
        topImage.setBackgroundResource(R.drawable.ic_close);
        scanTitle.setText(getString(R.string.title_product_not_found));
    }

    /**
     * Fills in the product from the confirm reply. It matches populateProduct except for how the
     * image URL is prepared: here only "%" is escaped. productInfo and its sections must be
     * non-null.
     */
    private void populateProductFound() {
        if (!productInfo.title.equals("")) {
            try {
                // Escapes only percent signs, so "a%20b.png" becomes "a%2520b.png". Other
                // characters are passed to Glide unchanged.
                String imgUri = productInfo.title.replace("%", "%25");
                Glide.with(activity).load(imgUri).diskCacheStrategy(DiskCacheStrategy.ALL).
                        error(R.drawable.product_white).
                        into(lotProductImage);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        // A null name or brand clears the text, so nothing from an earlier reply stays visible.
        if (productInfo.body != null) {
            lotProductName.setText(productInfo.body);
        } else {
            lotProductName.setText("");
        }
        if (productInfo.footer != null) {
            lotBrandName.setText(productInfo.footer);
        } else {
            lotBrandName.setText("");
        }

        int size = productInfo.sections.size();
        notLotNumberLayout.setVisibility(View.GONE);
        lotNumberListLayout.setVisibility(View.VISIBLE);

        // An expanded reply hides the lot list and see-more and shows the no-lot-number panel,
        // whatever the section count.
        if (productInfo.expanded) {
            lotNumberListLayout.setVisibility(View.GONE);
            notLotNumberLayout.setVisibility(View.VISIBLE);
            seeMoreText.setVisibility(View.GONE);
        } else {
            lotNumberListLayout.setVisibility(View.VISIBLE);
            notLotNumberLayout.setVisibility(View.GONE);
            // For 1 to 3 sections, that many rows are filled and the others hidden. For more than
            // 3, the first three are filled and see-more opens the full list; with 5 sections,
            // rows show sections 0 to 2 and the dialog lists all 5. With 0 sections none of the
            // cases match, so the rows keep their earlier visibility and text.
            switch (size) {
                case 1:
                    lotNumber1Layout.setVisibility(View.VISIBLE);
                    lotNumber2Layout.setVisibility(View.GONE);
                    lotNumber3Layout.setVisibility(View.GONE);
                    seeMoreText.setVisibility(View.GONE);
                    moreLotNumber1.setText(productInfo.sections.get(0).heading);
                    expiryDate1.setText(productInfo.sections.get(0).content);
                    break;
                case 2:
                    lotNumber1Layout.setVisibility(View.VISIBLE);
                    lotNumber2Layout.setVisibility(View.VISIBLE);
                    lotNumber3Layout.setVisibility(View.GONE);
                    seeMoreText.setVisibility(View.GONE);
                    moreLotNumber1.setText(productInfo.sections.get(0).heading);
                    expiryDate1.setText(productInfo.sections.get(0).content);
                    moreLotNumber2.setText(productInfo.sections.get(1).heading);
                    expiryDate2.setText(productInfo.sections.get(1).content);
                    break;
                case 3:
                    lotNumber1Layout.setVisibility(View.VISIBLE);
                    lotNumber2Layout.setVisibility(View.VISIBLE);
                    lotNumber3Layout.setVisibility(View.VISIBLE);
                    seeMoreText.setVisibility(View.GONE);
                    moreLotNumber1.setText(productInfo.sections.get(0).heading);
                    expiryDate1.setText(productInfo.sections.get(0).content);
                    moreLotNumber2.setText(productInfo.sections.get(1).heading);
                    expiryDate2.setText(productInfo.sections.get(1).content);
                    moreLotNumber3.setText(productInfo.sections.get(2).heading);
                    expiryDate3.setText(productInfo.sections.get(2).content);
                    break;
                default:
                    if (size > 3) {
                        lotNumber1Layout.setVisibility(View.VISIBLE);
                        lotNumber2Layout.setVisibility(View.VISIBLE);
                        lotNumber3Layout.setVisibility(View.VISIBLE);
                        seeMoreText.setVisibility(View.VISIBLE);
                        moreLotNumber1.setText(productInfo.sections.get(0).heading);
                        expiryDate1.setText(productInfo.sections.get(0).content);
                        moreLotNumber2.setText(productInfo.sections.get(1).heading);
                        expiryDate2.setText(productInfo.sections.get(1).content);
                        moreLotNumber3.setText(productInfo.sections.get(2).heading);
                        expiryDate3.setText(productInfo.sections.get(2).content);
                    }
                    break;
            }
        }
    }

    /**
     * Fills in the product from the lot status reply. Before the title is loaded as the image URL,
     * it is percent-encoded and then its URL punctuation is put back. The rest matches
     * populateProductFound.
     */
    private void populateProduct() {
        if (!productInfo.title.equals("")) {
            try {
                String imgUri = URLEncoder.encode(productInfo.title, "UTF-8");
                imgUri = imgUri.replace("%3A", ":");
                imgUri = imgUri.replace("%2F", "/");
                // "%25" is put back last among the escapes. An escape already in the title, such
                // as "%3A", was encoded as "%253A" and so comes back as "%3A" instead of ":". A
                // literal "+" in the title was encoded as "%2B", so only spaces become "%20"
                // below.
                imgUri = imgUri.replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%");
                imgUri = imgUri.replace("+", "%20");
                Glide.with(activity).load(imgUri).diskCacheStrategy(DiskCacheStrategy.ALL).
                        error(R.drawable.product_white).
                        into(lotProductImage);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        if (productInfo.body != null) {
            lotProductName.setText(productInfo.body);
        } else {
            lotProductName.setText("");
        }
        if (productInfo.footer != null) {
            lotBrandName.setText(productInfo.footer);
        } else {
            lotBrandName.setText("");
        }

        // Same row rules as populateProductFound: 1 to 3 rows shown directly, more than 3 adds
        // see-more, and 0 leaves the rows unchanged.
        int size = productInfo.sections.size();
        notLotNumberLayout.setVisibility(View.GONE);
        lotNumberListLayout.setVisibility(View.VISIBLE);

        if (productInfo.expanded) {
            lotNumberListLayout.setVisibility(View.GONE);
            notLotNumberLayout.setVisibility(View.VISIBLE);
            seeMoreText.setVisibility(View.GONE);
        } else {
            lotNumberListLayout.setVisibility(View.VISIBLE);
            notLotNumberLayout.setVisibility(View.GONE);
            switch (size) {
                case 1:
                    lotNumber1Layout.setVisibility(View.VISIBLE);
                    lotNumber2Layout.setVisibility(View.GONE);
                    lotNumber3Layout.setVisibility(View.GONE);
                    seeMoreText.setVisibility(View.GONE);
                    moreLotNumber1.setText(productInfo.sections.get(0).heading);
                    expiryDate1.setText(productInfo.sections.get(0).content);
                    break;
                case 2:
                    lotNumber1Layout.setVisibility(View.VISIBLE);
                    lotNumber2Layout.setVisibility(View.VISIBLE);
                    lotNumber3Layout.setVisibility(View.GONE);
                    seeMoreText.setVisibility(View.GONE);
                    moreLotNumber1.setText(productInfo.sections.get(0).heading);
                    expiryDate1.setText(productInfo.sections.get(0).content);
                    moreLotNumber2.setText(productInfo.sections.get(1).heading);
                    expiryDate2.setText(productInfo.sections.get(1).content);
                    break;
                case 3:
                    lotNumber1Layout.setVisibility(View.VISIBLE);
                    lotNumber2Layout.setVisibility(View.VISIBLE);
                    lotNumber3Layout.setVisibility(View.VISIBLE);
                    seeMoreText.setVisibility(View.GONE);
                    moreLotNumber1.setText(productInfo.sections.get(0).heading);
                    expiryDate1.setText(productInfo.sections.get(0).content);
                    moreLotNumber2.setText(productInfo.sections.get(1).heading);
                    expiryDate2.setText(productInfo.sections.get(1).content);
                    moreLotNumber3.setText(productInfo.sections.get(2).heading);
                    expiryDate3.setText(productInfo.sections.get(2).content);
                    break;
                default:
                    if (size > 3) {
                        lotNumber1Layout.setVisibility(View.VISIBLE);
                        lotNumber2Layout.setVisibility(View.VISIBLE);
                        lotNumber3Layout.setVisibility(View.VISIBLE);
                        seeMoreText.setVisibility(View.VISIBLE);
                        moreLotNumber1.setText(productInfo.sections.get(0).heading);
                        expiryDate1.setText(productInfo.sections.get(0).content);
                        moreLotNumber2.setText(productInfo.sections.get(1).heading);
                        expiryDate2.setText(productInfo.sections.get(1).content);
                        moreLotNumber3.setText(productInfo.sections.get(2).heading);
                        expiryDate3.setText(productInfo.sections.get(2).content);
                    }
                    break;
            }
        }
    }

    /**
     * Shows the info overlay and sets its close action, which replaces any listener set on an
     * earlier call. It also styles and links a fixed character range of the resource text. setSpan
     * throws IndexOutOfBoundsException if that range runs past the text, so the resource must be
     * at least 75 characters long.
     */
    private void showInfoPopup() {
        viewInfoLayout.setVisibility(View.VISIBLE);
        TextView webLinkText = (TextView) findViewById(R.id.tv_web_link);
        LinearLayout closeInfoLayout = (LinearLayout) findViewById(R.id.ll_right_close);
        closeInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewInfoLayout.setVisibility(View.GONE);
            }
        });
        SpannableString ss = new SpannableString(getString(R.string.lot_number_info5));
        // Tapping the linked range opens the page with an ACTION_VIEW intent, handled by whatever
        // app takes web links.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.lotcheck.example"));
                startActivity(browserIntent);
            }
        };
        ss.setSpan(clickableSpan, 59, 75, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 59, 75, 0);
        ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 59, 75, 0);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), 59, 75, 0);
        ss.setSpan(new UnderlineSpan(), 59, 75, 0);
        webLinkText.setText(ss);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so the
        // link would not respond.
        webLinkText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Routes each reply by its tag. Both lot tags store the reply in productInfo, even when it is
     * null. A null status reply shows a toast, while a null confirm reply is ignored. A cast that
     * fails is caught and logged, and the screen stays as it was. Unknown tags are ignored.
     */
    @Override
    public void onResult(Object result, String tag) {
        try {
            switch (tag) {
                case "scan_lotno_getstatus":
                    try {
                        productInfo = (ExpandableSection) result;
                        if (productInfo != null) {
                            populateProduct();
                        } else {
                            Toast.makeText(activity, "There is no data about Product!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    break;
                case "scan_lotno_confirm_":
                    try {
                        productInfo = (ExpandableSection) result;
                        if (productInfo != null) {
                            populateProductFound();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    break;
                case "ProductLabel":
                    try {
                        // A null label makes the equals call below throw; the inner catch logs it,
                        // and the View product link keeps its current visibility.
                        productLabel = (String) result;
                        if (!productLabel.equals("")) {
                            viewProductLayout.setVisibility(View.VISIBLE);
                        } else {
                            viewProductLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onError(String error) {
        // Prefixing "" turns a null message into the text "null" instead of throwing.
        Toast.makeText(activity, "" + error, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so this activity's layout inflation goes through
        // ViewPump's interceptors.
        super.attachBaseContext(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        // Both info panels open the same popup.
        switch (v.getId()) {
            case R.id.rl_info_not_found:
            case R.id.rl_info_product_found:
                showInfoPopup();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_scan_product_detail);

        bindViews();
        imageBytes = AppData.getInstance().scanImage;
        setClickListeners();
        readIntentExtras();
        setupBottomBar();

        // The overlay starts hidden and only showInfoPopup shows it.
        viewInfoLayout.setVisibility(View.GONE);

        // Re-scan broadcasts "UPDATE" with Position 0 on the local manager and then closes this
        // screen.
        reScanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
                Intent intent = new Intent("UPDATE");
                intent.putExtra("Position", 0);
                broadcastManager.sendBroadcast(intent);
                activity.finish();
            }
        });

        // Opens a dialog listing every lot section through LotNumberAdapter2. It is not
        // cancelable, so only the close button dismisses it. If productInfo is still null, the
        // exception is caught and logged and no dialog appears.
        seeMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanProductDetailActivity.this);
                    builder.setTitle("Lot #");
                    builder.setCancelable(false);
                    List<ExpandableSection.SectionItem> lotList = productInfo.sections;
                    LotNumberAdapter2 customAdapter = new LotNumberAdapter2(activity, lotList);
                    builder.setNegativeButton(ScanProductDetailActivity.this.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setAdapter(customAdapter, null);
                    builder.show();
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    Crashlytics.logException(npe);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        // Opens the details screen with request code 1. It needs a stored lot reply whose subtitle
        // is a decimal integer string, for Integer.parseInt.
        viewProductLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(activity, ProductDetailsActivity.class)
                                .putExtra("modSeq", Integer.parseInt(productInfo.subtitle))
                                .putExtra("productName", productInfo.body)
                                .putExtra("position", 0),
                        1);
            }
        });

        SpannableString ss = new SpannableString(getString(R.string.the_product_you_scan_description));
        UnderlineSpan underlineSpan = new UnderlineSpan();
        ss.setSpan(underlineSpan, 82, 85, 0);
    }

    /**
     * Refreshes the compare count as "n/3" (2 gives "2/3") and the badge, so counts changed on
     * other screens show on return. The badge uses the same rule as setupBottomBar.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (compareCountText != null) {
            try {
                int compareCount = Prefs.getInt2(activity, "compare_count");
                compareCountText.setText(String.valueOf(compareCount) + "/3");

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
                String countText;
                if (notificationCount < 100)
                    countText = String.valueOf(notificationCount);
                else
                    countText = "99+";

                updateCountText.setText(countText);
                updateCountText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * The flagged registerReceiver overload exists only from Android 13 (TIRAMISU), so older
     * versions use the two-argument form. The receiver is given updateCountText so it can update
     * the badge.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            notificationReceiver = new NotificationBadgeReceiver(activity, updateCountText);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationReceiver, new IntentFilter("NOTIFICATION_SERVICE"), RECEIVER_EXPORTED);
            } else {
                registerReceiver(notificationReceiver, new IntentFilter("NOTIFICATION_SERVICE"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Undoes the onStart registration. If that registration failed, unregisterReceiver throws, and
     * the exception is caught and logged here.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Removes the local "UPDATE" receiver registered in setupBottomBar, using the same
     * LocalBroadcastManager instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }
}
