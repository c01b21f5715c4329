/*
 * Shows the brands returned by the server's "browse" request with type BRAND, along with a search
 * bar and the shared bottom navigation. onCreate binds views, then sets up search, the bottom bar,
 * the title font and an empty RecyclerView with BrandAdapter. Only after that does it start the
 * fetch, so the adapter exists when onResult delivers the list. The bottom bar shows the compare
 * count as n/3 and an updates badge, both read from Prefs at creation and again in onResume. A
 * local "UPDATE" receiver lives from onCreate to onDestroy, and a notification badge receiver from
 * onStart to onStop.
 */
package com.app.nsfsport.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BrandAdapter;
import app.listener.FinishActivityReceiver;
import app.listener.NotificationBadgeReceiver;
import app.listener.ResultCallback;
import app.model.LotNumber;
import app.prefs.Prefs;

import com.app.nsfsport.R;
import com.app.nsfsport.utils.BottomNavController;
import com.app.nsfsport.utils.SearchBarController;
import com.app.nsfsport.utils.ServerCall;
import com.app.nsfsport.utils.Utility;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandListActivity extends AppCompatActivity implements ResultCallback{

    private Activity activity;
    private ImageView closeButton, searchImage, searchCloseImage;
    private AutoCompleteTextView searchEdit, searchBackEdit;
    private FinishActivityReceiver updateReceiver;
    private NotificationBadgeReceiver notificationReceiver;
    TextView bottomUpdateCountText;
    private RecyclerView brandRecycler;
    private TextView brandListTitle, backClickText;
    ProgressDialog progressDialog;
    /**
     * Starts as the empty list the adapter is built with; onResult replaces it with the list from
     * the server.
     */
    ArrayList<LotNumber> brands;
    private BrandAdapter brandAdapter;
    private SearchBarController searchController;
    /**
     * These search result views are handed to SearchBarController. onBackPressed treats a visible
     * searchingLayout as an active search.
     */
    ExpandableListView searchingExpandableList;
    RelativeLayout searchingLayout;
    RelativeLayout progressLayout;
    TextView emptyResultsText;
    TextView bottomCompareCountText;

    /**
     * Connects the five bottom buttons to BottomNavController and fills in the compare and updates
     * counters.
     */
    private void setupBottomBar() {
        ImageButton scanButton=(ImageButton)findViewById(R.id.bottom_scan);
        RelativeLayout compareLayout=(RelativeLayout)findViewById(R.id.bottom_compare);
        ImageButton homeButton=(ImageButton)findViewById(R.id.bottom_home);
        RelativeLayout updatesLayout=(RelativeLayout)findViewById(R.id.bottom_updates);
        ImageButton starredButton=(ImageButton)findViewById(R.id.bottom_starred);
        bottomCompareCountText=(TextView)findViewById(R.id.bottom_comapre_count);
        bottomUpdateCountText=(TextView)findViewById(R.id.bottom_update_count);
        // Any failure while reading Prefs or setting the counters is logged, and the counters keep
        // their layout defaults.
        try
        {
            int compareCount = Prefs.getInt2(activity, "compare_count");
            // The compare count is shown against a fixed limit of 3; for example, 2 shows as
            // "2/3".
            bottomCompareCountText.setText(String.valueOf(compareCount )+"/3");

            int notificationCount = Prefs.getInt2(activity, "notificationCount");
            // Badge rule: 0 hides the badge, counts below 100 show the number, and 100 or more
            // show "99+". For example, 150 gives "99+".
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
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Registered here in onCreate and removed in onDestroy, so it receives "UPDATE" for the
        // whole life of the screen, including while the screen is stopped.
        updateReceiver = new FinishActivityReceiver(activity);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("UPDATE"));

        BottomNavController bottomNavController=new BottomNavController(activity,
                                                        scanButton,
                                                        compareLayout,
                                                        homeButton,
                                                        updatesLayout,
                                                        starredButton,
                                                        bottomUpdateCountText);
        bottomNavController.setupListeners();

    }

    /**
     * Needs the search views from bindViews. SearchBarController receives all of them and installs
     * its suggestion listeners.
     */
    private void setupSearch() {
        searchController=new SearchBarController(activity,searchEdit,searchImage,
                searchCloseImage,activity,searchBackEdit,true,
                                     searchingExpandableList,
                                     searchingLayout,
                                     progressLayout,emptyResultsText);
        searchController.initSuggestionListeners();
    }

    private void bindViews() {

        brandRecycler= findViewById(R.id.rlv_brand_list);
        closeButton=findViewById(R.id.iv_close);
        searchEdit  =findViewById(R.id.edt_search);
        searchImage=findViewById(R.id.iv_search);
        searchCloseImage=findViewById(R.id.iv_search_close);
        searchBackEdit=findViewById(R.id.edt_search_back);
        brandListTitle=findViewById(R.id.tv_brand_list_title);
        backClickText=findViewById(R.id.tv_back_click_text);
        searchingExpandableList=findViewById(R.id.exp_searching);
        searchingLayout=findViewById(R.id.layout_searching);
        progressLayout=findViewById(R.id.layout_progress);
        emptyResultsText=findViewById(R.id.tv_empty_results);

        // If rl_brand_list is not in the layout, findViewById returns null; the exception thrown
        // here is logged and setup continues.
        try {

            // Any touch on the root layout hides the keyboard. Returning false leaves the touch
            // unconsumed, so normal touch handling still runs.
            findViewById(R.id.rl_brand_list).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utility.hideKeyboard(BrandListActivity.this);
                    return false;
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    /**
     * Creates a new ProgressDialog on each call. With no network it shows a toast, sends no
     * request and leaves the list empty.
     */
    private void fetchBrands() {
        progressDialog=new ProgressDialog(this);
        try {
            if(Utility.isNetworkAvailable(activity)) {
                JSONObject jsonObject = new JSONObject();
                // The body is {deviceId, type: "BRAND"}. The tag "type_brand" must match the case
                // in onResult, or the reply is ignored.
                jsonObject.put("deviceId", Utility.getDeviceId(activity)).put("type", "BRAND");
                new ServerCall().execute2(activity, "browse", progressDialog, "type_brand", this, jsonObject);
            }
            else
            {
                Toast.makeText(activity, "No internet connection available!", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Starts with an empty list so the screen can draw before the server replies; onResult later
     * passes the real list to updateBrands.
     */
    private void setupRecycler() {
        brands=new ArrayList<>();

        final LinearLayoutManager layoutManager=new LinearLayoutManager(activity);
        brandAdapter=new BrandAdapter(brands,activity);
        brandRecycler.setLayoutManager(layoutManager);
        brandRecycler.setAdapter(brandAdapter);
    }

    private void setupTypeface()
    {
        Typeface bold=Typeface.createFromAsset(activity.getAssets(),"Font/Roboto-Bold.ttf");
        brandListTitle.setTypeface(bold);
    }


    @Override
    public void onResult(Object object, String code) {
        switch (code)
        {
            case "type_brand":
                try {
                    brands=(ArrayList<LotNumber>)object;
                    brandAdapter.updateBrands(brands);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                break;
        }
    }

    @Override
    public void onError(String error) {
        Toast.makeText(activity, ""+error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {

        if(searchingLayout.getVisibility()==View.VISIBLE)
            searchController.resetSearch();
        else
            super.onBackPressed();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_list);
        activity=this;
        bindViews();
        setupSearch();
        setupBottomBar();
        setupTypeface();
        setupRecycler();
        fetchBrands();

        // The close icon, the title and the back text all just finish this screen.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        brandListTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        backClickText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bottomCompareCountText != null) {
            try {
                int compareCount = Prefs.getInt2(activity, "compare_count");
                bottomCompareCountText.setText(String.valueOf(compareCount )+"/3");
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        try {
            int notificationCount = Prefs.getInt2(activity, "notificationCount");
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

    @Override
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public void onStart() {
        super.onStart();
        try {
            notificationReceiver = new NotificationBadgeReceiver(activity, bottomUpdateCountText);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationReceiver, new IntentFilter("NOTIFICATION_SERVICE"), Context.RECEIVER_EXPORTED);
            }
            else{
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }
}
