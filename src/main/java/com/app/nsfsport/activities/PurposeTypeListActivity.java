/*
 * Shows a list of purpose types fetched from the server, along with a search bar and a bottom
 * navigation bar with badge counts. onCreate binds the views, sets up search and the bottom bar,
 * and reads the "Title" extra. It then compares the title against the goal string resource to send
 * either a GOAL or a SUPPLEMENT "browse" request. The response comes back through onResult, keyed
 * by the tag passed with the request, and fills the RecyclerView with a PurposeTypeAdapter. Badge
 * counts are read from Prefs at setup and again on every resume, and the two broadcast receivers
 * are registered and unregistered in paired lifecycle callbacks.
 */
package com.app.nsfsport.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PurposeTypeAdapter;
import app.listener.FinishActivityReceiver;
import app.listener.NotificationBadgeReceiver;
import app.listener.ResultCallback;
import app.prefs.Prefs;

import com.app.nsfsport.R;
import com.app.nsfsport.utils.AppConfig;
import com.app.nsfsport.utils.BottomNavController;
import com.app.nsfsport.utils.SearchBarController;
import com.app.nsfsport.utils.ServerCaller;
import com.app.nsfsport.utils.Utility;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONObject;

public class PurposeTypeListActivity extends AppCompatActivity implements ResultCallback {
    /**
     * Set to this in onCreate before bindViews, because the ProgressDialog and every later helper
     * are built from it.
     */
    private Activity activity;
    ServerCaller apiClient;
    private RecyclerView recyclerView;
    private PurposeTypeAdapter purposeAdapter;
    private ImageView closeIcon;
    private TextView titleText;
    //Search Option
    private AutoCompleteTextView searchEdit, searchBackEdit;
    private ImageView searchIcon, searchCloseIcon;
    private TextView backClickText;
    private TextView compareCountText, updateCountText, emptyResultsText;
    private SearchBarController searchHelper;

    ExpandableListView searchResultsList;
    RelativeLayout searchingLayout;
    RelativeLayout progressLayout;
    private NotificationBadgeReceiver notificationReceiver;
    private FinishActivityReceiver updateReceiver;


    /**
     * Stays empty when no "Title" extra is supplied, so openPurposeProducts then passes an empty
     * title rather than null.
     */
    String title = "";
    ProgressDialog progressDialog;
    private void bindViews() {
        recyclerView = findViewById(R.id.rlv_purpose_type);
        closeIcon = findViewById(R.id.iv_close);
        searchEdit = findViewById(R.id.edt_search);
        searchIcon = findViewById(R.id.iv_search);
        searchCloseIcon = findViewById(R.id.iv_search_close);
        searchBackEdit = findViewById(R.id.edt_search_back);
        backClickText = findViewById(R.id.tv_back_click_text);
        titleText = findViewById(R.id.tv_purpose_type_title);
        // The dialog is only created here; it is handed to apiClient.start in onCreate along with
        // the request.
        progressDialog = new ProgressDialog(activity);
        searchResultsList = findViewById(R.id.exp_searching);
        searchingLayout = findViewById(R.id.layout_searching);
        progressLayout = findViewById(R.id.layout_progress);
        emptyResultsText = findViewById(R.id.tv_empty_results);
        try {
            // Tapping the root layout hides the keyboard. Returning false leaves the touch
            // unconsumed so other handling still runs; if the id is missing, the resulting
            // exception is logged and binding continues.
            findViewById(R.id.rl_purpose_type_list).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utility.hideKeyboard(PurposeTypeListActivity.this);
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    private void applyTitleFont() {
        // The bold Roboto face is loaded from the app assets on each call and applied only to the
        // title.
        Typeface boldFont = Typeface.createFromAsset(activity.getAssets(), "Font/Roboto-Bold.ttf");
        titleText.setTypeface(boldFont);
    }

    @Override
    public void onResult(Object object, String from) {
        // The from value is the tag given to apiClient.start in onCreate; both tags build the same
        // list, and each call replaces the layout manager and adapter.
        switch (from) {
            case "Goal":
                try {
                    // A raw cast: if the result is not an ArrayList, the ClassCastException is
                    // caught and logged, and the list stays empty.
                    ArrayList purposeTypeArrayList = (ArrayList) object;
                    LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                    purposeAdapter = new PurposeTypeAdapter(purposeTypeArrayList, activity);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(purposeAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                break;
            case "SupplementType":
                try {
                    ArrayList purposeTypeArrayList = (ArrayList) object;
                    LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                    purposeAdapter = new PurposeTypeAdapter(purposeTypeArrayList, activity);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(purposeAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                break;
        }
    }

    @Override
    public void onError(String error) {

    }

    private void loadTitle() {
        // When the extra is absent, titleText keeps its layout text, and that text is what
        // onCreate compares against the goal string.
        if (getIntent().hasExtra("Title")) {
            Bundle bundle = getIntent().getExtras();
            title = bundle.getString("Title");
            titleText.setText(title);
        }
    }

    /**
     * Starts the products screen with the tapped value as "subValue" and the current title as
     * "Value". It also stores both on the AppConfig application object so they can be read from
     * there as well.
     */
    public void openPurposeProducts(String value) {
        startActivity(new Intent(activity, PurposeTypeProductsActivity.class).putExtra("subValue", value).putExtra("Value", title));
        AppConfig config = (AppConfig) getApplication();
        config.setListTitle(title);
        config.setSubValue(value);
    }

    private void setupBottomBar() {
        ImageButton scan = findViewById(R.id.bottom_scan);
        RelativeLayout compare = findViewById(R.id.bottom_compare);
        ImageButton home = findViewById(R.id.bottom_home);
        RelativeLayout update = findViewById(R.id.bottom_updates);
        ImageButton starred = findViewById(R.id.bottom_starred);
        compareCountText = findViewById(R.id.bottom_comapre_count);
        updateCountText = findViewById(R.id.bottom_update_count);
        try {
            // The compare badge shows the stored count over a fixed three, so a stored 2 reads
            // "2/3".
            int compareCountInt = Prefs.getInt2(activity, "compare_count");
            compareCountText.setText(String.valueOf(compareCountInt) + "/3");
            int count = Prefs.getInt2(activity, "notificationCount");
            // A count of 0 hides the badge; 42 shows "42"; anything from 100 up, such as 150,
            // shows "99+".
            if (count == 0) {
                updateCountText.setVisibility(View.GONE);
            } else {
                String finalCount = "99+";
                if (count < 100)
                    finalCount = String.valueOf(count);
                updateCountText.setText(finalCount);
                updateCountText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // Registered with LocalBroadcastManager for "UPDATE" here during onCreate, and
        // unregistered in onDestroy with the same manager.
        updateReceiver = new FinishActivityReceiver(activity);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("UPDATE"));
        // The controller receives updateCountText, the same view whose text and visibility this
        // activity sets.
        BottomNavController controller = new BottomNavController(activity, scan, compare, home, update, starred, updateCountText);
        controller.setupListeners();
    }

    private void setupSearch() {
        // searchHelper must exist before onBackPressed runs, since back calls resetSearch on it.
        searchHelper = new SearchBarController(
                activity,
                searchEdit,
                searchIcon,
                searchCloseIcon,
                activity,
                searchBackEdit,
                true,
                searchResultsList,
                searchingLayout,
                progressLayout,
                emptyResultsText
        );
        searchHelper.initSuggestionListeners();
    }


    @Override
    public void onBackPressed() {
        // While the searching layout is showing, back only clears the search and keeps the screen
        // open; the default back action runs otherwise.
        if (searchingLayout.getVisibility() == View.VISIBLE) {
            searchHelper.resetSearch();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purpose_list);
        activity = this;
        apiClient = new ServerCaller();
        // The order matters: bindViews fills the view fields that setupSearch, setupBottomBar and
        // loadTitle use. loadTitle must run before the title text is compared below.
        bindViews();
        setupSearch();
        setupBottomBar();
        loadTitle();
        String purpose = getResources().getString(R.string.purpose_goal);
        // The comparison ignores case; any title other than the goal string, including the
        // layout's default text, leads to the SUPPLEMENT request.
        boolean isGoal = titleText.getText().toString().equalsIgnoreCase(purpose);
        try {
            if (isGoal) {
                JSONObject object = new JSONObject();
                object.put("deviceId", Utility.getDeviceId(activity));
                object.put("type", "GOAL");
                // The "Goal" tag passed here is the from value that onResult later switches on.
                apiClient.start(activity, "browse", progressDialog, "Goal", PurposeTypeListActivity.this, object);
            } else {
                JSONObject object = new JSONObject();
                object.put("deviceId", Utility.getDeviceId(activity));
                object.put("type", "SUPPLEMENT");
                // The "SupplementType" tag pairs with the second case in onResult.
                apiClient.start(activity, "browse", progressDialog, "SupplementType", PurposeTypeListActivity.this, object);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        applyTitleFont();
        // The close icon, the back text and the title itself each finish the activity.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        backClickText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The guard skips the compare badge if the bottom bar views were never bound. The
        // notification badge below is updated without that check.
        if (compareCountText != null) {
            try {
                // The same preference keys are read again on every resume, so the badges show
                // values stored while another screen was in front.
                int count = Prefs.getInt2(activity, "compare_count");
                compareCountText.setText(String.valueOf(count) + "/3");
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

        }

        try {
            int count = Prefs.getInt2(activity, "notificationCount");
            if (count == 0) {
                updateCountText.setVisibility(View.GONE);
            } else {
                String finalCount = "99+";
                if (count < 100)
                    finalCount = String.valueOf(count);
                updateCountText.setText(finalCount);
                updateCountText.setVisibility(View.VISIBLE);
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
            // A new receiver is created on each start, bound to the notification badge view, and
            // paired with the unregister in onStop.
            notificationReceiver = new NotificationBadgeReceiver(activity, updateCountText);
            // On Android 13 and later, the receiver is registered with an explicit export flag;
            // older versions use the two-argument form, which lacks it.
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
            // Balances the registration in onStart; if that registration failed, the exception
            // raised here is logged instead of propagating.
            unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the "UPDATE" receiver registered in setupBottomBar, using the same
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }
}
