/*
 * Shows a side-by-side comparison of one to three products, whose ids are kept in shared
 * preferences as a comma-joined "CompareProducts" string and a "compare_count" int. onResume
 * restores the id list, builds a fresh adapter and posts the ids to "product/compare". The reply
 * comes back through onResult, which orders the products, turns them into nine labelled attribute
 * rows and fills the list. Removing a product rewrites both keys, updates the host activity's
 * count and repeats the request. A separate label request opens a zoomable full-screen image that
 * can be written to external storage and shared.
 */
package app.announcements;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CompareAdapter;
import app.listener.CompareListener;
import app.listener.ResultCallback;
import app.model.CategoryItem;
import app.model.CompareTable;
import app.model.Product;
import app.model.ProductCategories;
import app.model.ScanRecord;
import app.prefs.Prefs;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.NSFSportBaseActivity;
import com.app.nsfsport.utils.ServerCall;
import com.app.nsfsport.utils.ServerCaller;
import com.app.nsfsport.utils.Utility;
import com.bumptech.glide.RequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CompareFragment extends androidx.fragment.app.Fragment implements ResultCallback {

    private View rootView;
    /**
     * Created in bindViews and handed to every server call made here, so bindViews must run before
     * any request.
     */
    ProgressDialog progressDialog;
    /**
     * Product count, read from "compare_count" in onResume and set to modSeqs.size() after a
     * removal. buildCompareItems picks the row shape from this value, not from how many products
     * the server returned.
     */
    private int compareCount = 0;

    private RecyclerView recyclerView;
    CompareAdapter adapter;

    /**
     * Backing list given to the adapter: one CompareTable header followed by one CategoryItem per
     * section. setupRecyclerView replaces it with a new empty list, and buildCompareItems appends
     * to it.
     */
    ArrayList<Object> compareItems;
    /**
     * First the raw server reply, then replaced in loadCompareData by the matched and reversed
     * list.
     */
    ArrayList<Product> products;
    /**
     * Id, name and image of each product for the header, in the same order as products.
     */
    ArrayList<ScanRecord> summaries;
    /**
     * Each section's items list holds one value per product, index-aligned with summaries, so
     * column k of every row belongs to summaries[k].
     */
    ArrayList<ProductCategories> sections;

    private LinearLayout rightButton, backgroundLayout, emptyLayout;
    private TextView titleView, contentView, clearAllView;

    ImageView zoomImage;
    /**
     * Set to false when a label dialog opens and to true once Glide delivers the bitmap; the share
     * button checks it so shareImage runs only after the scaled bitmap is in zoomImage.
     */
    boolean imageReady = false;
    uk.co.senab.photoview.PhotoViewAttacher imageAttacher;
    /**
     * Product ids as strings in selection order. They form the request body and the
     * "CompareProducts" value, and they are searched on removal.
     */
    List<String> modSeqs = new ArrayList<>();

    /**
     * Sets the header title, hint and visibility for 0 to 3 products. The dark green background
     * and enabled button are set first, and only the empty case overrides them with grey and a
     * disabled reset button. Counts above 3 keep that title, colour and button state but leave the
     * hint and visibility as they were.
     */
    private void updateCompareView(int compareCount) {
        titleView.setText(getString(R.string.compare_products));
        backgroundLayout.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.dark_green));
        rightButton.setEnabled(true);
        // With no products the list is hidden and the empty layout takes its place.
        if (compareCount == 0) {
            contentView.setText(getString(R.string.search_2_or_3_products));
            contentView.setVisibility(View.VISIBLE);
            backgroundLayout.setBackgroundColor(Color.parseColor("#FF9F9F9F"));
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            rightButton.setEnabled(false);
        } else if (compareCount == 1) {
            contentView.setText(getString(R.string.search_1_or_2_products));
            contentView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else if (compareCount == 2) {
            contentView.setText(getString(R.string.search_3rd_products));
            contentView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else if (compareCount == 3) {
            // With three products the hint is cleared and hidden.
            contentView.setText("");
            contentView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests write and read external storage only when write is not yet granted. The request
     * code is 1, which onRequestPermissionsResult matches before calling shareImage.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWritePermission(int code) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Appends a header with each product's id, image and name, then one row per section holding
     * that section's first compareCount values. It then stores compareCount and refreshes the
     * adapter. For example, with compareCount 2 each row becomes CategoryItem(title, items[0],
     * items[1]). If there are fewer summaries or items than compareCount, get throws; the catch
     * logs it, and the preference write and refresh are skipped.
     */
    private void buildCompareItems() {
        try {
            if (compareCount == 1) {

                compareItems.add(new CompareTable(summaries.get(0).modSeq, summaries.get(0).imageUrl,
                        summaries.get(0).name));
                for (int i = 0; i < sections.size(); i++) {
                    compareItems.add(new CategoryItem(sections.get(i).title,
                            sections.get(i).items.get(0)));
                }
            } else if (compareCount == 2) {
                compareItems.add(new CompareTable(summaries.get(0).modSeq, summaries.get(1).modSeq,
                        summaries.get(0).imageUrl, summaries.get(0).name,
                        summaries.get(1).imageUrl, summaries.get(1).name));
                for (int i = 0; i < sections.size(); i++) {
                    compareItems.add(new CategoryItem(sections.get(i).title,
                            sections.get(i).items.get(0),
                            sections.get(i).items.get(1)));
                }
            } else if (compareCount == 3) {
                compareItems.add(new CompareTable(summaries.get(0).modSeq, summaries.get(1).modSeq,
                        summaries.get(2).modSeq, summaries.get(0).imageUrl,
                        summaries.get(0).name, summaries.get(1).imageUrl,
                        summaries.get(1).name, summaries.get(2).imageUrl,
                        summaries.get(2).name));
                for (int i = 0; i < sections.size(); i++) {
                    compareItems.add(new CategoryItem(sections.get(i).title,
                            sections.get(i).items.get(0),
                            sections.get(i).items.get(1),
                            sections.get(i).items.get(2)));
                }
            }
            Prefs.putInt(getContext(), "compare_count", compareCount);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    // Returns true while write access to external storage is still missing.
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isStoragePermissionMissing() {
        return androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Joins modSeqs with commas, so ["5","9"] becomes "5,9". It posts that string with the device
     * id under tag "product_compare", so the reply is handled by onResult.
     */
    private void submitCompare() {
        String productIds = "";
        for (String ele : modSeqs) {
            if (!productIds.equals(""))
                productIds += ",";
            productIds += ele;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("deviceId", Utility.getDeviceId(getContext()));
            object.put("modSeqs", productIds);

            ServerCall call = new ServerCall();

            // onResult later fills compareItems and notifies the adapter, so setupRecyclerView
            // must run before this call, as both callers do.
            call.execute2(getContext(), "product/compare", progressDialog, "product_compare", this, object);
        } catch (JSONException e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * Requires rootView to be inflated first, because every lookup reads from it.
     */
    private void bindViews() {
        rightButton = (LinearLayout) rootView.findViewById(R.id.ll_right);
        backgroundLayout = (LinearLayout) rootView.findViewById(R.id.ll_back_right);

        titleView = (TextView) rootView.findViewById(R.id.tv_compare_top_title);
        contentView = (TextView) rootView.findViewById(R.id.tv_compare_top_content);
        clearAllView = (TextView) rootView.findViewById(R.id.tv_clear_all);

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.ll_product_empty);
        progressDialog = new ProgressDialog(getContext());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rc_compare_list);
    }

    /**
     * Products are ordered by modSeqs and then reversed, so the last selected id is shown first:
     * modSeqs ["5","9"] gives products 9, 5. A product whose modSeq matches no id is dropped, and
     * an id matching two products adds both.
     */
    private void loadCompareData() {
        // Summaries and sections are rebuilt from scratch on every reply, so nothing from an
        // earlier response is kept.
        summaries = new ArrayList<>();

        ArrayList<Product> temp = new ArrayList<>();

        for (int j = 0; j < modSeqs.size(); j++) {
            String modSeq = modSeqs.get(j);

            for (int i = 0; i < products.size(); i++) {
                Product product = products.get(i);
                if (product.modSeq.equals(modSeq)) {
                    temp.add(product);
                }
            }
        }

        // From here, products refers to the filtered list, and the server list is dropped.
        products = new ArrayList<>();

        products = temp;
        Collections.reverse(products);

        // One summary per product, in the reversed order, feeds the header row.
        for (Product product : products) {
            ScanRecord record = new ScanRecord();
            record.modSeq = product.modSeq;
            record.name = product.name;
            record.imageUrl = product.imageUrl;
            summaries.add(record);
        }

        // Nine sections in a fixed display order, each taking one field from every product in list
        // order.
        sections = new ArrayList<>();

        ProductCategories class1 = new ProductCategories();
        List<String> items = new ArrayList<>();

        for (Product product : products) {
            items.add(product.productForm);
        }
        class1.title = "Product Form";
        class1.items = items;
        sections.add(class1);

        ProductCategories class2 = new ProductCategories();
        List<String> items1 = new ArrayList<>();

        for (Product product : products) {
            items1.add(product.flavor);
        }
        class2.title = "Flavor";
        class2.items = items1;
        sections.add(class2);

        ProductCategories class3 = new ProductCategories();
        List<String> items2 = new ArrayList<>();

        for (Product product : products) {
            items2.add(product.servingSize);
        }
        class3.title = "Recommended Serving Size";
        class3.items = items2;
        sections.add(class3);

        ProductCategories class4 = new ProductCategories();
        List<String> items3 = new ArrayList<>();
        for (Product product : products) {
            items3.add(product.brand);
        }
        class4.title = "Brand";
        class4.items = items3;
        sections.add(class4);

        ProductCategories class5 = new ProductCategories();
        List<String> items5 = new ArrayList<>();
        for (Product product : products) {
            items5.add(product.calories);
        }
        class5.title = "Calories per Serving";
        class5.items = items5;
        sections.add(class5);

        ProductCategories class6 = new ProductCategories();
        List<String> items6 = new ArrayList<>();
        for (Product product : products) {
            items6.add(product.totalFat);
        }
        class6.title = "Total Fat per Serving";
        class6.items = items6;
        sections.add(class6);

        ProductCategories class7 = new ProductCategories();
        List<String> items7 = new ArrayList<>();
        for (Product product : products) {
            items7.add(product.totalCarbs);
        }
        class7.title = "Total Carbohydrate per Serving";
        class7.items = items7;
        sections.add(class7);

        ProductCategories class8 = new ProductCategories();
        List<String> items8 = new ArrayList<>();
        for (Product product : products) {
            items8.add(product.totalSugars);
        }
        class8.title = "Total Sugars per Serving";
        class8.items = items8;
        sections.add(class8);

        ProductCategories class9 = new ProductCategories();
        List<String> items9 = new ArrayList<>();
        for (Product product : products) {
            items9.add(product.protein);
        }
        class9.title = "Protein per Serving";
        class9.items = items9;
        sections.add(class9);

        // Rows are built only after all nine sections exist, because each row reads indexes 0 to
        // compareCount-1 of every section.
        buildCompareItems();
    }

    /**
     * Each call creates a new empty compareItems and a new adapter over it, so rows from an
     * earlier reply are not carried over. It also registers the removal listener on that adapter.
     */
    private void setupRecyclerView() {
        compareItems = new ArrayList<>();

        adapter = new CompareAdapter(compareItems, getContext(), this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        adapter.setListener(new CompareListener() {
            @Override
            public void removeProduct(int modSeq) {
                try {
                    int index = 0;

                    for (int i = 0; i < modSeqs.size(); i++) {
                        if (modSeq == Integer.parseInt(modSeqs.get(i))) {
                            index = i;
                        }
                    }
                    modSeqs.remove(index);
                    // From here, compareCount follows the list size rather than the stored
                    // preference.
                    compareCount = modSeqs.size();
                    // With nothing left, no request is sent and the list is not rebuilt; only the
                    // preferences, the activity's count and the empty view are reset.
                    if (compareCount == 0) {
                        try {
                            // The cast throws if the host is not an NSFSportBaseActivity. That
                            // case is logged, and the preferences below are still written.
                            NSFSportBaseActivity activity = ((NSFSportBaseActivity)
                                    getContext());
                            activity.updateCompareCount(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            com.crashlytics.android.Crashlytics.logException(e);
                        }

                        Prefs.putInt(getContext(), "compare_count", 0);
                        Prefs.putString(getContext(), "CompareProducts", "");
                        updateCompareView(0);
                    } else {
                        Prefs.putInt(getContext(), "compare_count", modSeqs.size());

                        // Same comma format that onResume() splits when restoring.
                        String productIds = "";
                        for (String ele : modSeqs) {
                            if (!productIds.equals(""))
                                productIds += ",";
                            productIds += ele;
                        }
                        Prefs.putString(getContext(), "CompareProducts", productIds);

                        try {
                            NSFSportBaseActivity activity = ((NSFSportBaseActivity)
                                    getContext());
                            activity.updateCompareCount(compareCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                            com.crashlytics.android.Crashlytics.logException(e);
                        }

                        // The remaining columns are rebuilt from a new server reply into a new
                        // adapter, rather than by editing the current rows.
                        setupRecyclerView();
                        submitCompare();
                        updateCompareView(compareCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Needs bindViews first because it sets faces on the bound text views. A missing font asset
     * makes createFromAsset throw, and nothing here catches it.
     */
    private void loadFonts() {
        Typeface mediumFace = Typeface.createFromAsset(getContext().getAssets(), "Font/Poppins-Medium.ttf");
        Typeface lightFace = Typeface.createFromAsset(getContext().getAssets(), "Font/Roboto-Light.ttf");
        Typeface boldFace = Typeface.createFromAsset(getContext().getAssets(), "Font/Roboto-Bold.ttf");
        Typeface boldItalicFace = Typeface.createFromAsset(getContext().getAssets(), "Font/Roboto-BoldItalic.ttf");
        Typeface regularFace = Typeface.createFromAsset(getContext().getAssets(), "Font/Poppins-Regular.ttf");

        titleView.setTypeface(mediumFace);
        contentView.setTypeface(boldItalicFace);
        clearAllView.setTypeface(lightFace);
    }

    @Override
    public void onResume() {
        modSeqs = new ArrayList<>();
        // getInt2 returns 0 for an absent key, which leads to the empty branch.
        compareCount = Prefs.getInt2(getContext(), "compare_count");
        String productIds = Prefs.getText(getContext(), "CompareProducts");

        if (compareCount > 0) {
            if (productIds.contains(",")) {
                modSeqs = new ArrayList<>(Arrays.asList(productIds.split(",")));
            } else {
                modSeqs.add(productIds);
            }

            // The adapter is set up before the request, because the reply writes into
            // compareItems.
            setupRecyclerView();
            updateCompareView(compareCount);
            submitCompare();
        } else {
            updateCompareView(0);
        }

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_compare_products, container,
                false);

        bindViews();
        loadFonts();

        // Resets both preference keys and the activity's count to zero and shows the empty state,
        // so the next onResume finds no ids.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Prefs.putInt(getContext(), "compare_count", 0);
                    Prefs.putString(getContext(), "CompareProducts", "");
                    try {
                        NSFSportBaseActivity activity = ((NSFSportBaseActivity) getContext());
                        activity.updateCompareCount(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        com.crashlytics.android.Crashlytics.logException(e);
                    }

                    updateCompareView(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults[0] is the write permission because it is listed first in the request. An
        // empty array counts as denied.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareImage();
            } else {
                Toast.makeText(getContext(), "Please enable permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts one product id to "product/getlabel" under tag "ProductLabel", and onResult expects a
     * String for that tag. It takes the device id from the given context but uses the fragment's
     * progressDialog, so bindViews must have run.
     */
    public void requestLabel(Context context, int modSeq) {
        try {
            ServerCaller caller = new ServerCaller();

            JSONObject object = new JSONObject();
            object.put("deviceId", Utility.getDeviceId(context));
            object.put("modSeq", modSeq);

            caller.start(context, "product/getlabel", progressDialog, "ProductLabel", this,
                    object);
        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    @Override
    public void onResult(Object result, String tag) {
        // Dispatches on the tag passed when the request was made, and other tags are ignored. For
        // "product_compare" the result must be an ArrayList of Product: the cast is checked only
        // against ArrayList, and the elements are checked when loadCompareData reads them.
        switch (tag) {
            case "product_compare":
                products = (ArrayList<Product>) result;
                loadCompareData();
                break;
            case "ProductLabel":
                try {
                    String label = (String) result;

                    // An empty string means no label exists. A null result throws here and is
                    // caught below.
                    if (label.equalsIgnoreCase("")) {
                        Toast.makeText(getContext(), "No product label available", Toast.LENGTH_SHORT).show();
                    } else {
                        showFullImage(getContext(), label);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                }

                break;
        }
    }

    @Override
    public void onError(String message) {
        // String concatenation turns a null message into "null" instead of throwing. A reply that
        // comes after the tab was left has no screen to show it on.
        if (getContext() != null)
            Toast.makeText(getContext(), ""+ message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the dialog first, then loads the image into it with Glide, so the share button can be
     * tapped before the bitmap arrives; imageReady guards that case. zoomImage is a fragment
     * field, so shareImage reads the most recently opened dialog's image.
     */
    public void showFullImage(Context context, String imgUrl) {
        final Dialog dialog = new Dialog(context,
                R.style.DialogTheme);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_full_screen_image_view, null);
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();

        LinearLayout closeButton = (LinearLayout) view.findViewById(R.id.ll_right_close);
        zoomImage = (ImageView) view.findViewById(R.id.iv_image);
        ImageView shareImage = (ImageView) view.findViewById(R.id.iv_share);

        // Reset for each dialog so that sharing waits for this dialog's bitmap.
        imageReady = false;

        // Glide.with(this) ties the load to the fragment's lifecycle.
        RequestBuilder<Bitmap> requestBuilder = com.bumptech.glide.Glide.with(this)
                .asBitmap();
        requestBuilder.load(imgUrl);
        requestBuilder.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                // Scales to a fixed width of 1420 pixels and keeps the aspect ratio. A 710x1000
                // bitmap gives a ratio of 2.0 and a height of 2000, and the int cast drops any
                // fraction.
                double ratio = 1420.0 / bitmap.getWidth();
                int newHeight = (int) (ratio * bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap, 1420, newHeight, true);
                zoomImage.setImageBitmap(bitmap);

                // The attacher is created after the bitmap is set, and update() makes zooming
                // apply to the new image.
                imageAttacher = new uk.co.senab.photoview.PhotoViewAttacher(zoomImage);
                imageAttacher.update();
                imageReady = true;
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {

            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // On failure a placeholder is shown, but imageReady stays false, so tapping share
                // still reports the image as unavailable.
                super.onLoadFailed(errorDrawable);
                zoomImage.setImageResource(R.drawable.bottle_empty);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageReady) {
                    // This branch runs only once the permission is granted.
                    if (!isStoragePermissionMissing()) {
                        shareImage();
                    } else {
                        // After the user answers, onRequestPermissionsResult calls shareImage if
                        // write access was granted.
                        requestWritePermission(100);
                    }
                } else {
                    Toast.makeText(context, "Image not Available", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads the bitmap back from zoomImage, writes it as a PNG to a fixed file under an
     * "AcmeLabels" folder on external storage, and offers it through a send chooser. Each share
     * overwrites the same file. If zoomImage holds a drawable that is not a BitmapDrawable, the
     * cast throws and the catch only logs it.
     */
    public void shareImage() {
        try {
            Bitmap bitmap = ((BitmapDrawable) zoomImage.getDrawable()).getBitmap();
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            File myDir = new File(root + "/AcmeLabels/");
            myDir.mkdirs();

            final String fname = "share.png";
            final File file = new File(myDir, fname);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");

            OutputStream outStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);

            // The stream is closed before the chooser starts, so the file is complete when the
            // receiving app reads it.
            outStream.flush();
            outStream.close();
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(share, "Acme Labels"));
        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }
}
