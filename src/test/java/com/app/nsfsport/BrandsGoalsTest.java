/*
 * Drives the brand, goal and supplement-type screens end to end against the local listings server,
 * checking both what each screen shows and which request parameters it sends. The helpers rebuild
 * each screen from the intent the previous one started, so navigation goes through real intents.
 * brand and products open their screens directly after writing the start-up pref and wait until
 * the lists are filled. Filter state lives in the AppConfig application object, which is shared by
 * every screen in one test, so some tests seed it before opening a screen and inspect it after
 * closing one.
 */
package com.app.nsfsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.nsfsport.activities.BrandDetailActivity;
import com.app.nsfsport.activities.NSFSportBaseActivity;
import com.app.nsfsport.activities.ProductDetailsActivity;
import com.app.nsfsport.activities.PurposeTypeProductsActivity;
import com.app.nsfsport.utils.AppConfig;

import app.adapter.BrandAdapter;
import app.prefs.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Brand list, brand detail, goals and supplement types, and the rules they rest on. */
public class BrandsGoalsTest extends ListingsTest {

	/**
	 * Value extra that marks a goal list for PurposeTypeProductsActivity; it is the same text as
	 * the Title the Home goal tile sends.
	 */
	private static final String GOAL = "Purpose / Goal";

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers only
	 * pass positions already on screen.
	 */
	private static View row(RecyclerView list, int position) {
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Each call takes one intent off the application's started-activity queue, so calls must
	 * follow the order in which screens were started.
	 */
	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static ActivityController<? extends Activity> screen(Intent intent) throws Exception {
		// Loads the class named in the intent and runs it through create, start and resume with
		// that same intent, so its extras reach the screen.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	private static Activity open(Intent intent) throws Exception {
		return screen(intent).get();
	}

	/** The main screen (it sets the start-up prefs), then the screen its Home tile opens. */
	private static Activity fromHome(int tile) throws Exception {
		// The main screen is built only so its tile can be clicked. It is neither kept nor
		// destroyed by this helper.
		Robolectric.buildActivity(NSFSportBaseActivity.class).setup().get().findViewById(tile).performClick();
		return open(next());
	}

	/** The pref the main screen sets at start-up, which the product lists read. */
	private static void started() {
		Prefs.putString(RuntimeEnvironment.getApplication(), "CompareProducts", "");
	}

	private Activity brand(String name) throws Exception {
		started();
		final Activity a = open(new Intent(RuntimeEnvironment.getApplication(), BrandDetailActivity.class).putExtra("Title", name));
		// The product list and the location text arrive through separate requests, so waiting for
		// only one would race the other.
		waitFor(() -> ((ExpandableListView) a.findViewById(R.id.elv_product_list)).getAdapter() != null && text(a, R.id.tv_location).length() > 0);
		return a;
	}

	private Activity products(String value, String item) throws Exception {
		started();
		// Clearing the log first makes later last() calls refer to this screen's requests only.
		server.reset();
		final Activity a = open(new Intent(RuntimeEnvironment.getApplication(), PurposeTypeProductsActivity.class).putExtra("Value", value).putExtra("subValue", item));
		// Only waits for the first group to appear, not for a full count; callers check counts
		// themselves.
		waitFor(() -> ((ExpandableListView) a.findViewById(R.id.elv_recent_added_product)).getExpandableListAdapter().getGroupCount() > 0);
		return a;
	}

	/** Taps the first row (Apex BCAA Orange, 19, in both lists): its product page opens. */
	private static void opensProduct(ExpandableListView list) {
		// getChildAt(0) is the first visible row, which is group 0 as long as the list has not
		// been scrolled.
		list.getChildAt(0).findViewById(R.id.rl_parent).performClick();
		Intent intent = next();
		assertEquals(ProductDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(19, intent.getIntExtra("modSeq", 0));
		assertEquals("Apex BCAA Orange", intent.getStringExtra("productName"));
	}

	/** The width of a product row's image: the placeholder is narrower than a loaded image. */
	private static int image(View row) {
		// Width stands in for identity here: it works because the placeholder and the loaded
		// images differ in width.
		return ((ImageView) row.findViewById(R.id.iv_product)).getDrawable().getIntrinsicWidth();
	}

	/** The shown dialogs other than progress dialogs. */
	private static List<Dialog> notices() {
		List<Dialog> out = new ArrayList<>();
		// ShadowDialog remembers every dialog shown during the test, so counts include dialogs
		// from earlier screens of the same test.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog) out.add(d);
		return out;
	}

	@Test
	public void brandListShowsEachBrandWithItsCountAndARowOpensIt() throws Exception {
		Activity a = fromHome(R.id.rl_brand);
		final RecyclerView list = a.findViewById(R.id.rlv_brand_list);
		waitFor(() -> list.getChildCount() > 0);
		// The browse reply holds six brands. Each row shows its product count in brackets, 11 for
		// the first and 5 for the second.
		assertEquals(6, list.getAdapter().getItemCount());
		assertEquals("BRAND", server.last("browse").get("type"));
		assertEquals("Apex Nutrition", text(row(list, 0), R.id.tv_brand_name));
		assertEquals("(11)", text(row(list, 0), R.id.tv_brand_count));
		assertEquals("(5)", text(row(list, 1), R.id.tv_brand_count));
		// A row that showed a logo and is bound again to Driftwood Sports, which has none, drops that logo.
		final ImageView logo = row(list, 0).findViewById(R.id.iv_brand);
		// Waits until the first row's logo has loaded from the network, so the rebind below really
		// has a logo to drop.
		waitFor(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.product);
		((BrandAdapter) list.getAdapter()).onBindViewHolder((BrandAdapter.BrandViewHolder) list.findViewHolderForAdapterPosition(0), 3);
		assertEquals("Driftwood Sports", text(row(list, 0), R.id.tv_brand_name));
		// After position 3 is bound into that row, the placeholder resource must be back on the
		// same ImageView.
		assertEquals(R.drawable.product, shadowOf(logo.getDrawable()).getCreatedFromResId());

		// Tapping a row starts the detail screen with the brand name as its Title extra, which is
		// the only key the detail screen reads in these tests.
		row(list, 1).findViewById(R.id.rl_brand).performClick();
		Intent intent = next();
		assertEquals(BrandDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Bluewave Labs", intent.getStringExtra("Title"));
	}

	@Test
	public void brandDetailListsItsProductsContactCardAndStar() throws Exception {
		Activity a = brand("Apex Nutrition");
		// The detail screen sends the Title as brandName to the logo call and as a BRAND filter to
		// the product search.
		assertEquals("Apex Nutrition", server.last("brand/getlogo").get("brandName"));
		assertEquals("[{\"FIELD_NAME\":\"BRAND\",\"FIELD_VALUE\":\"Apex Nutrition\"}]", server.last("product/search").get("filters"));
		// 11 products: the Whey One family of 3 and 8 on their own.
		assertEquals(9, ((ExpandableListView) a.findViewById(R.id.elv_product_list)).getExpandableListAdapter().getGroupCount());
		// The filter bar shows because this brand has 11 products; the location test below uses a
		// smaller brand and expects it hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_filter).getVisibility());
		opensProduct(a.findViewById(R.id.elv_product_list));

		a.findViewById(R.id.iv_info).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.cv_brand_detail).getVisibility());
		assertEquals("Ann Lee", text(a, R.id.tv_contact_name));
		a.findViewById(R.id.tv_contact_no).performClick();
		Intent dial = next();
		// The number opens the dialer with a tel: URI rather than placing the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0101", dial.getDataString());
		// No mail app here: the code checks for it and says so.
		a.findViewById(R.id.tv_contact_email).performClick();
		assertEquals("There is no GMail App,Please Install", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.chk_starred).performClick();
		// Starring is sent in the background. type and refId name the brand by its title, not by a
		// numeric id.
		waitFor(() -> server.last("starred/add") != null);
		assertEquals("BRAND", server.last("starred/add").get("type"));
		assertEquals("Apex Nutrition", server.last("starred/add").get("refId"));
	}

	@Test
	public void aFailedFilterRequestSaysSoAndLeavesTheSearchUsable() throws Exception {
		Activity a = brand("Apex Nutrition");
		// With the server stopped, the filter request fails to connect, which is the failure this
		// test needs.
		server.stop();
		a.findViewById(R.id.rl_filter).performClick();
		waitFor(() -> "Server busy".equals(ShadowToast.getTextOfLatestToast()));
		// The search box being enabled again shows that the screen's busy state was undone after
		// the error.
		assertTrue(a.findViewById(R.id.edt_search).isEnabled());
	}

	@Test
	public void brandLocationHasAddress3AndStateAndNoFilterBelowTenProducts() throws Exception {
		Activity a = brand("Driftwood Sports");
		assertEquals("Tampa, Building C, Florida 33602", text(a, R.id.tv_location));
		// Below ten products the bar is GONE rather than INVISIBLE, so it takes no space in the
		// layout.
		assertEquals(View.GONE, a.findViewById(R.id.rl_filter).getVisibility());
	}

	@Test
	public void goalListShowsCountsAndAGoalShowsItsProducts() throws Exception {
		// Controllers are kept for all three screens so each one can be destroyed at the end of
		// the test.
		ActivityController<NSFSportBaseActivity> home = Robolectric.buildActivity(NSFSportBaseActivity.class).setup();
		home.get().findViewById(R.id.rl_purpose).performClick();
		ActivityController<? extends Activity> goals = screen(next());
		Activity a = goals.get();
		final RecyclerView list = a.findViewById(R.id.rlv_purpose_type);
		waitFor(() -> list.getChildCount() > 0);
		assertEquals("GOAL", server.last("browse").get("type"));
		assertEquals("Endurance", text(row(list, 1), R.id.tv_purpose_type_list));
		// The second goal's row shows the count the browse reply gives for it, 9, in brackets.
		assertEquals("(9)", text(row(list, 1), R.id.tv_purpose_type_list_count));

		row(list, 1).findViewById(R.id.rl_purpose_type).performClick();
		ActivityController<? extends Activity> goal = screen(next());
		final Activity products = goal.get();
		assertEquals("Endurance", text(products, R.id.tv_purpose_type_product));
		final ExpandableListView shown = products.findViewById(R.id.elv_recent_added_product);
		waitFor(() -> shown.getExpandableListAdapter().getGroupCount() > 0);
		// The chosen goal reaches the product search as a single GOAL filter.
		assertEquals("[{\"FIELD_NAME\":\"GOAL\",\"FIELD_VALUE\":\"Endurance\"}]", server.last("product/search").get("filters"));
		// 9 products: the two Hydra Gels make one family.
		assertEquals(8, shown.getExpandableListAdapter().getGroupCount());
		// A row recycled for a product without an image (Cedar Peak Pre-Workout Lemon, 4th) shows the
		// placeholder as a new row does, not the image of the product it showed before.
		ExpandableListAdapter adapter = shown.getExpandableListAdapter();
		// Position 3 drawn with no view to reuse gives the placeholder width to compare against.
		int placeholder = image(adapter.getGroupView(3, false, null, shown));
		View row = adapter.getGroupView(0, false, null, shown);
		// Waits for position 0's real image, so the row being reused is known to carry another
		// picture first.
		waitFor(() -> image(row) != placeholder);
		// Passing row as convertView makes the adapter reuse it for position 3, which is where a
		// stale image would show.
		assertEquals(placeholder, image(adapter.getGroupView(3, false, row, shown)));
		opensProduct(shown);

		// Once destroyed, none of the three screens listens for the bar any more.
		goal.pause().stop().destroy();
		goals.pause().stop().destroy();
		home.pause().stop().destroy();
		// LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so this
		// proves every screen unregistered on destroy.
		assertFalse(LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("UPDATE")));
	}

	@Test
	public void supplementTypesAskForSupplementAndListTheProductsOfThatType() throws Exception {
		Activity a = fromHome(R.id.rl_supplement);
		final RecyclerView list = a.findViewById(R.id.rlv_purpose_type);
		waitFor(() -> list.getChildCount() > 0);
		// Same list screen as the goals, but the supplement tile makes it browse type SUPPLEMENT.
		assertEquals("SUPPLEMENT", server.last("browse").get("type"));
		assertEquals("Amino Acids", text(row(list, 0), R.id.tv_purpose_type_list));

		row(list, 0).findViewById(R.id.rl_purpose_type).performClick();
		final ExpandableListView shown = open(next()).findViewById(R.id.elv_recent_added_product);
		// Waits for exactly two groups. The filter field sent here is SUPPLEMENT_TYPE, not
		// SUPPLEMENT as in the browse call.
		waitFor(() -> shown.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals("[{\"FIELD_NAME\":\"SUPPLEMENT_TYPE\",\"FIELD_VALUE\":\"Amino Acids\"}]", server.last("product/search").get("filters"));
	}

	@Test
	public void theCbdHempNoticeShowsOnlyOnThatGoal() throws Exception {
		// products clears the server log but not Robolectric's dialog list. The count after the
		// second screen therefore covers both screens, and only one notice may appear in total.
		products(GOAL, "Endurance");
		assertTrue(notices().isEmpty());
		products(GOAL, "CBD/Hemp Products");
		assertEquals(1, notices().size());
		Dialog notice = notices().get(0);
		assertTrue(notice.isShowing());
		// Only the start of the message is matched, so wording after that prefix can change
		// without failing the test.
		assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString().startsWith("Some governing organizations do not permit"));
	}

	/**
	 * Puts one value, Lemon, under Flavor in the shared AppConfig before any screen reads it, and
	 * returns the same object for later checks.
	 */
	private static AppConfig lemonFilter() {
		AppConfig config = (AppConfig) RuntimeEnvironment.getApplication();
		HashMap<String, ArrayList<String>> filters = new HashMap<>();
		filters.put("Flavor", new ArrayList<>(Arrays.asList("Lemon")));
		config.setGroupedItems(filters);
		return config;
	}

	@Test
	public void filtersStayInAppConfigUntilTheScreenClosesOrHomeAndTheirChipsWork() throws Exception {
		AppConfig config = lemonFilter();
		Activity a = products(GOAL, "Endurance");
		// The display key Flavor is sent as field FLAVOUR and placed after the GOAL filter.
		assertEquals("[{\"FIELD_NAME\":\"GOAL\",\"FIELD_VALUE\":\"Endurance\"},{\"FIELD_NAME\":\"FLAVOUR\",\"FIELD_VALUE\":\"Lemon\"}]",
				server.last("product/search").get("filters"));
		// The chip built at start-up: its close icon drops the filter and searches again.
		ViewGroup chip = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.chips_layout)).getChildAt(0)).getChildAt(0);
		// The chip label is the group name followed by the number of chosen values, here one.
		assertEquals("Flavor (1)", ((TextView) chip.getChildAt(0)).getText().toString());
		// The log is cleared so that the wait below sees only the search triggered by the chip.
		server.reset();
		((ViewGroup) ((ViewGroup) chip.getChildAt(1)).getChildAt(0)).getChildAt(0).performClick();
		waitFor(() -> server.last("product/search") != null);
		assertEquals("[{\"FIELD_NAME\":\"GOAL\",\"FIELD_VALUE\":\"Endurance\"}]", server.last("product/search").get("filters"));
		// Closing the chip empties the shared AppConfig map too, not just this screen's copy of
		// the filters.
		assertTrue(config.getGroupedItems().isEmpty());

		lemonFilter();
		// The header close icon also clears the filters as the screen closes.
		products(GOAL, "Endurance").findViewById(R.id.iv_close).performClick();
		assertTrue(config.getGroupedItems().isEmpty());
		lemonFilter();
		a = products(GOAL, "Endurance");
		// Opening a screen leaves the filters in place: the one group is still there.
		assertEquals(1, config.getGroupedItems().size());
		// Home in the bottom bar clears the filters as well.
		a.findViewById(R.id.bottom_home).performClick();
		assertTrue(config.getGroupedItems().isEmpty());
	}
}
