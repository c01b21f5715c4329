/*
 * Exercises starring and comparing products through Robolectric: the star and compare boxes on
 * listing rows and on the details screen, their tooltips and limit dialogs, the compare table in
 * the main screen's compare tab, and the starred tab with its sorting. Each test sets up the main
 * screen first so its prefs defaults exist, then builds the screen under test. State shared
 * between screens lives in Prefs (CompareProducts, a comma-separated list of modSeqs, and
 * compare_count) and in AppData's starredProducts. Stars are kept per device on the server, so
 * star() seeds them under the deviceId the app sends, and the tests read server.last(...) to see
 * which request a tap produced.
 */
package com.app.nsfsport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.nsfsport.activities.BrandDetailActivity;
import com.app.nsfsport.activities.NSFSportBaseActivity;
import com.app.nsfsport.activities.ProductDetailsActivity;
import com.app.nsfsport.activities.PurposeTypeProductsActivity;
import com.app.nsfsport.activities.RecentlyAddedActivity;
import com.app.nsfsport.activities.SearchResultsActivity;
import com.app.nsfsport.utils.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.listener.ResultCallback;
import app.model.ProductStock;
import app.prefs.AppData;
import app.prefs.Prefs;
import listings.ListingsServer;

/** Compare table, add to or remove from compare, star, starred list, and their rules. */
public class StarCompareTest extends ListingsTest {

	/**
	 * The exact dialog text shown when a star would go past 30 starred products.
	 */
	private static final String LIMIT = "You have reached the maximum number of starred products (30)";

	/**
	 * The controller of the most recently built main screen, kept so a test can pause and resume
	 * it.
	 */
	private ActivityController<NSFSportBaseActivity> main;

	private NSFSportBaseActivity main() {
		main = Robolectric.buildActivity(NSFSportBaseActivity.class).setup();
		return main.get();
	}

	// The app starts on the main screen (its prefs defaults), then Home > Brands > the brand.
	private ExpandableListView brand(String name) throws InterruptedException {
		// The main screen is set up first, as the app would, before the brand screen is built with
		// its Title extra.
		main();
		Activity a = Robolectric.buildActivity(BrandDetailActivity.class, new Intent().putExtra("Title", name)).setup().get();
		final ExpandableListView list = a.findViewById(R.id.elv_product_list);
		// Rows come from an asynchronous product search, so the list has no children until the
		// answer is bound and laid out.
		waitFor(() -> list.getChildCount() > 0);
		return list;
	}

	// The product row of group g, scrolled into view.
	private static CheckBox box(ExpandableListView list, int g, int id) {
		// Converts the group index to a flat position, because groups before it may be expanded.
		// It then selects that position so the row is attached, and indexes the attached children
		// relative to the first visible one.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
		list.setSelection(flat);
		// The selection takes effect only once the main looper has run the layout.
		idle();
		return list.getChildAt(flat - list.getFirstVisiblePosition()).findViewById(id);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String tooltip() {
		// The latest popup window Robolectric saw. The assertion fails if the tooltip has already
		// closed.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return text(popup.getContentView(), R.id.tv_text);
	}

	// Whether the latest tooltip shows this text: a star's shows once the server has answered.
	private static boolean showing(String text) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Gives false when there is no popup yet or it has closed, so it can serve as a wait
		// condition before the star's reply arrives.
		return popup != null && popup.isShowing() && text.equals(text(popup.getContentView(), R.id.tv_text));
	}

	// The message of the dialog showing on top, or "".
	private static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// android.R.id.message is the AlertDialog's message view. A dismissed or absent dialog
		// gives "".
		TextView message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}

	private static String badge(Activity a) {
		// The compare badge in the bottom bar reads compared products over the limit of three,
		// e.g. "2/3".
		return text(a.getWindow().getDecorView(), R.id.bottom_comapre_count);
	}

	// The device's stars, as another session of the app left them on the server.
	private void star(String type, Object ref) throws Exception {
		// POSTs the same JSON fields the app sends to starred/add. Reading the response stream
		// makes the request complete before the test goes on.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "starred/add").openConnection();
		c.setDoOutput(true);
		JSONObject body = new JSONObject().put("deviceId", Utility.getDeviceId(RuntimeEnvironment.getApplication()));
		// refId is always sent as a string, so product ids and brand names go through the same
		// path.
		c.getOutputStream().write(body.put("type", type).put("refId", String.valueOf(ref)).toString().getBytes(UTF_8));
		c.getInputStream().close();
	}

	// ---- star or unstar ----

	@Test
	public void starAndUnstarFromAProductRow() throws Exception {
		ExpandableListView list = brand("Cedar Peak");
		// Group 0 of Cedar Peak is Cedar Peak Greens, refId 28. Its tooltip appears only after the
		// server's reply.
		box(list, 0, R.id.chk_star).performClick();
		waitFor(() -> showing("Cedar Peak Greens added to Starred"));
		assertEquals("PRODUCT", server.last("starred/add").get("type"));
		assertEquals("28", server.last("starred/add").get("refId"));
		// 3.6 s of looper time outlasts the tooltip, which then closes on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		box(list, 0, R.id.chk_star).performClick();
		waitFor(() -> showing("Cedar Peak Greens removed from Starred"));
		assertEquals("28", server.last("starred/remove").get("refId"));
	}

	@Test
	public void thirtyFirstStarShowsTheLimitAndUndoesTheStar() throws Exception {
		// Ids 11 to 41 are 31 ids; skipping 38 leaves 30 stars, exactly the limit, so starring 38
		// is the thirty-first.
		for (int id = 11; id <= 41; id++) if (id != 38) star("PRODUCT", id);
		ExpandableListView list = brand("Fjord Performance");
		// Fjord Vitamin D3 (40) is starred, Fjord Whey Isolate Vanilla (38) is not.
		box(list, 4, R.id.chk_star).performClick();
		waitFor(() -> dialog().equals(LIMIT));
		// The server is still asked with refId 38, and the limit answer unchecks the box again.
		// Group 3, already starred, stays checked.
		assertEquals("38", server.last("starred/add").get("refId"));
		assertFalse(box(list, 4, R.id.chk_star).isChecked());
		assertTrue(box(list, 3, R.id.chk_star).isChecked());

		// The same from the details screen opened from that row: its box is undone, and so is the
		// row once back.
		list.getChildAt(4 - list.getFirstVisiblePosition()).findViewById(R.id.rl_parent).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ProductDetailsActivity d = details(open);
		d.findViewById(R.id.chk_star).performClick();
		waitFor(() -> dialog().equals(LIMIT) && !((CheckBox) d.findViewById(R.id.chk_star)).isChecked());
		// Back sets the result, and receiveResult delivers it to the brand screen as the system
		// would on return.
		d.onBackPressed();
		shadowOf((Activity) list.getContext()).receiveResult(open, Activity.RESULT_OK, shadowOf(d).getResultIntent());
		assertFalse(box(list, 4, R.id.chk_star).isChecked());
	}

	// The brand, goal and recently added lists with each product listed twice (a second load of the
	// screen appended): a star or compare tick on a product row or a family member reaches its twin.
	@Test
	public void aStarOrCompareTickReachesEveryRowOfTheProduct() throws Exception {
		// The main screen's setup comes first; each screen is then checked in turn.
		main();
		ticksReachTheTwins(BrandDetailActivity.class, new Intent().putExtra("Title", "Cedar Peak"), R.id.elv_product_list);
		ticksReachTheTwins(PurposeTypeProductsActivity.class, new Intent().putExtra("Value", "Purpose / Goal").putExtra("subValue", "Recovery"), R.id.elv_recent_added_product);
		ticksReachTheTwins(RecentlyAddedActivity.class, new Intent(), R.id.elv_recent_added_product);
	}

	@SuppressWarnings("unchecked")
	private void ticksReachTheTwins(Class<? extends Activity> screen, Intent intent, int listId) throws Exception {
		ExpandableListView[] lists = new ExpandableListView[2];
		for (int i = 0; i < 2; i++) {
			// Each screen is built twice with the same intent, giving two adapters that hold the
			// same products.
			final ExpandableListView list = lists[i] = Robolectric.buildActivity(screen, intent).setup().get().findViewById(listId);
			waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
		}
		ExpandableListView list = lists[0];
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// groups is a public field read by reflection. Appending the second load's groups puts
		// each product's twin at index g + n.
		List<Object> groups = (List<Object>) a.getClass().getField("groups").get(a);
		int n = groups.size(), single = -1, family = -1;
		groups.addAll((List<Object>) a.getClass().getField("groups").get(lists[1].getExpandableListAdapter()));
		((BaseExpandableListAdapter) a).notifyDataSetChanged();
		// Among the first n groups, picks the last single product and the last family, i.e. a
		// group with children.
		for (int g = 0; g < n; g++) if (a.getChildrenCount(g) > 0) family = g; else single = g;
		// The compare list is emptied, so the single row's and the family member's compare ticks
		// stay within the limit of three.
		Prefs.putString(list.getContext(), "CompareProducts", "");
		Prefs.putInt(list.getContext(), "compare_count", 0);
		for (int id : new int[]{R.id.chk_star, R.id.chk_compare}) {
			// Fresh views are built with a null convertView. The twins' boxes read checked only if
			// the tick changed the state both copies show, not just the tapped row.
			a.getGroupView(single, false, null, list).findViewById(id).performClick();
			a.getChildView(family, 0, false, null, list).findViewById(id).performClick();
			assertTrue(((CheckBox) a.getGroupView(single + n, false, null, list).findViewById(id)).isChecked());
			assertTrue(((CheckBox) a.getChildView(family + n, 0, false, null, list).findViewById(id)).isChecked());
		}
	}

	// ---- add to or remove from compare ----

	private ProductDetailsActivity details(Intent intent) throws InterruptedException {
		final ProductDetailsActivity d = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
		// The compare box is enabled once the details have loaded.
		waitFor(() -> d.findViewById(R.id.chk_compare).isEnabled());
		return d;
	}

	@Test
	public void compareFromTheDetailsScreen() throws Exception {
		main();
		// modSeq 12 is Whey One Chocolate 1kg.
		ProductDetailsActivity d = details(new Intent().putExtra("modSeq", 12).putExtra("position", 0));
		d.findViewById(R.id.chk_compare).performClick();
		assertEquals("Whey One Chocolate 1kg added to Compare", tooltip());
		assertEquals("1/3", badge(d));
		// Adding only writes the modSeq to the CompareProducts pref. No product/compare request is
		// sent until the compare tab opens.
		assertEquals("12", Prefs.getText(d, "CompareProducts"));
		assertNull(server.last("product/compare"));
	}

	@Test
	public void fourthCompareIsRefusedAndRemovingOneFreesAPlace() throws Exception {
		ExpandableListView list = brand("Apex Nutrition");
		Activity a = (Activity) list.getContext();
		// Rows 0 to 2 are modSeqs 17, 14 and 19, stored in tap order.
		for (int row = 0; row < 3; row++) box(list, row, R.id.chk_compare).performClick();
		assertEquals("3/3", badge(a));

		box(list, 3, R.id.chk_compare).performClick();
		// The fourth tick is refused with a dialog. The badge, the box and the pref all stay as
		// they were.
		assertEquals("Remove at least one product from the compare list to add a new product to compare.", dialog());
		assertEquals("3/3", badge(a));
		assertFalse(box(list, 3, R.id.chk_compare).isChecked());
		assertEquals("17,14,19", Prefs.getText(a, "CompareProducts"));

		// Unticking row 1 drops 14 from the middle and keeps the rest in order: "17,19".
		box(list, 1, R.id.chk_compare).performClick();
		assertEquals("Apex Creatine Monohydrate removed from Compare", tooltip());
		assertEquals("2/3", badge(a));
		assertEquals("17,19", Prefs.getText(a, "CompareProducts"));
	}

	// A second tooltip within three seconds takes the place of the first, and the first one's timer leaves it be.
	@Test
	public void aSecondTooltipReplacesTheFirstOnTheResultsAndGoalScreens() throws Exception {
		SearchTest.submit(main(), "whey");
		// The results intent the main screen recorded is taken next.
		Activity results = Robolectric.buildActivity(SearchResultsActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		Activity goal = Robolectric.buildActivity(PurposeTypeProductsActivity.class,
				new Intent().putExtra("Value", "Purpose / Goal").putExtra("subValue", "Endurance")).setup().get();
		for (ExpandableListView list : new ExpandableListView[]{results.findViewById(R.id.elv_search_result), goal.findViewById(R.id.elv_recent_added_product)}) {
			waitFor(() -> list.getChildCount() > 0);
			box(list, 0, R.id.chk_compare).performClick();
			PopupWindow first = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			// The first tooltip is 2.8 s old when a second tap shows another. After 0.6 s more,
			// 3.4 s since the first tap, the first has closed and the second still shows; it says
			// "removed" because the second tap unticked the box.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
			box(list, 0, R.id.chk_compare).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertFalse(first.isShowing());
			assertTrue(tooltip().endsWith("removed from Compare"));
		}
	}

	// ---- compare table ----

	private NSFSportBaseActivity compareTab(String ids) throws InterruptedException {
		Prefs.putString(RuntimeEnvironment.getApplication(), "CompareProducts", ids);
		// compare_count is seeded from the number of comma-separated ids, e.g. 2 for "12,30", so
		// the badge and the pref agree.
		Prefs.putInt(RuntimeEnvironment.getApplication(), "compare_count", ids.split(",").length);
		NSFSportBaseActivity a = main();
		a.findViewById(R.id.bottom_compare).performClick();
		idle();
		final RecyclerView table = a.findViewById(R.id.rc_compare_list);
		// The table has ten rows once loaded: the product names, then one row per detail.
		waitFor(() -> table.getAdapter() != null && table.getAdapter().getItemCount() == 10 && table.getChildCount() > 0);
		return a;
	}

	// A row of the table, scrolled into view.
	private static View row(Activity a, int position) {
		RecyclerView table = a.findViewById(R.id.rc_compare_list);
		table.scrollToPosition(position);
		idle();
		// Scrolled first, because findViewHolderForAdapterPosition returns null for rows that are
		// not laid out.
		return table.findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void compareTabShowsTheTableSideBySide() throws Exception {
		NSFSportBaseActivity a = compareTab("12,30");
		// The compare request sends the pref's ids in stored order.
		assertEquals("12,30", server.last("product/compare").get("modSeqs"));
		assertEquals("2/3", badge(a));
		assertEquals("Search for a 3rd product to compare.", text(a.getWindow().getDecorView(), R.id.tv_compare_top_content));
		// The first marked product (30) is the first column.
		assertEquals("Recovery Max Chocolate", text(row(a, 0), R.id.tv_product_name1));
		assertEquals("Whey One Chocolate 1kg", text(row(a, 0), R.id.tv_product_name2));
		assertEquals("Product Form", text(row(a, 1), R.id.tv_detail_title));
		assertEquals("Calories per Serving", text(row(a, 5), R.id.tv_detail_title));
		// Row 5 is Calories per Serving: 170 for the first column (30) and 125 for the second
		// (12).
		assertEquals("170", text(row(a, 5), R.id.tv_detail_content1));
		assertEquals("125", text(row(a, 5), R.id.tv_detail_content2));

		row(a, 0).findViewById(R.id.tv_product_name2).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(12, next.getIntExtra("modSeq", 0));
	}

	@Test
	public void removeOneThenClearAllUpdateTheBadge() throws Exception {
		final NSFSportBaseActivity a = compareTab("12,30");
		server.reset();
		// rl_clear1 removes the first column's product, 30, and the table is asked for again with
		// only 12.
		row(a, 0).findViewById(R.id.rl_clear1).performClick();
		waitFor(() -> server.last("product/compare") != null && ((RecyclerView) a.findViewById(R.id.rc_compare_list)).getChildCount() > 0);
		assertEquals("12", server.last("product/compare").get("modSeqs"));
		assertEquals("1/3", badge(a));
		assertEquals("12", Prefs.getText(a, "CompareProducts"));
		assertEquals("Whey One Chocolate 1kg", text(row(a, 0), R.id.tv_product_name1));
		// With one product left the prompt asks for 1 or 2 more; with two products it asked for a
		// 3rd.
		assertEquals("Search for 1 or 2 more products to compare.", text(a.getWindow().getDecorView(), R.id.tv_compare_top_content));

		// ll_right clears every product. The badge and the pref update at once, and the empty view
		// replaces the table.
		a.findViewById(R.id.ll_right).performClick();
		assertEquals("0/3", badge(a));
		assertEquals("", Prefs.getText(a, "CompareProducts"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_product_empty).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rc_compare_list).getVisibility());
	}

	@Test
	public void labelLinkOpensTheLabelFullScreenOrSaysThereIsNone() throws Exception {
		// Column one is 30, which has a label; column two is 13, which has none.
		final NSFSportBaseActivity a = compareTab("13,30");
		row(a, 0).findViewById(R.id.rl_view_product1).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.iv_image) != null);
		assertEquals("30", server.last("product/getlabel").get("modSeq"));
		Dialog label = ShadowDialog.getLatestDialog();
		assertTrue(label.isShowing());
		// Share, once the label has loaded and storage may be written.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final ImageView image = label.findViewById(R.id.iv_image);
		waitFor(() -> image.getDrawable() != null);
		label.findViewById(R.id.iv_share).performClick();
		// The started intent wraps the ACTION_SEND in EXTRA_INTENT, and the stream points at the
		// saved share.png.
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/share.png"));
		label.findViewById(R.id.ll_right_close).performClick();
		assertFalse(label.isShowing());

		row(a, 0).findViewById(R.id.rl_view_product2).performClick();
		// For 13, getlabel gives no label, and a toast is shown instead of the full-screen dialog.
		waitFor(() -> "13".equals(server.last("product/getlabel").get("modSeq")) && ShadowToast.getLatestToast() != null);
		assertEquals("No product label available", ShadowToast.getTextOfLatestToast());
	}

	// ---- starred list ----

	private NSFSportBaseActivity starredTab() throws Exception {
		// Three products and two brands are starred in this order, so newest first is 22, 20, 41
		// and Cedar Peak, Apex Nutrition.
		star("PRODUCT", 41);
		star("PRODUCT", 20);
		star("PRODUCT", 22);
		star("BRAND", "Apex Nutrition");
		star("BRAND", "Cedar Peak");
		NSFSportBaseActivity a = main();
		a.findViewById(R.id.bottom_starred).performClick();
		idle();
		final RecyclerView products = a.findViewById(R.id.rv_starred_products);
		final RecyclerView brands = a.findViewById(R.id.rv_starred_brands);
		// Three product rows plus a brand adapter: the brands load even before their header is
		// opened.
		waitFor(() -> products.getChildCount() == 3 && brands.getAdapter() != null);
		return a;
	}

	private static String names(Activity a, int listId, int nameId) {
		RecyclerView list = a.findViewById(listId);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
			s.append(i > 0 ? ", " : "").append(text(list.findViewHolderForAdapterPosition(i).itemView, nameId));
		return s.toString();
	}

	private static void sort(Activity a, int choice) {
		a.findViewById(R.id.rl_sort_by).performClick();
		// The sort options live in a popup window, one layout per choice.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(choice).performClick();
		idle();
	}

	@Test
	public void starredTabListsProductsAndBrandsNewestFirst() throws Exception {
		NSFSportBaseActivity a = starredTab();
		assertEquals("PRODUCT", server.received().stream().filter(r -> r.path.equals("starred/getlist")).findFirst().get().get("type"));
		assertEquals("Products(3/30)", text(a.getWindow().getDecorView(), R.id.tv_starred_product));
		assertEquals("Brands(2/30)", text(a.getWindow().getDecorView(), R.id.tv_starred_brand));
		// 22, 20, 41: the newest star comes first.
		assertEquals("Hydra Gel Lemon, Apex Omega 3, Fjord Glutamine", names(a, R.id.rv_starred_products, R.id.tv_product_name));

		RecyclerView products = a.findViewById(R.id.rv_starred_products);
		products.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_product).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(20, next.getIntExtra("modSeq", 0));
		assertEquals("Starred", next.getStringExtra("fromActivity"));
		// Back from the details: the rows are kept, only the brands are asked for again.
		final RecyclerView brands = a.findViewById(R.id.rv_starred_brands);
		final RecyclerView.Adapter<?> before = brands.getAdapter();
		int sent = server.received().size();
		main.pause().resume();
		// A new brand adapter marks the reload on resume. Exactly one request is sent, and it asks
		// for BRAND only.
		waitFor(() -> brands.getAdapter() != before);
		List<ListingsServer.Request> asked = server.received().subList(sent, server.received().size());
		assertEquals(1, asked.size());
		assertEquals("BRAND", asked.get(0).get("type"));
		assertEquals("Hydra Gel Lemon, Apex Omega 3, Fjord Glutamine", names(a, R.id.rv_starred_products, R.id.tv_product_name));

		a.findViewById(R.id.rl_starred_brand_header).performClick();
		idle();
		assertEquals("Cedar Peak, Apex Nutrition", names(a, R.id.rv_starred_brands, R.id.tv_brand_name));
		// "(4)" is Cedar Peak's product count.
		assertEquals("(4)", text(brands.findViewHolderForAdapterPosition(0).itemView, R.id.tv_brand_count));
		brands.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_brand_row).performClick();
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BrandDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Apex Nutrition", next.getStringExtra("Title"));

		// A request that fails after the tab was left: its message has no screen, and nothing breaks.
		ResultCallback starred = (ResultCallback) a.getSupportFragmentManager().findFragmentById(R.id.frame_fragments);
		a.findViewById(R.id.bottom_home).performClick();
		idle();
		starred.onError("Server busy");
	}

	@Test
	public void sortByProductBrandOrDate() throws Exception {
		final NSFSportBaseActivity a = starredTab();
		sort(a, R.id.ll_az_product);
		assertEquals("Product Name A-Z", text(a.getWindow().getDecorView(), R.id.tv_sort_type));
		// A-Z by product name. A-Z by brand then orders by company, so Hydra Gel Lemon (Bluewave
		// Labs) comes before Fjord Glutamine.
		assertEquals("Apex Omega 3, Fjord Glutamine, Hydra Gel Lemon", names(a, R.id.rv_starred_products, R.id.tv_product_name));
		sort(a, R.id.ll_az_brand);
		assertEquals("Apex Omega 3, Hydra Gel Lemon, Fjord Glutamine", names(a, R.id.rv_starred_products, R.id.tv_product_name));
		// Date added asks for the list again: the server's order is the date order.
		sort(a, R.id.ll_date_added);
		// Date added sends starred/getlist again and restores the newest-first order.
		waitFor(() -> names(a, R.id.rv_starred_products, R.id.tv_product_name).equals("Hydra Gel Lemon, Apex Omega 3, Fjord Glutamine"));

		a.findViewById(R.id.rl_starred_brand_header).performClick();
		sort(a, R.id.ll_az_brand);
		// Brands sort the same way once the brand header is open.
		assertEquals("Apex Nutrition, Cedar Peak", names(a, R.id.rv_starred_brands, R.id.tv_brand_name));
		sort(a, R.id.ll_date_added);
		waitFor(() -> names(a, R.id.rv_starred_brands, R.id.tv_brand_name).equals("Cedar Peak, Apex Nutrition"));
	}

	@Test
	public void rowActionsCompareAndUnstar() throws Exception {
		NSFSportBaseActivity a = starredTab();
		RecyclerView products = a.findViewById(R.id.rv_starred_products);
		products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chk_compare).performClick();
		assertEquals("Hydra Gel Lemon added to Compare", tooltip());
		assertEquals("1/3", badge(a));
		// Row 0 is Hydra Gel Lemon, modSeq 22.
		assertEquals("22", Prefs.getText(a, "CompareProducts"));

		products.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chk_star).performClick();
		waitFor(() -> showing("Apex Omega 3 removed from Starred"));
		assertEquals("20", server.last("starred/remove").get("refId"));
		assertEquals("Products(2/30)", text(a.getWindow().getDecorView(), R.id.tv_starred_product));
		// Unstarring from the starred list removes the row at once and lowers the count to 2/30.
		assertEquals("Hydra Gel Lemon, Fjord Glutamine", names(a, R.id.rv_starred_products, R.id.tv_product_name));
	}

	@Test
	public void aProductListedTwiceIsComparedAndUnstarredInBothRows() throws Exception {
		NSFSportBaseActivity a = starredTab();
		RecyclerView products = a.findViewById(R.id.rv_starred_products);
		// The list holds Hydra Gel Lemon (22) a second time, after Apex Omega 3.
		ArrayList<ProductStock> list = AppData.getInstance().starredProducts;
		ProductStock again = new ProductStock();
		// The copy carries count 22 like row 0, so both rows stand for one product; it is inserted
		// at index 2.
		again.count = 22;
		again.name = list.get(0).name;
		again.company = list.get(0).company;
		again.imageUrl = list.get(0).imageUrl;
		list.add(2, again);
		products.getAdapter().notifyDataSetChanged();
		idle();
		products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chk_compare).performClick();
		// One tick marks both rows' models as compared.
		assertTrue(list.get(0).compared && list.get(2).compared);

		products.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chk_star).performClick();
		waitFor(() -> server.last("starred/remove") != null);
		// The unstar removes both rows of 22, leaving two names.
		assertEquals("Apex Omega 3, Fjord Glutamine", names(a, R.id.rv_starred_products, R.id.tv_product_name));
	}
}
