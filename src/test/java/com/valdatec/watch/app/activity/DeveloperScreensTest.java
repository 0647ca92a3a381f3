package com.valdatec.watch.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.helper.BleHelper;
import com.api.nble.service.LocalBleService;
import com.api.nble.stubs.watch.WatchStandIn;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.Phone;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The developer screens (factory test, GPS test, sport test), started as their host would start them. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperScreensTest {

    Application app;
    StandInServer server;
    WatchStandIn watch;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        server = TestEnv.server();
        // Installed before any test body runs, so files added with putFile are on the watch before
        // connectWatch brings the link up.
        watch = WatchStandIn.install(app);
        // The known starting logging state: the factory test below checks that it changes to off,
        // back to on, and to degree 3.
        Logger.isDebug = true;
        Logger.degree = 1;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A single-method callback, so the anonymous classes in the tests can hand a check to await.
     */
    interface Condition {
        boolean holds();
    }

    /**
     * Runs pending main-looper work and then sleeps 20 ms, up to 250 times (about 5 s of real
     * time), and stops early once the condition holds. The final assertTrue fails the test if it
     * never held. The sleep lets work on other threads move on between looper passes.
     */
    static void await(Condition c) throws InterruptedException {
        for (int i = 0; i < 250 && !c.holds(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(c.holds());
    }

    /** Connects the app to the watch stand-in the way it does on start: stored device id, then the service. */
    LocalBleService connectWatch() throws InterruptedException {
        SharedPrefHelper.saveDId(WatchStandIn.DEFAULT_NAME);
        LocalBleService service = Phone.bindBleService(app);
        // Called only for its side effect: the loop below reads the connection state through the
        // same singleton.
        BleHelper.getInstance();
        // the first scan is posted 3 s after the service starts
        for (int i = 0; i < 100 && !EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState()); i++) {
            // Each pass moves the looper clock by 100 ms. The 100 passes cover 10 s of looper
            // time, so the scan delayed by 3 s and the connection steps after it run without real
            // waiting.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // If the link never reached the connected state, the test fails here and not at a later,
        // less clear step.
        assertTrue(EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState()));
        return service;
    }

    /**
     * Walks Robolectric's captured log entries for the tag and returns true at the first message
     * that contains the text. It returns false when the tag has no entries.
     */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void factoryTestSwitchesLoggingReadsWatchFileAndUploadsLogs() throws Exception {
        // One phone log file is written before the screen opens, so the log-file dialog later
        // lists exactly one entry.
        File logDir = new File(MaibuWatchApplication.getLogFilePath());
        logDir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(logDir, "maibu_watch.log"));
        out.write("phone log line".getBytes("UTF-8"));
        out.close();
        // Puts file number 4 on the watch. The read-info button is expected to log its content
        // after the BLE INFO prefix.
        watch.putFile(4, "watch info 4".getBytes("UTF-8"));
        connectWatch();
        FactoryTestActivity a = Robolectric.buildActivity(FactoryTestActivity.class).setup().get();

        // Each radio button changes the in-memory Logger fields. For the degree it also changes
        // the stored preference, so the asserts check both.
        a.findViewById(R.id.rb_off).performClick();
        assertFalse(Logger.isDebug);
        a.findViewById(R.id.rb_on).performClick();
        assertTrue(Logger.isDebug);
        a.findViewById(R.id.rb_all).performClick();
        assertEquals(3, Logger.degree);
        assertEquals(3, SharedPrefHelper.getSysDebugDegree());

        // The read goes over the BLE link, so the result arrives later and shows only in the log.
        // await polls the log for it.
        a.findViewById(R.id.btn_read_watch_info).performClick();
        await(new Condition() {
            public boolean holds() {
                return logged("FactoryTestActivity", "BLE INFO -> watch info 4");
            }
        });

        a.findViewById(R.id.btn_log_files).performClick();
        // Lets the dialog show, so it is the latest dialog when fetched.
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.recyclerView1);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the single row starts an activity whose data is the file Uri of that log file.
        list.performItemClick(null, 0, 0);
        assertEquals(Uri.fromFile(new File(logDir, "maibu_watch.log")),
                Shadows.shadowOf(a).getNextStartedActivity().getData());
        dialog.findViewById(R.id.uploadlog).performClick();
        await(new Condition() {
            public boolean holds() {
                return logged("UploadUtil", "upload maibu_watch.log code=200");
            }
        });
        assertEquals(1, server.uploadedLogs().size());
        assertEquals("maibu_watch.log", server.uploadedLogs().get(0).getName());
    }

    @Test
    public void factoryTestLogListIsEmptyWhenLogPathIsNoFolder() throws Exception {
        File logDir = new File(MaibuWatchApplication.getLogFilePath());
        File[] old = logDir.listFiles();
        // Files are deleted first because File.delete fails on a folder that still has entries.
        // The null check covers listFiles returning null when the folder does not exist.
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        logDir.delete();
        logDir.getParentFile().mkdirs();
        assertTrue(logDir.createNewFile()); // a plain file where the folder should be: listFiles() is null
        try {
            FactoryTestActivity a = Robolectric.buildActivity(FactoryTestActivity.class).setup().get();
            a.findViewById(R.id.btn_log_files).performClick();
            ShadowLooper.idleMainLooper();
            ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView1);
            // With nothing to list, the dialog still opens, with an empty adapter and no failure.
            assertEquals(0, list.getAdapter().getCount());
        } finally {
            // Removes the plain file, so the next test can create the folder again.
            logDir.delete();
        }
    }

    @Test
    public void gpsTestListsFixesFromLocationManager() throws Exception {
        // The location permissions are granted before the screen is built, so they are in place
        // when it starts.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        TestGpsActivity a = Robolectric.buildActivity(TestGpsActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(113.9);
        fix.setAltitude(40);
        fix.setAccuracy(8);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        fix.setExtras(extras);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to listeners registered on the shadow LocationManager. Idling the
        // looper then runs the callback and the list refresh.
        Shadows.shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        // The expected text is a leading 0, then the provider in upper case, then the satellites
        // extra 7. The second line holds accuracy, altitude, latitude and longitude as the screen
        // formats them.
        assertEquals("0GPS-7", ((TextView) row.findViewById(R.id.gpsTypeInfo)).getText().toString());
        assertEquals("Radius=8.0 Altitude=40.0 Lat=22.5 Lon:113.9",
                ((TextView) row.findViewById(R.id.gpsValue)).getText().toString());
    }

    @Test
    public void sportTestListsThirdPartySendsAndSendsToWatch() throws Exception {
        LocalBleService service = connectWatch();
        // The entity list is static, so it is cleared first; otherwise entries from earlier tests
        // would break the count of one.
        LocalBleService.tempSportEntities.clear();
        // a third-party app's data, forwarded by the service: its result is what the screen lists
        service.onStartCommand(new Intent("com.maibu.action.app.SEND").putExtra("uuid_linkid", "L1")
                .putExtra("appid_watch", 0x280F22L).putExtra("msg_data", "steps".getBytes("UTF-8")), 0, 1);
        // The service handles the command asynchronously, so await waits until exactly one entity
        // is recorded.
        await(new Condition() {
            public boolean holds() {
                return LocalBleService.tempSportEntities.size() == 1;
            }
        });
        TestSportActivity a = Robolectric.buildActivity(TestSportActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        // The only row's status reads 0 before anything is sent.
        assertEquals("0", ((TextView) row.findViewById(R.id.sport_status)).getText().toString());

        a.findViewById(R.id.button5).performClick();
        await(new Condition() {
            public boolean holds() {
                return watch.getShown().size() == 2 && ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(0x280F21, watch.getShown().get(1).appId);
        assertEquals("app", watch.getShown().get(1).kind);
        assertEquals("1", watch.getShown().get(1).title);
        assertEquals("Sent to the watch", ShadowToast.getTextOfLatestToast());
    }
}
