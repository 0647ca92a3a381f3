package com.tallalix.zxing.utils;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tallalix.zxing.activity.CaptureActivity;
import com.tallalix.zxing.camera.CameraManager;
import com.valdatec.watch.app.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the scan loop of CaptureActivity on the main thread: asks the camera for a preview frame,
 * has a decode thread look for a code in it, and either hands the Result to
 * CaptureActivity.handleDecode or asks for the next frame. After a result the loop rests until
 * the activity sends R.id.restart_preview.
 */
public class CaptureActivityHandler extends Handler {

    /** Decode modes, as CaptureActivity passes them (512 = QR codes only). */
    private static final int BARCODE_MODE = 0x100;
    /**
     * Modes are bit flags: 0x300 asks for both, and a value with neither bit set falls back to QR
     * codes only.
     */
    public static final int QRCODE_MODE = 0x200;

    /** Messages between this handler and the decode thread. */
    private static final int MSG_DECODE = 1;
    private static final int MSG_DECODE_SUCCEEDED = 2;
    private static final int MSG_DECODE_FAILED = 3;

    private enum State {
        /**
         * PREVIEW means a frame is requested or being decoded, SUCCESS means idle after a result,
         * and DONE means quit, with nothing more posted.
         */
        PREVIEW, SUCCESS, DONE
    }

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader;
    /**
     * Volatile because decode() reads it on the decode thread while the main thread writes it.
     */
    private volatile State state;

    public CaptureActivityHandler(CaptureActivity activity, CameraManager cameraManager, int decodeMode) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;

        // Used only on the decode thread after setup, so it needs no locking.
        reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formatsFor(decodeMode));
        // Byte-mode text in codes is read as UTF-8.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);

        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == MSG_DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };

        // Starting in SUCCESS lets restartPreviewAndDecode() pass its check and request the first
        // frame.
        state = State.SUCCESS;
        // Must come before the request, because requestPreviewFrame ignores requests while the
        // preview is off.
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    private static List<BarcodeFormat> formatsFor(int decodeMode) {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        if ((decodeMode & BARCODE_MODE) != 0) {
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
        }
        // An empty list means no known bit was set; QR is then added so the reader always has a
        // format.
        if ((decodeMode & QRCODE_MODE) != 0 || formats.isEmpty()) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        return formats;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == MSG_DECODE_SUCCEEDED) {
            state = State.SUCCESS;
            // State stays SUCCESS until R.id.restart_preview arrives, so no frames are requested
            // in the meantime.
            activity.handleDecode((Result) message.obj, message.getData());
        } else if (message.what == MSG_DECODE_FAILED) {
            // Nothing found in this frame: ask for the next one.
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, MSG_DECODE);
        }
    }

    /**
     * Stops the preview and the decode thread; no message reaches the activity afterwards.
     */
    public void quitSynchronously() {
        state = State.DONE;
        // Stopping the preview also drops a pending frame request before the thread quits.
        cameraManager.stopPreview();
        // Discards queued decode messages; a decode already running finishes, sees DONE and posts
        // nothing.
        decodeThread.quit();
        try {
            // Wait at most half a second for a decode in progress.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        // Clears results posted before DONE was seen.
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
        removeMessages(R.id.restart_preview);
    }

    private void restartPreviewAndDecode() {
        // Only from SUCCESS, so a restart while a frame is in flight does not request a second
        // one.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeHandler, MSG_DECODE);
        }
    }

    /**
     * Runs on the decode thread. The frame is NV21 in the camera's landscape orientation; it is
     * turned by 90 degrees to match the portrait screen, where CaptureActivity's crop rectangle
     * lies, and only the luminance plane inside that rectangle is searched.
     */
    private void decode(byte[] data, int width, int height) {
        // Only the luminance plane (the first width*height bytes of NV21) is turned; the chroma is
        // dropped.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Turns the image clockwise: pixel (x, y) goes to row x, column height-1-y. With
                // width 4 and height 3, pixel (0,0) lands at index 2.
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        int rotatedWidth = height;
        int rotatedHeight = width;

        Result rawResult = null;
        PlanarYUVLuminanceSource source = buildLuminanceSource(rotated, rotatedWidth, rotatedHeight);
        try {
            rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            // Clears the state decodeWithState keeps, whether or not a code was found.
            reader.reset();
        }

        // quitSynchronously() ran during this decode, so the result is dropped.
        if (state == State.DONE) {
            return;
        }
        if (rawResult != null) {
            Message message = obtainMessage(MSG_DECODE_SUCCEEDED, rawResult);
            Bundle bundle = new Bundle();
            // These give the size of the area searched: the crop rectangle or the whole turned
            // frame.
            bundle.putInt("width", source.getWidth());
            bundle.putInt("height", source.getHeight());
            message.setData(bundle);
            message.sendToTarget();
        } else {
            obtainMessage(MSG_DECODE_FAILED).sendToTarget();
        }
    }

    /**
     * The whole frame when the activity has no usable crop rectangle (e.g. before layout).
     */
    private PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = activity.getCropRect();
        // The rectangle must lie inside the turned frame. For example, in a 480x640 frame a bottom
        // of 700 falls back to the whole frame.
        if (rect == null || rect.left < 0 || rect.top < 0 || rect.width() <= 0 || rect.height() <= 0
                || rect.right > width || rect.bottom > height) {
            return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }
}
