/*
 * Lists the product matches held in the shared AppData.labelList in a RecyclerView, with the
 * common bottom navigation and updates badge. products refers to that AppData list itself, not a
 * copy. Tapping the not-lot text opens ScanProductDetailActivity for the first match, after
 * writing back the scanImage captured in onCreate. A local "UPDATE" receiver lives from onCreate
 * to onDestroy, and a notification badge receiver from onStart to onStop.
 */
package com.app.nsfsport.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CertifiedProductAdapter;
import app.listener.FinishActivityReceiver;
import app.listener.NotificationBadgeReceiver;
import app.model.ProductMatch;
import app.prefs.AppData;
import app.prefs.Prefs;

import com.app.nsfsport.R;
import com.app.nsfsport.utils.BottomNavController;
import com.crashlytics.android.Crashlytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class CertifiedProductActivity extends AppCompatActivity {

    CertifiedProductAdapter productAdapter;
    /**
     * Same object as AppData.labelList, so it holds whatever that shared list holds.
     */
    ArrayList<ProductMatch> products;
    private RecyclerView productRecycler;
    private TextView notLotText;
    private FinishActivityReceiver updateReceiver;
    private NotificationBadgeReceiver notificationReceiver;
    TextView bottomUpdateCountText;

    /**
     * Sets up the same bottom bar as the other screens. Here the badge is read from Prefs once, in
     * onCreate, with this rule: 0 hides it, counts below 100 show the number, and 100 or more show
     * "99+".
     */
    private void setupBottomBar() {
        ImageButton scanButton=(ImageButton)findViewById(R.id.bottom_scan);
        RelativeLayout compareLayout=(RelativeLayout)findViewById(R.id.bottom_compare);
        ImageButton homeButton=(ImageButton)findViewById(R.id.bottom_home);
        RelativeLayout updatesLayout=(RelativeLayout)findViewById(R.id.bottom_updates);
        ImageButton starredButton=(ImageButton)findViewById(R.id.bottom_starred);
        bottomUpdateCountText=(TextView)findViewById(R.id.bottom_update_count);

        // Registered for the whole life of the screen and removed in onDestroy.
        updateReceiver = new FinishActivityReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("UPDATE"));
        BottomNavController bottomNavController=new BottomNavController(this,
                scanButton,
                compareLayout,
                homeButton,
                updatesLayout,
                starredButton,
                bottomUpdateCountText);
        bottomNavController.setupListeners();

        try {
            int notificationCount = Prefs.getInt2(this, "notificationCount");
            if (notificationCount == 0) {
                bottomUpdateCountText.setVisibility(View.GONE);
            } else {
                String countText = "";
                if (notificationCount < 100) {
                    countText = String.valueOf(notificationCount);
                } else {
                    countText = "99+";
                }
                bottomUpdateCountText.setText(countText);
                bottomUpdateCountText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Requires bindViews first, because it configures productRecycler. An empty list shows no
     * rows.
     */
    private void setupAdapter() {
        products = AppData.getInstance().labelList;
        productAdapter = new CertifiedProductAdapter(this, products,this);
        productRecycler.setLayoutManager(new LinearLayoutManager(this));
        productRecycler.setItemAnimator(new DefaultItemAnimator());
        productRecycler.setAdapter(productAdapter);
        productAdapter.notifyDataSetChanged();
    }

    private void bindViews() {
        productRecycler = (RecyclerView) findViewById(R.id.rv_certified_product_list);
        notLotText = (TextView) findViewById(R.id.tv_not_lot);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Holds AppData.scanImage as it was when this screen was created.
     */
    public byte[] savedState=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certified_product);
        bindViews();
        // Captured before anything else can replace the shared scanImage. It is written back on click
        // so the detail screen gets this screen's scanImage.
        savedState = AppData.getInstance().scanImage;
        setupAdapter();
        setupBottomBar();
        notLotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no matches the tap does nothing.
                if (products.size() > 0) {
                    AppData.getInstance().scanImage = savedState;
                    Intent detailIntent = new Intent(CertifiedProductActivity.this, ScanProductDetailActivity.class);
                    // Only the first match is passed on. Its lotNo is sent as "LotNo", together
                    // with its modSeqNo.
                    detailIntent.putExtra("Type", "Lot no not found");
                    detailIntent.putExtra("LotNo",products.get(0).lotNo);
                    detailIntent.putExtra("ModSeqNo", products.get(0).modSeqNo);
                    startActivity(detailIntent);
                }
            }
        });
    }

    @Override
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public void onStart() {
        super.onStart();
        try {
            notificationReceiver = new NotificationBadgeReceiver(this, bottomUpdateCountText);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationReceiver, new IntentFilter("NOTIFICATION_SERVICE"), Context.RECEIVER_EXPORTED);
            }
            else{
                registerReceiver(notificationReceiver, new IntentFilter("NOTIFICATION_SERVICE"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            unregisterReceiver(notificationReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }
}
