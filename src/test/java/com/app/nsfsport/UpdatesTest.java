/*
 * Drives NSFSportBaseActivity under Robolectric through its Updates and Starred tabs against the
 * ListingsTest server, checking rows, search filtering, popups and the notification requests sent.
 * Each test builds a fresh activity through openTab and reads state back through small helpers.
 * count gives adapter sizes, laidOut, row and titleAt give the rows actually bound after a forced
 * layout, popup gives the newest window and nextActivity gives started intents. Replies are
 * awaited either by waitFor on a visible effect or by answered, which depends on requests running
 * one after another on AsyncTask's serial executor.
 */
package com.app.nsfsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.nsfsport.activities.NSFSportBaseActivity;
import com.app.nsfsport.activities.ProductDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.prefs.Prefs;

/** The Updates tab (announcements, research papers, about) and the notification options. */
public class UpdatesTest extends ListingsTest {

	/**
	 * Set by openTab, and every helper reads views from it, so openTab must run first in each
	 * test.
	 */
	private NSFSportBaseActivity activity;

	private void openTab(int button) {
		activity = Robolectric.buildActivity(NSFSportBaseActivity.class).setup().get();
		activity.findViewById(button).performClick();
		// Runs whatever the click posted to the main looper, so the tab's views exist before the
		// test looks for them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void openUpdates() throws InterruptedException {
		openTab(R.id.bottom_updates);
		// The announcement adapter has rows only after the server answers, so this waits for at
		// least one.
		waitFor(() -> count(R.id.rv_announcement) > 0);
	}

	/** Requests run one after another on AsyncTask's serial executor: wait until every queued one has answered. */
	private void answered() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The countdown runs only after every task queued before it has finished. Work that a
		// reply's callback queues later is not covered, so a caller that needs it must call
		// answered again.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		waitFor(() -> done.getCount() == 0);
	}

	private int count(int list) {
		RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(list)).getAdapter();
		// A list with no adapter yet counts as empty instead of failing.
		return adapter == null ? 0 : adapter.getItemCount();
	}

	private RecyclerView laidOut(int list) {
		RecyclerView rv = activity.findViewById(list);
		// Measures and lays out the list at a fixed 1000 by 5000 px so RecyclerView binds rows
		// into child views. Without this, getChildCount stays 0 and row and titleAt find nothing.
		// Only rows that fit in 5000 px exist as children.
		rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1000, 5000);
		return rv;
	}

	/** The row of a list whose tv_title shows title. */
	private View row(int list, String title) {
		RecyclerView rv = laidOut(list);
		// Child index equals adapter position because layout starts at the top with no scroll.
		// Returns null when no bound row matches, so a caller's findViewById on the result throws
		// NullPointerException.
		for (int i = 0; i < rv.getChildCount(); i++)
			if (text(rv.getChildAt(i), R.id.tv_title).equals(title)) return rv.getChildAt(i);
		return null;
	}

	private String titleAt(int list, int position) {
		return text(laidOut(list).getChildAt(position), R.id.tv_title);
	}

	private static String text(View root, int id) {
		// Throws if root has no TextView with that id, so a wrong id fails the test instead of
		// comparing empty text.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The content of the popup shown last (PopupWindow adds it to the activity's window manager). */
	private View popup() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		// Each shown popup adds one view, so the last one is the newest. popup must be called
		// after the click that shows it, and an empty list throws IndexOutOfBoundsException.
		return views.get(views.size() - 1);
	}

	private Intent nextActivity() {
		// Robolectric removes the intent it returns, so a second call gives the next started
		// activity or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void updatesListsAnnouncementsNewestFirstAndATapOpensTheProductAndClearsTheDot() throws Exception {
		openUpdates();
		assertNotNull(server.last("notification/announcements"));
		assertEquals(6, count(R.id.rv_announcement));
		assertEquals("New product listed: Apex Vegan Protein", titleAt(R.id.rv_announcement, 0));
		View hydra = row(R.id.rv_announcement, "New product listed: Hydra Gel Lemon");
		assertEquals("Sep 12", text(hydra, R.id.tv_date));
		assertEquals(View.VISIBLE, hydra.findViewById(R.id.tv_badge).getVisibility());

		hydra.performClick();
		Intent product = nextActivity();
		assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
		assertEquals(22, product.getIntExtra("modSeq", 0));
		assertEquals("2", Prefs.getText(activity, "UpdatesReadId"));
		// The row is looked up again because laidOut binds the list afresh. The earlier hydra view
		// may now hold another item.
		assertEquals(View.INVISIBLE, row(R.id.rv_announcement, "New product listed: Hydra Gel Lemon").findViewById(R.id.tv_badge).getVisibility());
	}

	@Test
	public void researchPapersListAndTypingFilters() throws Exception {
		openUpdates();
		activity.findViewById(R.id.ll_research_paper).performClick();
		waitFor(() -> count(R.id.rv_paper) == 3);
		assertEquals("Creatine for older adults", titleAt(R.id.rv_paper, 0));

		((TextView) activity.findViewById(R.id.et_search)).setText("contamination");
		waitFor(() -> count(R.id.rv_paper) == 1);
		assertEquals("Contamination risk in supplements", titleAt(R.id.rv_paper, 0));
	}

	@Test
	public void aboutMoreMenuSetsTheTitleAndViewMoreOpensTheBrowser() throws Exception {
		openUpdates();
		activity.findViewById(R.id.ll_about_nsf).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_about_content).getVisibility());

		activity.findViewById(R.id.rl_more).performClick();
		// tv_item2 belongs to the popup that the rl_more click just added, which is why popup is
		// called only after that click.
		popup().findViewById(R.id.tv_item2).performClick();
		assertEquals("Certification", text(activity.findViewById(android.R.id.content), R.id.txt_about_nsf_title));

		activity.findViewById(R.id.tv_view_more).performClick();
		Intent browser = nextActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/about.asp"));
	}

	@Test
	public void updatesNotificationTickIsSentAndPreloadedOnReturn() throws Exception {
		openUpdates();
		activity.findViewById(R.id.rl_set_notification).performClick();
		popup().findViewById(R.id.ll_item2).performClick();
		// The toast is the sign that the reply was handled, so the last setnotification request is
		// read only after it appears.
		waitFor(() -> "Notification set".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("RESEARCH_PAPER", server.last("setnotification").get("option"));
		// popup still returns the same menu, since no other window was added. This tap gives no
		// awaited toast, so answered waits on the executor instead.
		popup().findViewById(R.id.ll_item3).performClick();
		answered();
		assertEquals("PRODUCT_ADD", server.last("setnotification").get("option"));

		// Leaving for Home and coming back queues the Updates tab's requests again. answered waits
		// for them, so the boxes reflect the options RESEARCH_PAPER and PRODUCT_ADD set above:
		// items 2 and 3 ticked, item 1 not.
		activity.findViewById(R.id.bottom_home).performClick();
		activity.findViewById(R.id.bottom_updates).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		answered();
		activity.findViewById(R.id.rl_set_notification).performClick();
		CheckBox research = popup().findViewById(R.id.chk_select2);
		assertTrue(research.isChecked());
		assertFalse(((CheckBox) popup().findViewById(R.id.chk_select1)).isChecked());

		popup().findViewById(R.id.ll_item2).performClick();
		// The tick clears on the click itself, before the removal request has been answered.
		assertFalse(research.isChecked());
		waitFor(() -> "Notification removed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("RESEARCH_PAPER", server.last("notification/remove").get("option"));

		CheckBox productAdd = popup().findViewById(R.id.chk_select3);
		assertTrue(productAdd.isChecked());
		popup().findViewById(R.id.ll_item3).performClick();
		assertFalse(productAdd.isChecked());
		answered();
		assertEquals("PRODUCT_ADD", server.last("notification/remove").get("option"));
	}

	@Test
	public void summaryIsCutAt99CharactersAndAPaperWithoutLinkSaysSo() throws Exception {
		openUpdates();
		activity.findViewById(R.id.ll_research_paper).performClick();
		waitFor(() -> count(R.id.rv_paper) == 3);
		String longSummary = "A review of caffeine doses from 3 to 6 mg per kg of body mass and their effect on time-trial performance in trained cyclists and runners.";
		View caffeine = row(R.id.rv_paper, "Caffeine and endurance");
		// The caffeine summary is longer than 99 characters, so it is cut to its first 99 and gets
		// ...read more>> appended. The creatine summary is shorter and keeps its own final period
		// before the same suffix.
		assertEquals(longSummary.substring(0, 99) + "...read more>>", text(caffeine, R.id.tv_description));
		View creatine = row(R.id.rv_paper, "Creatine for older adults");
		assertEquals("Creatine with resistance training improved lean mass in adults over 60....read more>>", text(creatine, R.id.tv_description));

		creatine.performClick();
		// A paper with no link only shows a toast and starts nothing. The caffeine paper opens a
		// view intent for doc/paper1.html under the server's base URL.
		assertEquals("No link available", ShadowToast.getTextOfLatestToast());
		assertNull(nextActivity());
		caffeine.performClick();
		assertEquals(server.baseUrl() + "doc/paper1.html", nextActivity().getDataString());
	}

	@Test
	public void readAnnouncementsHaveNoDotAndTypingFiltersByTitleOrSaysNoResults() throws Exception {
		// Stores read announcement ids as a comma-separated list before the activity exists, so
		// those rows are bound without the badge from the start.
		Prefs.putString(RuntimeEnvironment.getApplication(), "UpdatesReadId", "1,3");
		openUpdates();
		View policy = row(R.id.rv_announcement, "Certification policy update");
		assertEquals(View.INVISIBLE, policy.findViewById(R.id.tv_badge).getVisibility());
		assertEquals(View.INVISIBLE, row(R.id.rv_announcement, "New research paper on caffeine").findViewById(R.id.tv_badge).getVisibility());
		assertEquals(View.VISIBLE, row(R.id.rv_announcement, "Product dropped: Apex Night Casein").findViewById(R.id.tv_badge).getVisibility());
		// getCreatedFromResId shows which drawable resource the row's image came from.
		assertEquals(R.drawable.ic_nsf_logo_new, shadowOf(((ImageView) policy.findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());

		TextView search = activity.findViewById(R.id.et_most_recent);
		// An upper-case query still matches three titles, so matching ignores case. whey casein
		// then matches nothing, and the list is swapped for the empty message.
		search.setText("PRODUCT LISTED");
		waitFor(() -> count(R.id.rv_announcement) == 3);
		search.setText("whey casein");
		waitFor(() -> count(R.id.rv_announcement) == 0);
		assertEquals("No results found", text(activity.findViewById(android.R.id.content), R.id.tv_empty_msg));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty_msg).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.rv_announcement).getVisibility());
		// The close icon clears the query, which brings back all six rows and shows the list
		// again.
		activity.findViewById(R.id.img_recent_search_close).performClick();
		waitFor(() -> count(R.id.rv_announcement) == 6);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rv_announcement).getVisibility());
	}

	@Test
	public void starredNotificationOptionsArePreloadedAndEachTapIsSent() throws Exception {
		openTab(R.id.bottom_starred);
		// Waits for the requests the Starred tab queued when it opened, so the popup shows the
		// options saved on the server.
		answered();
		activity.findViewById(R.id.rl_set_notification).performClick();
		popup().findViewById(R.id.ll_new_products_brands).performClick();
		waitFor(() -> "Notification set".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("STARRED_BRAND_ADD", server.last("setnotification").get("option"));

		// A new activity is built here, so the ticked box can only come from the options the
		// server stored, not from state left in the previous activity.
		openTab(R.id.bottom_starred);
		answered();
		activity.findViewById(R.id.rl_set_notification).performClick();
		assertTrue(((CheckBox) popup().findViewById(R.id.chk_select3)).isChecked());
		assertFalse(((CheckBox) popup().findViewById(R.id.chk_select1)).isChecked());
		popup().findViewById(R.id.ll_new_products_brands).performClick();
		waitFor(() -> "Notification removed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("STARRED_BRAND_ADD", server.last("notification/remove").get("option"));
	}

	@Test
	public void aNotificationReplyThatIsNotJsonSaysServerBusy() throws Exception {
		openTab(R.id.bottom_starred);
		answered();
		// Every path under doc/ answers with an HTML page.
		System.setProperty("listings.url", server.baseUrl() + "doc/");
		activity.findViewById(R.id.rl_set_notification).performClick();
		popup().findViewById(R.id.ll_new_products_brands).performClick();
		answered();
		assertEquals("Server busy", ShadowToast.getTextOfLatestToast());
	}
}
