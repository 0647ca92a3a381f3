package com.valdatec.watch.app.activity;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.helper.BleHelper;
import com.api.nble.service.LocalBleService;
import com.api.nble.stubs.watch.WatchStandIn;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.Phone;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.bean.db.RstUserAppInfo;
import com.valdatec.watch.app.bean.db.WebSyncEntity;
import com.valdatec.watch.app.dao.RstUserAppInfoDao;
import com.valdatec.watch.app.dao.WatchAppInfoDao;
import com.valdatec.watch.app.dao.WebSyncEntityDao;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.app.view.AppDetailDialogFragment;
import com.valdatec.watch.app.view.DialogFileListFragment;
import com.valdatec.watch.app.view.InstallAppFragment;
import com.valdatec.watch.stubs.server.MaiPackage;
import com.valdatec.watch.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My watch (MWatchActivty and its screens) against the server and watch stand-ins: the faces and
 * apps list, update, uninstall, share, settings, page, install from the store page and from the
 * local .MAI list, and the merge of the watch's list with the server's.
 */
@RunWith(RobolectricTestRunner.class)
public class MWatchActivtyTest {

    /** A condition a test waits for. */
    public interface Check {
        /**
         * waitFor calls this before each looper pass and once more for the final assertion, so it
         * should only read state and never change it.
         */
        boolean ok();
    }

    private StandInServer server;
    private WatchStandIn watch;
    /**
     * Assigned by open and kept, so tests can recreate, pause, stop and restart the same activity
     * instance.
     */
    private ActivityController<MWatchActivty> controller;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        server = TestEnv.server();
        watch = connect(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsFacesAndApps() throws Exception {
        // The Rain package is type 2 and shows in the apps tab; the Clock package is type 1 and
        // shows in the faces tab, as the asserts on tabs 1 and 2 show.
        server.addPackage("weather.MAI", pkg(100, 3, "Rain", 2));
        server.addPackage("clock.MAI", pkg(200, 1, "Clock", 1));
        watch.addApp(100, 2, 2, "Rain");
        watch.addApp(200, 1, 1, "Clock");
        // open(200) also waits until app 200 is merged into the local table, so both tiles exist
        // before the grids are read.
        MWatchActivty activity = open(200);

        GridView faces = grid(activity, "1");
        assertEquals(3, faces.getAdapter().getCount()); // add, DIY, Clock
        assertEquals("Clock", title(tile(faces, 2)));
        GridView apps = grid(activity, "2");
        assertEquals(2, apps.getAdapter().getCount()); // add, Rain
        View weather = tile(apps, 1);
        assertEquals("Rain", title(weather));
        // the server has version 3, the watch 2
        assertEquals(View.VISIBLE, weather.findViewById(R.id.imgUpdateIcon).getVisibility());
        // The list read sends the watch's app ids to the server as one comma-joined parameter,
        // here 100 then 200.
        assertEquals("100,200", server.requests("/app/appupload.do").get(0).get("appid"));
    }

    @Test
    public void mergesTheWatchListWithTheServers() throws Exception {
        server.addPackage("weather.MAI", pkg(100, 3, "Rain", 2));
        watch.addApp(100, 2, 2, "Rain");
        watch.addApp(300, 2, 1, "Mine"); // the server does not know it
        RstUserAppInfoDao.getInstance().insert(new RstUserAppInfo(400, 2, 1, "Gone")); // no longer on the watch
        // Web-sync tasks for one app still on the watch and one that is gone, so the merge can be
        // seen keeping one and dropping the other.
        webSync(100);
        webSync(400);
        MWatchActivty activity = open(300);

        // The merge deletes the stale local row for app 400.
        assertTrue(RstUserAppInfoDao.getInstance().getListById(400).isEmpty());
        RstUserAppInfo unknown = RstUserAppInfoDao.getInstance().getListById(300).get(0);
        // An app the server does not know still gets a local row. It has the fixed placeholder
        // name and the type and version asserted next.
        assertEquals("未知", unknown.getAppname());
        assertEquals(1, unknown.getApptype().intValue());
        assertEquals(1, unknown.getAppversion().intValue());
        // The placeholder app is tile 2 of the faces tab, after the add and DIY tiles.
        assertEquals("未知", title(tile(grid(activity, "1"), 2)));
        assertEquals("Rain", title(tile(grid(activity, "2"), 1)));
        // the list read drops only the web-sync tasks of apps the watch no longer has
        assertEquals(1, WebSyncEntityDao.getInstance().getInfosByAppId(100).size());
        assertTrue(WebSyncEntityDao.getInstance().getInfosByAppId(400).isEmpty());
    }

    @Test
    public void updatesAnApp() throws Exception {
        server.addPackage("weather.MAI", pkg(100, 3, "Rain", 2));
        watch.addApp(100, 2, 2, "Rain");
        MWatchActivty activity = open(100);
        // Tile 1 of the apps tab comes right after the add tile. Its detail dialog shows the
        // update button because the server has version 3 and the watch has 2.
        final View update = detail(activity, grid(activity, "2"), 1).getView().findViewById(R.id.btnUpdateApp);
        assertEquals(View.VISIBLE, update.getVisibility());

        update.performClick();
        // The test waits for two signs that the update finished: the button is hidden and the
        // install flag is cleared.
        waitFor(new Check() {
            public boolean ok() {
                return update.getVisibility() == View.GONE && !SharedPrefHelper.isInstallApp();
            }
        });
        // Afterwards the watch, the local table, the server's add record and the tile's update
        // badge all agree on version 3.
        assertEquals(3, watch.getApps().get(0).version);
        assertEquals(3, WatchAppInfoDao.getInstance().getInfoByAppId(100).getAppversion());
        assertEquals("100", server.requests("/app/addapp.do").get(0).get("appid"));
        assertEquals(View.GONE, tile(grid(activity, "2"), 1).findViewById(R.id.imgUpdateIcon).getVisibility());
    }

    @Test
    public void uninstallsAnApp() throws Exception {
        server.addPackage("weather.MAI", pkg(100, 3, "Rain", 2));
        watch.addApp(100, 2, 2, "Rain");
        watch.addApp(200, 1, 1, "Clock");
        MWatchActivty activity = open(100);
        detail(activity, grid(activity, "2"), 1).getView().findViewById(R.id.btnUninstall).performClick();
        waitFor(new Check() {
            public boolean ok() {
                return watch.getApps().size() == 1;
            }
        });
        // the watch does not answer an uninstall: after 3 s the screen takes it as done
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The server's drop request comes after the timeout, so it is awaited only once the clock
        // has moved 3 s.
        waitFor(new Check() {
            public boolean ok() {
                return server.requests("/app/dropapp.do").size() == 1;
            }
        });
        // One more second of looper time lets the dialog close and the list refresh before the
        // asserts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, count(watch, 22)); // sent once
        assertEquals("100", server.requests("/app/dropapp.do").get(0).get("appid"));
        // Both local tables lose the app, the grid keeps only the add tile, and the detail dialog
        // is gone.
        assertNull(WatchAppInfoDao.getInstance().getInfoByAppId(100));
        assertTrue(RstUserAppInfoDao.getInstance().getListById(100).isEmpty());
        assertEquals(1, grid(activity, "2").getAdapter().getCount());
        assertNull(activity.getFragmentManager().findFragmentByTag("detail"));
    }

    @Test
    public void uninstallGoesOnOverARotationAndWhileTheUserIsAway() throws Exception {
        server.addPackage("weather.MAI", pkg(100, 3, "Rain", 2));
        watch.addApp(100, 2, 2, "Rain");
        MWatchActivty activity = open(100);
        detail(activity, grid(activity, "2"), 1).getView().findViewById(R.id.btnUninstall).performClick();
        // Commits the progress fragment before recreating, so it is part of the state that comes
        // back.
        activity.getFragmentManager().executePendingTransactions();
        // the phone is turned: the progress stays up
        MWatchActivty turned = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        // In the new activity, the progress is found by its tag.
        InstallAppFragment progress = (InstallAppFragment) turned.getFragmentManager().findFragmentByTag("uninstall");
        assertTrue(progress.getDialog().isShowing());
        // the user leaves before the 3 s are up; the timeout closes the progress all the same
        controller.pause().stop().saveInstanceState(new Bundle());
        // Moving the clock 3 s fires the timeout while the activity is stopped and its state is
        // saved. The progress must still be removed and the app gone from the watch.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(progress.isAdded());
        assertTrue(watch.getApps().isEmpty());
    }

    @Test
    public void updateFailingAfterARotationEndsQuietly() throws Exception {
        server.addPackage("weather.MAI", pkg(100, 3, "Rain", 2));
        watch.addApp(100, 2, 2, "Rain");
        MWatchActivty activity = open(100);
        View update = detail(activity, grid(activity, "2"), 1).getView().findViewById(R.id.btnUpdateApp);
        server.stop(); // the network is gone
        update.performClick();
        // Recreating right after the click means the failure reaches a new activity instance. The
        // test expects the install flag to clear and the retry toast to show.
        controller.recreate();
        waitFor(new Check() {
            public boolean ok() {
                return !SharedPrefHelper.isInstallApp();
            }
        });
        // Runs the toast that is posted after the failure.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.msg_retry_net), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesAnAppToWeChat() throws Exception {
        watch.addApp(100, 2, 2, "Rain");
        // open(0) waits only for the list read, since no app id has to be merged.
        MWatchActivty activity = open(0);
        // Per the loop comment below, the icon load for this info fails, so the share goes on
        // without an icon.
        RstUserAppInfo info = new RstUserAppInfo(100L, "Rain", "Ann", null,
                server.baseUrl() + "/files/weather.png", 3, 2, "Rain or shine", "http://watchstore.example/app/100", null);
        AppDetailDialogFragment detail = show(activity, info);
        // WeChat is not installed
        share(activity, detail);
        // With no WeChat package on the phone, sharing stops at a toast and starts no activity.
        assertEquals(activity.getString(R.string.label_not_installed_wechat), ShadowToast.getTextOfLatestToast());

        // A package with WeChat's name and the public certificate below makes the SDK treat WeChat
        // as installed.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(WECHAT_SIGNATURE)};
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        share(activity, detail);
        final Application app = RuntimeEnvironment.getApplication();
        Intent sent = null;
        // Polls for the started intent. Each pass advances the looper 50 ms and sleeps 20 ms, for
        // up to 250 passes, because the share intent is sent only after the icon load ends.
        for (int i = 0; i < 250 && sent == null; i++) {
            // Picasso hands the failed icon over in 200 ms batches
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            sent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(sent);
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // The SDK places the title and page address in the intent extras under these keys, which
        // is how the test reads them back.
        assertEquals("Rain", sent.getExtras().getString("_wxobject_title"));
        assertEquals("http://watchstore.example/app/100", sent.getExtras().getString("_wxwebpageobject_webpageUrl"));
    }

    @Test
    public void readsAndWritesAnAppsSettings() throws Exception {
        server.addPackage("weather.MAI", pkg(100, 2, "Rain", 2));
        server.setSettingsUrl(100, "http://watchstore.example/settings/100");
        watch.addApp(100, 2, 2, "Rain");
        MWatchActivty activity = open(100);
        detail(activity, grid(activity, "2"), 1).getView().findViewById(R.id.btnSettings).performClick();
        // The settings button starts TempAppSettingsActivity. Its intent is kept and used below to
        // open that screen twice.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TempAppSettingsActivity.class.getName(), intent.getComponent().getClassName());

        final TempAppSettingsActivity settings = Robolectric.buildActivity(TempAppSettingsActivity.class, intent).setup().get();
        EditText config = (EditText) settings.findViewById(R.id.etConfig);
        config.setText("city=Paris");
        settings.findViewById(R.id.btnSave).performClick();
        // Text that is not JSON is rejected with an error on the field, and the screen stays open.
        assertEquals(settings.getString(R.string.msg_invalid_json), config.getError().toString());
        config.setText("{\"city\":\"Paris\"}");
        // Valid JSON is sent to the watch, and the screen finishes once the watch has it.
        settings.findViewById(R.id.btnSave).performClick();
        waitFor(new Check() {
            public boolean ok() {
                return settings.isFinishing();
            }
        });
        assertEquals("{\"city\":\"Paris\"}", watch.getAppConfig(100));

        // A second instance opened with the same intent reads the config back from the watch and
        // fills the field asynchronously, so the test waits for text.
        TempAppSettingsActivity again = Robolectric.buildActivity(TempAppSettingsActivity.class, intent).setup().get();
        final EditText shown = (EditText) again.findViewById(R.id.etConfig);
        waitFor(new Check() {
            public boolean ok() {
                return shown.getText().length() > 0;
            }
        });
        assertEquals("{\"city\":\"Paris\"}", shown.getText().toString());
    }

    @Test
    public void opensAnAppsPage() throws Exception {
        server.addPackage("weather.MAI", pkg(100, 3, "Rain", 2));
        // For this test the watch and the server both hold version 3.
        watch.addApp(100, 2, 3, "Rain");
        MWatchActivty activity = open(100);
        // The update-now button starts an activity, and its intent is used to build the page.
        detail(activity, grid(activity, "2"), 1).getView().findViewById(R.id.btnUpdateNow).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();

        WebAppInfoActivity page = Robolectric.buildActivity(WebAppInfoActivity.class, intent).setup().get();
        assertEquals("Rain", page.getTitle().toString());
        WebView webView = (WebView) page.findViewById(R.id.webView);
        assertEquals(server.baseUrl() + "/files/weather.MAI", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void installsAnAppFromTheStore() throws Exception {
        server.addPackage("steps.MAI", pkg(500, 1, "Steps", 2));
        MWatchActivty activity = open(0);
        GridView apps = grid(activity, "2");
        apps.performItemClick(tile(apps, 0), 0, 0); // the "add" tile
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The add tile opens the store listing for type 2, the type of the apps tab.
        assertEquals("http://dev.watchshop.example/applications.do?type=2&deviceType=1",
                intent.getStringExtra("url"));
        // the favourites carry the session token, so they go over https
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        // The expected address carries the session token stored by the sign-in in connect.
        assertEquals("https://dev.watchshop.example/app/favoriteapps.do?token=" + SharedPrefHelper.getToken() + "&type=2",
                shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        // My watch is paused and stopped while the store page is in front, as it would be on a
        // device.
        controller.pause().stop();

        WebAppInfoActivity page = Robolectric.buildActivity(WebAppInfoActivity.class, intent).setup().get();
        // the store page offers the package for download
        shadowOf((WebView) page.findViewById(R.id.webView)).getDownloadListener()
                .onDownloadStart(server.baseUrl() + "/files/steps.MAI", "", "", "application/octet-stream", 0);
        // The download goes to the install path. The test waits until the watch has one app and
        // the install flag is cleared.
        waitFor(new Check() {
            public boolean ok() {
                return watch.getApps().size() == 1 && !SharedPrefHelper.isInstallApp();
            }
        });
        assertEquals("500", server.requests("/app/addapp.do").get(0).get("appid"));
        page.finish();

        // back on My watch, the list is read again with the new app
        controller.restart().resume();
        // The restarted screen reads the list again, so the grid grows asynchronously to the add
        // tile plus Steps.
        final GridView again = grid(activity, "2");
        waitFor(new Check() {
            public boolean ok() {
                return again.getAdapter().getCount() == 2;
            }
        });
        assertEquals("Steps", title(tile(again, 1)));
    }

    @Test
    public void installsAFileFromTheLocalList() throws Exception {
        // A real temporary file holds the package, so the list and the install read actual bytes.
        File file = new File(Files.createTempDirectory("mai").toFile(), "steps.MAI");
        Files.write(file.toPath(), pkg(500, 1, "Steps", 2));
        MWatchActivty activity = open(0);
        // The fragment is built straight from the file array, so the list shows exactly this one
        // file.
        DialogFileListFragment list = new DialogFileListFragment(new File[]{file});
        list.show(activity.getFragmentManager(), "files");
        ShadowLooper.idleMainLooper();
        ListView rows = (ListView) list.getView().findViewById(R.id.recyclerView1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("steps.MAI", ((TextView) row.findViewById(R.id.name)).getText().toString());

        row.performClick();
        // the user leaves My watch while the watch installs
        controller.pause().stop().saveInstanceState(new Bundle());
        waitFor(new Check() {
            public boolean ok() {
                return watch.getApps().size() == 1;
            }
        });
        // Runs the success toast and the removal of the install progress, both posted after the
        // watch took the app.
        ShadowLooper.idleMainLooper();
        assertEquals(500, watch.getApps().get(0).id);
        assertEquals(activity.getString(R.string.label_install_success), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("install"));
    }

    // ------------------------------------------------------------------------------ helpers

    /** Public WeChat certificate the opensdk checks the installed WeChat against. */
    private static final String WECHAT_SIGNATURE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /**
     * A signed-in phone paired with the watch stand-in, its link up through the app's own service,
     * with storage mounted and writable (the user granted it).
     */
    public static WatchStandIn connect(StandInServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.addDevice(WatchStandIn.DEFAULT_NAME);
        Phone.login(server, "13800000000");
        SharedPrefHelper.saveDId(WatchStandIn.DEFAULT_NAME);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WatchStandIn watch = WatchStandIn.install(app);
        Phone.bindBleService(app);
        // Called only for its side effect: the loop reads the connection state through this
        // singleton.
        BleHelper.getInstance();
        // the first attempt waits out 30 s from the previous test's, the clock starting again
        for (int i = 0; i < 400 && !EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState()); i++) {
            // Each pass moves looper time by 100 ms. The 400 passes cover 40 s, which is more than
            // the 30 s wait noted above.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Fails the setup if the link never came up, before any test body runs.
        assertTrue(EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState()));
        return watch;
    }

    /** Idles the main looper until the check holds, at most 10 s. */
    public static void waitFor(Check check) throws InterruptedException {
        // 500 passes with a 20 ms real sleep give the 10 s in the comment. Looper time is not
        // advanced, so only tasks already due run.
        for (int i = 0; i < 500 && !check.ok(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(check.ok());
    }

    /** A .MAI package of the server stand-in, with a body of a few install rounds. */
    public static byte[] pkg(int appId, int version, String name, int type) {
        // The trailing arguments are 1, a uuid built from the app id (uuid-500 for app 500), and a
        // zero-filled body of 500 bytes.
        return MaiPackage.build(appId, version, name, type, 1, "uuid-" + appId, new byte[500]);
    }

    /** Opens My watch and waits until the list of the watch is read (and, for an app id, merged). */
    private MWatchActivty open(final int appId) throws InterruptedException {
        // setup() runs create, start and resume before the wait begins.
        controller = Robolectric.buildActivity(MWatchActivty.class).setup();
        waitFor(new Check() {
            public boolean ok() {
                // Counts watch frames with command 21 and requires exactly one, so a second list
                // read would also stall the wait. An appId of 0 skips the merge check.
                return count(watch, 21) == 1 && (appId == 0 || !RstUserAppInfoDao.getInstance().getListById(appId).isEmpty());
            }
        });
        // One more idle pass lets the grids pick up the merged list.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static GridView grid(MWatchActivty activity, String tab) {
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTabByTag(tab);
        // Executing pending transactions makes any fragment the tab switch committed findable by
        // its tag right away.
        activity.getFragmentManager().executePendingTransactions();
        return (GridView) activity.getFragmentManager().findFragmentByTag(tab).getView().findViewById(R.id.asset_grid);
    }

    private static View tile(GridView grid, int position) {
        // Asks the adapter for a new view rather than the one on screen, so the tile reflects the
        // adapter's current data.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String title(View tile) {
        return ((TextView) tile.findViewById(R.id.title)).getText().toString();
    }

    /** Taps a tile and returns the app's detail dialog it opens. */
    private static AppDetailDialogFragment detail(MWatchActivty activity, GridView grid, int position) {
        // performItemClick takes the view, its position and its id, and here the position is
        // passed as both.
        grid.performItemClick(tile(grid, position), position, position);
        activity.getFragmentManager().executePendingTransactions();
        return (AppDetailDialogFragment) activity.getFragmentManager().findFragmentByTag("detail");
    }

    /** The detail dialog of an app as a tile would open it (for fields the server stand-in has not). */
    private static AppDetailDialogFragment show(MWatchActivty activity, RstUserAppInfo info) {
        AppDetailDialogFragment detail = AppDetailDialogFragment.newInstance(info, 2, info.getApptype());
        // Committed under the same detail tag that a tile uses, so the share helper finds it the
        // same way.
        activity.getFragmentManager().beginTransaction().add(detail, "detail").commit();
        activity.getFragmentManager().executePendingTransactions();
        return detail;
    }

    private static void share(MWatchActivty activity, AppDetailDialogFragment detail) throws InterruptedException {
        // Opens the share fragment, taps its friend option, then idles once to run what that tap
        // posts.
        detail.getView().findViewById(R.id.btnShare).performClick();
        activity.getFragmentManager().executePendingTransactions();
        Fragment share = activity.getFragmentManager().findFragmentByTag("share_fragment");
        share.getView().findViewById(R.id.ll_share_frend).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void webSync(long appId) {
        // Every task gets the same identify value, address and sync time of 60; only the app id
        // differs between calls.
        WebSyncEntity task = new WebSyncEntity();
        task.setAppId(appId);
        task.setUrl_identify(1);
        task.setUrl_value("http://weather.example/now");
        task.setSync_time(60);
        WebSyncEntityDao.getInstance().insert(task);
    }

    /** How many requests with this command the watch received. */
    public static int count(WatchStandIn watch, int cmd) {
        int n = 0;
        for (WatchStandIn.Frame frame : watch.getRequests()) {
            if (frame.cmd == cmd) {
                n++;
            }
        }
        return n;
    }
}
