/*
 * Drives ProductDetailsActivity under Robolectric for products chosen by modSeq, and checks what
 * it requests, what it shows and what it starts. Every test gets its screen from open, which runs
 * the activity to resumed and then idles the main looper so the product reply is on screen before
 * any assertion. Helpers read the page back: text by view id, under by the grey label placed
 * before a value, and loading by the URL Glide holds for an image view. Dialogs are reached
 * through ShadowDialog, and started screens through the activity's shadow.
 */
package com.app.nsfsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.nsfsport.activities.ProductDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.model.ProductStock;
import app.prefs.AppData;

/** ProductDetailsActivity against the listings stand-in, with its star and compare. */
public class ProductDetailsTest extends ListingsTest {

	/**
	 * This runs before every test, so the executor that swallows requests in the last test lasts
	 * for that test only.
	 */
	@Before
	public void requestsInLine() {
		// ServerCaller's AsyncTasks run on the calling thread; idling the main looper delivers their replies in order.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Builds the screen for one product and returns it with the replies already applied; the
	 * position extra of 4 is the value backReturnsTheListPositionToTheCaller expects to come back.
	 */
	private ProductDetailsActivity open(int modSeq) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class)
				.putExtra("modSeq", modSeq).putExtra("position", 4);
		ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Casts to TextView, so an id that belongs to another kind of view fails here with a
	 * ClassCastException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The value shown right below the grey label with this text. */
	private static String under(Activity a, String label) {
		// Labels and values must be siblings under the parent of tv_brand, with each value as the
		// very next child after its label.
		ViewGroup page = (ViewGroup) a.findViewById(R.id.tv_brand).getParent();
		// The loop stops one short of the last child so that i + 1 is always a valid index; a
		// label that is the last child is never matched.
		for (int i = 0; i < page.getChildCount() - 1; i++)
			if (page.getChildAt(i) instanceof TextView && label.equals(((TextView) page.getChildAt(i)).getText().toString()))
				return ((TextView) page.getChildAt(i + 1)).getText().toString();
		// Failing with the label's text points straight at a label the layout lacks or spells
		// differently.
		throw new AssertionError("no label " + label);
	}

	/** The URL Glide was asked to load into the view. */
	private static Object loading(ImageView view) throws Exception {
		// The tag holds the request Glide set on this view; if no load was started it is null and
		// the next line throws a NullPointerException.
		Object request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
		// getDeclaredField looks only at the request's own class, so the field named model must be
		// declared there and not inherited.
		Field model = request.getClass().getDeclaredField("model");
		model.setAccessible(true);
		return model.get(request);
	}

	/**
	 * Expected image URLs are the server's base URL plus img/ and the file name, e.g.
	 * img("p11.png") ends in img/p11.png.
	 */
	private String img(String name) {
		return server.baseUrl() + "img/" + name;
	}

	@Test
	public void productPageShowsTheDataFileProductUnderItsLabels() {
		ProductDetailsActivity a = open(12);

		// The request must carry the modSeq the intent gave, sent as a string.
		assertEquals("12", server.last("product/getinfo").get("modSeq"));
		assertEquals("Whey One Chocolate 1kg", text(a, R.id.tv_product_title));
		assertEquals("Whey One Chocolate 1kg", under(a, "Product name"));
		assertEquals("Apex Nutrition", under(a, "Brand"));
		assertEquals("Chocolate", under(a, "Flavor"));
		assertEquals("Gluten Free", under(a, "Free of"));
		assertEquals("Muscle Gain, Recovery", under(a, "Purpose"));
		assertEquals("Protein Powder", under(a, "Product type"));
		assertEquals("31 g", under(a, "Serving size"));
		assertEquals("4 g", under(a, "Carbohydrate"));
		assertEquals("125", under(a, "Calories"));
		assertEquals("Ann Lee", under(a, "Contact"));
		assertEquals("555-0101", text(a, R.id.tv_contact_no));
		assertEquals("info@apex.test", text(a, R.id.tv_contact_email));
		assertEquals("www.apex.test", text(a, R.id.tv_website));
	}

	@Test
	public void unknownProductShowsApiExceptionAndKeepsStarAndCompareOff() {
		// modSeq 999 matches no product, so the error reply leaves star, compare and the label
		// link unusable.
		ProductDetailsActivity a = open(999);

		assertEquals("API Exception", ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.chk_star).isEnabled());
		assertFalse(a.findViewById(R.id.chk_compare).isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.tv_view_label).getVisibility());
	}

	@Test
	public void moreThanThreeLotsShowThreeAndSeeMoreListsAllWhileAllCertifiedShowsOneLine() {
		ProductDetailsActivity a = open(12);
		// With more than three lots only three rows are filled; the third shows L1203 and its
		// date.
		assertEquals("L1203", text(a, R.id.tv_lot_3));
		assertEquals("31-Jan-2027", text(a, R.id.tv_lot_date_3));
		assertEquals(View.GONE, a.findViewById(R.id.rl_all_lot_no).getVisibility());

		a.findViewById(R.id.tv_lot_see_more).performClick();
		// See more opens a list dialog whose adapter holds all five lots, the fifth at index 4.
		ListAdapter lots = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		assertEquals(5, lots.getCount());
		assertEquals("L1205", ((TextView) lots.getView(4, null, null).findViewById(R.id.tv_lot)).getText().toString());

		// Product 14 has all its lots certified, so one line replaces the lot rows and see more is
		// hidden.
		ProductDetailsActivity certified = open(14);
		assertEquals(View.VISIBLE, certified.findViewById(R.id.rl_all_lot_no).getVisibility());
		assertEquals(View.GONE, certified.findViewById(R.id.tv_lot_see_more).getVisibility());
	}

	@Test
	public void productWithoutImagesShowsItsBrandsLogo() throws Exception {
		// Product 29 has no images, so the screen asks brand/getlogo for its brand and loads the
		// logo in their place.
		ProductDetailsActivity a = open(29);

		assertEquals("Cedar Peak", server.last("brand/getlogo").get("brandName"));
		assertEquals(img("b3.png"), loading(a.findViewById(R.id.iv_product)));
	}

	@Test
	public void nextAndPreviousStepThroughTheImagesAndDisableAtTheEnds() throws Exception {
		// Product 11 has two images: next moves to the second and turns itself off, previous
		// returns to the first and turns itself off.
		ProductDetailsActivity a = open(11);
		ImageView image = a.findViewById(R.id.iv_product), next = a.findViewById(R.id.iv_next), previous = a.findViewById(R.id.iv_previous);
		assertEquals(img("p11.png"), loading(image));
		// Compares the resource the next arrow was created from, not its pixels.
		assertEquals(R.drawable.ic_next_image, shadowOf(next.getDrawable()).getCreatedFromResId());

		next.performClick();
		assertEquals(img("p11b.png"), loading(image));
		assertFalse(next.isEnabled());
		assertTrue(previous.isEnabled());

		previous.performClick();
		assertEquals(img("p11.png"), loading(image));
		assertFalse(previous.isEnabled());
		assertTrue(next.isEnabled());
	}

	@Test
	public void tappingTheImageOpensItFullScreenWithZoomAndShare() throws Exception {
		ProductDetailsActivity a = open(12);
		a.findViewById(R.id.iv_product).performClick();
		Dialog zoom = ShadowDialog.getLatestDialog();
		ImageView full = zoom.findViewById(R.id.iv_image);
		// Glide loads asynchronously, so the drawable is awaited before the MATRIX scale type used
		// for zooming is checked.
		waitFor(() -> full.getDrawable() != null);
		assertEquals(ImageView.ScaleType.MATRIX, full.getScaleType());

		// The storage permission is granted before the tap, so the share runs with that permission
		// already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		zoom.findViewById(R.id.iv_share).performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Share goes through a chooser; the send intent sits inside it under EXTRA_INTENT and must
		// carry the image as EXTRA_STREAM.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void viewLabelShowsOnlyWithALabelAndOpensItFullScreen() throws Exception {
		// Product 13 has no label image, so the link stays hidden.
		assertEquals(View.GONE, open(13).findViewById(R.id.tv_view_label).getVisibility());

		ProductDetailsActivity a = open(12);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_view_label).getVisibility());
		a.findViewById(R.id.tv_view_label).performClick();
		ImageView full = ShadowDialog.getLatestDialog().findViewById(R.id.iv_image);
		waitFor(() -> full.getDrawable() != null);
		assertEquals(ImageView.ScaleType.MATRIX, full.getScaleType());
	}

	@Test
	public void productInfoShowsTheCapturedPageFullScreen() {
		ProductDetailsActivity a = open(12);
		// Unlike the Glide images, this drawable is checked straight after the click with no wait.
		a.findViewById(R.id.btnProductInfo).performClick();

		ImageView full = ShadowDialog.getLatestDialog().findViewById(R.id.iv_image);
		assertEquals(1420, full.getDrawable().getIntrinsicWidth());
		assertEquals(ImageView.ScaleType.MATRIX, full.getScaleType());
	}

	@Test
	public void websiteAsksFirstThenOpensTheBrowserAndPhoneOpensTheDialer() {
		ProductDetailsActivity a = open(12);
		// The website tap shows a confirm dialog first; only its positive button leads to the
		// browser, and the idle lets that click's work run.
		a.findViewById(R.id.tv_website).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.apex.test", browser.getDataString());

		// The phone row needs no confirmation: the tap starts ACTION_DIAL with tel: followed by
		// the number as shown.
		a.findViewById(R.id.ll_contact_no).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:555-0101", dial.getDataString());
	}

	@Test
	public void backReturnsTheListPositionToTheCaller() {
		ProductDetailsActivity a = open(12);
		a.onBackPressed();

		assertTrue(a.isFinishing());
		// The position 4 set in open comes back unchanged, so the caller can restore its place in
		// the list.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(4, shadowOf(a).getResultIntent().getIntExtra("position", -1));
	}

	@Test
	public void backCloseOrTitleBeforeTheReplyLeaveTheScreenOpenedFromStarredAndItListensNoMore() {
		// Requests are dropped, so the product reply never arrives and every exit below happens
		// before it.
		ShadowPausedAsyncTask.overrideExecutor(request -> { });
		// One starred entry is put in first, so the size check after the loop shows that leaving
		// did not change the list.
		AppData.getInstance().starredProducts = new ArrayList<>();
		AppData.getInstance().starredProducts.add(new ProductStock());
		// 0 stands for the back key; the other two ids are the close icon and the title, each
		// tapped on a fresh screen.
		for (int id : new int[]{0, R.id.iv_close, R.id.tv_product_title}) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class)
					.putExtra("modSeq", 12).putExtra("fromActivity", "Starred");
			ActivityController<ProductDetailsActivity> c = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup();
			if (id == 0) c.get().onBackPressed();
			else c.get().findViewById(id).performClick();
			assertTrue(c.get().isFinishing());
			// Each screen is taken fully down so that it unregisters before the next one is built.
			c.pause().stop().destroy();
		}
		assertEquals(1, AppData.getInstance().starredProducts.size());
		// sendBroadcast returns false when no receiver matches, so this proves none of the three
		// screens still listens for UPDATE.
		assertFalse(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("UPDATE")));
	}
}
