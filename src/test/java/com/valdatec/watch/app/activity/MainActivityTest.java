package com.valdatec.watch.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.helper.BleHelper;
import com.api.nble.stubs.watch.WatchStandIn;
import com.valdatec.watch.app.Phone;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.dao.BootloaderEntityDao;
import com.valdatec.watch.app.dao.RstUserAppInfoDao;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.app.wxapi.WXEntryActivity;
import com.valdatec.watch.stubs.server.MaiPackage;
import com.valdatec.watch.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's jobs through the real activities, the server stand-in and the watch stand-in:
 * the watch's state, the connection test, settings, the self-update, OS and bootloader checks,
 * adverts, the keep-alive tutorial and the offline install of a .MAI file.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Phone number used to sign in; keepAliveTutorialShowsOnce repeats it as a literal.
     */
    private static final String PHONE = "13800000000";
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86 400 000. The advert test uses it to open a
     * window from a day before now to a day after.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * A fresh server for each test, taken in setUp and stopped in tearDown.
     */
    private StandInServer server;
    private Application app;
    /**
     * Installed on the application in setUp. Tests move it in and out of range and read back what
     * it showed, installed or reports as its OS version.
     */
    private WatchStandIn watch;

    @Before
    public void setUp() throws Exception {
        // Reset comes first, before the server is fetched and the watch installed, so each test
        // starts from TestEnv's initial state.
        TestEnv.reset();
        server = TestEnv.server();
        app = RuntimeEnvironment.getApplication();
        watch = WatchStandIn.install(app);
        Phone.bindBleService(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signed in, paired with the watch stand-in, the main screen started with intent and the watch connected. */
    private ActivityController<MainActivity> startPaired(Intent intent) throws Exception {
        // Signing in comes first because the main screen's token calls restart the app without a
        // signed-in user.
        Phone.login(server, PHONE);
        SharedPrefHelper.saveDId(WatchStandIn.DEFAULT_NAME);
        // setup() runs create, start and resume. The intent is null for a plain launch, or the
        // VIEW intent built in openFromStorage.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitForState(EventBleConnStateChange.STATE_CONNECTED_AND_READY);
        return main;
    }

    /**
     * Waits at most 40 s of the clock: BleConnManager waits out 30 s from its last connect (it keeps
     * that time in a static field, so from an earlier test too) before it connects again.
     */
    private static void waitForState(int state) throws InterruptedException {
        // Steps at most 800 times and stops as soon as the state matches. If it never matches, the
        // assert below fails the test.
        for (int i = 0; i < 800 && BleHelper.getInstance().getBleConnState() != state; i++) {
            Phone.step();
        }
        assertEquals(state, BleHelper.getInstance().getBleConnState());
        // One more step after the match, so the caller's checks run only after another round of
        // pending work.
        Phone.step();
    }

    private static void click(Fragment dialog, int id) {
        // getView() is null while the dialog is not shown, so clicking a dialog that never
        // appeared fails with a NullPointerException.
        dialog.getView().findViewById(id).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next activity the screen started, waiting for it at most 5 s. */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent next = null;
        // At most 100 steps. The result stays null if nothing was started, which tests use to
        // assert that no screen opened.
        for (int i = 0; i < 100 && next == null; i++) {
            Phone.step();
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private static String format(long time) {
        // The advert's start and end times are passed to the server as strings in this pattern, in
        // the local time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    @Test
    public void statusFollowsTheWatch() throws Exception {
        MainActivity main = startPaired(null).get();
        ImageView dot = (ImageView) main.findViewById(R.id.imgState);
        assertEquals(app.getString(R.string.label_connected), text(main, R.id.tvState));
        // The state dot's drawable is at level 3 while connected and at level 2 once disconnected,
        // as checked below.
        assertEquals(3, dot.getDrawable().getLevel());
        assertEquals(app.getString(R.string.label_my_watch), text(main, R.id.btnPair));

        // Taking the watch out of range drops the link, and the screen's label and dot follow.
        watch.setInRange(false);
        waitForState(EventBleConnStateChange.STATE_DISCONNECTED);
        assertEquals(app.getString(R.string.label_disconnected), text(main, R.id.tvState));
        assertEquals(2, dot.getDrawable().getLevel());

        // Back in range, the phone reconnects by itself (30 s after its last connect).
        watch.setInRange(true);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitForState(EventBleConnStateChange.STATE_CONNECTED_AND_READY);
        assertEquals(app.getString(R.string.label_connected), text(main, R.id.tvState));
    }

    @Test
    public void connectionTestShowsSmsAndCallOnTheWatch() throws Exception {
        MainActivity main = startPaired(null).get();
        // The watch is connected, so the button opens the dialog tagged "test" directly.
        main.findViewById(R.id.btnTest).performClick();
        Fragment test = Phone.dialog(main, "test");
        // Both test buttons are tapped back to back. The watch must show the SMS first and the
        // call second, as read below.
        click(test, R.id.btnTestMsg);
        click(test, R.id.btnTestPhone);
        // At most 200 steps until both reach the watch, then one more step for the toast and the
        // stored test state.
        for (int i = 0; i < 200 && watch.getShown().size() < 2; i++) {
            Phone.step();
        }
        Phone.step();

        WatchStandIn.Shown sms = watch.getShown().get(0);
        assertEquals("sms", sms.kind);
        assertEquals(app.getString(R.string.maibu_team), sms.title);
        assertEquals(app.getString(R.string.maibu_test_msg), sms.text);
        WatchStandIn.Shown call = watch.getShown().get(1);
        assertEquals("call", call.kind);
        assertEquals(app.getString(R.string.test_msg_phone_num), call.text);
        // A successful call test is saved in preferences and announced by a toast.
        assertTrue(SharedPrefHelper.getTestPhoneState());
        assertEquals(app.getString(R.string.label_test_phone_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionTestReconnectsAWatchThatWasAwayFirst() throws Exception {
        MainActivity main = startPaired(null).get();
        // The link is dropped and the watch brought back in range without waiting for the
        // reconnect, so the tap below finds the phone disconnected.
        watch.setInRange(false);
        waitForState(EventBleConnStateChange.STATE_DISCONNECTED);
        watch.setInRange(true);

        // Disconnected: the tap reconnects and a dialog waits for the link; once it is there the
        // test opens (the user taps the dialog again unless its 5 s check already found the link).
        main.findViewById(R.id.btnTest).performClick();
        Fragment conn = Phone.dialog(main, "conn");
        assertNotNull(conn);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        waitForState(EventBleConnStateChange.STATE_CONNECTED_AND_READY);
        // isAdded() tells which of the two timings happened; the confirm tap is only needed while
        // the dialog is still there.
        if (conn.isAdded()) {
            click(conn, R.id.btnConfirm);
        }
        assertNotNull(Phone.dialog(main, "test"));
        // With either timing the connecting dialog has gone once the test dialog is open.
        assertFalse(conn.isAdded());
    }

    @Test
    public void locationTurnedOnInItsSettingsAsksForThePermission() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With location off at start, the main screen asks to open the location settings through
        // the dialog tagged "gpsOpen".
        Shadows.shadowOf(locations).setLocationEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(Phone.dialog(main, "gpsOpen"), R.id.btnConfirm);
        // The settings screen is started for a result, so its answer is delivered back below
        // through receiveResult.
        ShadowActivity.IntentForResult settings = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // The settings screen answers RESULT_CANCELED, also when the user turned location on there.
        Shadows.shadowOf(locations).setLocationEnabled(true);
        Shadows.shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // The permission request uses request code 100, and the screen stays open instead of
        // finishing.
        assertEquals(100, Shadows.shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(main.isFinishing());
    }

    @Test
    public void settingsOpenOnceSignedIn() throws Exception {
        // Not signed in: the settings button sends the user to WXEntryActivity and the main screen
        // finishes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSettings).performClick();
        assertEquals(WXEntryActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());

        // After signing in, the same button starts SettingsActivity, and that intent is used to
        // build the settings screen.
        Phone.login(server, PHONE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSettings).performClick();
        Intent open = nextStarted(main);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        // Both panes of the settings screen hold a fragment.
        assertNotNull(settings.getFragmentManager().findFragmentById(R.id.personalContainer));
        assertNotNull(settings.getFragmentManager().findFragmentById(R.id.functionContainer));
        // No watch paired: no watch-system row.
        assertFalse(settings.findViewById(R.id.itemWatchOs).isShown());
    }

    @Test
    public void selfUpdateDownloadsTheNewerRelease() throws Exception {
        // The release points at this temp file, and the download URL checked below is built from
        // its name.
        File apk = File.createTempFile("watch-1.1", ".apk");
        // A release with version code 2 and name 1.1, offered at start with its notes shown in the
        // dialog.
        server.addPhoneRelease(2, "1.1", "Faster pairing", apk);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Fragment offer = Phone.dialog(main, "appUpdate");
        assertEquals("Faster pairing", ((TextView) offer.getView().findViewById(R.id.tvInfo)).getText().toString());
        // The settings badge shows 1 while an update is pending.
        assertEquals("1", text(main, R.id.imgSettingsNew));
        click(offer, R.id.btnConfirm);
        // Installs from this app must be allowed first; the user allows them in the system screen.
        click(Phone.dialog(main, "getPermission"), R.id.btnConfirm);
        Intent allow = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        // Installs are allowed before the answer arrives, as the user would allow them in the
        // system screen.
        Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Shadows.shadowOf(main).receiveResult(allow, Activity.RESULT_CANCELED, null);
        // Not on Wi-Fi: asked once more.
        click(Phone.dialog(main, "update"), R.id.btnConfirm);
        Phone.step();
        // The update dialog is gone once it is confirmed.
        assertNull(main.getFragmentManager().findFragmentByTag("update"));

        Intent download;
        // Skips other started services until the APK download. If none is queued,
        // getNextStartedService returns null and getAction() throws.
        do {
            download = Shadows.shadowOf(app).getNextStartedService();
        } while (!"action_dowload_apk".equals(download.getAction()));
        // The download URL is the server's base plus /files/ plus the temp file's name, and the
        // version name is passed along with it.
        assertEquals(server.baseUrl() + "/files/" + apk.getName(), download.getStringExtra("downloadUrl"));
        assertEquals("1.1", download.getStringExtra("appVersion"));

        // The server is asked at most once a day.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The second launch's advert request marks that its start-up calls have run, so the update
        // count below is not read too early.
        for (int i = 0; i < 100 && server.requests("/advertisement/getinfo.do").size() < 2; i++) {
            Phone.step();
        }
        // Only the first launch asked for updates.
        assertEquals(1, server.requests("/app/getupdateus.do").size());
    }

    @Test
    public void watchOsAndBootloaderChecks() throws Exception {
        // Newer than the watch's OS 0x0110 and bootloader 0x0201 (WatchStandIn's time-sync reply).
        server.addPackage("wos.MAI", MaiPackage.build(2560, 0x0111, "WOS", 0, 1, "wos", new byte[64]));
        // The bootloader package uses MainActivity.BOOT_APPID with version 0x0202, one above the
        // watch's 0x0201.
        server.addPackage("boot.MAI", MaiPackage.build(MainActivity.BOOT_APPID, 0x0202, "Boot", 0, 1, "boot", new byte[64]));
        // The OS upgrade dialog is allowed, so its absence below comes from the bootloader being
        // behind.
        SharedPrefHelper.saveShowOsUpgradeDialog(true);
        ActivityController<MainActivity> controller = startPaired(null);
        MainActivity main = controller.get();
        // At most 100 steps for the settings badge to appear.
        for (int i = 0; i < 100 && !main.findViewById(R.id.imgSettingsNew).isShown(); i++) {
            Phone.step();
        }

        assertEquals("1", text(main, R.id.imgSettingsNew));
        // The server's bootloader version is saved both in preferences and as the first
        // BootloaderEntityDao row.
        assertEquals(0x0202, SharedPrefHelper.getWebBootloaderVersion());
        assertEquals(0x0202, BootloaderEntityDao.getInstance().getAll().get(0).getAppversion());
        // The bootloader goes first: no OS dialog while it is behind, the bootloader is offered
        // when the main screen comes back.
        assertNull(main.getFragmentManager().findFragmentByTag("os_update"));
        // newIntent brings the screen back as a relaunch would, and that is when the bootloader
        // offer appears.
        controller.newIntent(new Intent(app, MainActivity.class));
        Fragment boot = Phone.dialog(main, "appUpdate");
        assertEquals(app.getString(R.string.dialog_please_update),
                ((TextView) boot.getView().findViewById(R.id.tvInfo)).getText().toString());

        main.findViewById(R.id.btnSettings).performClick();
        Intent open = nextStarted(main);
        // The settings screen learns of the pending version through the hasNewVersion extra.
        assertTrue(open.getBooleanExtra("hasNewVersion", false));

        // The settings' watch-system row installs the OS on the watch and reports it to the main screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        settings.findViewById(R.id.itemWatchOs).performClick();
        // At most 400 steps for the watch to report OS version 0x0111.
        for (int i = 0; i < 400 && watch.osVersion != 0x0111; i++) {
            Phone.step();
        }
        assertEquals(0x0111, watch.osVersion);
        // The settings screen reports the install to the main screen through its result code.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(settings).getResultCode());
    }

    @Test
    public void advertShowsOncePerInterval() throws Exception {
        long now = System.currentTimeMillis();
        // The advert is valid from a day before now to a day after. Its last argument, 3600,
        // matches the hour within which the second launch below must not show it again.
        server.addAdvert("Summer", "", "https://shop.example/summer", format(now - DAY), format(now + DAY), 0, 3600);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a current advert, the first launch opens AdverActivity.
        Intent advert = nextStarted(main);
        assertEquals(AdverActivity.class.getName(), advert.getComponent().getClassName());

        AdverActivity adver = Robolectric.buildActivity(AdverActivity.class, advert).setup().get();
        // Tapping the image opens a web view with the advert's link in EXTRA_URL.
        adver.findViewById(R.id.imgAdver).performClick();
        assertEquals("https://shop.example/summer",
                Shadows.shadowOf(adver).getNextStartedActivity().getStringExtra(WebViewActivity.EXTRA_URL));

        // Started again within the hour: the stored advert is not shown again.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the second launch's advert request, so the null below shows a decision and not
        // just an early check.
        for (int i = 0; i < 100 && server.requests("/advertisement/getinfo.do").size() < 2; i++) {
            Phone.step();
        }
        assertNull(nextStarted(main));
    }

    @Test
    public void keepAliveTutorialShowsOnce() throws Exception {
        // Signed in (else the main screen's token calls end in a restart), and LocalBleService has
        // started twice with the watch paired.
        Phone.login(server, "13800000000");
        SharedPrefHelper.saveDId(WatchStandIn.DEFAULT_NAME);
        // The count of 2 matches the two service starts named in the comment above.
        SharedPrefHelper.saveConnstep(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent tutorial = nextStarted(main);
        assertEquals(KeepConnectActivity.class.getName(), tutorial.getComponent().getClassName());

        KeepConnectActivity keep = Robolectric.buildActivity(KeepConnectActivity.class, tutorial).setup().get();
        WebView web = (WebView) keep.findViewById(R.id.webView);
        // The tutorial page is loaded with the phone type as a query parameter.
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl()
                .startsWith("http://dev.watchvendor.example/android/assistant?phone_type="));

        // A second launch opens no tutorial.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(nextStarted(main));
    }

    /** The main screen, paired, opened with Download/name holding content, as a file manager opens it; the risk confirmed. */
    private MainActivity openFromStorage(String name, byte[] content) throws Exception {
        // The file is written under Download on external storage, and the intent names it by a
        // documents-provider URI, not by a file path.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        Intent open = new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.android.externalstorage.documents/document/primary:Download/" + name));
        // a file manager offers the app that the manifest's filter names
        ActivityInfo handler = app.getPackageManager().resolveActivity(open, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(MainActivity.class.getName(), handler.name);
        MainActivity main = startPaired(open).get();
        // Confirms the warning shown before an offline install.
        click(Phone.dialog(main, "offInstallHint"), R.id.btnConfirm);
        return main;
    }

    @Test
    public void installsAMaiFileOpenedFromStorage() throws Exception {
        // A package with app id 0x3001, version 3 and a 600-byte payload.
        openFromStorage("face.MAI", MaiPackage.build(0x3001, 3, "Face", 1, 1, "face", new byte[600]));
        // At most 400 steps until the installed app is stored in RstUserAppInfoDao.
        for (int i = 0; i < 400 && RstUserAppInfoDao.getInstance().getListById(0x3001).isEmpty(); i++) {
            Phone.step();
        }

        assertEquals(Integer.valueOf(3), RstUserAppInfoDao.getInstance().getListById(0x3001).get(0).getAppversion());
        // The app installed last is at the end of the watch's list.
        WatchStandIn.App face = watch.getApps().get(watch.getApps().size() - 1);
        assertEquals(0x3001, face.id);
        assertEquals(3, face.version);
    }

    @Test
    public void aDamagedMaiFileIsReportedAsDamaged() throws Exception {
        // Content that does not parse as a package.
        openFromStorage("Broken.MAI", "not a package\n".getBytes("UTF-8"));
        Phone.step();

        // The toast joins the install label and the file-error label.
        assertEquals(app.getString(R.string.label_action_install) + app.getString(R.string.label_file_error),
                ShadowToast.getTextOfLatestToast());
        // Nothing reached the watch.
        assertTrue(watch.getApps().isEmpty());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back press only shows a toast.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.com_press_twice_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // The second press comes well inside two seconds, so the screen finishes.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstLaunchClearsOldLogFolders() throws Exception {
        // The write permission lets the first launch delete log_maibu.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File logs = new File(Environment.getExternalStorageDirectory(), "log_maibu");
        new File(logs, "old").mkdirs();
        assertTrue(new File(logs, "old/1.log").createNewFile());
        // The first launch deletes the whole folder, including its files.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(logs.exists());

        // Later launches leave the folders alone.
        new File(logs, "old").mkdirs();
        // On the second launch the folder recreated above survives.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(new File(logs, "old").exists());
    }
}
