/*
 * Drives the scan flow end to end: a UPC-A barcode is drawn into a camera preview frame and fed to
 * the scanner in the Scan tab, and the tests then follow the screens it starts. scan grants the
 * camera, opens the tab, waits for the preview, sends one frame and returns the next started
 * intent; screen and open then build that screen after checking that the intent names it. Other
 * tests start from the lot list, which is filled through AppData, or from the camera permission
 * prompt.
 */
package com.app.nsfsport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.nsfsport.activities.CertifiedProductActivity;
import com.app.nsfsport.activities.NSFSportBaseActivity;
import com.app.nsfsport.activities.ScanProductDetailActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import app.camera.CameraScannerView;
import app.model.ProductMatch;
import app.prefs.AppData;

/** Scan a barcode, certified lots and lot status. */
public class ScanTest extends ListingsTest {

	/** An NV21 preview frame of a UPC-A barcode, drawn to stand upright in the scan area after the scanner's 90° portrait turn. */
	private static byte[] frame(String upc, Camera.Size size, Rect area) throws Exception {
		// The barcode is one pixel tall; only its row 0 is read, and each of its columns becomes
		// one full row of the frame.
		BitMatrix bars = new MultiFormatWriter().encode(upc, BarcodeFormat.UPC_A, 226, 1);
		// NV21 is a full-size luma plane followed by interleaved chroma of half that size, so a
		// 640×480 preview needs 460800 bytes.
		byte[] yuv = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma, so the frame stays grey; the luma plane is then overwritten row
		// by row.
		Arrays.fill(yuv, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			// After the 90° turn each frame row becomes a column in reverse order, so row y lands
			// at height - 1 - y; subtracting area.left and half the spare width centres the bars.
			// With height 480, left 100, area width 300 and bars 226 wide this gives x = 342 - y,
			// so rows 117 to 342 carry the code.
			int x = size.height - 1 - y - area.left - (area.width() - bars.getWidth()) / 2;
			// Rows outside the bars are white (luma 235), so the code has a clear margin around
			// it; black bars use luma 16.
			boolean black = x >= 0 && x < bars.getWidth() && bars.get(x, 0);
			Arrays.fill(yuv, y * size.width, (y + 1) * size.width, (byte) (black ? 16 : 235));
		}
		return yuv;
	}

	/** Opens the Scan tab (camera allowed), holds the barcode in front of the camera and returns the screen it opens. */
	private Intent scan(String upc) throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// A camera mounted at 90° puts the scanner in the portrait turn that frame draws for.
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		NSFSportBaseActivity base = Robolectric.buildActivity(NSFSportBaseActivity.class).setup().get();
		base.findViewById(R.id.bottom_scan).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the tab is shown, the scanner is the first child of content_frame.
		CameraScannerView scanner = (CameraScannerView) ((ViewGroup) base.findViewById(R.id.content_frame)).getChildAt(0);
		// The wait ends when the scanner has added its preview child, meaning the camera is
		// running.
		waitFor(() -> scanner.getChildCount() > 0);
		// The camera is opened here only to read the preview size the frame must match.
		Camera camera = Camera.open(0);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// getFramingRectInPreview is given height and width swapped, matching the portrait turn,
		// so the area is in the turned frame's coordinates.
		scanner.onPreviewFrame(frame(upc, size, scanner.getFramingRectInPreview(size.height, size.width)), camera);
		// The result arrives asynchronously, so the test waits until some screen has been started.
		waitFor(() -> shadowOf(base).peekNextStartedActivity() != null);
		return shadowOf(base).getNextStartedActivity();
	}

	private static <T extends Activity> ActivityController<T> screen(Class<T> type, Intent intent) {
		// Fails early when the scan opened a different screen than the test expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return screen(type, intent).get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void scanningAnAllCertifiedProductShowsTheGreenScreenWithThePhoto() throws Exception {
		Intent next = scan("041220005185");
		// The server receives the code without its leading zero.
		assertEquals("41220005185", server.last("scan/getlotnos").get("skuNo"));
		assertEquals("all_lots", next.getStringExtra("all_lots"));
		ScanProductDetailActivity detail = open(ScanProductDetailActivity.class, next);
		waitFor(() -> text(detail, R.id.tv_lot_product_name).equals("Apex Creatine Monohydrate"));
		// An all-certified product asks for its status with an empty lot number and modSeq 14.
		assertEquals("", server.last("scan/lotno/getstatus").get("lotNo"));
		assertEquals("14", server.last("scan/lotno/getstatus").get("modSeq"));
		assertEquals("Certified product found", text(detail, R.id.tv_scan_title));
		assertEquals("Apex Nutrition", text(detail, R.id.tv_lot_brand_name));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_not_lot_number).getVisibility());
		assertNotNull(((ImageView) detail.findViewById(R.id.iv_product_certified)).getDrawable());
	}

	@Test
	public void aLotOfTheListShowsItsStatusAndSeeMoreListsAllLots() throws Exception {
		CertifiedProductActivity lots = open(CertifiedProductActivity.class, scan("085600012585"));
		RecyclerView list = lots.findViewById(R.id.rv_certified_product_list);
		// Four lot rows are laid out, and the second one is tapped.
		assertEquals(4, list.getChildCount());
		list.getChildAt(1).findViewById(R.id.tv_lot).performClick();
		ScanProductDetailActivity detail = open(ScanProductDetailActivity.class, shadowOf(lots).getNextStartedActivity());
		waitFor(() -> text(detail, R.id.tv_lot_product_name).equals("Evergreen CBD Oil Mint"));
		assertEquals("L3402", server.last("scan/lotno/getstatus").get("lotNo"));
		assertEquals("Certified product found", text(detail, R.id.tv_scan_title));
		assertEquals("L3403", text(detail, R.id.tv_more_lot_number3));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_more_lot_see_more).getVisibility());
		detail.findViewById(R.id.tv_more_lot_see_more).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog lists all four lots; its negative button closes it, after which the view
		// product link shows.
		assertEquals(4, dialog.getListView().getAdapter().getCount());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> detail.findViewById(R.id.ll_view_product).isShown());
		detail.findViewById(R.id.ll_view_product).performClick();
		// View product opens the details for modSeq 34.
		assertEquals(34, shadowOf(detail).getNextStartedActivity().getIntExtra("modSeq", 0));
		detail.findViewById(R.id.ll_re_scan).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Re-scan finishes the detail screen and, after an idle, the lot list behind it.
		assertTrue(detail.isFinishing() && lots.isFinishing());
	}

	@Test
	public void anUnknownBarcodeShowsTheRedScreenWithThePhotoAndTheInfoPopup() throws Exception {
		ScanProductDetailActivity detail = open(ScanProductDetailActivity.class, scan("012345678905"));
		// An unknown code skips the lot list and opens the detail screen in its No product found
		// mode, with no status request.
		assertEquals("No product found", detail.getIntent().getStringExtra("Type"));
		assertEquals("Product not found", text(detail, R.id.tv_scan_title));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.sv_layout_product_not_found).getVisibility());
		assertNotNull(((ImageView) detail.findViewById(R.id.iv_product_not_found)).getDrawable());
		assertNull(server.last("scan/lotno/getstatus"));
		assertTrue(!detail.findViewById(R.id.ll_capture_image).isShown());
		detail.findViewById(R.id.rl_info_not_found).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_view_info).getVisibility());
		assertTrue(text(detail, R.id.tv_web_link).endsWith("the lot checker."));
		detail.findViewById(R.id.ll_right_close).performClick();
		assertEquals(View.GONE, detail.findViewById(R.id.rl_view_info).getVisibility());
	}

	@Test
	public void myLotIsNotListedSendsTheFirstLotUnderTheConfirmTag() throws Exception {
		// Two lots of product 11 are put into AppData, where the lot list reads them, because this
		// test opens the list without scanning.
		ArrayList<ProductMatch> matches = new ArrayList<>();
		for (String lot : new String[]{"L1101", "L1102"}) {
			ProductMatch match = new ProductMatch();
			match.lotNo = lot;
			match.modSeqNo = "11";
			matches.add(match);
		}
		AppData.getInstance().labelList = matches;
		ActivityController<CertifiedProductActivity> lotsScreen = Robolectric.buildActivity(CertifiedProductActivity.class).setup();
		CertifiedProductActivity lots = lotsScreen.get();
		// The not-listed link opens details for the first lot, L1101, while the second appears
		// among the further lot numbers.
		lots.findViewById(R.id.tv_not_lot).performClick();
		ActivityController<ScanProductDetailActivity> detailScreen = screen(ScanProductDetailActivity.class, shadowOf(lots).getNextStartedActivity());
		ScanProductDetailActivity detail = detailScreen.get();
		waitFor(() -> text(detail, R.id.tv_lot_product_name).equals("Whey One Vanilla 1kg"));
		assertEquals("L1101", server.last("scan/lotno/getstatus").get("lotNo"));
		assertEquals("11", server.last("scan/lotno/getstatus").get("modSeq"));
		// The title reads Product not found even though the name of product 11 is shown.
		assertEquals("Product not found", text(detail, R.id.tv_scan_title));
		assertTrue(detail.findViewById(R.id.tv_lot_product_name).isShown());
		assertEquals("L1102", text(detail, R.id.tv_more_lot_number2));

		// Once destroyed, neither screen listens for the bar any more.
		detailScreen.pause().stop().destroy();
		lotsScreen.pause().stop().destroy();
		// The broadcast goes through the lot screen's context, and false means no receiver is
		// left.
		assertFalse(LocalBroadcastManager.getInstance(lots).sendBroadcast(new Intent("UPDATE")));
	}

	/** Plays the system's permission dialog: answers the app's latest permission request. */
	private static void answerCameraRequest(Activity activity, int grant) {
		// Only CAMERA is answered, matching the single permission the prompt asks for, with grant
		// as the result.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant}));
	}

	@Test
	public void theScanTabAsksForTheCameraUntilItIsGranted() throws Exception {
		NSFSportBaseActivity base = Robolectric.buildActivity(NSFSportBaseActivity.class).setup().get();
		base.findViewById(R.id.bottom_scan).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View prompt = base.findViewById(R.id.rl_access_camera);
		assertEquals(View.VISIBLE, prompt.getVisibility());
		prompt.performClick();
		// Tapping the prompt asks for CAMERA alone.
		assertEquals(Manifest.permission.CAMERA, shadowOf(base).getLastRequestedPermission().requestedPermissions[0]);
		// A denial shows a toast and leaves the prompt up, so it can be tapped again.
		answerCameraRequest(base, PackageManager.PERMISSION_DENIED);
		assertEquals("Please enable permission", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, prompt.getVisibility());
		prompt.performClick();
		// The app-wide grant is set as well, so later permission checks see the camera as allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		answerCameraRequest(base, PackageManager.PERMISSION_GRANTED);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the camera is granted the prompt goes away and the scanner view fills
		// content_frame.
		assertEquals(View.GONE, base.findViewById(R.id.rl_access_camera).getVisibility());
		assertTrue(((ViewGroup) base.findViewById(R.id.content_frame)).getChildAt(0) instanceof CameraScannerView);
	}
}
