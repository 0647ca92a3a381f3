package com.tallalix.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.valdatec.watch.app.utils.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Wraps the back camera (android.hardware.Camera) for the QR scanner: opens it on a surface,
 * picks the preview size, keeps it focused, and hands single preview frames to a Handler.
 * The preview is in the camera's landscape orientation and shown rotated by 90 degrees on the
 * portrait screen.
 */
public class CameraManager {
    private static final String TAG = CameraManager.class.getSimpleName();

    /**
     * Interval between two auto-focus runs, for cameras without a continuous focus mode.
     */
    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private final Context context;
    private Camera camera;
    private Point cameraResolution;
    private boolean previewing;
    private boolean autoFocusing;
    /**
     * Bound to the looper of the thread that builds this object, so that thread must have one;
     * focus runs happen there.
     */
    private final Handler focusHandler = new Handler();

    private final Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards runs posted before stopAutoFocus() or closeDriver() took effect.
            if (camera == null || !autoFocusing) {
                return;
            }
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera cam) {
                        // Re-armed only after a focus run finishes, so runs never overlap; 2000 ms
                        // pass between the end of one and the start of the next.
                        if (autoFocusing) {
                            focusHandler.postDelayed(focusRunnable, AUTO_FOCUS_INTERVAL_MS);
                        }
                    }
                });
            } catch (RuntimeException e) {
                // No callback follows a thrown autoFocus, so the timed focus stops until the
                // preview is restarted.
                Logger.e(TAG, "autoFocus failed: " + e);
            }
        }
    };

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the camera and shows its preview on the holder's surface.
     *
     * @throws IOException when no camera can be opened or the surface is refused
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // An open camera is reused, so calling again only re-binds the surface and resets the
        // parameters.
        Camera theCamera = camera;
        if (theCamera == null) {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none.
            theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("Camera.open() failed");
            }
            camera = theCamera;
        }
        // If this throws, the camera stays open and assigned; closeDriver() still releases it.
        theCamera.setPreviewDisplay(holder);
        // Portrait screen, landscape sensor.
        theCamera.setDisplayOrientation(90);

        Camera.Parameters parameters = theCamera.getParameters();
        Camera.Size size = findBestPreviewSize(parameters);
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        theCamera.setParameters(parameters);

        // Read back from the camera, so the resolution is the size in use, also when no size was
        // chosen above.
        Camera.Size previewSize = theCamera.getParameters().getPreviewSize();
        cameraResolution = new Point(previewSize.width, previewSize.height);
        Logger.i(TAG, "camera resolution " + cameraResolution.x + "x" + cameraResolution.y);
    }

    /**
     * The supported preview size closest in area to the screen (taken in landscape), so the
     * decode works on frames that are neither tiny nor huge.
     */
    private Camera.Size findBestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The long product keeps large screens from overflowing; area does not depend on
        // orientation. For example, a 1080x1920 screen gives 2 073 600, so a 1920x1080 preview has
        // diff 0.
        long screenArea = (long) dm.widthPixels * dm.heightPixels;
        Camera.Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            long diff = Math.abs((long) size.width * size.height - screenArea);
            // Strict less-than, so on equal distance the earlier size in the list wins.
            if (diff < bestDiff) {
                bestDiff = diff;
                best = size;
            }
        }
        return best;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // Also stops the timed focus and drops a pending frame request before release.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
            startAutoFocus();
        }
    }

    public synchronized void stopPreview() {
        stopAutoFocus();
        if (camera != null && previewing) {
            // Drops a pending frame request so no frame arrives after the preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Starts the timed focus runs when the camera has no continuous focus mode.
     */
    private void startAutoFocus() {
        if (camera == null) {
            return;
        }
        String focusMode = camera.getParameters().getFocusMode();
        // Only FOCUS_MODE_AUTO gets timed runs; continuous and any other mode get none.
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) {
            autoFocusing = true;
            focusHandler.post(focusRunnable);
        }
    }

    public synchronized void stopAutoFocus() {
        // Removed first so no queued run starts after this returns.
        focusHandler.removeCallbacks(focusRunnable);
        if (autoFocusing) {
            autoFocusing = false;
            if (camera != null) {
                try {
                    camera.cancelAutoFocus();
                } catch (RuntimeException e) {
                    Logger.e(TAG, "cancelAutoFocus failed: " + e);
                }
            }
        }
    }

    /**
     * Asks for the next preview frame. It arrives at the handler as a message with the given
     * what, arg1 = width, arg2 = height and obj = the NV21 data.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int message) {
        // The request is dropped without any message, so a caller waiting for a frame gets nothing
        // until it asks again.
        if (camera == null || !previewing) {
            return;
        }
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                Point resolution = cameraResolution;
                if (handler != null && resolution != null && data != null) {
                    // The frame array is handed over as is; width and height are the landscape
                    // preview size.
                    handler.obtainMessage(message, resolution.x, resolution.y, data).sendToTarget();
                }
            }
        });
    }

    /**
     * Preview size in the camera's landscape orientation (x = width, y = height).
     */
    public Point getCameraResolution() {
        return cameraResolution;
    }
}
