/*
 * Drives a five-button bottom bar through one shared click listener. The listener marks the tapped
 * view selected and the rest unselected, and sets the "HandleResult" pref to "N". It then sends a
 * local "UPDATE" broadcast whose "Position" extra runs from 0 for scan to 4 for starred, and
 * finishes the host activity. The constructor only stores references, so setupListeners must be
 * called before taps do anything. Home, updates and starred also change app state or prefs.
 */
package com.app.nsfsport.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.prefs.Prefs;

import com.app.nsfsport.R;

public class BottomNavController {
    /**
     * Used for prefs, the broadcast manager, the AppConfig cast and the final finish call.
     */
    private Activity activity;
    private ImageButton scanButton;
    private RelativeLayout compareLayout;
    private ImageButton homeButton;
    private RelativeLayout updatesLayout;
    private ImageButton starredButton;
    private TextView badgeView;

    public BottomNavController(Activity activity, ImageButton scanBtn, RelativeLayout compareLayout,
                               ImageButton homeBtn, RelativeLayout updatesLayout, ImageButton starBtn,
                               TextView badgeView) {
        this.activity = activity;
        this.scanButton = scanBtn;
        this.compareLayout = compareLayout;
        this.homeButton = homeBtn;
        this.updatesLayout = updatesLayout;
        this.starredButton = starBtn;
        this.badgeView = badgeView;
    }

    public void setupListeners() {
        // One listener serves all five views and tells them apart by view id, so each must carry
        // its bottom_* id from the layout.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // LocalBroadcastManager delivers only to receivers registered in this app's
                // process.
                androidx.localbroadcastmanager.content.LocalBroadcastManager bManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity);
                Intent intent = new Intent("UPDATE");
                switch (v.getId()) {
                    case R.id.bottom_scan:
                        Prefs.putString(activity, "HandleResult", "N");
                        intent.putExtra("Position", 0);
                        scanButton.setSelected(true);
                        compareLayout.setSelected(false);
                        homeButton.setSelected(false);
                        updatesLayout.setSelected(false);
                        starredButton.setSelected(false);
                        bManager.sendBroadcast(intent);
                        break;
                    case R.id.bottom_compare:
                        Prefs.putString(activity, "HandleResult", "N");
                        intent.putExtra("Position", 1);
                        scanButton.setSelected(false);
                        compareLayout.setSelected(true);
                        homeButton.setSelected(false);
                        updatesLayout.setSelected(false);
                        starredButton.setSelected(false);
                        bManager.sendBroadcast(intent);
                        break;
                    case R.id.bottom_home:
                        Prefs.putString(activity, "HandleResult", "N");
                        intent.putExtra("Position", 2);
                        scanButton.setSelected(false);
                        compareLayout.setSelected(false);
                        homeButton.setSelected(true);
                        updatesLayout.setSelected(false);
                        starredButton.setSelected(false);
                        bManager.sendBroadcast(intent);
                        ((AppConfig) activity.getApplication()).incrementPending(1);
                        break;
                    case R.id.bottom_updates:
                        Prefs.putString(activity, "HandleResult", "N");
                        intent.putExtra("Position", 3);
                        scanButton.setSelected(false);
                        compareLayout.setSelected(false);
                        homeButton.setSelected(false);
                        updatesLayout.setSelected(true);
                        starredButton.setSelected(false);
                        // Hides the badge and zeroes the count that FirebaseMessageService raises
                        // for each message.
                        badgeView.setVisibility(View.GONE);
                        Prefs.putInt(activity, "notificationCount", 0);
                        bManager.sendBroadcast(intent);
                        break;
                    case R.id.bottom_starred:
                        Prefs.putString(activity, "HandleResult", "N");
                        intent.putExtra("Position", 4);
                        // Opening starred also resets the sort pref to "Date".
                        Prefs.putString(activity, "sortByCategory", "Date");
                        scanButton.setSelected(false);
                        compareLayout.setSelected(false);
                        homeButton.setSelected(false);
                        updatesLayout.setSelected(false);
                        starredButton.setSelected(true);
                        bManager.sendBroadcast(intent);
                        break;
                    default:
                        // An unknown id returns before finish, leaving the activity open with
                        // nothing broadcast.
                        return;
                }
                // Runs right after the broadcast is queued. The local broadcast reaches its
                // receivers later, on the main thread.
                activity.finish();
            }
        };
        // setOnClickListener also makes the two RelativeLayouts clickable, so taps anywhere on
        // them reach the listener.
        scanButton.setOnClickListener(listener);
        compareLayout.setOnClickListener(listener);
        homeButton.setOnClickListener(listener);
        updatesLayout.setOnClickListener(listener);
        starredButton.setOnClickListener(listener);
    }
}
