/*
 * Single-method hand-off that CameraScannerView implements to receive the camera
 * CameraHandlerThread opened.
 */
package app.camera;

import me.dm7.barcodescanner.core.CameraWrapper;

/**
 * Receives the opened camera on the main thread. cameraWrapper is null when the camera could not
 * be opened.
 */
public interface CameraCallback {
    void setupCameraPreview(CameraWrapper cameraWrapper);
}
