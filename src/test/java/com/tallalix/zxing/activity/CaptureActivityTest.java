package com.tallalix.zxing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.api.nble.stubs.watch.WatchStandIn;
import com.valdatec.watch.app.Phone;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.activity.MainActivity;
import com.valdatec.watch.app.activity.NeedOpenNotifyActivity;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.stubs.server.StandInServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Pairing by QR code: the code handed to the camera, the server's check and bind, the scan for the
 * watch by name, the connection, time sync and bind on the watch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /**
     * The number used to log in. The pairing test expects the watch's bound user name to equal it.
     */
    private static final String PHONE = "13800000000";

    private StandInServer server;
    private Application app;
    private WatchStandIn watch;
    private int uid;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        server = TestEnv.server();
        app = RuntimeEnvironment.getApplication();
        // Not bonded yet: the phone finds it only by scanning.
        watch = WatchStandIn.install(app, WatchStandIn.DEFAULT_NAME, WatchStandIn.DEFAULT_ADDRESS, false);
        Phone.bindBleService(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The id the server gave this login. It is compared with the user id the watch was bound
        // to.
        uid = Phone.login(server, PHONE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The main screen's pair button opens the scanner. */
    private CaptureActivity openScanner() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnPair).performClick();
        Intent scan = Shadows.shadowOf(main).getNextStartedActivity();
        // The intent is checked first, then used to build CaptureActivity, so whatever the main
        // screen put into it reaches the scanner.
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        return Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
    }

    /** The message of the error dialog CaptureActivity shows. */
    private static String dialogText(CaptureActivity capture) throws InterruptedException {
        // The dialog is looked up by the tag "dilog" exactly as CaptureActivity uses it, and its
        // message is read from tvInfo.
        return ((TextView) Phone.dialog(capture, "dilog").getView().findViewById(R.id.tvInfo)).getText().toString();
    }

    @Test
    public void pairsByQrCode() throws Exception {
        // Registering the name lets the server's check succeed. The refusal test leaves it out so
        // the check fails.
        server.addDevice(WatchStandIn.DEFAULT_NAME);
        CaptureActivity capture = openScanner();

        // The watch name follows a URL's '?' here. The other tests show the bare name too.
        Phone.showQr(capture, "https://watch.example/pair?" + WatchStandIn.DEFAULT_NAME);
        // Once the server knows the watch, the phone scans for it by name.
        for (int i = 0; i < 250 && watch.announce() == 0; i++) {
            Phone.step();
        }
        Intent next = null;
        for (int i = 0; i < 250 && next == null; i++) {
            Phone.step();
            next = Shadows.shadowOf(capture).getNextStartedActivity();
        }

        // Success means all of these hold: the next screen opened, the device id was saved and
        // sent to the bind request, the watch holds this login's id and number, and its clock was
        // set.
        assertEquals(NeedOpenNotifyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(WatchStandIn.DEFAULT_NAME, SharedPrefHelper.getDId());
        assertEquals(WatchStandIn.DEFAULT_NAME, server.requests("/device/bind.do").get(0).get("did"));
        assertEquals(uid, watch.getBoundUserId());
        assertEquals(PHONE, watch.getBoundUserName());
        assertNotNull(watch.getClock());
    }

    @Test
    public void refusesCodesThatAreNoWatch() throws Exception {
        // Not a watch's code: the phone does not even ask the server.
        CaptureActivity capture = openScanner();
        Phone.showQr(capture, "https://watch.example/pair?XY-1234");
        // This code is refused locally, and /device/check.do is never requested.
        assertEquals(app.getString(R.string.dialog_scan_right_code), dialogText(capture));
        assertTrue(server.requests("/device/check.do").isEmpty());

        // A watch's code the server does not know (code 11001).
        capture = openScanner();
        Phone.showQr(capture, "MW-9999");
        // The server received the check request carrying the code's name.
        assertEquals(app.getString(R.string.dialog_error_qr_code), dialogText(capture));
        assertEquals("MW-9999", server.requests("/device/check.do").get(0).get("did"));

        // No network: error 1301, nothing sent.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        capture = openScanner();
        Phone.showQr(capture, WatchStandIn.DEFAULT_NAME);
        for (int i = 0; i < 80 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Phone.step();
        }
        assertEquals(app.getString(R.string.toast_error_net_1301), ShadowToast.getTextOfLatestToast());
        // The single request counted here is the previous attempt's, so the offline attempt sent
        // nothing.
        assertEquals(1, server.requests("/device/check.do").size());
    }

    @Test
    public void reportsAWatchNotFoundAfterTwoScans() throws Exception {
        server.addDevice(WatchStandIn.DEFAULT_NAME);
        // Unlike the other tests, this one grants coarse location and turns on the GPS provider
        // before scanning starts.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CaptureActivity capture = openScanner();
        Phone.showQr(capture, WatchStandIn.DEFAULT_NAME);
        // First it waits, up to 100 steps, for the check request. Then 20 more steps let the flow
        // move on past it before the clock is advanced.
        for (int i = 0; i < 100 && server.requests("/device/check.do").isEmpty(); i++) {
            Phone.step();
        }
        for (int i = 0; i < 20; i++) {
            Phone.step();
        }

        // The watch never answers the scan: 15 s, one more scan of 15 s, then error 1401.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // After the first 15 s there is still no dialog, because a second scan has started. The
        // error shows only once that scan also runs out, and no device id is saved.
        assertNull(capture.getFragmentManager().findFragmentByTag("dilog"));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.dialog_error_no_ble_1401), dialogText(capture));
        assertEquals("", SharedPrefHelper.getDId());
    }
}
