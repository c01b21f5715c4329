/*
 * Exercises the main screen: which fragment each bottom tab shows, the compare and updates badges
 * fed from prefs and broadcasts, the start-up notice, the Home tiles, and the bottom bar of
 * sub-screens, which closes them and switches the tab on the main screen. main always points at
 * the latest screen built by start, and opened rebuilds the screen named in the next started
 * intent, so navigation follows real intents. requests counts server hits by path, which lets
 * tests prove that something happened exactly once.
 */
package com.app.nsfsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.nsfsport.activities.BrandDetailActivity;
import com.app.nsfsport.activities.BrandListActivity;
import com.app.nsfsport.activities.NSFSportBaseActivity;
import com.app.nsfsport.activities.PurposeTypeListActivity;
import com.app.nsfsport.activities.RecentlyAddedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.Prefs;

/** The main screen's tabs and badges, the hemp/CBD notice, the Home tiles, the sub-screens' bar. */
public class MainScreenTest extends ListingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private NSFSportBaseActivity main;

	/**
	 * Each call replaces main, so the helpers below always act on the most recently built
	 * instance.
	 */
	private ActivityController<NSFSportBaseActivity> start(Intent intent) {
		ActivityController<NSFSportBaseActivity> c = Robolectric.buildActivity(NSFSportBaseActivity.class, intent).setup();
		main = c.get();
		return c;
	}

	private void tap(Activity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		// A condition that is already true still makes waitFor drain queued tasks and replies; it
		// is used here only for that.
		waitFor(() -> true);
	}

	private String shown() {
		// Reads whatever fragment currently fills the frame container; tests compare its simple
		// class name.
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.frame_fragments);
		return f.getClass().getSimpleName();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Counts every logged request with exactly this path, not just the last one.
	 */
	private int requests(String path) {
		int n = 0;
		for (listings.ListingsServer.Request r : server.received())
			n += r.path.equals(path) ? 1 : 0;
		return n;
	}

	private ActivityController<? extends Activity> opened() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			// An intent naming a class that cannot be loaded fails the test instead of throwing a
			// checked exception.
			throw new AssertionError(e);
		}
	}

	private Activity next() {
		return opened().get();
	}

	@Test
	public void tabsShowTheirScreensAndTheBadgesReadTheCounts() throws Exception {
		// The compare badge shows the count over three, so 2 must read 2/3.
		Prefs.putInt(app, "compare_count", 2);
		Prefs.putString(app, "CompareProducts", "11,12");
		Prefs.putInt(app, "notificationCount", 5);
		start(null);
		assertEquals("HomeFragment", shown());
		assertEquals("2/3", text(main, R.id.bottom_comapre_count));
		assertEquals("5", text(main, R.id.bottom_update_count));

		tap(main, R.id.bottom_scan);
		assertEquals("ScanFragment", shown());
		// The current tab's button is disabled, so it cannot be tapped again while shown.
		assertFalse(main.findViewById(R.id.bottom_scan).isEnabled());
		tap(main, R.id.bottom_compare);
		assertEquals("CompareFragment", shown());
		assertTrue(main.findViewById(R.id.bottom_scan).isEnabled());
		tap(main, R.id.bottom_updates);
		assertEquals("AnnouncementFragment", shown());
		// Opening Updates hides its badge and resets the stored count to zero.
		assertEquals(View.GONE, main.findViewById(R.id.bottom_update_count).getVisibility());
		assertEquals(0, Prefs.getInt2(app, "notificationCount"));
		// A different sort value is written first, so the check below proves Starred resets it to
		// Date.
		Prefs.putString(app, "sortByCategory", "Name");
		tap(main, R.id.bottom_starred);
		assertEquals("StarredFragment", shown());
		assertEquals("Date", Prefs.getText(app, "sortByCategory"));
		// Starred fetches its list from the server as it opens.
		waitFor(() -> server.last("starred/getlist") != null);
		tap(main, R.id.bottom_home);
		assertEquals("HomeFragment", shown());
	}

	@Test
	public void theHempNoticeShowsOnEachStartAndOnlyOkClosesIt() throws Exception {
		// Two separate starts: the notice is not remembered between them.
		for (int i = 0; i < 2; i++) {
			start(null);
			Dialog notice = ShadowDialog.getLatestDialog();
			assertTrue(notice.isShowing());
			assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString()
					.startsWith("Some governing organizations do not permit use of hemp or CBD."));
			// Back leaves the notice showing; only the positive button closes it.
			notice.onBackPressed();
			assertTrue(notice.isShowing());
			((androidx.appcompat.app.AlertDialog) notice).getButton(Dialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> !notice.isShowing());
		}
	}

	@Test
	public void homeTilesOpenTheFourLists() throws Exception {
		start(null);
		tap(main, R.id.rl_purpose);
		Intent goal = shadowOf(app).getNextStartedActivity();
		assertEquals(PurposeTypeListActivity.class.getName(), goal.getComponent().getClassName());
		// Both list tiles open the same activity and differ only in their Title extra.
		assertEquals("Purpose / Goal", goal.getStringExtra("Title"));
		tap(main, R.id.rl_supplement);
		Intent type = shadowOf(app).getNextStartedActivity();
		assertEquals(PurposeTypeListActivity.class.getName(), type.getComponent().getClassName());
		assertEquals("Supplement Type", type.getStringExtra("Title"));
		tap(main, R.id.rl_product_header);
		// The products tile opens the recently added list.
		assertEquals(RecentlyAddedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		tap(main, R.id.rl_brand);
		Activity brands = next();
		assertTrue(brands instanceof BrandListActivity);
		waitFor(() -> server.last("browse") != null);
		assertEquals("BRAND", server.last("browse").get("type"));
	}

	@Test
	public void theBarOfASubScreenClosesItAndShowsThatTabOnTheMainScreen() throws Exception {
		ActivityController<NSFSportBaseActivity> c = start(null);
		tap(main, R.id.rl_brand);
		ActivityController<? extends Activity> brandsScreen = opened();
		Activity brands = brandsScreen.get();
		RecyclerView list = brands.findViewById(R.id.rlv_brand_list);
		waitFor(() -> list.getAdapter().getItemCount() > 0);
		// The list needs a measure and layout pass before it has child views to click; 480 by 2000
		// is enough for the first row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		list.getChildAt(0).performClick();
		ActivityController<? extends Activity> brandScreen = opened();
		Activity brand = brandScreen.get();
		assertTrue(brand instanceof BrandDetailActivity);
		waitFor(() -> server.last("brand/getinfo") != null);

		// Compare in the detail screen's bar must close both sub-screens and select Compare on the
		// main screen, which stays open.
		tap(brand, R.id.bottom_compare);
		assertTrue(brand.isFinishing());
		assertTrue(brands.isFinishing());
		assertEquals("CompareFragment", shown());
		assertTrue(main.findViewById(R.id.bottom_compare).isSelected());
		assertFalse(main.isFinishing());

		// Once destroyed, none of the three screens listens for the bar any more.
		brandScreen.pause().stop().destroy();
		brandsScreen.pause().stop().destroy();
		c.pause().stop().destroy();
		// false from sendBroadcast means no receiver is left registered for this action.
		assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("UPDATE")));
	}

	@Test
	public void theUpdatesBadgeIsHiddenAtZeroAndReads99PlusFrom100() throws Exception {
		start(null);
		TextView badge = main.findViewById(R.id.bottom_update_count);
		// No count is stored at start, so the badge is hidden.
		assertEquals(View.GONE, badge.getVisibility());
		Prefs.putInt(app, "notificationCount", 99);
		// The badge re-reads the pref on each of these broadcasts.
		app.sendBroadcast(new Intent("NOTIFICATION_SERVICE"));
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("99", badge.getText().toString());
		// Up to 99 the number is shown as is; from 100 it reads 99+.
		Prefs.putInt(app, "notificationCount", 100);
		app.sendBroadcast(new Intent("NOTIFICATION_SERVICE"));
		waitFor(() -> "99+".equals(badge.getText().toString()));
		Prefs.putInt(app, "notificationCount", 0);
		app.sendBroadcast(new Intent("NOTIFICATION_SERVICE"));
		waitFor(() -> badge.getVisibility() == View.GONE);
	}

	@Test
	public void aNotificationOpensTheUpdatesTabOrForAnyOtherTypeTheStarredTab() throws Exception {
		// Updates opens the updates tab; any other NotificationType, Starred here, opens the
		// starred tab.
		Intent intent = new Intent(app, NSFSportBaseActivity.class).putExtra("FromClass", "Notification");
		start(new Intent(intent).putExtra("NotificationType", "Updates"));
		assertEquals("AnnouncementFragment", shown());
		start(new Intent(intent).putExtra("NotificationType", "Starred"));
		assertEquals("StarredFragment", shown());
	}

	@Test
	public void backClosesTheSearchOverlayBeforeTheScreen() throws Exception {
		start(null);
		View overlay = main.findViewById(R.id.layout_searching);
		((TextView) main.findViewById(R.id.edt_search)).setText("w");
		// Typing a single character is enough to show the search overlay.
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// The first Back only closes the overlay, and the second finishes the screen.
		main.onBackPressed();
		assertEquals(View.GONE, overlay.getVisibility());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aTabChosenInASubScreenSwitchesOnceAfterManyReturns() throws Exception {
		ActivityController<NSFSportBaseActivity> c = start(null);
		// Two return cycles come before the sub-screen. The single request asserted below shows
		// that they add no extra handling of the chosen tab.
		c.pause().stop().restart().start().resume();
		c.pause().stop().restart().start().resume();
		tap(main, R.id.rl_brand);
		Activity brands = next();
		// main is stopped while the sub-screen picks a tab, as it would be in the background.
		c.pause().stop();
		tap(brands, R.id.bottom_updates);
		c.restart().start().resume();
		waitFor(() -> requests("notification/announcements") > 0);
		// Extra time lets any second switch happen before the requests are counted.
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals("AnnouncementFragment", shown());
		assertEquals(1, requests("notification/announcements"));
	}

	@Test
	public void homeReopensTheSubScreenLeftForAnotherTabOnceButNotAfterHomeInItsBar() throws Exception {
		start(null);
		Activity brand = Robolectric.buildActivity(BrandDetailActivity.class,
				new Intent(app, BrandDetailActivity.class).putExtra("Title", "Apex Nutrition")).setup().get();
		waitFor(() -> server.last("brand/getinfo") != null);
		// Scan chosen in a sub-screen switches the main screen to Scan.
		tap(brand, R.id.bottom_scan);
		assertEquals("ScanFragment", shown());
		// Home then reopens that sub-screen once, with the same Title extra.
		tap(main, R.id.bottom_home);
		Intent again = shadowOf(app).getNextStartedActivity();
		assertEquals(BrandDetailActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("Apex Nutrition", again.getStringExtra("Title"));
		// A second Home starts nothing, so the sub-screen is reopened only once.
		tap(main, R.id.bottom_home);
		assertNull(shadowOf(app).getNextStartedActivity());

		brand = Robolectric.buildActivity(BrandDetailActivity.class, again).setup().get();
		waitFor(() -> true);
		// Home in the sub-screen's own bar shows Home on the main screen and drops the screen to
		// reopen, as the empty queue below confirms.
		tap(brand, R.id.bottom_home);
		assertEquals("HomeFragment", shown());
		tap(main, R.id.bottom_scan);
		tap(main, R.id.bottom_home);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
