/*
 * Checks how FirebaseMessageService turns a data message into a notification and an unread badge,
 * which tab the notification's tap opens, and how a new push token is stored and sent. deliver
 * hands a bundle straight to onMessageReceived and returns the tap intent of the one notification
 * left; tab starts NSFSportBaseActivity with that intent and reports the fragment it shows. The
 * token test reads back the savedeviceinfo request recorded by the server of ListingsTest.
 */
package com.app.nsfsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.nsfsport.activities.NSFSportBaseActivity;
import com.app.nsfsport.fcm.FirebaseMessageService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.announcements.AnnouncementFragment;
import app.announcements.StarredFragment;
import app.prefs.Prefs;

/** Push message and push token: Google's push service is played by calling the service directly. */
public class PushMessageTest extends ListingsTest {

	/**
	 * JUnit makes a new test object for each test, so every test gets its own freshly created
	 * service.
	 */
	private final FirebaseMessageService service = Robolectric.buildService(FirebaseMessageService.class).create().get();

	/** Delivers a data message (key, value, ...) and returns the intent its notification opens on a tap. */
	private Intent deliver(String... data) {
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Earlier notifications are cleared, so the one read back at index 0 is always this
		// message's.
		manager.cancelAll();
		Bundle bundle = new Bundle();
		// Arguments are read as key, value pairs; an odd count makes data[i + 1] run past the end
		// and throw.
		for (int i = 0; i < data.length; i += 2)
			bundle.putString(data[i], data[i + 1]);
		service.onMessageReceived(new RemoteMessage(bundle));
		// Messages arrive at different times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The content intent is a PendingIntent; its shadow gives back the Intent it was made
		// from.
		return shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
	}

	private static Class<?> tab(Intent tap) {
		AppCompatActivity main = Robolectric.buildActivity(NSFSportBaseActivity.class, tap).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment in frame_fragments after setup and an idle is the tab the tap selected.
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_fragments).getClass();
	}

	@Test
	public void pushMessageRaisesTheBadgeAndItsTapOpensTheUpdatesTab() throws Exception {
		// The main screen is opened before the message, so the badge has to update on a screen
		// that is already showing.
		Activity main = Robolectric.buildActivity(NSFSportBaseActivity.class).setup().get();
		TextView badge = main.findViewById(R.id.bottom_update_count);
		assertEquals(View.GONE, badge.getVisibility());

		Intent tap = deliver("title", "T", "body", "B", "type", "Updates");
		Notification posted = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("T", shadowOf(posted).getContentTitle());
		assertEquals("B", shadowOf(posted).getContentText());
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		assertEquals(NSFSportBaseActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("Notification", tap.getStringExtra("FromClass"));
		assertEquals("Updates", tap.getStringExtra("NotificationType"));
		assertEquals(AnnouncementFragment.class, tab(tap));
		// Opening from the notification resets the stored unread count to zero.
		assertEquals(0, Prefs.getInt2(main, "notificationCount"));
	}

	@Test
	public void otherTypesOpenTheStarredTabAndAMessageWithoutTypeTheUpdatesTab() throws Exception {
		assertEquals(StarredFragment.class, tab(deliver("title", "T", "body", "B", "type", "Starred")));
		// A payload without "type" keeps the "Updates" default instead of a null extra.
		Intent tap = deliver("title", "T", "body", "B");
		assertEquals("Updates", tap.getStringExtra("NotificationType"));
		assertEquals(AnnouncementFragment.class, tab(tap));
	}

	@Test
	public void newTokenIsStoredAndSentWithTheDevice() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		service.onNewToken("from-google");
		// The token is sent asynchronously; the wait ends once the server has a savedeviceinfo
		// request.
		waitFor(() -> server.last("savedeviceinfo") != null);
		// The expected token is the one FirebaseInstanceId returns, not the string given to
		// onNewToken, and it must not be empty.
		String token = FirebaseInstanceId.getInstance().getToken();
		assertFalse(token.isEmpty());
		assertEquals(token, Prefs.getText(service, "deviceToken"));
		assertEquals(token, server.last("savedeviceinfo").get("deviceToken"));
		// deviceId is the ANDROID_ID set at the start of the test.
		assertEquals("device-1", server.last("savedeviceinfo").get("deviceId"));
		assertEquals("Android", server.last("savedeviceinfo").get("deviceType"));
	}
}
