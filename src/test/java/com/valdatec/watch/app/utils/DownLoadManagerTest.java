/*
 * Robolectric tests of DownLoadManager installs on a WatchStandIn connected through
 * MWatchActivtyTest.connect, with a WebAppInfoActivity as host. Packages come from a
 * StandInServer. Result records the installed version and counts failures.
 * SharedPrefHelper.isInstallApp is the flag that marks an install in progress. Waiting uses
 * MWatchActivtyTest.waitFor with a Check, and the tests assert on the watch's app list, the toast
 * text and WatchAppInfoDao.
 */
package com.valdatec.watch.app.utils;

import android.Manifest;

import com.api.nble.stubs.watch.WatchStandIn;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.activity.MWatchActivtyTest;
import com.valdatec.watch.app.activity.WebAppInfoActivity;
import com.valdatec.watch.app.bean.db.WatchAppInfo;
import com.valdatec.watch.app.dao.WatchAppInfoDao;
import com.valdatec.watch.stubs.server.MaiPackage;
import com.valdatec.watch.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static com.valdatec.watch.app.activity.MWatchActivtyTest.count;
import static com.valdatec.watch.app.activity.MWatchActivtyTest.pkg;
import static com.valdatec.watch.app.activity.MWatchActivtyTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the installs of My watch: one install at a time (the installing flag and its
 * watchdog), a download or transfer that fails, and the local table of the watch's apps after an install.
 */
@RunWith(RobolectricTestRunner.class)
public class DownLoadManagerTest {

    /** What an install reported. */
    private static class Result implements DownLoadManager.OnInstallListener {
        /**
         * -1 means no success was reported. failed is a count, so the tests can require exactly
         * one failure.
         */
        int version = -1;
        int failed;

        @Override
        public void onSuccess(int version) {
            this.version = version;
        }

        @Override
        public void onFailed() {
            failed++;
        }
    }

    private StandInServer server;
    private WatchStandIn watch;
    private WebAppInfoActivity activity;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        server = TestEnv.server();
        // The watch is connected before the activity is built, so installs have a linked watch.
        watch = MWatchActivtyTest.connect(server);
        activity = Robolectric.buildActivity(WebAppInfoActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void installsOneAtATime() throws Exception {
        server.addPackage("rain.MAI", pkg(100, 3, "Rain", 2));
        // a package for the edition watches (device type 120), which this watch (type 1) refuses
        server.addPackage("pro.MAI", MaiPackage.build(600, 1, "Pro", 2, 120, "uuid-600", new byte[500]));
        // The watch already holds Rain at version 2, so the download of version 3 is an update.
        watch.addApp(100, 2, 2, "Rain");
        final Result update = new Result();
        new DownLoadManager(activity).downloadApp("100", update, "update");
        Result refused = new Result();
        // Started while the first install runs; the failure is checked right after the call, with
        // no waiting.
        new DownLoadManager(activity).downloadApp("600", refused, "install");
        assertEquals(1, refused.failed);
        // Succeeds once the update reports version 3 and the installing flag is cleared.
        waitFor(new MWatchActivtyTest.Check() {
            public boolean ok() {
                return update.version == 3 && !SharedPrefHelper.isInstallApp();
            }
        });

        // a newer install, held by its model-check alert, well within 30 s of the first one's end
        new DownLoadManager(activity).downloadWatch(server.baseUrl() + "/files/pro.MAI", new Result(), "install");
        // The "mismatching" fragment is the alert for a package made for device type 120 while
        // this watch is type 1.
        waitFor(new MWatchActivtyTest.Check() {
            public boolean ok() {
                return activity.getFragmentManager().findFragmentByTag("mismatching") != null;
            }
        });
        // After 30 s of looper time the flag is still set, because the open alert keeps this
        // install pending. The watch still has only Rain at version 3.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(SharedPrefHelper.isInstallApp());
        assertEquals(1, watch.getApps().size());
        assertEquals(3, watch.getApps().get(0).version);
    }

    @Test
    public void reportsADownloadError() throws Exception {
        // the server knows no app 999
        final Result unknown = new Result();
        // The server has no app 999, so one failure is expected.
        new DownLoadManager(activity).downloadApp("999", unknown, "install");
        waitFor(new MWatchActivtyTest.Check() {
            public boolean ok() {
                return unknown.failed == 1;
            }
        });
        // the user denies the storage permission
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Result denied = new Result();
        new DownLoadManager(activity).downloadWatch(server.baseUrl() + "/files/missing.MAI", denied, "install");
        // With the permission denied, the failure is reported during the call itself.
        assertEquals(1, denied.failed);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a local file that cannot be read
        Result unreadable = new Result();
        // Installing a file that does not exist fails at once.
        new DownLoadManager(activity).installFile(activity.getCacheDir() + "/none.MAI", unreadable);
        assertEquals(1, unreadable.failed);

        final Result result = new Result();
        new DownLoadManager(activity).downloadWatch(server.baseUrl() + "/files/missing.MAI", result, "install");
        // The flag is set as soon as downloadWatch returns, before the download ends.
        assertTrue(SharedPrefHelper.isInstallApp());
        waitFor(new MWatchActivtyTest.Check() {
            public boolean ok() {
                return result.failed == 1 && !SharedPrefHelper.isInstallApp() && ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The toast joins the download error message, "errorCode=404" with a full-width comma, and
        // the try-later message.
        assertEquals(activity.getString(R.string.msg_error_download) + "errorCode=404，"
                + activity.getString(R.string.msg_try_later), ShadowToast.getTextOfLatestToast());
        // count(watch, 23) must stay 0 after the failed download.
        assertEquals(0, count(watch, 23));
    }

    @Test
    public void reportsAnInstallTheWatchBreaksOff() throws Exception {
        server.addPackage("rain.MAI", pkg(100, 3, "Rain", 2));
        final Result result = new Result();
        new DownLoadManager(activity).downloadWatch(server.baseUrl() + "/files/rain.MAI", result, "install");
        // The watch goes out of range right after the call, before the downloaded package can be
        // sent.
        watch.setInRange(false); // gone before the downloaded package is sent
        waitFor(new MWatchActivtyTest.Check() {
            public boolean ok() {
                return result.failed == 1 && !SharedPrefHelper.isInstallApp();
            }
        });
        // Nothing was installed on the watch.
        assertEquals(0, watch.getApps().size());
    }

    @Test
    public void recordsTheNewVersionOfAnAppTheWatchHad() throws Exception {
        server.addPackage("rain.MAI", pkg(100, 3, "Rain", 2));
        watch.addApp(100, 2, 2, "Rain");
        // The local table already holds app 100 at version 2. After the install that single row
        // reads 3, rather than a second row being added.
        WatchAppInfoDao.getInstance().insert(new WatchAppInfo(100, 2)); // as My watch stored the watch's list
        final Result result = new Result();
        new DownLoadManager(activity).downloadWatch(server.baseUrl() + "/files/rain.MAI", result, "install");
        waitFor(new MWatchActivtyTest.Check() {
            public boolean ok() {
                return result.version == 3 && !SharedPrefHelper.isInstallApp();
            }
        });
        assertEquals(1, WatchAppInfoDao.getInstance().getAll().size());
        assertEquals(3, WatchAppInfoDao.getInstance().getInfoByAppId(100).getAppversion());
    }
}
