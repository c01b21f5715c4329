/*
 * Drives the app's search flow through Robolectric: typing in the search bar, the suggestion list,
 * submitting, the results screen, the filter panel on the four listing screens, recent searches
 * and the recently added list. The helpers flatten an ExpandableListView into one line of visible
 * text per row, so each test can compare what a user would read against a single expected string.
 * search() and filter() chain the steps a user takes. Each one acts on a screen, builds the next
 * activity from the intent the application recorded, and then waits for the adapter or the
 * product/search request before the test asserts. Calling server.reset() before an action makes
 * server.last(...) refer only to the requests that action sent.
 */
package com.app.nsfsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.nsfsport.activities.BrandDetailActivity;
import com.app.nsfsport.activities.NSFSportBaseActivity;
import com.app.nsfsport.activities.ProductDetailsActivity;
import com.app.nsfsport.activities.PurposeTypeProductsActivity;
import com.app.nsfsport.activities.RecentlyAddedActivity;
import com.app.nsfsport.activities.SearchResultsActivity;

import app.adapter.FilterListAdapter;
import app.listener.PairActionListener;
import app.model.LotGroup;
import app.model.LotItem;
import app.prefs.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search suggestions and recent searches, results, filters, recently added. */
@Config(qualifiers = "h1200dp")
public class SearchTest extends ListingsTest {

	/** The visible text of a row, CheckBox captions left out, e.g. "Whey One Apex Nutrition (3)". */
	static String text(View v) {
		// Hidden views and CompoundButtons such as CheckBox yield nothing. A row's text therefore
		// never includes check box captions, and INVISIBLE or GONE views never leak text into it.
		if (v.getVisibility() != View.VISIBLE || v instanceof CompoundButton) return "";
		// Each TextView adds a leading space and turns its newlines into spaces, so a multi-line
		// label stays on one output line; callers trim the leading space off the whole row.
		if (v instanceof TextView) return " " + ((TextView) v).getText().toString().replace('\n', ' ');
		String out = "";
		// Walks the children depth-first in layout order. A View that is neither a TextView nor a
		// ViewGroup contributes the empty string.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out += text(((ViewGroup) v).getChildAt(i));
		return out;
	}

	/** The list as the user scrolls through it: one line a row, the members of an open group indented. */
	static String rows(ExpandableListView list) {
		// Rows are built from the adapter, not from the list's attached children, so every group
		// appears whether or not it is scrolled on screen.
		ExpandableListAdapter a = list.getExpandableListAdapter();
		String out = "";
		// A list with no adapter yet gives the empty string, which the tests read as "no
		// suggestions shown".
		for (int g = 0; a != null && g < a.getGroupCount(); g++) {
			// Passing null as convertView makes the adapter build a fresh view, so no state
			// recycled from another row can reach the text.
			out += text(a.getGroupView(g, list.isGroupExpanded(g), null, list)).trim() + "\n";
			// Children appear only under expanded groups, indented two spaces. The last child gets
			// isLastChild true, as the list itself would pass it.
			for (int c = 0; list.isGroupExpanded(g) && c < a.getChildrenCount(g); c++)
				out += "  " + text(a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, list)).trim() + "\n";
		}
		return out;
	}

	/**
	 * The visible text under the view with this id, trimmed. It is used for headers, titles and
	 * the chips layout, e.g. "Products (4/4)" or "Flavor (1)".
	 */
	static String shown(Activity a, int id) {
		return text(a.findViewById(id)).trim();
	}

	/**
	 * Pops the next Intent the application started, or null if none is pending, so each call
	 * consumes one startActivity.
	 */
	Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Types the text into the screen's search bar and submits it with the keyboard's search action. */
	static AutoCompleteTextView submit(Activity a, String text) {
		AutoCompleteTextView search = a.findViewById(R.id.edt_search);
		// setText followed by IME_ACTION_SEARCH plays the keyboard's search key. The activity's
		// editor action handling decides whether a search starts at all, as the blank-search test
		// shows.
		search.setText(text);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return search;
	}

	static void touch(View v) {
		// Sends a DOWN and an UP at (5,5) with the same timestamp straight to the view, so its
		// touch handling sees a tap without a window dispatching it.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	static Activity main() {
		// setup() runs create, start, resume and the first layout, so the search bar and lists are
		// ready for findViewById.
		return Robolectric.buildActivity(NSFSportBaseActivity.class).setup().get();
	}

	/** Searches from the main screen and opens the results screen the app starts. */
	ActivityController<SearchResultsActivity> search(String text) throws InterruptedException {
		// The main screen only records the intent. The results activity is then built from that
		// intent, as the system would start it.
		submit(main(), text);
		ActivityController<SearchResultsActivity> results = Robolectric.buildActivity(SearchResultsActivity.class, next()).setup();
		ExpandableListView list = results.get().findViewById(R.id.elv_search_result);
		// The results arrive asynchronously from product/search, so the adapter stays null until
		// the response has been bound.
		waitFor(() -> list.getExpandableListAdapter() != null);
		return results;
	}

	/** Opens the filter panel with the screen's button, taps the values of a group, closes it; gives the chips. */
	String filter(Activity a, int button, String group, String... values) throws InterruptedException {
		// Cleared first so that the wait on product/search below succeeds only on the search sent
		// after the panel closes.
		server.reset();
		a.findViewById(button).performClick();
		ExpandableListView panel = a.findViewById(R.id.elv_filter_results);
		waitFor(() -> a.findViewById(R.id.filter_results_layout).getVisibility() == View.VISIBLE);
		ExpandableListAdapter adapter = panel.getExpandableListAdapter();
		// Every value is matched against every child of the named group by visible text, and each
		// match is clicked in the order given. The order matters because the first tap in a group
		// behaves differently from later ones.
		for (String value : values)
			for (int g = 0; g < adapter.getGroupCount(); g++)
				for (int c = 0; c < adapter.getChildrenCount(g); c++)
					if (text(adapter.getGroupView(g, true, null, panel)).trim().equals(group)
							&& text(adapter.getChildView(g, c, false, null, panel)).trim().equals(value))
						adapter.getChildView(g, c, false, null, panel).performClick();
		// Closing the panel is what applies the selection and sends the new product/search.
		a.findViewById(R.id.rl_close).performClick();
		waitFor(() -> server.last("product/search") != null);
		// Drains the main looper so the UI updates from the response, including the chips, are
		// applied before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, a.findViewById(R.id.filter_results_layout).getVisibility());
		// Chip text is the group title and the number of values picked, e.g. "Flavor (2)" after
		// two flavours.
		return shown(a, R.id.chips_layout);
	}

	/** How many product rows on screen show their star and compare actions. */
	static int opened(ExpandableListView list) {
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row counts as open when its swipe layout is visible and its second child has been
			// shifted left of the row's edge, which reveals the star and compare actions.
			ViewGroup swipe = list.getChildAt(i).findViewById(R.id.swipe_layout);
			// Only rows currently attached to the list are counted. That is why the class config
			// gives the screen a tall height, so that all four products fit.
			if (swipe.getVisibility() == View.VISIBLE && swipe.getChildAt(1).getLeft() < 0) n++;
		}
		return n;
	}

	@Test
	public void suggestionsFromTheThirdCharacterThenSubmitAndRecentSearches() throws Exception {
		Activity home = main();
		AutoCompleteTextView search = home.findViewById(R.id.edt_search);
		ExpandableListView suggestions = home.findViewById(R.id.exp_searching);
		// Three characters is the threshold, so this text sends product/suggest. The answer is
		// grouped into Products, a See All count and Product Types.
		search.setText("gel");
		waitFor(() -> !rows(suggestions).isEmpty());
		assertEquals("gel", server.last("product/suggest").get("searchKey"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_searching).getVisibility());
		// Three product rows are listed before "See All (5)", so here three of the five matches
		// are shown inline.
		assertEquals("Products\nBluewave Caffeine Gel Mint Bluewave Labs\nDriftwood Energy Chews Orange Driftwood Sports\n"
				+ "Evergreen CBD Softgels Evergreen Hemp Co\nSee All (5)\nProduct Types\nEnergy Gel (4)\n", rows(suggestions));

		// Submitting starts the results screen with the text as the SearchText extra, then clears
		// the field and hides the suggestion layout.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent results = next();
		assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("gel", results.getStringExtra("SearchText"));
		assertEquals("", search.getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.layout_searching).getVisibility());

		// Touching the empty field drops down the recent searches; picking one searches it again.
		touch(search);
		// Recent searches live in a second AutoCompleteTextView, edt_search_back, whose popup
		// opens when the empty main field is touched.
		AutoCompleteTextView recent = home.findViewById(R.id.edt_search_back);
		assertTrue(recent.isPopupShowing());
		assertEquals(1, recent.getAdapter().getCount());
		assertEquals("gel", text(recent.getAdapter().getView(0, null, null)).trim());
		// Calls the item listener directly with position 0. The null parent and view show that it
		// needs only the position.
		recent.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals("gel", next().getStringExtra("SearchText"));
	}

	@Test
	public void resultsShowTheProductsWithTheirCountAndAddToOpensEveryRow() throws Exception {
		ActivityController<SearchResultsActivity> controller = search("whey");
		SearchResultsActivity results = controller.get();
		assertEquals("whey", server.last("product/search").get("searchKey"));
		assertEquals("[]", server.last("product/search").get("filters"));
		// The header shows products shown over total matches. The two figures differ once a filter
		// narrows the list, as in "(2/4)" in the filter test.
		assertEquals("Products (4/4)", shown(results, R.id.tv_products_header));
		ExpandableListView list = results.findViewById(R.id.elv_search_result);
		// Fewer than 3 groups: the family shows open.
		assertEquals("Fjord Whey Isolate Vanilla Fjord Performance\nWhey One Apex Nutrition Showing 3 products\n"
				+ "  Whey One Chocolate 1kg Apex Nutrition\n  Whey One Strawberry 2kg Apex Nutrition\n  Whey One Vanilla 1kg Apex Nutrition\n",
				rows(list));
		assertEquals(0, opened(list));
		// rl_add_to toggles all product rows open, including family members, so 4 of them show
		// their actions. A second tap closes them all. The idle lets the swipe movement finish
		// before counting.
		results.findViewById(R.id.rl_add_to).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, opened(list));
		results.findViewById(R.id.rl_add_to).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, opened(list));

		// A row opens its details; coming back does not search again.
		list.getChildAt(0).findViewById(R.id.rl_parent).performClick();
		// modSeq 38 is the first row's product. The details are started for a result, so the row
		// can take the returned state.
		assertEquals(38, shadowOf(results).getNextStartedActivityForResult().intent.getIntExtra("modSeq", 0));
		server.reset();
		// Pausing and resuming is what the screen goes through when coming back from the details.
		// It must not send product/search again.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(server.last("product/search"));

		// Once destroyed, the screen no longer follows the bar of the screens still open.
		controller.pause().stop().destroy();
		// After destroy, an UPDATE broadcast with Position 2 must not reach the screen; the
		// assertion checks that it does not start finishing.
		LocalBroadcastManager.getInstance(results).sendBroadcast(new Intent("UPDATE").putExtra("Position", 2));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(results.isFinishing());
	}

	@Test
	public void aSearchThatMatchesNothingShowsTheEmptyText() throws Exception {
		SearchResultsActivity results = search("xyzzy").get();
		assertEquals("No products found", shown(results, R.id.tv_empty_results_1));
		// With no matches the list and the options row are both GONE, leaving only the empty text.
		assertEquals(View.GONE, results.findViewById(R.id.elv_search_result).getVisibility());
		assertEquals(View.GONE, results.findViewById(R.id.ll_options).getVisibility());
	}

	@Test
	public void theFilterPanelNarrowsTheListOnTheFourScreensThatHaveIt() throws Exception {
		SearchResultsActivity results = search("whey").get();
		// The panel's options come from product/filters, which is asked with the current search
		// key and an empty filter list. Picking Flavor Vanilla then searches with FIELD_NAME
		// FLAVOUR, the server's key for the Flavor group.
		assertEquals("Flavor (1)", filter(results, R.id.rl_add_filter, "Flavor", "Vanilla"));
		assertEquals("whey", server.last("product/filters").get("searchKey"));
		assertEquals("[]", server.last("product/filters").get("filters"));
		assertEquals("[{\"FIELD_NAME\":\"FLAVOUR\",\"FIELD_VALUE\":\"Vanilla\"}]", server.last("product/search").get("filters"));
		// Two groups remain. The Whey One family is reduced to its Vanilla member, now shown as a
		// single row.
		waitFor(() -> ((ExpandableListView) results.findViewById(R.id.elv_search_result)).getExpandableListAdapter().getGroupCount() == 2);
		assertEquals("Fjord Whey Isolate Vanilla Fjord Performance\nWhey One Vanilla 1kg Apex Nutrition\n",
				rows(results.findViewById(R.id.elv_search_result)));
		assertEquals("Products (2/4)", shown(results, R.id.tv_products_header));

		main().findViewById(R.id.rl_product_header).performClick();
		// The recently added list is opened from the main screen's product header. Its filter
		// button only becomes visible once enough products have loaded.
		Activity recent = Robolectric.buildActivity(RecentlyAddedActivity.class, next()).setup().get();
		waitFor(() -> recent.findViewById(R.id.rl_filter).getVisibility() == View.VISIBLE);
		assertEquals("Flavor (1)", filter(recent, R.id.rl_filter, "Flavor", "Lemon"));
		// isRecentProducts "Y" marks the recently added search; the picked filter is sent
		// alongside it.
		assertEquals("Y", server.last("product/search").get("isRecentProducts"));
		assertEquals("[{\"FIELD_NAME\":\"FLAVOUR\",\"FIELD_VALUE\":\"Lemon\"}]", server.last("product/search").get("filters"));
		waitFor(() -> shown(recent, R.id.tv_title).equals("Recently Added(2)"));

		Activity brand = Robolectric.buildActivity(BrandDetailActivity.class, new Intent().putExtra("Title", "Apex Nutrition")).setup().get();
		waitFor(() -> brand.findViewById(R.id.rl_filter).getVisibility() == View.VISIBLE);
		assertEquals("Product Form (1)", filter(brand, R.id.rl_filter, "Product Form", "Tablet"));
		// On the brand screen the brand itself is always the first filter, and the picked Product
		// Form goes after it as INTAKE_METHOD.
		assertEquals("[{\"FIELD_NAME\":\"BRAND\",\"FIELD_VALUE\":\"Apex Nutrition\"},{\"FIELD_NAME\":\"INTAKE_METHOD\",\"FIELD_VALUE\":\"Tablet\"}]",
				server.last("product/search").get("filters"));
		waitFor(() -> ((ExpandableListView) brand.findViewById(R.id.elv_product_list)).getExpandableListAdapter().getGroupCount() == 2);

		Activity goal = Robolectric.buildActivity(PurposeTypeProductsActivity.class,
				new Intent().putExtra("Value", "Purpose / Goal").putExtra("subValue", "Endurance")).setup().get();
		// The goal screen's filter is opened only after its list has rows.
		waitFor(() -> ((ExpandableListView) goal.findViewById(R.id.elv_recent_added_product)).getCount() > 0);
		assertEquals("Flavor (1)", filter(goal, R.id.rl_filter, "Flavor", "Lemon"));
		// The goal screen sends its subValue as a GOAL filter ahead of the picked value.
		assertEquals("[{\"FIELD_NAME\":\"GOAL\",\"FIELD_VALUE\":\"Endurance\"},{\"FIELD_NAME\":\"FLAVOUR\",\"FIELD_VALUE\":\"Lemon\"}]",
				server.last("product/search").get("filters"));
		waitFor(() -> ((ExpandableListView) goal.findViewById(R.id.elv_recent_added_product)).getExpandableListAdapter().getGroupCount() == 3);
	}

	@Test
	public void recentlyAddedListsTheRecentProductsNewestFirstWithTheirDates() throws Exception {
		main().findViewById(R.id.rl_product_header).performClick();
		Activity recent = Robolectric.buildActivity(RecentlyAddedActivity.class, next()).setup().get();
		// The title counts 15 products, but only 14 rows show: a family's products share one group
		// row, such as "Hydra Gel Bluewave Labs (2)", so 13 + 2 = 15.
		waitFor(() -> shown(recent, R.id.tv_title).equals("Recently Added(15)"));
		assertEquals("Y", server.last("product/search").get("isRecentProducts"));
		assertEquals("[]", server.last("product/search").get("filters"));
		String rows = rows(recent.findViewById(R.id.elv_recent_added_product));
		// Newest first, and each single product row ends with its date in dd-MMM-yyyy form.
		assertTrue(rows, rows.startsWith("Bluewave Caffeine Gel Mint Bluewave Labs 17-Dec-2025\nApex Vegan Protein Vanilla Apex Nutrition 08-Dec-2025\n"));
		assertTrue(rows, rows.endsWith("Hydra Gel Bluewave Labs (2)\n"));
		assertEquals(14, rows.split("\n").length);
		// From 10 products on, the filter is offered.
		assertEquals(View.VISIBLE, recent.findViewById(R.id.rl_filter).getVisibility());
	}

	@Test
	public void recentSearchesKeepTheFiveNewestOnceEachAndABlankSearchIsIgnored() throws Exception {
		Activity home = main();
		// "WHEY" repeats "whey" apart from case. It still starts a search but is not stored again,
		// which leaves whey, gel, bar, oil, mint, lemon. Keeping the five newest drops whey,
		// giving "lemon mint oil bar gel".
		for (String text : new String[]{"whey", "gel", "bar", "WHEY", "oil", "mint", "lemon"}) {
			submit(home, text);
			assertEquals(text, next().getStringExtra("SearchText"));
		}
		// Only spaces: no activity starts, and nothing is added to the recent list.
		AutoCompleteTextView search = submit(home, "   ");
		assertNull(next());
		// The field is emptied because recent searches drop down only from an empty field.
		search.setText("");
		touch(search);
		AutoCompleteTextView recent = home.findViewById(R.id.edt_search_back);
		String shown = "";
		for (int i = 0; i < recent.getAdapter().getCount(); i++) shown += text(recent.getAdapter().getView(i, null, null));
		assertEquals("lemon mint oil bar gel", shown.trim());
	}

	@Test
	public void suggestionsComeFromThreeCharactersAfterTrimmingAndAProductOpensItsDetails() throws Exception {
		Activity home = main();
		AutoCompleteTextView search = home.findViewById(R.id.edt_search);
		ExpandableListView list = home.findViewById(R.id.exp_searching);
		// " wh " trims to two characters, one short of the threshold. No product/suggest is sent
		// and the list stays empty.
		search.setText(" wh ");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(server.last("product/suggest"));
		assertEquals("", rows(list));
		search.setText("  whey ");
		waitFor(() -> !rows(list).isEmpty());
		// The key is sent trimmed, without the surrounding spaces.
		assertEquals("whey", server.last("product/suggest").get("searchKey"));
		// Two groups or fewer show open.
		assertEquals("Products\nFjord Whey Isolate Vanilla Fjord Performance\nWhey One Apex Nutrition Showing 3 products\n"
				+ "  Whey One Chocolate 1kg Apex Nutrition\n  Whey One Strawberry 2kg Apex Nutrition\n  Whey One Vanilla 1kg Apex Nutrition\n",
				rows(list));
		// A row recycled from the open family to the product shows what the product's own row shows;
		// recycled back, it leaves the tap to the list, which opens the family.
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// Group 2 is the expanded family row. Handing its view to group 1 as convertView checks
		// that the adapter resets every part the family row changed.
		View row = a.getGroupView(1, false, a.getGroupView(2, true, null, list), list);
		assertEquals("Fjord Whey Isolate Vanilla Fjord Performance", text(row).trim());
		// Recycled back to the family, layout_product must not be clickable. Otherwise it would
		// take the tap the ExpandableListView uses to expand or collapse the group.
		assertFalse(a.getGroupView(2, false, row, list).findViewById(R.id.layout_product).isClickable());
		// Child 2 of group 2 is the last member, Whey One Vanilla 1kg. Tapping its rl_child opens
		// the details and closes the suggestion layout.
		list.getExpandableListAdapter().getChildView(2, 2, true, null, list).findViewById(R.id.rl_child).performClick();
		Intent details = next();
		assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(11, details.getIntExtra("modSeq", 0));
		assertEquals(View.GONE, home.findViewById(R.id.layout_searching).getVisibility());
	}

	@Test
	public void addToTappedBeforeTheResultsArriveLeavesThemToShow() throws Exception {
		submit(main(), "whey");
		SearchResultsActivity results;
		// The stand-in answers under its own lock: holding it keeps the results back.
		synchronized (server) {
			// The results screen is built, and Add To is tapped while its list is still empty.
			results = Robolectric.buildActivity(SearchResultsActivity.class, next()).setup().get();
			results.findViewById(R.id.rl_add_to).performClick();
		}
		// Once the monitor is released the response must still bind and show all four products,
		// despite the earlier Add To tap.
		waitFor(() -> shown(results, R.id.tv_products_header).equals("Products (4/4)"));
		assertEquals(2, ((ExpandableListView) results.findViewById(R.id.elv_search_result)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void aSupplementTypePickedOnTheResultsScreenSearchesThatType() throws Exception {
		ActivityController<SearchResultsActivity> controller = search("whey");
		SearchResultsActivity results = controller.get();
		AutoCompleteTextView search = results.findViewById(R.id.edt_search);
		search.setText("protein");
		ExpandableListView suggestions = results.findViewById(R.id.exp_searching);
		waitFor(() -> !rows(suggestions).isEmpty());
		ExpandableListAdapter adapter = suggestions.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			View row = adapter.getGroupView(g, false, null, suggestions);
			// Product types are group rows of the suggestions. Tapping layout_type inside "Protein
			// Powder (9)" searches that type rather than the typed text.
			if (text(row).trim().equals("Protein Powder (9)")) row.findViewById(R.id.layout_type).performClick();
		}
		Intent type = next();
		assertEquals("SupplementType", type.getStringExtra("Type"));
		// REORDER_TO_FRONT brings the running results screen forward, so that screen receives the
		// intent through onNewIntent.
		assertTrue((type.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

		// The results screen already runs: it comes to the front with the new intent.
		server.reset();
		// newIntent between pause and resume follows the order the framework uses for an activity
		// reordered to the front.
		controller.pause().newIntent(type).resume();
		waitFor(() -> server.last("product/search") != null);
		// The type's name becomes both the search key and a SUPPLEMENT filter.
		assertEquals("Protein Powder", server.last("product/search").get("searchKey"));
		assertEquals("[{\"FIELD_NAME\":\"SUPPLEMENT\",\"FIELD_VALUE\":\"Protein Powder\"}]", server.last("product/search").get("filters"));
	}

	@Test
	public void aChipOpensItsValuesForRemovalAndItsCrossClearsTheFilter() throws Exception {
		SearchResultsActivity results = search("whey").get();
		// The first tap in a group keeps only that value; later taps add.
		assertEquals("Flavor (2)", filter(results, R.id.rl_add_filter, "Flavor", "Vanilla", "Chocolate"));
		assertEquals("[{\"FIELD_NAME\":\"FLAVOUR\",\"FIELD_VALUE\":\"Vanilla\"},{\"FIELD_NAME\":\"FLAVOUR\",\"FIELD_VALUE\":\"Chocolate\"}]",
				server.last("product/search").get("filters"));

		// The chip sits two layouts deep in chips_layout. Its first child opens the values dialog;
		// its second child holds the cross.
		ViewGroup chip = (ViewGroup) ((ViewGroup) ((ViewGroup) results.findViewById(R.id.chips_layout)).getChildAt(0)).getChildAt(0);
		chip.getChildAt(0).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// One dialog row for each picked value: Vanilla and Chocolate.
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		// The cross on the Vanilla row only marks it. The positive button applies the change and
		// sends the new search, hence the reset just before it.
		dialog.getListView().getAdapter().getView(0, null, dialog.getListView()).findViewById(R.id.iv_remove_filter_item).performClick();
		server.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.last("product/search") != null);
		assertEquals("[{\"FIELD_NAME\":\"FLAVOUR\",\"FIELD_VALUE\":\"Chocolate\"}]", server.last("product/search").get("filters"));
		assertEquals("Flavor (1)", shown(results, R.id.chips_layout));

		chip = (ViewGroup) ((ViewGroup) ((ViewGroup) results.findViewById(R.id.chips_layout)).getChildAt(0)).getChildAt(0);
		server.reset();
		((ViewGroup) ((ViewGroup) chip.getChildAt(1)).getChildAt(0)).getChildAt(0).performClick();
		waitFor(() -> server.last("product/search") != null);
		// Clearing the whole chip sends an empty filter list, so the chip disappears and the
		// header returns to 4/4.
		assertEquals("[]", server.last("product/search").get("filters"));
		assertEquals("", shown(results, R.id.chips_layout));
		waitFor(() -> shown(results, R.id.tv_products_header).equals("Products (4/4)"));
	}

	@Test
	public void theFirstTapInAGroupThatStartsUncheckedChecksThatValue() {
		// Free-of claims start unchecked when the server sends 17 or more.
		LotItem vegan = new LotItem(), soy = new LotItem();
		vegan.name = "Vegan";
		soy.name = "Soy Free";
		LotGroup claims = new LotGroup();
		claims.title = "Free of Claims";
		claims.lots = new ArrayList<>(Arrays.asList(vegan, soy));
		List<String> calls = new ArrayList<>();
		PairActionListener record = new PairActionListener() {
			public void onValueUnchecked(String group, String value) { calls.add("unchecked " + value); }
			public void onValueChecked(String group, String value) { calls.add("checked " + value); }
		};
		Activity a = main();
		// With IsFilterSelected set to "No", the tap counts as the group's first tap: every other
		// value is reported unchecked before the tapped one is reported checked.
		Prefs.putString(a, "IsFilterSelected", "No");
		FilterListAdapter adapter = new FilterListAdapter(a, new ArrayList<>(Arrays.asList(claims)), record, "", null);
		// A throwaway ExpandableListView serves as the parent. ll_parent_layout of child 0, Vegan,
		// is the part the user taps.
		adapter.getChildView(0, 0, false, null, new ExpandableListView(a)).findViewById(R.id.ll_parent_layout).performClick();
		assertTrue(vegan.selected);
		// The order matters: Soy Free is reported unchecked first, then Vegan checked.
		assertEquals("[unchecked Soy Free, checked Vegan]", calls.toString());
	}
}
