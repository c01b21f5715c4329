/*
 * Opens a camera on a background thread and hands the wrapped camera back to a callback on the
 * main thread. The thread starts in its constructor, so openCamera can post to its looper right
 * away.
 */
package app.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class CameraHandlerThread extends HandlerThread {
    private CameraCallback callback;
    public CameraHandlerThread(CameraCallback callback) {
        super("CameraHandlerThread");
        this.callback = callback;
        // Starting here means getLooper() in openCamera has a looper to return.
        start();
    }
    // Opens the camera on this thread, then hands it to the callback on the main thread
    public void openCamera(final int cameraId) {
        new Handler(getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This runs on the background thread so that opening the camera does not block the
                // UI.
                Camera camera = me.dm7.barcodescanner.core.CameraUtils.getCameraInstance(cameraId);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.setupCameraPreview(me.dm7.barcodescanner.core.CameraWrapper.getWrapper(camera, cameraId));
                    }
                });
            }
        });
    }
}
