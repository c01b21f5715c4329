/*
 * Turns incoming Firebase data messages into system notifications and reports refreshed push
 * tokens to the server. onMessageReceived reads title, body and type from the data map and hands
 * them to showNotification. showNotification builds a notification that opens NSFSportBaseActivity
 * with the type as an extra, then raises the stored "notificationCount" and sends a
 * "NOTIFICATION_SERVICE" broadcast. onNewToken stores the current token under "deviceToken" and
 * posts it with the device id through ServerCaller. Errors are caught, printed and logged to
 * Crashlytics rather than rethrown.
 */
package com.app.nsfsport.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.prefs.Prefs;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.NSFSportBaseActivity;
import com.app.nsfsport.utils.ServerCaller;
import com.app.nsfsport.utils.Utility;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class FirebaseMessageService extends FirebaseMessagingService {

    NotificationManager notificationManager = null;
    Notification notification;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try{
            Log.d("Notificaton", remoteMessage.getData().toString());
            Map<String, String> data = remoteMessage.getData();
            String type = "Updates";
            // Map.get returns null for a missing key; type then keeps "Updates", as it does when the
            // lookup itself throws.
            try{if (data.get("type") != null) type = data.get("type");} catch (Exception e){e.printStackTrace();}
            // A missing "body" or "title" key passes null straight to the notification builder.
            showNotification(data.get("body"), data.get("title"), type);
        }
        catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        try {
            // The token that is stored and sent is the one FirebaseInstanceId reports now; the
            // refreshedToken argument is not read.
            String token = FirebaseInstanceId.getInstance().getToken();
            // Saved before the request is built, so the local copy survives a failure in the inner
            // try.
            Prefs.putString(getApplicationContext(), "deviceToken", token);
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("deviceId", Utility.getDeviceId(getApplicationContext()));
                jObj.put("deviceToken", token);
                jObj.put("deviceType", "Android");

                // Failures here are only printed, not sent to Crashlytics, and the log line below
                // still runs.
                new ServerCaller().start(getApplicationContext(), "savedeviceinfo", null, "save_device_info", null, jObj);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("Token", "FCM Token received");
        }
        catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    private void showNotification(String message, String title, String type){
        try {
            long when = System.currentTimeMillis();
            // Fetched once and kept in the field for later messages handled by this service
            // instance.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setAutoCancel(true);
            builder.setTicker(String.valueOf(when));
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setSmallIcon(R.drawable.notify_icon);
            builder.setSound(notificationSound);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setColor(Color.parseColor("#02508c"));
            Intent intent = new Intent(getApplicationContext(), NSFSportBaseActivity.class);
            intent.putExtra("FromClass", "Notification");
            intent.putExtra("NotificationType", type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Its time is the request code, so each message gets its own PendingIntent; with one
            // code a later message would get an earlier one's back, with that one's type.
            PendingIntent pending = PendingIntent.getActivity(this, (int) when, intent, 0);
            builder.setContentIntent(pending);
            builder.setOngoing(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.build();
            }
            notification = builder.getNotification();
            Random generator = new Random();
            // A random id keeps each message as its own entry; reusing an id would replace the
            // earlier notification.
            notificationManager.notify(generator.nextInt(), notification);
        }
        catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        try{
            // Runs in its own try, so the count rises and the broadcast goes out even when posting
            // the notification failed. BottomNavController sets this count back to 0 when the
            // updates tab is tapped.
            int notificationCount = Prefs.getInt2(getApplicationContext(), "notificationCount");
            Prefs.putInt(getApplicationContext(), "notificationCount", ++notificationCount);
            sendBroadcast(new Intent("NOTIFICATION_SERVICE"));
        }
        catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
