/*
 * Runs the barcode scan tab. onResume adds a new camera scanner view to contentFrame and registers
 * this fragment for results, and onPause tears that view down again. When a code is read,
 * onScanned stores a rotated PNG of the preview and the barcode text in fields. lookupSku then
 * posts the code with the device id to the server, passing this fragment as the ResultCallback.
 * onResult reads the returned match list, stores the image and matches in the AppData singleton,
 * and picks which screen to open. Camera permission is checked on create and requested when the
 * overlay is tapped.
 */
package app.announcements;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.camera.CameraScannerView;
import app.listener.ResultCallback;
import app.model.ProductMatch;
import app.prefs.AppData;

import com.google.zxing.Result;

import com.app.nsfsport.R;
import com.app.nsfsport.activities.CertifiedProductActivity;
import com.app.nsfsport.activities.NSFSportBaseActivity;
import com.app.nsfsport.activities.ScanProductDetailActivity;
import com.app.nsfsport.utils.ServerCaller;
import com.app.nsfsport.utils.Utility;
import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class ScanFragment extends androidx.fragment.app.Fragment implements CameraScannerView.ResultHandler,ResultCallback{

    ViewGroup contentFrame;
    private CameraScannerView cameraView;
    RelativeLayout accessCameraLayout;
    ProgressDialog progressDialog;
    /**
     * PNG bytes of the last scanned preview frame, written by onScanned and handed to AppData in
     * every branch of onResult.
     */
    byte[] imageBytes;
    private boolean flashOn = false;
    TextView scanHeading,scanBottomText;
    /**
     * Last scanned code with at most one leading zero removed; set in onScanned and read in
     * onResult for the Barcode extra.
     */
    String barcode = "";

    private void bindViews(View v){
        // The progress dialog is created here with the fragment's context, shown in onScanned, and
        // passed to the server call.
        progressDialog = new ProgressDialog(getContext());
        contentFrame=v.findViewById(R.id.content_frame);
        accessCameraLayout=v.findViewById(R.id.rl_access_camera);
        scanBottomText=v.findViewById(R.id.tv_scan_bottom);
        scanHeading=v.findViewById(R.id.tv_scan_heading);
    }

    /**
     * Sends a JSON body of deviceId and skuNo to scan/getlotnos with the tag getLotNos. An
     * exception while building or starting the request is only logged and reported to the crash
     * reporter.
     */
    private void lookupSku(String skuNo) {
        try {
            Log.d("ScannedSku", skuNo);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("deviceId", Utility.getDeviceId(getContext()));
            jsonObject.put("skuNo", skuNo);
            new ServerCaller().start(getContext(), "scan/getlotnos", progressDialog, "getLotNos", this, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermission(int requestCode) {

        // Asks for the camera only when it is not yet granted, and always uses request code 1,
        // which is the code onRequestPermissionsResult checks.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean isCameraPermissionDenied() {

        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private void applyTypeface(){
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),"Font/trebuchet_ms_regular.ttf");
        scanHeading.setTypeface(typeface);
        scanBottomText.setTypeface(typeface);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v=inflater.inflate(R.layout.fragment_scan,container,false);

        bindViews(v);
        applyTypeface();
        // The access overlay is shown only while camera permission is missing, and tapping it
        // starts the permission request.
        accessCameraLayout.setVisibility(isCameraPermissionDenied() ? View.VISIBLE : View.GONE);
        accessCameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermission(100);
            }
        });
        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 1) {
            // An empty grantResults array, as returned for an interrupted request, counts as
            // refused. On grant the overlay hides and the host activity switches to tab 0; the
            // host must be of the base activity type cast to here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                accessCameraLayout.setVisibility(View.GONE);
                ((NSFSportBaseActivity)getActivity()).selectTab(0);
            }else{
                accessCameraLayout.setVisibility(View.VISIBLE);
                Toast.makeText(getContext(), "Please enable permission",Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() {
        try {
            // Stops the preview, releases the camera, then detaches the view. onResume() adds a fresh
            // scanner view on every call, so without this removal they would stack in
            // contentFrame. If onResume() never ran, cameraView is null and the exception is only logged.
            cameraView.stopCamera();
            cameraView.removeAllViews();
            cameraView.releaseCamera();
            contentFrame.removeView(cameraView);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        // Register ourselves as a handler for scan results.
        try {
            // A new scanner view is created on each call and torn down again in onPause().
            cameraView = new CameraScannerView(getContext());
            contentFrame.addView(cameraView);
            cameraView.setResultHandler(this);

            // Start camera on resume
            cameraView.startCamera();
            // Apply the saved flash state.
            cameraView.setFlash(flashOn);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        super.onResume();
    }

    @Override
    public void onScanned(Result scanResult) {
        try {

            // Rotates the preview frame by 90 degrees, taking a region that starts at row
            // cameraView.getTop() and spans the preview bitmap's full width and height. The result
            // is copied once more as a full-size bitmap and compressed to PNG bytes.
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            Log.d("Tag", (String.valueOf(cameraView.getHeight() + cameraView.getWidth())));
            Bitmap bitmap = Bitmap.createBitmap(cameraView.previewBitmap, 0, cameraView.getTop(), cameraView.previewBitmap.getWidth(), cameraView.previewBitmap.getHeight(), matrix, true);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            imageBytes = stream.toByteArray();
            barcode = scanResult.getText().toString();
            // Drops only a single leading zero: "0123456" becomes "123456", while "00123" becomes
            // "0123".
            if (barcode.startsWith("0")) {
                barcode = barcode.substring(1, barcode.length());
            }
            // The dialog is shown as indeterminate and non-cancelable before the lookup starts, so
            // the back key cannot dismiss it.
            progressDialog.show();
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            lookupSku(barcode);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onResult(Object data, String tag) {
        // Null data does nothing, and the tag is not consulted. The data is cast unchecked to a
        // list of ProductMatch; a value that is not an ArrayList throws ClassCastException, which
        // is caught and logged.
        if (data != null) {
            try {
                ArrayList<ProductMatch> matchList = (ArrayList<ProductMatch>) data;
                Intent i;
                // size is checked before get(0). lotNo "All" on the first match opens the
                // all-lots detail screen. A null lotNo throws and is only logged.
                if (matchList.size() > 0 && matchList.get(0).lotNo.equals("All")) {
                    // For example, a first match with lotNo "All" and modSeqNo "42" starts
                    // ScanProductDetailActivity with Type "Certified product", all_lots and
                    // ModSeqNo "42", and labelList is left as it was.
                    AppData.getInstance().scanImage = imageBytes;
                    i = new Intent(getContext(), ScanProductDetailActivity.class).putExtra("Type", "Certified product").putExtra("all_lots",
                            "all_lots").putExtra("Barcode", barcode).putExtra("ModSeqNo", matchList.get(0).modSeqNo);
                } else if (matchList.size() > 0) {
                    // A non-empty list whose first lotNo is not "All" goes to the certified
                    // product list, with the whole list placed in AppData.labelList.
                    AppData.getInstance().labelList = matchList;
                    AppData.getInstance().scanImage = imageBytes;
                    i = new Intent(getContext(), CertifiedProductActivity.class).putExtra("Barcode", barcode);
                } else {
                    AppData.getInstance().scanImage = imageBytes;
                    // An empty list opens the detail screen with Type "No product found" and only
                    // the barcode.
                    i = new Intent(getContext(), ScanProductDetailActivity.class).putExtra("Type", "No product found").putExtra("Barcode", barcode);
                }
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onError(String message) {
        // Shows the message text unchanged, while the tab is still shown.
        if (getContext() != null)
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
