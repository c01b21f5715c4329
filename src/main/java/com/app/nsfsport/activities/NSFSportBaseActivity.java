/*
 * Runs the app's main screen: a bottom bar of five tabs (scan, compare, home, updates, starred)
 * swaps one fragment at a time into the frame_fragments container, with a search overlay, badges
 * and short popups around it. Tab state lives in the bar buttons' selected flags. Persistent
 * counts and flags live in Prefs. A pending detail screen is handed over through the AppConfig
 * application object. onCreate binds views before it sets up search and preference defaults, then
 * adds the home fragment and may jump to a tab named by a notification intent. onResume registers
 * the broadcast receivers, refreshes both badges and re-selects Home. A local "UPDATE" broadcast
 * carrying a "Position" extra can switch tabs from elsewhere in the app.
 */
package com.app.nsfsport.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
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
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.announcements.AnnouncementFragment;
import app.announcements.CompareFragment;
import app.announcements.HomeFragment;
import app.announcements.ScanFragment;
import app.announcements.StarredFragment;
import app.listener.NotificationBadgeReceiver;
import app.listener.ResultCallback;
import app.prefs.Prefs;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.nsfsport.R;
import com.app.nsfsport.utils.AppConfig;
import com.app.nsfsport.utils.SearchBarController;
import com.app.nsfsport.utils.Utility;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Besides hosting the tabs, the activity is a ResultCallback: star add/remove outcomes arrive in
 * onResult and become a popup or a dialog, while errors become short toasts.
 */
public class NSFSportBaseActivity extends AppCompatActivity implements ResultCallback {
    /**
     * Created in setUpSearch during onCreate; onBackPressed and every tab switch except scan and
     * updates call resetSearch on it, so it must exist before either can run.
     */
    private SearchBarController searchHelper;
    ExpandableListView searchingList;
    RelativeLayout searchingLayout;
    RelativeLayout progressLayout;
    /**
     * Stays null until the first onResume; the null check there keeps one instance registered with
     * LocalBroadcastManager until onDestroy.
     */
    private UpdateReceiver updateReceiver;
    /**
     * Replaced with a fresh instance on every onResume and unregistered in every onPause, so each
     * register has exactly one matching unregister.
     */
    private NotificationBadgeReceiver notificationReceiver;
    private LinearLayout searchHeader;
    private AutoCompleteTextView searchInput;
    private ImageView searchIcon;
    private ImageView searchCloseIcon;
    private AutoCompleteTextView searchBackInput;
    ImageButton scanButton;
    ImageButton homeButton;
    ImageButton starredButton;
    RelativeLayout compareLayout;
    RelativeLayout updatesLayout;
    TextView compareCountText;
    TextView updateCountText;
    TextView emptyResultsText;
    /**
     * Set to this in onCreate and used wherever a Context or Activity is needed.
     */
    public Activity activity;
    /**
     * Holds the popup shown most recently; showTooltip dismisses it before it builds a new one, so
     * at most one of these popups is on screen at a time.
     */
    lib.tooltip.ToolTipPopup tooltip;
    FragmentManager fragmentManager;
    /**
     * Reassigned on every tab switch, because a FragmentTransaction can be committed only once.
     */
    FragmentTransaction fragmentTransaction;

    /**
     * Acts only when the "FromClass" extra equals "Notification", ignoring case. A
     * "NotificationType" of "Updates", or no type at all, opens the updates tab (3). Any other
     * type, for example "Product", opens the starred tab (4) and returns early.
     */
    private void handleNotificationIntent() {
        if (getIntent().hasExtra("FromClass") && getIntent().getExtras().getString("FromClass").equalsIgnoreCase("Notification")) {
            if (getIntent().hasExtra("NotificationType")) {
                Log.d("Type", getIntent().getExtras().getString("NotificationType").toString());
                if (!getIntent().getExtras().getString("NotificationType").equalsIgnoreCase("Updates")) {
                    selectTab(4);
                    return;
                }
            }
            selectTab(3);
        }
    }

    /**
     * Hands the views bound in initViews to SearchBarController and starts its suggestion
     * listeners; every view passed here must already be bound.
     */
    private void setUpSearch() {
        this.searchHelper = new SearchBarController(this.activity, this.searchInput, this.searchIcon, this.searchCloseIcon, this.activity, this.searchBackInput, true, this.searchingList, this.searchingLayout, this.progressLayout, this.emptyResultsText);
        this.searchHelper.initSuggestionListeners();
    }

    @Override
    public void onResult(Object result, String tag) {
        // Dispatches on the tag string; any tag other than the two star tags is ignored.
        switch (tag) {
            case "starred_added_product":
                // The limit message is matched ignoring case, and it gets a blocking dialog
                // instead of a popup.
                if (((String) result).equalsIgnoreCase("Starred List Exceeds")) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.activity);
                    builder.setMessage("You have reached the maximum number of starred products (30)");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    String message = Prefs.getText(this, "name_product");
                    // The product name is whatever precedes the first "added", trimmed. For "Whey
                    // Mix added to Starred" that gives "Whey Mix", 8 characters, so characters 0
                    // to 8 of the message are set bold.
                    String productName = message.split("added")[0].trim();
                    SpannableString spannableString = new SpannableString(message);
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, productName.length(), 10);
                    showTooltip(spannableString, "star", true);
                }
                break;
            case "starred_remove_product": {
                String message = Prefs.getText(this, "removed_product");
                // Same bolding as for an add, but the split is on "removed". For "Whey Mix removed
                // from Starred" the first 8 characters turn bold, and the icon shows the unstar
                // picture.
                String productName = message.split("removed")[0].trim();
                SpannableString spannableString = new SpannableString(message);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, productName.length(), 10);
                showTooltip(spannableString, "star", false);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onError(String errorMessage) {
        // Every error reported through the callback is shown as a short toast and nothing else.
        Toast.makeText(this.activity, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with ViewPump, so views inflated by this activity go through
        // ViewPump's inflation pipeline before the activity uses them.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    // Shows a short-lived popup above the starred or compare tab; type is "star" or anything else for compare.
    public void showTooltip(SpannableString text, String type, boolean added) {
        // Both anchors are looked up on every call; only the one matching the type is used.
        View starAnchor = findViewById(R.id.view_left_star);
        View compareAnchor = findViewById(R.id.view_left_compare);
        View tooltipView = getLayoutInflater().inflate(R.layout.layout_tool_tip, null);
        ((TextView) tooltipView.findViewById(R.id.tv_text)).setText(text);
        ImageView arrowView = (ImageView) tooltipView.findViewById(R.id.iv_popup_bottom);
        ImageView iconView = (ImageView) tooltipView.findViewById(R.id.iv_icon);
        arrowView.setBackgroundResource(type.equalsIgnoreCase("star") ? R.drawable.popup_star : R.drawable.popup_compare);
        boolean isStar = type.equalsIgnoreCase("star");
        // Icon choice: an add of type "star" gives ic_popup_star, an add of any other type gives
        // ic_popup_compare, and removals give ic_popup_unstar or ic_popup_uncompare in the same
        // way.
        iconView.setBackgroundResource(added ? isStar ? R.drawable.ic_popup_star : R.drawable.ic_popup_compare
                : isStar ? R.drawable.ic_popup_unstar : R.drawable.ic_popup_uncompare);
        // A new Handler is made for each call, so clearing its callbacks affects only this popup's
        // timer, not one left from an earlier popup.
        Handler handler = new Handler();
        tooltipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the popup dismisses whatever tooltip the field holds at tap time, then
                // drops this call's pending timer.
                try {
                    if (NSFSportBaseActivity.this.tooltip != null) {
                        NSFSportBaseActivity.this.tooltip.dismiss();
                    }
                    handler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A popup still showing gives way to the new one.
        if (this.tooltip != null) {
            this.tooltip.dismiss();
        }
        this.tooltip = new lib.tooltip.ToolTipPopup(this);
        this.tooltip.setContentView(tooltipView);
        this.tooltip.setBackgroundColor(Color.TRANSPARENT);
        // Any type other than "star", ignoring case, anchors to the compare tab.
        View anchor = starAnchor;
        if (!type.equalsIgnoreCase("star")) {
            anchor = compareAnchor;
        }
        this.tooltip.setAnchorView(anchor);
        this.tooltip.setPosition(type.equalsIgnoreCase("star") ? 2 : 3);
        this.tooltip.setShowAnimation(1000, 0.3f, 1.0f);
        this.tooltip.setHideAnimation(500, 1.0f, 0.0f);
        this.tooltip.setDismissOnOutsideTouch(true);
        this.tooltip.setOutsideTouchable(false);
        this.tooltip.show();
        // Every dismissal, whether by tap, by timer or by a newer popup replacing this one, clears
        // this handler, so no stale delayed dismissal stays queued.
        this.tooltip.setOnDismissListener(new lib.tooltip.ToolTipPopup.DismissListener() {
            @Override
            public void onDismiss() {
                handler.removeCallbacksAndMessages(null);
            }
        });
        try {
            // Only compare popups refresh the "n/3" label, because only compare changes touch
            // "compare_count".
            if (!type.equalsIgnoreCase("star")) {
                this.compareCountText.setText(String.valueOf(Prefs.getInt2(this.activity, "compare_count")) + "/3");
            }
        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
        // Dismisses this tooltip after 3000 ms. Tapping it first clears this pending callback
        // through the shared handler, so the delayed dismissal does not run again afterwards.
        final lib.tooltip.ToolTipPopup shown = this.tooltip;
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
        }, 3000L);
    }

    /**
     * Each default is written only when its Prefs check reports the key as absent, so counts and
     * strings kept from earlier runs survive. The sort order defaults to "Date".
     */
    private void initPreferences() {
        if (!Prefs.getFlag(this.activity, "compare_count")) {
            Prefs.putInt(this.activity, "compare_count", 0);
        }
        if (!Prefs.hasString(this.activity, "CompareProducts", "")) {
            Prefs.putString(this.activity, "CompareProducts", "");
        }
        if (!Prefs.hasString(this.activity, "UpdatesReadId", "")) {
            Prefs.putString(this.activity, "UpdatesReadId", "");
        }
        if (!Prefs.getFlag(this.activity, "notificationCount")) {
            Prefs.putInt(this.activity, "notificationCount", 0);
        }
        if (!Prefs.getFlag(this.activity, "starredCount")) {
            Prefs.putInt(this.activity, "starredCount", 0);
        }
        if (!Prefs.hasString(this.activity, "sortByCategory", "")) {
            Prefs.putString(this.activity, "sortByCategory", "Date");
        }
        // These three flags are reset to "N" on every creation, whatever a previous session left
        // in them.
        Prefs.putString(this.activity, "HandleResult", "N");
        Prefs.putString(this.activity, "IsFromSorting", "N");
        Prefs.putString(this.activity, "IsFromDetail", "N");
        try {
            // Same badge rule as onResume: 99 shows "99" and 100 shows "99+". An exception here,
            // such as an unbound badge view, is logged and does not stop creation.
            if (Prefs.getInt2(this.activity, "notificationCount") == 0) {
                this.updateCountText.setVisibility(View.GONE);
            } else {
                String countText = "99+";
                int count = Prefs.getInt2(this.activity, "notificationCount");
                if (count < 100) {
                    countText = String.valueOf(count);
                }
                this.updateCountText.setText(countText);
                this.updateCountText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
        // The device token is logged only when Prefs reports that it is stored.
        if (Prefs.hasString(this.activity, "deviceToken", "")) {
            Log.d("Device_Token", Prefs.getText(this.activity, "deviceToken"));
        }
    }

    @Override
    public void onBackPressed() {
        // While the search overlay is visible, Back closes the search instead
        // of leaving the activity.
        if (this.searchingLayout.getVisibility() == View.VISIBLE) {
            this.searchHelper.resetSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.activity = this;
        // The hemp and CBD notice is built on every onCreate, so it also returns whenever the
        // activity is recreated. With setCancelable(false), Back and outside touches cannot close
        // it; only OK does.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.activity, R.style.GreenAlertDialogTheme);
        builder.setMessage("Some governing organizations do not permit use of hemp or CBD. Prior to consuming hemp or CBD products, check with the relevant governing organization regarding use.");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.create().show();
        setContentView(R.layout.activity_nsfsport_base);
        // Views must be bound first, because fonts, search setup and preference defaults all use
        // them. Search must be set up before any selectTab call, because selectTab calls
        // resetSearch.
        initViews();
        setFonts();
        setUpSearch();
        initPreferences();
        // The first fragment is added rather than replaced, because the container starts empty;
        // later tab switches use replace.
        this.fragmentManager = getSupportFragmentManager();
        this.fragmentTransaction = this.fragmentManager.beginTransaction();
        this.fragmentTransaction.add(R.id.frame_fragments, new HomeFragment());
        this.fragmentTransaction.commit();
        // Home starts as the only selected tab, which matches the HomeFragment just added.
        this.scanButton.setSelected(false);
        this.compareLayout.setSelected(false);
        this.updatesLayout.setSelected(false);
        this.starredButton.setSelected(false);
        this.homeButton.setSelected(true);
        ((FrameLayout) findViewById(R.id.frame_fragments)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Utility.hideKeyboard(NSFSportBaseActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                }
            }
        });
        try {
            // Shows the stored compare count out of three; a stored value of 2 reads "2/3".
            this.compareCountText.setText(String.valueOf(Prefs.getInt2(this.activity, "compare_count")) + "/3");
        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
        // Each bottom control passes its fixed index to selectTab.
        this.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NSFSportBaseActivity.this.selectTab(0);
            }
        });
        this.compareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NSFSportBaseActivity.this.selectTab(1);
            }
        });
        this.homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NSFSportBaseActivity.this.selectTab(2);
            }
        });
        this.updatesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NSFSportBaseActivity.this.selectTab(3);
            }
        });
        this.starredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NSFSportBaseActivity.this.selectTab(4);
            }
        });
        // Runs last, so a notification-driven tab choice replaces the default Home selection made
        // above.
        handleNotificationIntent();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Re-enables scan on every pause; onResume disables it again if the scan fragment is still
        // the one shown.
        this.scanButton.setEnabled(true);
        unregisterReceiver(this.notificationReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The "UPDATE" receiver stays registered while paused (see onResume) and goes with the screen.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(this.updateReceiver);
    }

    @Override
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    protected void onResume() {
        super.onResume();
        // Registered once and kept while sub-screens are on top, since they send "UPDATE" here.
        if (this.updateReceiver == null) {
            this.updateReceiver = new UpdateReceiver();
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(this.updateReceiver, new IntentFilter("UPDATE"));
        }
        // A new badge receiver bound to the update-count view is made on each resume, to pair with
        // the unregister in onPause.
        this.notificationReceiver = new NotificationBadgeReceiver(this.activity, this.updateCountText);
        // The flag-taking overload exists from API 33.
        // Older versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Context.RECEIVER_EXPORTED lets broadcasts from outside the app reach this receiver
            // on API 33 and later.
            registerReceiver(this.notificationReceiver, new IntentFilter("NOTIFICATION_SERVICE"), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(this.notificationReceiver, new IntentFilter("NOTIFICATION_SERVICE"));
        }
        // The null check guards against the label not being bound; a read failure from Prefs is
        // logged and swallowed.
        if (this.compareCountText != null) {
            try {
                this.compareCountText.setText(String.valueOf(Prefs.getInt2(this.activity, "compare_count")) + "/3");
            } catch (Exception e) {
                e.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e);
            }
        }
        try {
            // Badge text rule: 0 hides the badge, 5 shows "5" and 150 shows
            // "99+". Anything from 100 up shows "99+".
            int count = Prefs.getInt2(this.activity, "notificationCount");
            if (count == 0) {
                this.updateCountText.setVisibility(View.GONE);
            } else {
                String countText = "99+";
                if (count < 100) {
                    countText = String.valueOf(count);
                }
                this.updateCountText.setText(countText);
                this.updateCountText.setVisibility(View.VISIBLE);
            }
            try {
                // Mirrors selectTab(0), which disables scan while the scan fragment is shown. That
                // state would otherwise be lost, because onPause re-enables the button.
                androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_fragments);
                if (fragment != null) {
                    if (fragment.getClass().getSimpleName().equalsIgnoreCase("ScanFragment")) {
                        this.scanButton.setEnabled(false);
                    } else {
                        this.scanButton.setEnabled(true);
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e2);
            }
        } catch (Exception e3) {
            e3.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e3);
        }
        try {
            // Re-selecting Home on every resume rebuilds HomeFragment and gives it a chance to
            // open a pending detail screen from AppConfig. This is skipped while the search
            // overlay is visible, so an open search is not closed.
            if (this.homeButton.isSelected() && this.searchingLayout.getVisibility() != View.VISIBLE) {
                selectTab(2);
            }
        } catch (Exception e4) {
            e4.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e4);
        }
    }

    /**
     * Lets any part of the app switch tabs by sending a local "UPDATE" broadcast whose extras
     * carry a "Position".
     */
    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bundle.getInt returns 0 when "Position" is absent, which opens the scan tab. A value
            // outside 0 to 4 changes no tab and only hides the search overlay.
            NSFSportBaseActivity.this.selectTab(intent.getExtras().getInt("Position"));
        }
    }

    /**
     * Each cast must match the view type in activity_nsfsport_base, or a ClassCastException stops
     * onCreate.
     */
    private void initViews() {
        this.searchHeader = (LinearLayout) findViewById(R.id.ll_search_header);
        this.searchInput = (AutoCompleteTextView) findViewById(R.id.edt_search);
        this.searchIcon = (ImageView) findViewById(R.id.iv_search);
        this.searchCloseIcon = (ImageView) findViewById(R.id.iv_search_close);
        this.searchBackInput = (AutoCompleteTextView) findViewById(R.id.edt_search_back);
        this.scanButton = (ImageButton) findViewById(R.id.bottom_scan);
        this.compareLayout = (RelativeLayout) findViewById(R.id.bottom_compare);
        this.homeButton = (ImageButton) findViewById(R.id.bottom_home);
        this.updatesLayout = (RelativeLayout) findViewById(R.id.bottom_updates);
        this.starredButton = (ImageButton) findViewById(R.id.bottom_starred);
        this.compareCountText = (TextView) findViewById(R.id.bottom_comapre_count);
        this.updateCountText = (TextView) findViewById(R.id.bottom_update_count);
        this.searchingList = (ExpandableListView) findViewById(R.id.exp_searching);
        this.searchingLayout = (RelativeLayout) findViewById(R.id.layout_searching);
        this.progressLayout = (RelativeLayout) findViewById(R.id.layout_progress);
        this.emptyResultsText = (TextView) findViewById(R.id.tv_empty_results);
        RelativeLayout backgroundLayout = (RelativeLayout) findViewById(R.id.layout_background);
    }

    private void setFonts() {
        // Loads the italic Roboto face from assets for the search field; Typeface.createFromAsset
        // throws if the asset cannot be found.
        this.searchInput.setTypeface(Typeface.createFromAsset(this.activity.getAssets(), "Font/Roboto-LightItalic.ttf"));
    }

    // Tabs: 0 scan, 1 compare, 2 home, 3 updates, 4 starred.
    public void selectTab(int i) {
        // Every branch leaves exactly one of the five bar controls selected and sets scan's
        // enabled flag, so the bar always matches the fragment shown.
        if (i == 0) {
            try {
                this.compareLayout.setSelected(false);
                this.homeButton.setSelected(false);
                this.updatesLayout.setSelected(false);
                this.starredButton.setSelected(false);
                this.scanButton.setSelected(true);
                // Scan is the only tab that disables its own button, so tapping it again cannot
                // rebuild the scan fragment.
                this.scanButton.setEnabled(false);
                this.fragmentTransaction = this.fragmentManager.beginTransaction();
                // The container's child views are cleared before the replace; a failure here is
                // logged and the replace still runs.
                try {
                    ((FrameLayout) findViewById(R.id.frame_fragments)).removeAllViewsInLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                }
                this.fragmentTransaction.replace(R.id.frame_fragments, new ScanFragment());
                // commitAllowingStateLoss lets the switch go through even after state has been
                // saved, as can happen when a broadcast arrives.
                this.fragmentTransaction.commitAllowingStateLoss();
                ((AppConfig) getApplication()).setRefreshing(false);
                // Scan and updates hide the search header; compare, home and starred show it and
                // reset the search.
                this.searchHeader.setVisibility(View.GONE);
            } catch (Exception e2) {
                e2.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e2);
            }
        } else if (i == 1) {
            try {
                this.scanButton.setSelected(false);
                this.homeButton.setSelected(false);
                this.updatesLayout.setSelected(false);
                this.starredButton.setSelected(false);
                this.compareLayout.setSelected(true);
                this.scanButton.setEnabled(true);
                this.fragmentTransaction = this.fragmentManager.beginTransaction();
                try {
                    ((FrameLayout) findViewById(R.id.frame_fragments)).removeAllViewsInLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                }
                this.fragmentTransaction.replace(R.id.frame_fragments, new CompareFragment());
                this.fragmentTransaction.commitAllowingStateLoss();
                this.searchHeader.setVisibility(View.VISIBLE);
                this.searchHelper.resetSearch();
                ((AppConfig) getApplication()).setRefreshing(false);
            } catch (Exception e2) {
                e2.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e2);
            }
        } else if (i == 2) {
            try {
                this.scanButton.setSelected(false);
                this.compareLayout.setSelected(false);
                this.updatesLayout.setSelected(false);
                this.starredButton.setSelected(false);
                this.homeButton.setSelected(true);
                this.scanButton.setEnabled(true);
                this.fragmentTransaction = this.fragmentManager.beginTransaction();
                try {
                    ((FrameLayout) findViewById(R.id.frame_fragments)).removeAllViewsInLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                }
                this.fragmentTransaction.replace(R.id.frame_fragments, new HomeFragment());
                this.fragmentTransaction.commitAllowingStateLoss();
                this.searchHeader.setVisibility(View.VISIBLE);
                this.searchHelper.resetSearch();
                // A pending navigation runs only when AppConfig holds a category and is not
                // refreshing, so it fires on the Home re-selection that onResume performs.
                AppConfig appConfig = (AppConfig) getApplication();
                String category = appConfig.getCategory();
                boolean isRefreshing = appConfig.isRefreshing();
                if (category != null && !isRefreshing) {
                    // The category is cleared before any activity starts, so each pending
                    // navigation fires once; an unknown category is simply dropped.
                    appConfig.setCategory(null);
                    if ("ProductDetailsScreen".equals(category)) {
                        System.out.println("Global Mod Seq: " + appConfig.getSelectedPosition());
                        Intent intent = new Intent(this, ProductDetailsActivity.class);
                        intent.putExtra("modSeq", appConfig.getSelectedPosition());
                        startActivity(intent);
                    }
                    if ("BrandDetailsScreen".equals(category)) {
                        Intent intent = new Intent(this, BrandDetailActivity.class);
                        intent.putExtra("Title", appConfig.getQueryText());
                        startActivity(intent);
                    }
                    // Both list-level categories open PurposeTypeProductsActivity with the same
                    // "Value" and "subValue" extras, taken from AppConfig.
                    if ("PurposeGoalListLevel2".equals(category)) {
                        Intent intent = new Intent(this, PurposeTypeProductsActivity.class);
                        intent.putExtra("Value", appConfig.getListTitle());
                        intent.putExtra("subValue", appConfig.getSubValue());
                        startActivity(intent);
                    }
                    if ("SupplementTypeListLevel2".equals(category)) {
                        Intent intent = new Intent(this, PurposeTypeProductsActivity.class);
                        intent.putExtra("Value", appConfig.getListTitle());
                        intent.putExtra("subValue", appConfig.getSubValue());
                        startActivity(intent);
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e2);
            }
        } else if (i == 3) {
            try {
                // The updates branch swaps the fragment first and only then moves the selection,
                // unlike the other branches; the visible result is the same.
                this.fragmentTransaction = this.fragmentManager.beginTransaction();
                try {
                    ((FrameLayout) findViewById(R.id.frame_fragments)).removeAllViewsInLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                }
                this.fragmentTransaction.replace(R.id.frame_fragments, new AnnouncementFragment());
                this.fragmentTransaction.commitAllowingStateLoss();
                this.homeButton.setSelected(false);
                this.scanButton.setSelected(false);
                this.compareLayout.setSelected(false);
                this.starredButton.setSelected(false);
                this.updatesLayout.setSelected(true);
                this.scanButton.setEnabled(true);
                this.searchHeader.setVisibility(View.GONE);
                // Opening updates counts as reading them: the badge is hidden and the stored count
                // returns to 0, so the next resume keeps it hidden.
                this.updateCountText.setVisibility(View.GONE);
                Prefs.putInt(this.activity, "notificationCount", 0);
                ((AppConfig) getApplication()).setRefreshing(false);
            } catch (Exception e2) {
                e2.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e2);
            }
        } else if (i == 4) {
            try {
                // The sort order falls back to "Date" when arriving from another fragment.
                // Re-selecting starred keeps the chosen sort, and so does an empty container.
                androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_fragments);
                if (fragment != null && !fragment.getClass().getSimpleName().equalsIgnoreCase("StarredFragment")) {
                    Prefs.putString(this.activity, "sortByCategory", "Date");
                }
                this.fragmentTransaction = this.fragmentManager.beginTransaction();
                try {
                    ((FrameLayout) findViewById(R.id.frame_fragments)).removeAllViewsInLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                    com.crashlytics.android.Crashlytics.logException(e);
                }
                this.fragmentTransaction.replace(R.id.frame_fragments, new StarredFragment());
                this.fragmentTransaction.commitAllowingStateLoss();
                this.scanButton.setSelected(false);
                this.compareLayout.setSelected(false);
                this.homeButton.setSelected(false);
                this.updatesLayout.setSelected(false);
                this.starredButton.setSelected(true);
                this.scanButton.setEnabled(true);
                this.searchHeader.setVisibility(View.VISIBLE);
                this.searchHelper.resetSearch();
                ((AppConfig) getApplication()).setRefreshing(false);
            } catch (Exception e2) {
                e2.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e2);
            }
        }
        // Runs for any index, including values outside 0 to 4, so every tab change closes the
        // search overlay.
        this.searchingLayout.setVisibility(View.GONE);
    }

    /**
     * Writes the count as "n/3" without storing it; for example, 3 shows "3/3". Callers keep
     * "compare_count" in Prefs themselves, and a failure is logged rather than thrown.
     */
    public void updateCompareCount(int count) {
        try {
            this.compareCountText.setText(String.valueOf(count) + "/3");
        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }
}
