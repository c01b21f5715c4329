package app.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.prefs.Prefs;

/**
 * Every broadcast refreshes the badge from the stored "notificationCount". The intent's contents
 * are ignored.
 */
public class NotificationBadgeReceiver extends BroadcastReceiver {
    public Context context;
    public TextView badge;

    public NotificationBadgeReceiver(Context context, TextView badge) {
        this.context = context;
        this.badge = badge;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // A count of 0 hides the badge, 1-99 is shown as the number and 100 or more as "99+",
            // as on the screens. Uses the constructor's context, not the one passed in.
            if (Prefs.getInt2(this.context, "notificationCount") == 0) {
                badge.setVisibility(View.GONE);
            } else {
                int count = Prefs.getInt2(this.context, "notificationCount");
                badge.setText(count < 100 ? String.valueOf(count) : "99+");
                badge.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
