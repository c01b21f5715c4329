/*
 * Extends the ZXing scanner view so the caller gets the camera frame a barcode was decoded from as
 * well as the result itself. onPreviewFrame records each frame and its preview size before passing
 * the frame to the superclass decoder. When the superclass reports a result, the wrapping handler
 * turns that recorded frame into a JPEG and then into a Bitmap. It stores the Bitmap in
 * previewBitmap and only then calls the caller's onScanned. The camera thread is created lazily by
 * startCamera and ended by releaseCamera, so the two must be paired across the view's life.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;

import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;

import me.dm7.barcodescanner.core.CameraUtils;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * ZXing scanner view that opens the camera through CameraHandlerThread and keeps the preview frame
 * that was decoded. As in ZXingScannerView, the preview stops at the first result, so each
 * startCamera gives at most one result.
 */
public class CameraScannerView extends ZXingScannerView implements CameraCallback {

    /**
     * Receives each decoded barcode on the main thread.
     */
    public interface ResultHandler {
        void onScanned(Result result);
    }

    /**
     * The frame that gave the result, in camera orientation (not rotated). Set before onScanned.
     */
    public Bitmap previewBitmap;
    private CameraHandlerThread cameraThread;
    /**
     * Last frame passed on to the decoder. previewSize is assigned just before it, so the two
     * always describe the same frame.
     */
    private byte[] previewFrame;
    private Camera.Size previewSize;

    public CameraScannerView(Context context) {
        super(context);
    }

    /**
     * The superclass only ever sees this wrapper, never resultHandler itself, which guarantees
     * previewBitmap is filled before onScanned runs.
     */
    public void setResultHandler(final ResultHandler resultHandler) {
        super.setResultHandler(new ZXingScannerView.ResultHandler() {
            @Override
            public void handleResult(Result result) {
                // The preview has stopped, so previewFrame is still the frame that was decoded.
                // Preview frames come in NV21, the camera's default format.
                YuvImage image = new YuvImage(previewFrame, ImageFormat.NV21, previewSize.width, previewSize.height, null);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The rectangle covers the whole frame at quality 100, so the Bitmap keeps the
                // full preview size with the least JPEG loss.
                image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, stream);
                byte[] jpeg = stream.toByteArray();
                previewBitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                resultHandler.onScanned(result);
            }
        });
    }

    // Opens the default camera on CameraHandlerThread, which hands it back to setupCameraPreview.
    @Override
    public void startCamera() {
        // The thread is reused across startCamera calls and only rebuilt after releaseCamera has
        // set the field back to null.
        if (cameraThread == null) {
            cameraThread = new CameraHandlerThread(this);
        }
        cameraThread.openCamera(CameraUtils.getDefaultCameraId());
    }

    /**
     * Quits the camera thread. The camera itself is released by stopCamera, which runs first.
     */
    public void releaseCamera() {
        if (cameraThread != null) {
            cameraThread.quit();
            // Clearing the field makes the next startCamera build a new thread instead of using
            // the one that was just quit.
            cameraThread = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // The size is read on every frame, before data is stored. If the read fails, neither
            // previewFrame nor previewSize changes and the frame is not decoded.
            previewSize = camera.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            // A frame can still arrive after the camera was released; ZXingScannerView skips it
            // the same way.
            Log.e("CameraScannerView", e.toString(), e);
            return;
        }
        previewFrame = data;
        // The decode itself happens in the superclass, and it is reached only after both fields
        // describe this frame.
        super.onPreviewFrame(data, camera);
    }
}
