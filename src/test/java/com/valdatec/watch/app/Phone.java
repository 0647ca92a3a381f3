package com.valdatec.watch.app;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.volley.VolleyError;
import com.api.nble.service.LocalBleService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tallalix.zxing.activity.CaptureActivity;
import com.tallalix.zxing.camera.CameraManager;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.network.FromResponse;
import com.valdatec.watch.app.network.entity.RspBaseEntity;
import com.valdatec.watch.app.network.entity.RstLogin;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.stubs.server.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the phone's system and its user do for the app in tests and the start command, where
 * Robolectric does not: bind LocalBleService and hand it its starts, sign in, hold a QR code in front of the camera, let
 * time pass and wait for a dialog.
 */
public final class Phone {

    private Phone() {
    }

    /** Runs the main looper for 50 ms of its clock and lets the other threads (network, decode) work. */
    public static void step() throws InterruptedException {
        // The looper clock moves 50 ms without real waiting, so delayed posts come due. The 10 ms
        // real sleep gives background threads time to post their results.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        Thread.sleep(10);
    }

    /** The dialog fragment shown under tag, once its view is there (at most 5 s of steps); null if none. */
    public static Fragment dialog(Activity activity, String tag) throws InterruptedException {
        Fragment dialog = null;
        // 100 steps of 50 ms is 5 s of looper clock. A fragment that exists but has no view yet
        // keeps the loop going.
        for (int i = 0; i < 100 && (dialog == null || dialog.getView() == null); i++) {
            step();
            dialog = activity.getFragmentManager().findFragmentByTag(tag);
        }
        // A fragment whose view never appeared is reported as null, the same as no fragment at
        // all.
        return dialog != null && dialog.getView() != null ? dialog : null;
    }

    /**
     * Lets bindService reach LocalBleService, as the system would create it for BleHelper's bind
     * (Robolectric creates no bound service by itself). Call before BleHelper is first used.
     */
    public static LocalBleService bindBleService(Application app) {
        Intent intent = new Intent(app, LocalBleService.class);
        // The service is created by Robolectric, and its onBind binder is registered so that
        // bindService connects to this very instance.
        LocalBleService service = Robolectric.buildService(LocalBleService.class, intent).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocalBleService.class), service.onBind(intent));
        return service;
    }

    /**
     * Start ids keep counting across calls and tests (1, 2, 3, ...) and are never reset.
     */
    private static int startId;

    /** Hands service each start of LocalBleService recorded since (onStartCommand), as the system does. */
    public static void deliverStarts(Application app, LocalBleService service) {
        Intent started;
        // This drains the whole started-service queue. Starts of other services are removed but
        // not delivered.
        while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (LocalBleService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, ++startId);
            }
        }
    }

    /**
     * Signs in with the login code the server sent, and keeps the session as
     * LoginVerificationActivity does. Returns the user id.
     */
    public static int login(final StandInServer server, final String phone) throws InterruptedException {
        // This is a one-element array so the anonymous callback can store the session.
        final RstLogin[] session = new RstLogin[1];
        FromHttp.getInstance().getLoginCode(phone, new FromResponse<RspBaseEntity<String>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(RspBaseEntity<String> code) {
                // The login request is sent only after the code response, because lastCode(phone)
                // is the code the server sent for that request.
                FromHttp.getInstance().login(phone, server.lastCode(phone), new FromResponse<RspBaseEntity<RstLogin>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponse(RspBaseEntity<RstLogin> login) {
                        session[0] = login.getData();
                    }
                });
            }
        });
        // This waits up to 250 × 20 ms, about 5 s of real time. Idling delivers responses posted
        // to the main looper. An error leaves session[0] null until the wait runs out.
        for (int i = 0; i < 250 && session[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        SharedPrefHelper.saveLoginSuccess();
        SharedPrefHelper.saveToken(session[0].getToken());
        SharedPrefHelper.saveDId(session[0].getDid());
        SharedPrefHelper.saveUId(session[0].getUid());
        SharedPrefHelper.saveUName(phone);
        return session[0].getUid();
    }

    /**
     * Holds text as a QR code in front of the camera while CaptureActivity scans: the preview
     * surface is created as the system would once the screen is laid out, the code is drawn into
     * CaptureActivity's crop rectangle of a camera frame (NV21, in the camera's landscape
     * orientation), and Robolectric's camera hands that frame to the preview callback. The decoded
     * Result reaches CaptureActivity on the main looper.
     */
    public static void showQr(CaptureActivity activity, String text) throws WriterException {
        CameraManager cameraManager = activity.getCameraManager();
        // The preview surface is created only once. A later call reuses the camera that is already
        // open.
        if (!cameraManager.isOpen()) {
            SurfaceView preview = (SurfaceView) activity.findViewById(R.id.capture_preview);
            ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(preview).getFakeSurfaceHolder();
            // The callbacks are iterated over a copy, so callbacks that change the holder's list
            // during surfaceCreated do not disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        // The camera is read from CameraManager's private field "camera".
        Camera camera = ReflectionHelpers.getField(cameraManager, "camera");
        Shadows.shadowOf(camera).invokePreviewCallback(frame(cameraManager.getCameraResolution(),
                activity.getCropRect(), text));
    }

    private static byte[] frame(Point resolution, Rect crop, String text) throws WriterException {
        int width = resolution.x;
        int height = resolution.y;
        // The portrait picture is the frame turned by 90 degrees: height x width.
        Rect area = new Rect(0, 0, height, width);
        // The crop is used only if it is non-empty and lies inside the portrait picture; otherwise
        // the whole picture is used.
        if (crop != null && !crop.isEmpty() && area.contains(crop)) {
            area = crop;
        }
        // The code is the largest square that fits, centred in the area. For example, a 1920×1080
        // frame gives a 1080×1920 portrait area, so size = 1080, left = 0 and top = (1920 − 1080)
        // / 2 = 420.
        int size = Math.min(area.width(), area.height());
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int left = area.left + (area.width() - size) / 2;
        int top = area.top + (area.height() - size) / 2;

        // In NV21, a Y plane of width × height bytes is followed by interleaved chroma of half
        // that size. For 1920×1080 that is 3,110,400 bytes. The value 128 leaves the chroma
        // without colour, and the Y plane is overwritten below.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // CaptureActivityHandler turns frame (x, y) into portrait (height - 1 - y, x).
                int px = height - 1 - y - left;
                int py = x - top;
                // Everything outside the code square is white (255), and code.get is only reached
                // for in-range positions.
                boolean black = px >= 0 && py >= 0 && px < size && py < size && code.get(px, py);
                data[x + y * width] = (byte) (black ? 0 : 255);
            }
        }
        return data;
    }
}
