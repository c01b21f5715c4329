/*
 * Shows one product, chosen by the modSeq extra, with its details, lots, images and label, and
 * lets the user star it, compare it, share a snapshot or reach its contacts. onCreate binds views,
 * wires search and the bottom bar, reads the extras and then starts two ServerCaller requests.
 * Every reply comes back through onResult, dispatched by tag, and the ProductInfo reply can start
 * a BrandLogo request. Star and compare changes update product and copy the flag into whichever
 * shared AppData list fromStarred selects. imageIndex, images and fullImageView are shared by the
 * image arrows, the swipes and the full-screen dialog.
 */
package com.app.nsfsport.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapter.LotNumberAdapter;
import app.prefs.AppData;
import app.prefs.Prefs;
import app.listener.FinishActivityReceiver;
import app.listener.NotificationBadgeReceiver;
import app.listener.ResultCallback;
import app.model.CartItem;
import app.model.ProductFilter;
import app.model.ProductStock;
import app.model.ProductVariant;

import lib.tooltip.ToolTipPopup;

import com.app.nsfsport.R;
import com.app.nsfsport.utils.AppConfig;
import com.app.nsfsport.utils.BottomNavController;
import com.app.nsfsport.utils.SearchBarController;
import com.app.nsfsport.utils.ServerCaller;
import com.app.nsfsport.utils.Starred;
import com.app.nsfsport.utils.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class ProductDetailsActivity extends AppCompatActivity implements ResultCallback {

    /**
     * Bottom bar badges, bound in setupBottomBar. compareCountText shows the stored compare_count
     * over 3. updateCountText shows the notification count; onResume refreshes it and onStart
     * hands it to the notification receiver.
     */
    private TextView compareCountText, updateCountText;
    /**
     * Created in bindViews and handed to both requests in loadProductData; the BrandLogo requests
     * pass null instead.
     */
    ProgressDialog progressDialog;
    private ImageView productImageView, nextButton, previousButton, closeButton, searchIcon, searchCloseView;
    private TextView productTitleText, websiteText, contactNoText, contactEmailText, seeMoreLotsText;
    private AutoCompleteTextView searchEdit, searchBackEdit;
    private LinearLayout contactNoLayout;
    private CheckBox starCheckBox, compareCheckBox;
    /**
     * Stays empty until a ProductLabel reply carries a non-empty URL; tapping viewLabelText opens
     * whatever value it holds in the full-screen dialog.
     */
    String labelImageUrl = "";
    private TextView contactPersonText, viewLabelText;
    private TextView emptyResultsText;
    private TextView brandText;
    private TextView countryText;
    private TextView productTypeText;
    private TextView purposeText;
    private TextView intakeText;
    private TextView servingText;
    private TextView productNameText;
    private TextView flavorText;
    private TextView freeOfClaimsText;
    private TextView packageSizeText;
    private TextView proteinText;
    private TextView carbohydrateText;
    private TextView sugarText;
    private TextView fatText;
    private TextView caloriesText;
    private TextView lotText, lotDateText, lot2Text, lotDate2Text, lot3Text, lotDate3Text;
    /**
     * Replaced for each request in loadProductData, so after onCreate it holds the label request's
     * caller.
     */
    ServerCaller apiHelper;
    /**
     * Index into images of the picture shown in productImageView. For a non-empty list, the arrow
     * buttons and the swipe handlers move it by one and keep it within 0 to images.size() - 1.
     */
    int imageIndex = 0;
    /**
     * Null until the ProductInfo reply arrives, so the star, compare, back, close and title
     * handlers test it before use.
     */
    ProductFilter product;
    /**
     * Product id read from the modSeq extra. It stays 0 when the extra is missing, and it is sent
     * with both requests and to Starred.
     */
    int modSeq = 0;
    /**
     * After readIntentExtras this is the same list object as AppData's productList. Flag edits
     * made through it are therefore visible to other readers of that list even before the explicit
     * write-back.
     */
    ArrayList<CartItem> productGroups = new ArrayList<>();
    /**
     * Likewise the same object as AppData's starredProducts. onBackPressed and the close and title
     * handlers remove unstarred entries from it directly.
     */
    ArrayList<ProductStock> starredItems = new ArrayList<>();
    /**
     * Lots from the ProductInfo reply. The first three fill the lot rows, and the see-more dialog
     * lists all of them.
     */
    ArrayList<ProductFilter.AttributeItem> lots = new ArrayList<>();
    /**
     * Image list from the ProductInfo reply, or a one-item list holding the brand logo URL after a
     * BrandLogo reply.
     */
    ArrayList<ProductFilter.OptionItem> images = new ArrayList<>();
    /**
     * Caller's list position from the position extra. It is handed back with RESULT_OK when the
     * screen is left by a caller other than the starred screen.
     */
    int listPosition = 0;
    private NotificationBadgeReceiver notificationReceiver;
    /**
     * The tooltip currently showing, if any; showTooltip dismisses it before storing a new one
     * here.
     */
    ToolTipPopup tooltipPopup;
    /**
     * True only when the fromActivity extra equals Starred in any letter case. It picks which
     * shared list gets star and compare updates, and whether leaving the screen drops unstarred
     * entries or returns a result.
     */
    boolean fromStarred = false;
    /**
     * Wraps the base context with ViewPump before the activity uses it, so view inflation for this
     * screen goes through ViewPump.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Registered with LocalBroadcastManager for action UPDATE in setupBottomBar, and unregistered
     * in onDestroy.
     */
    private FinishActivityReceiver updateReceiver;
    /**
     * Image view of the most recently opened full-screen dialog; shareImage takes its bitmap.
     */
    ImageView fullImageView;
    /**
     * Adds pinch zoom to fullImageView; a new attacher is made each time a bitmap is set there.
     */
    uk.co.senab.photoview.PhotoViewAttacher imageAttacher;
    /**
     * Reset to false when the full-screen dialog opens and set to true once its bitmap is shown.
     * This lets the share button refuse an image that failed or is still loading.
     */
    boolean imageLoaded = false;
    private SearchBarController searchController;
    ExpandableListView searchingList;
    RelativeLayout searchingLayout;
    RelativeLayout progressLayout,allLotNoLayout;
    /**
     * Set to this at the start of onCreate, before bindViews, which already needs it for the
     * ProgressDialog.
     */
    private Activity activity;
    private Button productInfoButton;

    /**
     * Renders view into a new ARGB_8888 bitmap of the given size: the view's background first, or
     * plain white if it has none, then the view itself. ARGB_8888 takes 4 bytes per pixel, so a
     * 1080 by 5000 capture needs 21,600,000 bytes, about 21.6 MB.
     */
    private Bitmap captureView(View view, int height, int width) {
        Bitmap returnBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnBitmap;
    }

    /**
     * Opens a chooser with an ACTION_SEND mail intent addressed to mailId, limited by setPackage
     * to the package checked first. Without that package installed, only a toast appears.
     * Exceptions are printed and sent to Crashlytics, not thrown.
     */
    private void sendEmail(String mailId) {
        try {
            final boolean isPackageInstalled = Utility.isPackageInstalled(this, "com.google.android.gm");
            if (isPackageInstalled) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailId});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "NSF Sport");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "My message body.");
                emailIntent.setType("message/rfc822");
                emailIntent.setPackage("com.google.android.gm");
                startActivity(Intent.createChooser(emailIntent, "Send email"));

            } else {
                Toast.makeText(activity, "There is no GMail App,Please Install", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
    // The request code is always 1, which onRequestPermissionsResult handles
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission(int requestCode) {
        // Asks only when write access is not yet granted. It then asks for write and read
        // together, with write first, and that is the entry onRequestPermissionsResult checks.
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE },
                    1);
        }
    }

    /**
     * The whole path is URL-encoded, then ':', '/', the query string's '?', '=' and '&' and the '%'
     * of escapes already in it are put back and '+' (URLEncoder's space) becomes '%20'. For
     * example, "img/a b.png" encodes to "img%2Fa+b.png" and ends up as "img/a%20b.png". Failures
     * are only logged.
     */
    private void loadImage(String path) {
        try {
            String formattedUrl = URLEncoder.encode(path, "UTF-8").replace("%3A", ":").replace("%2F", "/").replace("%3F", "?").replace("%3D", "=").replace("%26", "&").replace("%25", "%").replace("+","%20");
            // Glide keeps both the source and the transformed image in its disk cache and loads
            // asynchronously into productImageView, showing product_white if the load fails. A
            // newer load into the same view replaces an older one still in flight.
            RequestBuilder<Drawable> requestBuilder = Glide.with(activity)
                    .load(formattedUrl) // Load the image URL
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

            // Start loading the image
            requestBuilder.error(R.drawable.product_white).into(productImageView);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
    /**
     * Checks write access only; true means it is not granted and must be requested before
     * shareImage can write the file.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean needsStoragePermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res = androidx.core.content.ContextCompat.checkSelfPermission(activity, permission);
        return res != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sizes the capture to the scroll view's first child, so the bitmap has the full content
     * height rather than the visible window. It then hands the bitmap to showFullScreenImage with
     * a null URL, so the dialog takes its bitmap branch.
     */
    private void shareScreenshot() {
        View view = activity.findViewById(R.id.scrl_product_detail);
        ScrollView scroll = (ScrollView) activity.findViewById(R.id.scrl_product_detail);
        int height = scroll.getChildAt(0).getHeight();
        int width = scroll.getChildAt(0).getWidth();
        Bitmap bm = captureView(view, height, width);
        showFullScreenImage(activity, null, bm);
    }
    /**
     * Runs after bindViews because it writes productTitleText. Each extra is optional: without
     * modSeq the id stays 0, and without position listPosition stays 0. A title set here is
     * overwritten by the product name when ProductInfo arrives.
     */
    private void readIntentExtras() {
        if (getIntent().hasExtra("modSeq")) {
            this.modSeq = this.getIntent().getExtras().getInt("modSeq");
        }
        if (getIntent().hasExtra("productName")) {
            this.productTitleText.setText(this.getIntent().getExtras().getString("productName"));
        }
        if (getIntent().hasExtra("position")) {
            listPosition = this.getIntent().getExtras().getInt("position");
        }
        if (getIntent().hasExtra("fromActivity") && getIntent().getExtras().getString("fromActivity").equalsIgnoreCase("Starred")) {
            fromStarred = true;
        }
        // These are references, not copies, so later edits through these fields change the lists
        // AppData holds.
        this.productGroups = AppData.getInstance().productList;
        this.starredItems = AppData.getInstance().starredProducts;
    }

    /**
     * Binds the bottom bar, fills its two badges, registers updateReceiver and then lets
     * BottomNavController attach the button listeners.
     */
    private void setupBottomBar() {
        ImageButton scanButton = findViewById(R.id.bottom_scan);
        RelativeLayout compareLayout = findViewById(R.id.bottom_compare);
        ImageButton homeButton = findViewById(R.id.bottom_home);
        RelativeLayout updatesLayout = findViewById(R.id.bottom_updates);
        ImageButton starredButton = findViewById(R.id.bottom_starred);
        compareCountText = findViewById(R.id.bottom_comapre_count);
        updateCountText = findViewById(R.id.bottom_update_count);

        try {
            int compareCount = Prefs.getInt2(activity, "compare_count");
            // For example, a stored count of 2 shows as 2/3.
            compareCountText.setText(compareCount + "/3");
            int counter = Prefs.getInt2(activity, "notificationCount");
            // Badge rules, repeated in onResume: 0 hides the badge, 1 to 99 shows the number, and
            // 100 or more shows 99+, so 150 becomes 99+.
            if (counter == 0) {
                updateCountText.setVisibility(View.GONE);
            } else {
                String label;
                if (counter < 100) {
                    label = String.valueOf(counter);
                } else {
                    label = "99+";
                }
                updateCountText.setText(label);
                updateCountText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        updateReceiver = new FinishActivityReceiver(activity);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("UPDATE"));

        // The notification badge view goes to the controller together with the five bar buttons.
        BottomNavController bottomNavController = new BottomNavController(
                activity, scanButton, compareLayout, homeButton,
                updatesLayout, starredButton
                ,updateCountText);
        bottomNavController.setupListeners();
    }
    /**
     * Must run after bindViews, since every view passed here is bound there; the suggestion
     * listeners are attached right after construction.
     */
    private void setupSearch() {
        searchController = new SearchBarController(
                this.activity,
                searchEdit,
                searchIcon,
                searchCloseView,
                activity,
                searchBackEdit,
                true,
                searchingList,
                searchingLayout,
                progressLayout,
                emptyResultsText
        );
        searchController.initSuggestionListeners();
    }
    /**
     * Looks up the views of activity_product_details and attaches the touch and swipe listeners.
     * The star and compare boxes start disabled and only the ProductInfo reply enables them, so
     * they cannot be toggled before product exists.
     */
    private void bindViews() {
        progressDialog = new ProgressDialog(activity);
        productImageView = findViewById(R.id.iv_product);
        nextButton = findViewById(R.id.iv_next);
        previousButton = findViewById(R.id.iv_previous);
        closeButton = findViewById(R.id.iv_close);
        productTitleText = findViewById(R.id.tv_product_title);
        starCheckBox = findViewById(R.id.chk_star);
        compareCheckBox = findViewById(R.id.chk_compare);
        starCheckBox.setEnabled(false);
        compareCheckBox.setEnabled(false);
        searchEdit = findViewById(R.id.edt_search);
        searchIcon = findViewById(R.id.iv_search);
        searchCloseView = findViewById(R.id.iv_search_close);
        searchBackEdit = findViewById(R.id.edt_search_back);
        seeMoreLotsText = findViewById(R.id.tv_lot_see_more);
        websiteText = findViewById(R.id.tv_website);
        contactNoLayout = findViewById(R.id.ll_contact_no);
        contactNoText = findViewById(R.id.tv_contact_no);
        contactEmailText = findViewById(R.id.tv_contact_email);
        contactPersonText = findViewById(R.id.tv_contact_person);
        viewLabelText = findViewById(R.id.tv_view_label);
        brandText = findViewById(R.id.tv_brand);
        countryText = findViewById(R.id.tv_country);
        productTypeText = findViewById(R.id.tv_productType);
        purposeText = findViewById(R.id.tv_purpose);
        intakeText = findViewById(R.id.tv_intake);
        servingText = findViewById(R.id.tv_serving);
        productNameText = findViewById(R.id.tv_product_name);
        flavorText = findViewById(R.id.tv_flavor);
        freeOfClaimsText = findViewById(R.id.tv_free_of_claims);
        packageSizeText = findViewById(R.id.tv_packageSize);
        proteinText = findViewById(R.id.tv_protein);
        carbohydrateText = findViewById(R.id.tv_carbohydrate);
        sugarText = findViewById(R.id.tv_sugar);
        fatText = findViewById(R.id.tv_fat);
        caloriesText = findViewById(R.id.tv_calories);
        lotText = findViewById(R.id.tv_lot);
        lotDateText = findViewById(R.id.tv_lot_date);
        lot2Text = findViewById(R.id.tv_lot_2);
        lotDate2Text = findViewById(R.id.tv_lot_date_2);
        lot3Text = findViewById(R.id.tv_lot_3);
        lotDate3Text = findViewById(R.id.tv_lot_date_3);
        searchingList = (ExpandableListView) findViewById(R.id.exp_searching);
        searchingLayout = (RelativeLayout) findViewById(R.id.layout_searching);
        progressLayout = findViewById(R.id.layout_progress);
        emptyResultsText = findViewById(R.id.tv_empty_results);
        allLotNoLayout=findViewById(R.id.rl_all_lot_no);
        productInfoButton = findViewById(R.id.btnProductInfo);
        try {

            // These touch listeners hide the keyboard and return false, so the event is not
            // consumed and scrolling and clicks still work.
            findViewById(R.id.scrl_product_detail).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utility.hideKeyboard(ProductDetailsActivity.this);
                    return false;
                }
            });

            findViewById(R.id.rl_product_details).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utility.hideKeyboard(ProductDetailsActivity.this);
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // Swipes mirror the arrow buttons: a right swipe goes to the previous image and a left
        // swipe to the next. With three images at index 1, a left swipe moves to index 2, disables
        // next and enables previous.
        productImageView.setOnTouchListener(new SwipeListener() {

            @Override
            public void onSwipeRight() {
                try {
                    // At index 0 there is no previous image, so the swipe only hides the keyboard.
                    if (imageIndex != 0) {
                        imageIndex--;
                        loadImage(images.get(imageIndex).imageUrl);
                        if (imageIndex == 0) {
                            previousButton.setImageResource(R.drawable.ic_previous_disabled);
                            previousButton.setEnabled(false);
                        }
                        if (imageIndex != images.size() - 1) {
                            nextButton.setImageResource(R.drawable.ic_next_image);
                            nextButton.setEnabled(true);
                        }

                    }
                    Utility.hideKeyboard(ProductDetailsActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            @Override
            public void onSwipeLeft() {
                try {
                    if (imageIndex != images.size() - 1) {
                        imageIndex++;
                        loadImage(images.get(imageIndex).imageUrl);
                        if (imageIndex == images.size() - 1) {
                            nextButton.setImageResource(R.drawable.ic_next_disabled);
                            nextButton.setEnabled(false);
                        }
                        if (imageIndex != 0) {
                            previousButton.setImageResource(R.drawable.ic_previous_image);
                            previousButton.setEnabled(true);
                        }
                    }
                    Utility.hideKeyboard(ProductDetailsActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }

            // Vertical swipes do nothing on the product image.
            @Override
            public void onSwipeUp() {

            }
            @Override
            public void onSwipeDown() {

            }

        });
    }
    /**
     * Starts two requests, both carrying the device id and modSeq; replies arrive in onResult with
     * tags ProductInfo and ProductLabel. Each request sits in its own try block, so a failure
     * while building the first still lets the label request go out.
     */
    private void loadProductData() {
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("deviceId", Utility.getDeviceId(this));
            requestBody.put("modSeq", this.modSeq);
            // Before the info request starts, the application object is marked as refreshing, with
            // modSeq as the selected position and this screen as the category.
            AppConfig appConfig = (AppConfig) getApplication();
            appConfig.setRefreshing(true);
            appConfig.setSelectedPosition(this.modSeq);
            appConfig.setCategory("ProductDetailsScreen");
            this.apiHelper = new ServerCaller();
            this.apiHelper.start(this, "product/getinfo", progressDialog, "ProductInfo", this, requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // Product label
        try {
            this.apiHelper = new ServerCaller();
            JSONObject requestBody = new JSONObject();
            requestBody.put("deviceId", Utility.getDeviceId(activity));
            requestBody.put("modSeq", this.modSeq);
            this.apiHelper.start(activity, "product/getlabel", progressDialog, "ProductLabel", this, requestBody);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
    /**
     * Saves the full-screen dialog's bitmap as share.png in an NSFSport folder on external storage
     * and offers it through a chooser. The file from any earlier share is overwritten. The cast to
     * BitmapDrawable matches both dialog branches, which set the image with setImageBitmap before
     * imageLoaded becomes true.
     */
    private void shareImage() {

        try {
            Bitmap bitmap = ((BitmapDrawable) fullImageView.getDrawable()).getBitmap();
            File sdCard = Environment.getExternalStorageDirectory();
            File directory = new File(sdCard.getAbsolutePath() + "/NSFSport/");
            directory.mkdirs();
            File file = new File(directory, "share.png");
            final Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            OutputStream outputStream = new FileOutputStream(file);
            // PNG is lossless, so the compressor ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();

            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(share, "NSF for Sport"));
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
    private void showWebsiteDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        alertDialog.setMessage(this.getString(R.string.dialog_product_detail_web_message));
        alertDialog.setPositiveButton(this.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                try {
                    String urlStr = websiteText.getText().toString();
                    if (!urlStr.contains("http")) {
                        urlStr = "http://" + urlStr;
                    }
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                    startActivity(browserIntent);
                    Utility.hideKeyboard(ProductDetailsActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });
        alertDialog.setNegativeButton(this.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }
    /**
     * Shows an image in a full-screen dialog with zoom and share. A bitmap passed directly is
     * scaled and shown at once; otherwise imageUrl is loaded through Glide. Either way the bitmap
     * is scaled to 1420 pixels wide with its aspect ratio kept.
     */
    public void showFullScreenImage(final Context context, String imageUrl, Bitmap bitmap) {
        final Dialog dialog;
        Utility.hideKeyboard(ProductDetailsActivity.this);
        dialog = new Dialog(context, R.style.DialogTheme);
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_full_screen_image_view, null);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(ProductDetailsActivity.this);
                return false;
            }
        });
        dialog.setContentView(view);
        // The dialog window fills the screen in both directions.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
        final LinearLayout closeLayout = (LinearLayout) view.findViewById(R.id.ll_right_close);
        fullImageView = view.findViewById(R.id.iv_image);
        final ImageView shareView = view.findViewById(R.id.iv_share);

        imageLoaded = false;

        // The bitmap branch is taken only when a bitmap is given and the URL is null; a call with
        // both set goes to Glide.
        if (bitmap != null && imageUrl == null) {
            final int resultWidth = 1420;
            // Height follows the width ratio: a 1080 by 2400 bitmap gives 2400 * (1420 / 1080.0) =
            // 3155.5, truncated to 3155.
            final int resultHeight = (int) (bitmap.getHeight() * (resultWidth / (double) bitmap.getWidth()));
            Bitmap bmp = Bitmap.createScaledBitmap(bitmap, resultWidth, resultHeight, true);
            fullImageView.setImageBitmap(bmp);
            imageAttacher = new uk.co.senab.photoview.PhotoViewAttacher(fullImageView);
            imageAttacher.update();

            imageLoaded = true;
        } else {
            try {
                // Glide.with(this) ties the load to this activity's lifecycle. The target fills
                // fullImageView only when the bitmap arrives, and until then imageLoaded stays
                // false.
                RequestBuilder<Bitmap> bitmapRequest = Glide.with(this)
                        .asBitmap();
                bitmapRequest.load(imageUrl);
                bitmapRequest.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        final int resultWidth = 1420;
                        final int resultHeight = (int) (bitmap.getHeight() * (resultWidth / (double) bitmap.getWidth()));
                        Bitmap bmp = Bitmap.createScaledBitmap(bitmap, resultWidth, resultHeight, true);
                        fullImageView.setImageBitmap(bmp);
                        imageAttacher = new uk.co.senab.photoview.PhotoViewAttacher(fullImageView);
                        imageAttacher.update();

                        imageLoaded = true;
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    // On failure a placeholder is shown but imageLoaded stays false, so tapping
                    // share shows the Image not Available toast.
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        fullImageView.setImageResource(R.drawable.bottle_empty);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing waits for imageLoaded. Without storage access it asks first, and
                // onRequestPermissionsResult shares once access is granted, reading fullImageView
                // as it is at that moment.
                if (imageLoaded) {
                    if (!needsStoragePermission()) {
                        shareImage();
                    } else {
                        int requestCode = 100;
                        requestStoragePermission(requestCode);
                    }
                } else {
                    Toast.makeText(context, "Image not Available", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    /**
     * Shows a tooltip anchored at the star or compare item, with icons picked from action and
     * isChecked. It closes on tap or after three seconds. Any action other than star, in any
     * letter case, is treated as compare.
     */
    public void showTooltip(final SpannableString message, final String action, boolean isChecked) {
        View starItemView = findViewById(R.id.view_left_star);
        View compareItemView = findViewById(R.id.view_left_compare);
        final View rootView = getLayoutInflater().inflate(R.layout.layout_tool_tip, null);
        final TextView text = (TextView) rootView.findViewById(R.id.tv_text);
        text.setText(message);
        final ImageView imageView = (ImageView) rootView.findViewById(R.id.iv_popup_bottom);
        final ImageView iconImageView = (ImageView) rootView.findViewById(R.id.iv_icon);

        imageView.setBackgroundResource(action.equalsIgnoreCase("star") ? R.drawable.popup_star : R.drawable.popup_compare);
        // Icon choice: star with checked gives ic_popup_star, star with unchecked gives
        // ic_popup_unstar, and the compare pair works the same way.
        iconImageView.setBackgroundResource(isChecked ? (action.equalsIgnoreCase("star") ? R.drawable.ic_popup_star : R.drawable.ic_popup_compare) : (action.equalsIgnoreCase("star") ? R.drawable.ic_popup_unstar : R.drawable.ic_popup_uncompare));

        // Created on the calling thread's looper, which is the UI thread for every caller here; it
        // carries only the auto-dismiss runnable.
        final Handler h = new Handler();
        // add the listener so when user click anywhere on the rootView, popup will be dismissed
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    if (tooltipPopup != null)
                        tooltipPopup.dismiss();
                    // Clearing the handler also drops the pending auto-dismiss, so it cannot run
                    // after the tap.
                    h.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    if (tooltipPopup != null)
                        tooltipPopup.dismiss();
                    h.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final ToolTipPopup tipPopup = new ToolTipPopup(this);
        tipPopup.setContentView(rootView);
        tipPopup.setBackgroundColor(Color.TRANSPARENT);
        tipPopup.setAnchorView(action.equalsIgnoreCase("star") ? starItemView : compareItemView);
        tipPopup.setPosition(action.equalsIgnoreCase("star") ? 2 : 3);
        tipPopup.setShowAnimation(1000, 0.3f, 1f);
        tipPopup.setHideAnimation(500, 1f, 0f);
        tipPopup.setDismissOnOutsideTouch(true);
        tipPopup.setOutsideTouchable(false);
        if (tooltipPopup != null)
            tooltipPopup.dismiss();
        tooltipPopup = tipPopup;

        tooltipPopup.show();
        // However the popup closes, pending callbacks on h are cleared, so the timer cannot fire
        // after a manual dismiss.
        tooltipPopup.setOnDismissListener(new ToolTipPopup.DismissListener() {
            @Override
            public void onDismiss() {
                h.removeCallbacksAndMessages(null);
            }
        });

        try {
            // Only compare tooltips refresh the bar, re-reading compare_count after the toggle; a
            // stored 3 shows as 3/3.
            if (!action.equalsIgnoreCase("star")) {
                int compareCount = Prefs.getInt2(activity, "compare_count");
                compareCountText.setText(compareCount + "/3");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Auto-dismiss after 3000 ms. The runnable dismisses its own popup, not the one the
        // tooltipPopup field holds when it runs, so an older timer cannot close a newer popup.
        // A popup shown while an older one is still up dismisses that one first.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    tipPopup.dismiss();
                    h.removeCallbacks(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 3000);
    }
    /**
     * Receives every ServerCaller reply, dispatched on the tag given to start(). A null payload
     * ends handling with a toast whatever the tag, so every branch below gets a non-null result.
     * Unknown tags are ignored.
     */
    @Override
    public void onResult(final Object result, final String tag) {
        try {
            if (result == null) {
                Toast.makeText(activity, "API Exception", Toast.LENGTH_SHORT).show();
                return;
            }
            switch (tag) {
                case "ProductInfo":
                    // Fills every detail field from the reply. Fields that may hold markup pass
                    // through Html.fromHtml, so tags render as styling rather than as text. The
                    // star and compare boxes become usable only here.
                    product = (ProductFilter) result;
                    websiteText.setText(product.website);
                    contactNoText.setText(product.contactNo);
                    starCheckBox.setEnabled(true);
                    compareCheckBox.setEnabled(true);
                    starCheckBox.setChecked(product.starred);
                    compareCheckBox.setChecked(product.compared);
                    contactEmailText.setText(product.contactEmail);
                    brandText.setText(product.brand);
                    countryText.setText(product.country);
                    productTypeText.setText(Html.fromHtml(product.productType));
                    purposeText.setText(Html.fromHtml(product.purpose));
                    intakeText.setText(Html.fromHtml(product.intake));
                    servingText.setText(Html.fromHtml(product.serving));
                    productNameText.setText(Html.fromHtml(product.name));
                    flavorText.setText(Html.fromHtml(product.flavor));
                    freeOfClaimsText.setText(Html.fromHtml(product.freeOfClaims));
                    packageSizeText.setText(product.packageSize);
                    proteinText.setText(product.protein);
                    carbohydrateText.setText(product.carbohydrate);
                    sugarText.setText(Html.fromHtml(product.sugar));
                    fatText.setText(Html.fromHtml(product.fat));
                    caloriesText.setText(Html.fromHtml(product.calories));
                    contactPersonText.setText(product.contactPerson);
                    productTitleText.setText(product.name);
                    try {
                        // Lot display: when allLots is set, the all-lots layout shows and the
                        // see-more link hides. Otherwise a non-null list hides that layout and
                        // fills up to three rows; for example, five lots fill rows one to three
                        // and show see-more, which lists all five. An empty list matches no case,
                        // so the rows keep their layout state. Errors here only hide see-more.
                        if (!product.allLots) {
                            if (product.lots != null) {
                                allLotNoLayout.setVisibility(View.GONE);
                                // The cast needs the reply's list to be an ArrayList; any other
                                // list type throws here and lands in the catch below.
                                lots = (ArrayList<ProductFilter.AttributeItem>) product.lots;
                                if (lots.size() <= 3) {
                                    seeMoreLotsText.setVisibility(View.GONE);
                                    switch (lots.size()) {
                                        case 3:
                                            lotText.setText(lots.get(0).lotNumber);
                                            lotDateText.setText(lots.get(0).lotDate);
                                            lot2Text.setText(lots.get(1).lotNumber);
                                            lotDate2Text.setText(lots.get(1).lotDate);
                                            lot3Text.setText(lots.get(2).lotNumber);
                                            lotDate3Text.setText(lots.get(2).lotDate);
                                            lotText.setVisibility(View.VISIBLE);
                                            lotDateText.setVisibility(View.VISIBLE);
                                            lot2Text.setVisibility(View.VISIBLE);
                                            lotDate2Text.setVisibility(View.VISIBLE);
                                            lot3Text.setVisibility(View.VISIBLE);
                                            lotDate3Text.setVisibility(View.VISIBLE);
                                            break;
                                        case 2:
                                            lotText.setText(lots.get(0).lotNumber);
                                            lotDateText.setText(lots.get(0).lotDate);
                                            lot2Text.setText(lots.get(1).lotNumber);
                                            lotDate2Text.setText(lots.get(1).lotDate);
                                            lotText.setVisibility(View.VISIBLE);
                                            lotDateText.setVisibility(View.VISIBLE);
                                            lot2Text.setVisibility(View.VISIBLE);
                                            lotDate2Text.setVisibility(View.VISIBLE);
                                            lot3Text.setVisibility(View.GONE);
                                            lotDate3Text.setVisibility(View.GONE);
                                            break;
                                        case 1:
                                            lotText.setText(lots.get(0).lotNumber);
                                            lotDateText.setText(lots.get(0).lotDate);
                                            lotText.setVisibility(View.VISIBLE);
                                            lotDateText.setVisibility(View.VISIBLE);
                                            lot2Text.setVisibility(View.GONE);
                                            lotDate2Text.setVisibility(View.GONE);
                                            lot3Text.setVisibility(View.GONE);
                                            lotDate3Text.setVisibility(View.GONE);
                                            break;
                                    }
                                } else {
                                    seeMoreLotsText.setVisibility(View.VISIBLE);
                                    lotText.setText(lots.get(0).lotNumber);
                                    lotDateText.setText(lots.get(0).lotDate);
                                    lot2Text.setText(lots.get(1).lotNumber);
                                    lotDate2Text.setText(lots.get(1).lotDate);
                                    lot3Text.setText(lots.get(2).lotNumber);
                                    lotDate3Text.setText(lots.get(2).lotDate);
                                    lotText.setVisibility(View.VISIBLE);
                                    lotDateText.setVisibility(View.VISIBLE);
                                    lot2Text.setVisibility(View.VISIBLE);
                                    lotDate2Text.setVisibility(View.VISIBLE);
                                    lot3Text.setVisibility(View.VISIBLE);
                                    lotDate3Text.setVisibility(View.VISIBLE);
                                }
                            } else {
                                seeMoreLotsText.setVisibility(View.GONE);
                            }
                        }else {
                            allLotNoLayout.setVisibility(View.VISIBLE);
                            seeMoreLotsText.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        seeMoreLotsText.setVisibility(View.GONE);
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                    // A non-empty image list shows the entry at imageIndex, which is 0 on the
                    // first reply. A null or empty list greys both arrows and asks brand/getlogo
                    // for the brand's logo without a progress dialog. That reply arrives under tag
                    // BrandLogo.
                    try {
                        if (product.images != null) {
                            images = (ArrayList<ProductFilter.OptionItem>) product.images;
                            if (images.size() == 0) {
                                nextButton.setEnabled(false);
                                previousButton.setEnabled(false);
                                previousButton.setImageResource(R.drawable.ic_previous_disabled);
                                nextButton.setImageResource(R.drawable.ic_next_disabled);
                                final ServerCaller apiCaller = new ServerCaller();
                                final JSONObject requestBody = new JSONObject();
                                requestBody.put("deviceId", Utility.getDeviceId(activity));
                                requestBody.put("brandName", product.brand);
                                apiCaller.start(activity, "brand/getlogo", null, "BrandLogo", this, requestBody);
                            } else {
                                loadImage(images.get(imageIndex).imageUrl);
                            }

                            // Only the arrow icons change here, and with one image both show as
                            // disabled. Clicks at an end still do nothing, because the handlers
                            // compare imageIndex with the bounds.
                            if(images.size() > 0){
                                if (imageIndex == 0) {
                                    previousButton.setImageResource(R.drawable.ic_previous_disabled);
                                }
                                if (imageIndex == images.size() - 1) {
                                    nextButton.setImageResource(R.drawable.ic_next_disabled);
                                }
                            }else{
                                previousButton.setImageResource(R.drawable.ic_previous_disabled);
                                nextButton.setImageResource(R.drawable.ic_next_disabled);
                                final ServerCaller apiCaller = new ServerCaller();
                                final JSONObject requestBody = new JSONObject();
                                requestBody.put("deviceId", Utility.getDeviceId(activity));
                                requestBody.put("brandName", product.brand);
                                apiCaller.start(activity, "brand/getlogo", null, "BrandLogo", this, requestBody);
                            }
                        } else {
                            previousButton.setImageResource(R.drawable.ic_previous_disabled);
                            nextButton.setImageResource(R.drawable.ic_next_disabled);
                            final ServerCaller apiCaller = new ServerCaller();
                            final JSONObject requestBody = new JSONObject();
                            requestBody.put("deviceId", Utility.getDeviceId(activity));
                            requestBody.put("brandName", product.brand);
                            apiCaller.start(activity, "brand/getlogo", null, "BrandLogo", this, requestBody);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    try {
                        // Underlines the full email and website text, rebuilt from what was just
                        // set; an empty string gives an empty span.
                        final SpannableString spanString = new SpannableString(contactEmailText.getText().toString());
                        spanString.setSpan(new UnderlineSpan(), 0, contactEmailText.getText().toString().length(), 0);
                        contactEmailText.setText(spanString);

                        final SpannableString spanString2 = new SpannableString(websiteText.getText().toString());
                        spanString2.setSpan(new UnderlineSpan(), 0, websiteText.getText().toString().length(), 0);
                        websiteText.setText(spanString2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    break;
                // An empty URL means there is no label and hides the link. Otherwise the URL is
                // kept in labelImageUrl and opened full screen when viewLabelText is tapped.
                case "ProductLabel":
                    try {
                        String imageUrl = (String) result;
                        if (imageUrl.equalsIgnoreCase("")) {
                            viewLabelText.setVisibility(View.GONE);
                        } else {
                            labelImageUrl = imageUrl;
                            viewLabelText.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    break;
                // The logo replaces images as a one-item list, so a tap on the product image can
                // open it full screen.
                case "BrandLogo":
                    if (result != null) {
                        String imageUrl = (String) result;
                        images = new ArrayList<>();
                        ProductFilter.OptionItem optionItem = new ProductFilter.OptionItem();
                        optionItem.imageUrl = imageUrl;
                        images.add(optionItem);
                        loadImage(imageUrl);
                    }
                    break;
                // A reply of Starred List Exceeds, in any letter case, means the star was refused.
                // The star click set the flag to true before the reply, so here it is put back to
                // false and copied into the matching shared list. The box is then unchecked and a
                // limit dialog shown, and the tooltip is skipped.
                case "starred_added_product":
                    if (((String) result).equalsIgnoreCase("Starred List Exceeds")) {
                        product.starred = false;
                        if (!fromStarred) {
                            // Entries of kind Product match when their quantity equals
                            // product.modSeq; other entries are searched through their variants,
                            // matched the same way.
                            for (int i = 0; i < productGroups.size(); i++) {
                                CartItem cartItem = productGroups.get(i);
                                if (cartItem.kind.equalsIgnoreCase("Product")) {
                                    if (cartItem.quantity == product.modSeq) {
                                        cartItem.starred = product.starred;
                                    }
                                } else {
                                    ArrayList<ProductVariant> variants = productGroups.get(i).variants;
                                    for (int j = 0; j < variants.size(); j++) {
                                        ProductVariant variant = variants.get(j);
                                        if (variant.quantity == product.modSeq) {
                                            variant.starred = product.starred;
                                            variants.set(j, variant);
                                        }
                                        cartItem.variants = variants;
                                    }
                                }
                                productGroups.set(i, cartItem);
                            }
                            AppData.getInstance().productList = productGroups;
                        } else {
                            for (int i = 0; i < starredItems.size(); i++) {
                                ProductStock stock = starredItems.get(i);
                                if (stock.count == product.modSeq)
                                    stock.starred = product.starred;
                                starredItems.set(i, stock);
                            }
                            AppData.getInstance().starredProducts = starredItems;
                        }
                        starCheckBox.setChecked(false);
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setMessage("You have reached the maximum number of starred products (30)");
                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.create().show();
                        return;
                    }
                    // The star click saved this message before the request. Everything before the
                    // word added is bold: for Whey Protein added to starred, the span covers the
                    // first 12 characters. If the word is missing, the whole trimmed message is
                    // bold.
                    String toolTipMessage = Prefs.getText(this, "name_product");
                    String boldText = toolTipMessage.split("added")[0].trim();
                    SpannableString sb = new SpannableString(toolTipMessage);
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    sb.setSpan(boldSpan, 0, boldText.length(), 10);
                    showTooltip(sb, "star", true);
                    break;
                // Only a caller on the starred screen needs the entry marked false here, since
                // onBackPressed and the close handlers then drop it from the list. The tooltip
                // bolds the text before removed, the same way as for an add.
                case "starred_remove_product":
                    if (fromStarred) {
                        for (int i = 0; i < starredItems.size(); i++) {
                            ProductStock stock = starredItems.get(i);
                            if (stock.count == product.modSeq)
                                stock.starred = false;
                            starredItems.set(i, stock);
                        }
                        AppData.getInstance().starredProducts = starredItems;
                    }
                    String toolTipMessage2 = Prefs.getText(this, "removed_product");
                    String boldText2 = toolTipMessage2.split("removed")[0].trim();
                    SpannableString sb2 = new SpannableString(toolTipMessage2);
                    StyleSpan boldSpan2 = new StyleSpan(Typeface.BOLD);
                    sb2.setSpan(boldSpan2, 0, boldText2.length(), 10);
                    showTooltip(sb2, "star", false);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Shows the error text from ServerCaller as a toast; no field or flag is changed.
     */
    @Override
    public void onError(final String error) {
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Back first closes an open search. Otherwise, coming from the starred screen, the first entry
     * with this product's modSeq whose starred flag is false is removed from the list held in
     * AppData (nothing is removed before the product info has arrived). That way the starred
     * screen no longer shows a product unstarred here. From anywhere else, the list position goes
     * back to the caller with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        if (searchingLayout.getVisibility() == View.VISIBLE) {
            searchController.resetSearch();
        } else {
            if(fromStarred){
                for (int i = 0; i < starredItems.size(); i++) {
                    int itemModSeq =starredItems.get(i).count;
                    boolean itemStarred = starredItems.get(i).starred;
                    if (product != null && itemModSeq == product.modSeq && !itemStarred) {
                        starredItems.remove(i);
                        break;
                    }
                }
            }else {
                // The launching intent is reused as the result, so the caller gets back its
                // original extras plus position.
                Intent resultIntent = getIntent();
                resultIntent.putExtra("position", listPosition);
                setResult(Activity.RESULT_OK, resultIntent);
            }
            super.onBackPressed();
        }

    }

    /**
     * Order matters. The layout is set before views are bound, and activity is assigned before
     * bindViews. bindViews comes before setupSearch, setupBottomBar and readIntentExtras, which
     * use bound views, and readIntentExtras comes before loadProductData, which sends modSeq.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        activity = this;
        bindViews();
        setupSearch();
        setupBottomBar();
        readIntentExtras();
        loadProductData();
        // Next moves one image forward unless it is already at the last one. With two images at
        // index 0, a click loads index 1, disables next and enables previous.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (imageIndex != images.size() - 1) {
                        imageIndex++;
                        loadImage(images.get(imageIndex).imageUrl);
                        if (imageIndex == images.size() - 1) {
                            nextButton.setImageResource(R.drawable.ic_next_disabled);
                            nextButton.setEnabled(false);
                        }
                        if (imageIndex != 0) {
                            previousButton.setImageResource(R.drawable.ic_previous_image);
                            previousButton.setEnabled(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        // The touch listeners on the arrows only hide the keyboard and return false, so the click
        // still fires.
        nextButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(ProductDetailsActivity.this);
                return false;
            }
        });

        // Previous moves one image back unless it is at index 0. On reaching 0 it disables itself,
        // and it re-enables next whenever the new index is not the last.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (imageIndex != 0) {
                        imageIndex--;
                        loadImage(images.get(imageIndex).imageUrl);
                        if (imageIndex == 0) {
                            previousButton.setImageResource(R.drawable.ic_previous_disabled);
                            previousButton.setEnabled(false);
                        }
                        if (imageIndex != images.size() - 1) {
                            nextButton.setImageResource(R.drawable.ic_next_image);
                            nextButton.setEnabled(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        previousButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(ProductDetailsActivity.this);
                return false;
            }
        });

        // Opens the current image full screen only when there is one and its imageUrl is not empty.
        productImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (images.size() > 0 && !images.get(imageIndex).imageUrl.isEmpty()) {
                        showFullScreenImage(activity, images.get(imageIndex).imageUrl, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        // Opens a full-screen dialog listing every lot through LotNumberAdapter; tapping a row
        // does nothing and Close dismisses it. It reads lots at tap time, so it shows the list
        // from the latest ProductInfo reply.
        seeMoreLotsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ProductDetailsActivity.this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
                alertDialog.setTitle("Lot #");
                final LotNumberAdapter lotNumberAdapter = new LotNumberAdapter(activity, lots);
                alertDialog.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setAdapter(lotNumberAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.show();
            }
        });
        seeMoreLotsText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.hideKeyboard(ProductDetailsActivity.this);
                return false;
            }
        });

        // Leaves the screen the way back does, with the same starred-list cleanup or RESULT_OK,
        // but without first closing an open search.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fromStarred){
                    for (int i = 0; i < starredItems.size(); i++) {
                        int itemModSeq =starredItems.get(i).count;
                        boolean itemStarred = starredItems.get(i).starred;
                        if (product != null && itemModSeq == product.modSeq && !itemStarred) {
                            starredItems.remove(i);
                            break;
                        }
                    }
                }else {
                    Intent resultIntent = getIntent();
                    resultIntent.putExtra("position", listPosition);
                    setResult(Activity.RESULT_OK, resultIntent);
                }
                finish();
            }
        });
        // The title behaves exactly like the close button.
        productTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fromStarred){
                    for (int i = 0; i < starredItems.size(); i++) {
                        int itemModSeq =starredItems.get(i).count;
                        boolean itemStarred = starredItems.get(i).starred;
                        if (product != null && itemModSeq == product.modSeq && !itemStarred) {
                            starredItems.remove(i);
                            break;
                        }
                    }
                }else {
                    Intent resultIntent = getIntent();
                    resultIntent.putExtra("position", listPosition);
                    setResult(Activity.RESULT_OK, resultIntent);
                }
                finish();
            }
        });
        // A website that is blank after trimming makes the tap do nothing.
        websiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (websiteText.getText().toString().trim().length() > 0) {
                    showWebsiteDialog();
                }
            }
        });
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call, so
        // no call permission is involved. An empty number shows a toast instead.
        contactNoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (contactNoText.getText().length() != 0) {
                    final Uri phoneUri = Uri.parse("tel:" + contactNoText.getText().toString());
                    final Intent dialIntent = new Intent(Intent.ACTION_DIAL, phoneUri);
                    startActivity(dialIntent);
                } else {
                    Toast.makeText(activity, "Please provide Contact no.", Toast.LENGTH_SHORT).show();
                }
                Utility.hideKeyboard(ProductDetailsActivity.this);
            }
        });
        // Mail opens only for a non-blank address; the keyboard is hidden either way.
        contactEmailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (contactEmailText.getText().toString().trim().length() > 0) {
                    sendEmail(contactEmailText.getText().toString());
                }
                Utility.hideKeyboard(ProductDetailsActivity.this);
            }
        });
        // The checkbox has already flipped itself by the time this runs. The flag on product is
        // flipped right after the Starred request starts, not when its reply comes. The message
        // saved in Prefs is what onResult later shows in the tooltip, and a refused add is rolled
        // back there. The new flag is then copied into the shared list that fromStarred selects.
        starCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    if (product != null) {
                        if (!product.starred) {
                            String message = product.name + " " + activity.getResources().getString(R.string.star_added);
                            Prefs.putString(activity, "name_product", message);
                            Starred starred = new Starred(activity);
                            starred.addProduct(String.valueOf(modSeq), ProductDetailsActivity.this);
                            product.starred = true;
                        } else {
                            String message = product.name + " " + activity.getResources().getString(R.string.star_removed);
                            Prefs.putString(activity, "removed_product", message);
                            Starred starred = new Starred(activity);
                            starred.removeProduct(String.valueOf(modSeq), ProductDetailsActivity.this);
                            product.starred = false;
                        }
                        if (!fromStarred) {
                            for (int i = 0; i < productGroups.size(); i++) {
                                CartItem cartItem = productGroups.get(i);
                                if (cartItem.kind.equalsIgnoreCase("Product")) {
                                    if (cartItem.quantity == product.modSeq) {
                                        cartItem.starred = product.starred;
                                    }
                                } else {
                                    ArrayList<ProductVariant> variants = productGroups.get(i).variants;
                                    for (int j = 0; j < variants.size(); j++) {
                                        ProductVariant variant = variants.get(j);
                                        if (variant.quantity == product.modSeq) {
                                            variant.starred = product.starred;
                                            variants.set(j, variant);
                                        }
                                        cartItem.variants = variants;
                                    }
                                }
                                productGroups.set(i, cartItem);
                            }
                            AppData.getInstance().productList = productGroups;
                        } else {
                            for (int i = 0; i < starredItems.size(); i++) {
                                ProductStock stock = starredItems.get(i);
                                if (stock.count == product.modSeq)
                                    stock.starred = product.starred;
                                starredItems.set(i, stock);
                            }
                            AppData.getInstance().starredProducts = starredItems;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        compareCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    if (product != null) {
                        // Utility.toggleCompareProduct gets the current flag and modSeq. A reply
                        // of Added or Removed updates the flag, shows a tooltip with the product
                        // name in bold and copies the flag into the shared list. Any other reply
                        // unchecks the box and leaves everything else as it was.
                        String result = Utility.toggleCompareProduct(activity, product.compared, product.modSeq);
                        if (result.equalsIgnoreCase("Added")) {
                            String message = product.name + " " + activity.getResources().getString(R.string.compare_added);
                            SpannableString spanString = new SpannableString(message);
                            // The bold span covers the name but not the space after it: for a
                            // 12-character name, characters 0 to 11.
                            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, product.name.length(), 10);
                            showTooltip(spanString, "compare", true);
                            product.compared = true;
                        } else if (result.equalsIgnoreCase("Removed")) {
                            String message = product.name + " " + activity.getResources().getString(R.string.compare_removed);
                            SpannableString spanString = new SpannableString(message);
                            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, product.name.length(), 10);
                            showTooltip(spanString, "compare", false);
                            product.compared = false;
                        } else {
                            compareCheckBox.setChecked(false);
                            return;
                        }
                        if (!fromStarred) {
                            for (int i = 0; i < productGroups.size(); i++) {
                                CartItem cartItem = productGroups.get(i);
                                if (cartItem.kind.equalsIgnoreCase("Product")) {
                                    if (cartItem.quantity == product.modSeq) {
                                        cartItem.compared = product.compared;
                                    }
                                } else {
                                    ArrayList<ProductVariant> variants = productGroups.get(i).variants;
                                    for (int j = 0; j < variants.size(); j++) {
                                        ProductVariant variant = variants.get(j);
                                        if (variant.quantity == product.modSeq) {
                                            variant.compared = product.compared;
                                            variants.set(j, variant);
                                        }
                                        cartItem.variants = variants;
                                    }
                                }
                                productGroups.set(i, cartItem);
                            }
                            AppData.getInstance().productList = productGroups;
                        }else {
                            for (int i = 0; i < starredItems.size(); i++) {
                                ProductStock stock = starredItems.get(i);
                                if (stock.count == product.modSeq)
                                    stock.compared = product.compared;
                                starredItems.set(i, stock);
                            }
                            AppData.getInstance().starredProducts = starredItems;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });
        viewLabelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the label URL with no bitmap, so the dialog loads it through Glide;
                // before the label reply arrives the URL is still empty.
                showFullScreenImage(activity, labelImageUrl, null);
            }
        });

        productInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captures the whole detail scroll content and opens it full screen, from where it
                // can be shared.
                shareScreenshot();
            }
        });
        // An empty VM policy lets the file:// share URI through
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        System.out.println("Finished loading product detail screen...");
    }

    /**
     * Only request code 1 is handled, and only the first grant result is checked. That is write
     * access, because it is requested first. On grant the dialog's image is shared; otherwise a
     * toast asks for permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                shareImage();
            } else {
                Toast.makeText(activity, "Please enable permission", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Refreshes both badges each time the screen returns, using the same rules as setupBottomBar.
     * updateCountText is bound by then, because onCreate always runs before onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(compareCountText != null){
            try {
                int compareCount = Prefs.getInt2(activity, "compare_count");
                compareCountText.setText(compareCount + "/3");
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        try {
            int counter = Prefs.getInt2(activity, "notificationCount");
            if (counter == 0) {
                updateCountText.setVisibility(View.GONE);
            } else {
                String label;
                if (counter < 100) {
                    label = String.valueOf(counter);
                } else {
                    label = "99+";
                }
                updateCountText.setText(label);
                updateCountText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Each start creates a new NotificationBadgeReceiver for action NOTIFICATION_SERVICE that
     * updates updateCountText. onStop unregisters it, so it receives only between start and stop.
     * From TIRAMISU on, a context-registered receiver must state whether it is exported, and here
     * it is RECEIVER_EXPORTED.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onStart() {
        super.onStart();
        try {
            notificationReceiver = new NotificationBadgeReceiver(activity, updateCountText);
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
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Unregisters the local UPDATE receiver that setupBottomBar registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }
    /**
     * Turns touch events into swipe callbacks. Every event goes to a GestureDetector whose fling
     * listener picks one of the four abstract methods. onTouch returns the detector's result, so
     * events the detector does not take are left to the view.
     */
    public abstract class SwipeListener implements View.OnTouchListener {
        private final GestureDetector gestureDetector;

        SwipeListener() {
            gestureDetector = new GestureDetector(new FlingListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        public abstract void onSwipeRight();

        public abstract void onSwipeLeft();

        public abstract void onSwipeUp();

        public abstract void onSwipeDown();


        private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

            /**
             * Distances are in pixels and velocities in pixels per second, as MotionEvent and
             * GestureDetector report them.
             */
            private static final int SWIPE_THRESHOLD = 60;
            private static final int SWIPE_VELOCITY_THRESHOLD = 100;


            /**
             * A fling counts when it travels more than 60 pixels along an axis at more than 100
             * pixels per second on that axis. Horizontal is checked first, left before right, so a
             * diagonal fling that passes both tests is a horizontal swipe. For example, from x 300
             * to x 200 at -800 px/s it travels 100 and calls onSwipeLeft.
             */
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1.getX() - e2.getX() > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    onSwipeLeft();
                    return true;
                }
                if (e2.getX() - e1.getX() > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    onSwipeRight();
                    return true;
                }
                if (e1.getY() - e2.getY() > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    onSwipeUp();
                    return true;
                }
                if (e2.getY() - e1.getY() > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    onSwipeDown();
                    return true;
                }
                return false;
            }
        }

    }
}
