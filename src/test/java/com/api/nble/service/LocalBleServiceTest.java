package com.api.nble.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.helper.BleHelper;
import com.api.nble.ptow.ReqBindDevice;
import com.api.nble.ptow.ReqUnBindDevice;
import com.api.nble.ptow.sys_config.SysNotiToggleData;
import com.api.nble.ptow.sys_config.SysPersonInfoData;
import com.api.nble.ptow.watch_info.LogWatchInfoReq;
import com.api.nble.ptow.watch_info.RspLogWatchInfo;
import com.api.nble.ptow.watch_info.RspSportWatchInfo;
import com.api.nble.ptow.watch_info.SportWatchInfoReq;
import com.api.nble.service.api_kit.MbKitHelper;
import com.api.nble.stubs.watch.WatchStandIn;
import com.api.nble.util.BytesUtils;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.wtop.RspAppConfig;
import com.api.nble.wtop.RspBindDevice;
import com.api.nble.wtop.RspGetAppList;
import com.api.nble.wtop.RspStatusEntity;
import com.api.nble.wtop.RspSyncTime;
import com.valdatec.watch.app.Phone;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.activity.AlertActivity;
import com.valdatec.watch.app.bean.db.DaySportDataBean;
import com.valdatec.watch.app.bean.db.FilterMsgEntity;
import com.valdatec.watch.app.bean.db.QQSleepEntity;
import com.valdatec.watch.app.bean.db.SleepDataBean;
import com.valdatec.watch.app.dao.FilterMsgEntityDao;
import com.valdatec.watch.app.dao.QQSleepEntityDao;
import com.valdatec.watch.app.dao.SleepDataDao;
import com.valdatec.watch.app.dao.SportDataDao;
import com.valdatec.watch.app.qqhealth.QQHealthUtil;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.stubs.server.MaiPackage;
import com.valdatec.watch.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The watch jobs as the app runs them: BleHelper starts and binds the real LocalBleService, which
 * reaches the watch stand-in through BizManager, BleTransfer and BleControl.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBleServiceTest {

    private static final int READY = EventBleConnStateChange.STATE_CONNECTED_AND_READY;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** The phone's SMS store (content://sms), which the service's observer reads. */
    public static class SmsStore extends ContentProvider {
        /**
         * Rows that tests add. query reads them, but it returns only a copy of the last row.
         */
        public final MatrixCursor rows = new MatrixCursor(new String[]{"_id", "address", "body", "date", "read", "type"});
        Cursor queried;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, projection, selection and order: the result holds the last row added,
         * or no row when the store is empty. The returned cursor is kept in queried so a test can
         * check that the reader closed it.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor last = new MatrixCursor(rows.getColumnNames());
            if (rows.moveToLast()) {
                last.addRow(new Object[]{rows.getLong(0), rows.getString(1), rows.getString(2), rows.getLong(3),
                        rows.getInt(4), rows.getInt(5)});
            }
            queried = last;
            return last;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Keeps what a request was answered with. */
    static class Reply<T extends RspStatusEntity> extends IResponse<T> {
        /**
         * Each field keeps only the latest value; got and error stay null until the request is
         * answered or fails, which is what the tests assert on.
         */
        T got;
        Integer error;
        float progress;

        @Override
        public void onResponse(T t) {
            got = t;
        }

        @Override
        public void onException(int exp) {
            error = exp;
        }

        @Override
        public void onProgressUpdate(float progress) {
            this.progress = progress;
        }
    }

    Application app;
    StandInServer server;
    SmsStore sms;
    WatchStandIn watch;
    ServiceController<LocalBleService> controller;
    LocalBleService service;
    BleHelper helper;
    int startId;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        server = TestEnv.server();
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the SMS, call log and location readers are not stopped by
        // permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ACCESS_FINE_LOCATION);
        sms = Robolectric.setupContentProvider(SmsStore.class, "sms");
        watch = WatchStandIn.install(app);
        SharedPrefHelper.saveDId(WatchStandIn.DEFAULT_NAME);
        // the system creates the service for BleHelper's startService/bindService and binds it
        Intent intent = new Intent(app, LocalBleService.class);
        controller = Robolectric.buildService(LocalBleService.class, intent).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocalBleService.class), service.onBind(intent));
        // getInstance starts and binds the service; waitReady then runs the clock until the
        // connection is ready.
        helper = BleHelper.getInstance();
        waitReady();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
    }

    /** Runs the clock until the service has connected to the watch (it scans, then connects). */
    void waitReady() throws InterruptedException {
        // At most 120 simulated seconds, then idle lets the answers exchanged while connecting
        // settle.
        for (int i = 0; i < 120 && helper.getBleConnState() != READY; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        idle();
    }

    /** Lets the watch and the phone answer each other (and other threads hand in their results). */
    static void idle() throws InterruptedException {
        // Fifteen rounds of idling the main looper and sleeping 10 ms each, about 150 ms of real
        // time, so that work handed in from other threads gets onto the looper and runs.
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Hands the running service each intent started for it since, as the system does. */
    void deliverStarts() {
        Phone.deliverStarts(app, service);
    }

    /**
     * Returns null when the watch has shown nothing, so callers that loop on it check for null
     * first.
     */
    WatchStandIn.Shown lastShown() {
        List<WatchStandIn.Shown> shown = watch.getShown();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The custom data (app type 0x50) of the last notification the phone sent the watch. */
    byte[] lastCustomReply() {
        // Walks back from the newest frame so the latest matching notification wins; returns null
        // when no frame matches.
        for (int i = watch.getRequests().size() - 1; i >= 0; i--) {
            WatchStandIn.Frame f = watch.getRequests().get(i);
            // 04 <app id> 01 50 <len> <data>
            if (f.cmd == 121 && f.payload[5] == 1 && f.payload[6] == 0x50) {
                // The length byte is read unsigned, so it can give up to 255 data bytes, taken
                // from offset 8 on.
                return Arrays.copyOfRange(f.payload, 8, 8 + (f.payload[7] & 0xFF));
            }
        }
        return null;
    }

    /**
     * Searches newest first and returns null when no intent with the action was sent.
     */
    Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /**
     * Frames the data of a custom request: one length byte counting the 2-byte key and the data,
     * the key as a short, then the data. For example, custom(1, 32 bytes) starts with length 34,
     * so the data must stay at 253 bytes or fewer to fit that byte.
     */
    public static byte[] custom(int key, byte[] data) {
        BytesWriteHelper w = new BytesWriteHelper();
        w.write((byte) (2 + data.length));
        w.write((short) key);
        w.write(data);
        return w.toBytes();
    }

    /**
     * The label given here is what the forwarded notifications show as their title in the tests
     * below.
     */
    public static void installPackage(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * A notification posted now, with id 1, no tag, uid and pid 0 and no override group key;
     * ongoing sets FLAG_ONGOING_EVENT.
     */
    public static StatusBarNotification posted(String pkg, String ticker, boolean ongoing) {
        Notification n = new Notification();
        n.tickerText = ticker;
        if (ongoing) {
            n.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }

    @Test
    public void connectsSyncsTheClockAndReportsTheState() throws Exception {
        assertTrue(helper.checkSrvHasBind());
        assertEquals(READY, helper.getBleConnState());
        assertNotNull(watch.getClock()); // the connection set the watch's clock at once
        assertEquals(app.getString(R.string.notify_connected),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        // The state provider is read through the resolver, and its first column holds the
        // connection state.
        Cursor state = app.getContentResolver().query(Uri.parse("content://com.getmaibu.android.provider/state"),
                null, null, null, null);
        assertTrue(state.moveToFirst());
        assertEquals("CS_CONNECTED", state.getString(0));

        Reply<RspSyncTime> sync = new Reply<RspSyncTime>() {
        };
        // A fixed instant. The watch's clock is formatted in its own time zone and compared with
        // the phone's local rendering of the same instant, which match only if the phone sent
        // local time.
        helper.syncTime(1710469230000L, sync);
        idle();
        assertEquals(0, sync.got.getStatus());
        // The answer also carries the watch's power, asserted as 85.
        assertEquals(85, sync.got.getPower());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String phoneTime = format.format(new Date(1710469230000L));
        format.setTimeZone(watch.getClock().getTimeZone());
        assertEquals(phoneTime, format.format(watch.getClock().getTime())); // the phone's local time
    }

    @Test
    public void reconnectsAfterTheLinkDropsStopsWhenTheUserDisconnectsAndScans() throws Exception {
        // Taking the watch out of range drops the link, and the foreground notification switches
        // to the unconnected text.
        watch.setInRange(false);
        idle();
        assertEquals(EventBleConnStateChange.STATE_DISCONNECTED, helper.getBleConnState());
        assertEquals(app.getString(R.string.notify_unconnected),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        watch.setInRange(true);
        waitReady();
        assertTrue(watch.isLinked());

        // After disConnect ten simulated minutes pass with no reconnect, though the watch is back
        // in range.
        helper.disConnect();
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertFalse(watch.isLinked());
        assertEquals(EventBleConnStateChange.STATE_DISCONNECTED, helper.getBleConnState());

        // a watch that is not paired is found by scanning for its name
        WatchStandIn other = WatchStandIn.install(app, "MW-5678", "11:22:33:44:55:66", false);
        // Connecting by name: three simulated seconds later the service is scanning, the new
        // watch's announce() returns 1, and afterwards only the new watch is linked.
        helper.connect("MW-5678", true);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(EventBleConnStateChange.STATE_SCANING, helper.getBleConnState());
        assertEquals(1, other.announce());
        waitReady();
        assertTrue(other.isLinked());
        assertFalse(watch.isLinked());
    }

    @Test
    public void bindsAndUnbindsTheUser() throws Exception {
        Reply<RspBindDevice> bind = new Reply<RspBindDevice>() {
        };
        // The watch stores the user id and name from the bind request; unbinding sets its stored
        // id back to 0.
        helper.bindDevice(new ReqBindDevice(1001, "alice", bind));
        idle();
        assertEquals(0, bind.got.getStatus());
        assertEquals(1001, watch.getBoundUserId());
        assertEquals("alice", watch.getBoundUserName());

        Reply<RspStatusEntity> unbind = new Reply<RspStatusEntity>() {
        };
        helper.unBindDevice(new ReqUnBindDevice(1001, unbind));
        idle();
        assertEquals(0, unbind.got.getStatus());
        assertEquals(0, watch.getBoundUserId());
    }

    @Test
    public void listsInstallsConfiguresAndUninstallsWatchApps() throws Exception {
        // One app is already on the watch; the list maps its id 517377 to 3, the value given as
        // its last number.
        watch.addApp(517377, 2, 3, "Weather");
        Reply<RspGetAppList> list = new Reply<RspGetAppList>() {
        };
        helper.getAppList(list);
        idle();
        assertEquals(1, list.got.getNum_app());
        assertEquals(3, (int) list.got.getAppInfos().get(517377));

        File mai = new File(app.getCacheDir(), "clock.MAI");
        FileOutputStream out = new FileOutputStream(mai);
        byte[] body = new byte[400];
        // 400 bytes counting up and wrapping past 127, so a shifted, dropped or doubled chunk
        // changes the bytes compared below.
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        byte[] pkg = MaiPackage.build(0xA301, 7, "Clock", 1, 1, "clock-uuid", body);
        out.write(pkg);
        out.close();
        Reply<RspStatusEntity> install = new Reply<RspStatusEntity>() {
        };
        watch.loseInstallChunk = true; // the watch asks for the lost chunk again
        helper.installApp(mai, install);
        // Up to 20 idle rounds for the transfer, with the chunk sent again, to finish.
        for (int i = 0; i < 20 && install.got == null; i++) {
            idle();
        }
        assertEquals(0, install.got.getStatus());
        assertTrue(install.progress > 0);
        WatchStandIn.App clock = watch.getApps().get(1);
        assertEquals(0xA301, clock.id);
        assertEquals(7, clock.version);
        assertEquals("Clock", clock.name);
        // The watch receives the package without its first 50 bytes, and the new app comes second
        // in its list.
        assertArrayEquals(Arrays.copyOfRange(pkg, 50, pkg.length), watch.getLastInstalled());

        Reply<RspStatusEntity> update = new Reply<RspStatusEntity>() {
        };
        // Update and read are queued back to back; the read returning the JSON just written shows
        // they run in that order.
        helper.updataAppConfig(0xA301, "{\"tz\":8}", update);
        Reply<RspAppConfig> read = new Reply<RspAppConfig>() {
        };
        helper.readAppConfig(0xA301, read);
        idle();
        assertEquals(0, update.got.getStatus());
        assertEquals("{\"tz\":8}", read.got.getDataJsonConfig());

        // Uninstall by id with a null reply; only the installed clock remains.
        helper.unInstallApp(null, 517377);
        idle();
        assertEquals(1, watch.getApps().size());
        assertEquals(0xA301, watch.getApps().get(0).id);
    }

    @Test
    public void sendsTheSystemConfig() throws Exception {
        // The watch must receive exactly the bytes that getData produces for each config.
        SysNotiToggleData quiet = new SysNotiToggleData((short) 1320, (short) 420);
        SysPersonInfoData person = new SysPersonInfoData();
        person.setAge_year((short) 30);
        person.setHeight((short) 175);
        person.setWeight((short) 70);
        Reply<RspStatusEntity> r1 = new Reply<RspStatusEntity>() {
        };
        Reply<RspStatusEntity> r2 = new Reply<RspStatusEntity>() {
        };
        Reply<RspStatusEntity> r3 = new Reply<RspStatusEntity>() {
        };
        helper.setNotiToggle(quiet, r1);
        helper.updateSysUserConfig(person, r2);
        helper.sysCmdControl(r3);
        for (int i = 0; i < 5 && r3.got == null; i++) {
            idle();
        }
        assertEquals(0, r1.got.getStatus() + r2.got.getStatus() + r3.got.getStatus());
        // the stored profile may have gone first, on connect
        List<byte[]> configs = watch.getSysConfigs();
        assertArrayEquals(quiet.getData(), configs.get(configs.size() - 2));
        assertArrayEquals(person.getData(), configs.get(configs.size() - 1));
        // The control request is the first control the watch received, a single byte 1.
        assertArrayEquals(new byte[]{1}, watch.getSysControls().get(0));
    }

    @Test
    public void forwardsCallsAndSms() throws Exception {
        // A ringing call shows with code 0 and the number; the same number going idle is asserted
        // as code 2.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "10086"));
        idle();
        assertEquals("call", lastShown().kind);
        assertEquals(0, lastShown().code);
        assertEquals("10086", lastShown().text);
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "10086"));
        idle();
        assertEquals(2, lastShown().code);

        // a call the user places is not shown
        int shown = watch.getShown().size();
        // NEW_OUTGOING_CALL comes first, then off-hook, and nothing new is shown for the placed
        // call.
        app.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "10010"));
        idle();
        assertEquals(shown, watch.getShown().size());
        // its end (idle, without a number) lets the next incoming call through
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "10000"));
        idle();
        assertEquals("10000", lastShown().text);

        sms.rows.addRow(new Object[]{7L, "+8613800000000", "See you at 8", System.currentTimeMillis(), 0, 1});
        app.getContentResolver().notifyChange(Uri.parse("content://sms"), null);
        idle();
        assertEquals("sms", lastShown().kind);
        // The title is the address without its leading +86.
        assertEquals("13800000000", lastShown().title);
        assertEquals("See you at 8", lastShown().text);
        // The cursor the observer got must be closed after reading.
        assertTrue(sms.queried.isClosed());
    }

    @Test
    public void anUpdateWithoutStorageLeavesTheNextRequestFree() throws Exception {
        // With no external storage each download start shows the SD error toast. The second start
        // showing it too means the first left nothing in its way.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        for (int i = 0; i < 2; i++) {
            // ++startId gives each start its own id, as the system does.
            service.onStartCommand(new Intent(LocalBleService.ACTION_DOWLOAD_APK), 0, ++startId);
            assertEquals(app.getString(R.string.msg_sd_error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void forwardsNotificationsOfAllowedAppsFromEachListener() throws Exception {
        installPackage("com.example.chat", "Chat");
        // Posted straight to the service's own listener method.
        service.onNotificationPosted(posted("com.example.chat", "Lunch at noon?", false));
        idle();
        assertEquals("push", lastShown().kind);
        assertEquals("Chat", lastShown().title);
        assertEquals("Lunch at noon?", lastShown().text);

        // NLService and the accessibility service hand theirs on through the service's start intent
        Robolectric.buildService(NLService.class).create().get()
                .onNotificationPosted(posted("com.example.chat", "Dinner at eight?", false));
        // NLService hands the notification on through a start intent, which deliverStarts passes
        // to the running service.
        deliverStarts();
        idle();
        assertEquals("Dinner at eight?", lastShown().text);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.example.chat");
        Notification notification = new Notification();
        notification.tickerText = "Breakfast at seven?";
        // The event carries the Notification as parcelable data. Its ticker becomes the text, and
        // the title still comes from the package label.
        event.setParcelableData(notification);
        Robolectric.buildService(MyAccessibilityService.class).create().get().onAccessibilityEvent(event);
        deliverStarts();
        idle();
        assertEquals("Breakfast at seven?", lastShown().text);
        assertEquals("Chat", lastShown().title);
    }

    @Test
    public void trimsDropsAndFiltersNotifications() throws Exception {
        installPackage("com.example.news", "News");
        String longText = "0123456789012345678901234567890123456789012345678901234567890123456789";
        // The text is cut to 63 characters plus "...", 66 characters in all.
        service.onNotificationPosted(posted("com.example.news", longText, false));
        idle();
        assertEquals("News", lastShown().title);
        assertEquals(longText.substring(0, 63) + "...", lastShown().text); // 70 characters in all

        int shown = watch.getShown().size();
        // All three posts must be dropped: a repeat of the text just sent, an ongoing
        // notification, and one from a package set to OPEN_NO in the filter table.
        service.onNotificationPosted(posted("com.example.news", longText, false)); // the same again at once
        service.onNotificationPosted(posted("com.example.news", "Downloading", true)); // ongoing
        FilterMsgEntityDao.getInstance().insert(new FilterMsgEntity("com.example.news", FilterMsgEntity.OPEN_NO));
        service.onNotificationPosted(posted("com.example.news", "Closed for the watch", false));
        idle();
        assertEquals(shown, watch.getShown().size());

        // A 71-character label: the title is cut to 64 characters plus "...", and the short text
        // "Hi" comes out as "..." alone.
        installPackage("com.example.long", longText + "!");
        service.onNotificationPosted(posted("com.example.long", "Hi", false));
        idle();
        assertEquals(longText.substring(0, 64) + "...", lastShown().title);
        assertEquals("...", lastShown().text);
    }

    @Test
    public void sendsTheTrackPlaying() throws Exception {
        // The track becomes the title and the artist the text; the album is not asserted.
        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "Faye Wong")
                .putExtra("track", "Red Bean").putExtra("album", "Sing and Play"));
        idle();
        assertEquals("music", lastShown().kind);
        assertEquals("Red Bean", lastShown().title);
        assertEquals("Faye Wong", lastShown().text);
    }

    @Test
    public void opensTheCameraAndRingsToFindThePhone() throws Exception {
        // This system request starts the image capture activity.
        watch.sendSystemRequest(0, 1, new byte[]{1});
        idle();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(app).getNextStartedActivity().getAction());

        // Custom key 0x0A starts AlertActivity and sets the phone vibrating.
        watch.sendSystemRequest(0, 0x50, custom(0x0A, new byte[0]));
        idle();
        assertEquals(AlertActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf((Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
        // the host has no ringtone, so that ring failed to start; the next request rings again
        watch.sendSystemRequest(0, 0x50, custom(0x0A, new byte[0]));
        idle();
        // A second alert request starts AlertActivity again.
        assertEquals(AlertActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void silencesACallAndDrivesTheMusicPlayer() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        SharedPrefHelper.setTestPhoneState(true); // the connection test's call rings
        watch.sendSystemRequest(0, 4, new byte[]{1});
        idle();
        // While the test call state is set the ringer stays normal; once it is cleared, the same
        // request silences the phone.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        SharedPrefHelper.setTestPhoneState(false);
        watch.sendSystemRequest(0, 4, new byte[]{1});
        idle();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // Keys 1, 2 and 3 give next, previous and play/pause, in that order.
        for (byte key = 1; key <= 3; key++) {
            watch.sendSystemRequest(0, 2, new byte[]{key});
        }
        idle();
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        assertEquals(6, keys.size()); // each pressed and released
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(0).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, keys.get(2).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keys.get(4).getKeyCode());
    }

    @Test
    public void sendsTheLocationAndTheNearestCity() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Location is enabled so the request can start listening; the fix itself arrives later
        // from simulateLocation.
        shadowOf(locations).setLocationEnabled(true);
        watch.sendSystemRequest(0, 3, new byte[]{1});
        idle();
        // A GPS fix with 8 m accuracy and 6 satellites in its extras.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 6);
        fix.setExtras(extras);
        shadowOf(locations).simulateLocation(fix);
        idle();
        assertEquals("gps", lastShown().kind);
        // the watch gets WGS-84 (GpsUtil turns the fix from GCJ-02)
        assertEquals(116.391, Double.parseDouble(lastShown().title), 0.005);
        assertEquals(39.907, Double.parseDouble(lastShown().text), 0.005);

        // the service's own round (action_sync_gps) sends the next good fix as app 2560
        service.onStartCommand(new Intent(app, LocalBleService.class).setAction("action_sync_gps"), 0, ++startId);
        shadowOf(locations).simulateLocation(fix);
        idle();
        assertEquals(2560, lastShown().appId);
        // a round of weak fixes sends the best of them once the tries run out
        service.onStartCommand(new Intent(app, LocalBleService.class).setAction("action_sync_gps"), 0, ++startId);
        // best has accuracy 20 at latitude 22.54 and is sent first. weak has accuracy 50 and is
        // sent ten times at one-minute steps of elapsed time. The latitude sent is the best fix's.
        Location best = new Location(fix);
        best.setLatitude(22.54);
        best.setAccuracy(20);
        shadowOf(locations).simulateLocation(best);
        Location weak = new Location(fix);
        weak.setLatitude(31.23);
        weak.setLongitude(121.47);
        weak.setAccuracy(50);
        for (int i = 1; i <= 10; i++) { // one a minute, the round's span
            weak.setElapsedRealtimeNanos(best.getElapsedRealtimeNanos() + TimeUnit.MINUTES.toNanos(i));
            shadowOf(locations).simulateLocation(weak);
        }
        idle();
        assertEquals(22.54, Double.parseDouble(lastShown().text), 0.01);

        // the city: id, name and pinyin of the nearest row, and its distance in degrees
        byte[] coordinates = new byte[32];
        // Two 16-byte text fields: longitude 113.50 at offset 0 and latitude 39.00 at offset 16,
        // the rest zero.
        System.arraycopy("113.50".getBytes(UTF8), 0, coordinates, 0, 6);
        System.arraycopy("39.00".getBytes(UTF8), 0, coordinates, 16, 5);
        watch.sendSystemRequest(0, 0x50, custom(1, coordinates));
        idle();
        byte[] city = lastCustomReply();
        // The reply echoes key 1 as a short, then id 8, the name from offset 4 (two characters at
        // three UTF-8 bytes each), the pinyin from offset 24 and the distance as an int at 44.
        // That distance is sqrt(0.81 + 8.4681) = sqrt(9.2781) ≈ 3.05, read back as 3.
        assertEquals(1, BytesUtils.readShort(city, 0));
        assertEquals(8, BytesUtils.readShort(city, 2));
        assertEquals("北京", new String(city, 4, 6, UTF8));
        assertEquals("beijing", new String(city, 24, 7, UTF8));
        assertEquals(3, BytesUtils.readInt(city, 44)); // sqrt(0.9^2 + 2.91^2)

        // with no coordinates the phone locates itself; without a fix it answers with the city it found last
        watch.sendSystemRequest(0, 0x50, custom(1, new byte[32]));
        idle();
        shadowOf(locations).simulateLocation(fix);
        idle();
        assertEquals("beijing", new String(lastCustomReply(), 24, 7, UTF8));
        int sent = watch.getRequests().size();
        // With both providers removed no fix can come; exactly one more frame is sent, carrying id
        // 8 and the pinyin found before.
        shadowOf(locations).removeProvider(LocationManager.GPS_PROVIDER);
        shadowOf(locations).removeProvider(LocationManager.NETWORK_PROVIDER);
        watch.sendSystemRequest(0, 0x50, custom(1, new byte[32]));
        idle();
        assertEquals(sent + 1, watch.getRequests().size());
        city = lastCustomReply();
        assertEquals(8, BytesUtils.readShort(city, 2));
        assertEquals("beijing", new String(city, 24, 7, UTF8));
    }

    @Test
    public void scoresTheWatchsSleepSamplesAndUploadsItsSleepSummary() throws Exception {
        // Logged in, with a QQ token valid one hour ahead, so the sleep summary can be uploaded.
        SharedPrefHelper.saveLoginSuccess();
        QQHealthUtil.getInstance(app).setQQLoginData("openid", "token", System.currentTimeMillis() + 3600000);
        int start = 1710450000;
        BytesWriteHelper samples = new BytesWriteHelper();
        samples.write(start);
        // Eleven samples after the start time. The asserted night runs from start + 300 to start +
        // 2700, the second sample to the tenth at 300 s each, and counts 20 deep and 20 light.
        samples.write(new byte[]{40, 2, 2, 10, 10, 2, 2, 10, 10, 40, 40});
        watch.sendSystemRequest(0, 0x50, custom(2, samples.toBytes()));
        idle();
        byte[] reply = lastCustomReply();
        // The reply echoes key 2 as a short.
        assertEquals(2, BytesUtils.readShort(reply, 0));
        assertEquals(1, reply[2]); // a night was found
        List<SleepDataBean> nights = SleepDataDao.getInstance().getQueryAll(SleepDataBean.class);
        assertEquals(1, nights.size());
        assertEquals(start + 300, nights.get(0).getStartTime());
        assertEquals(start + 9 * 300, nights.get(0).getEndTime());
        assertEquals(20, nights.get(0).getDeepTime());
        assertEquals(20, nights.get(0).getLightTime());

        BytesWriteHelper summary = new BytesWriteHelper();
        summary.write(start);
        // The end time is 21000 s after the start.
        summary.write(start + 21000);
        summary.write((short) 200); // light
        summary.write((short) 120); // deep
        summary.write((short) 30); // awake
        summary.write((short) 350); // total
        summary.write((byte) 80);
        summary.write(new byte[]{0x04, 0x30});
        watch.sendSystemRequest(0, 0x50, custom(4, summary.toBytes()));
        idle();
        assertArrayEquals(new byte[]{4, 0, 1, 0, 0, 0}, lastCustomReply());
        // The uploaded record keeps the total, light, deep and awake values from the summary.
        QQSleepEntity uploaded = QQSleepEntityDao.getInstance().loadAll().get(0);
        assertEquals(350, (int) uploaded.getTotal_time());
        assertEquals(200, uploaded.getHealthSleepBean().getLight_sleep());
        assertEquals(120, uploaded.getHealthSleepBean().getDeep_sleep());
        assertEquals(30, uploaded.getHealthSleepBean().getAwake_time());
    }

    @Test
    public void readsSportSleepAndLogsFromTheWatch() throws Exception {
        Calendar today = Calendar.getInstance();
        // The stored day has 5500 as distance and 320 calories, so the 550 given here comes back
        // multiplied by ten.
        watch.addSportDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH),
                8000, 5, 550, 320, 45);
        // A night ending a minute before the calendar's current time and lasting 28800 s, eight
        // hours.
        int end = (int) (today.getTimeInMillis() / 1000) - 60;
        byte[] detail = new byte[128]; // a size of 128 or more is read unsigned
        Arrays.fill(detail, (byte) 0x55);
        watch.addSleep(end - 28800, end, 480, 120, 330, 30, 85, detail);
        // Both sync starts go in before idling, and both reads are asserted as done.
        service.onStartCommand(new Intent(app, LocalBleService.class).setAction("action_sync_sportdata"), 0, ++startId);
        service.onStartCommand(new Intent(app, LocalBleService.class).setAction("action_sync_sleep_data"), 0, ++startId);
        idle();
        DaySportDataBean day = SportDataDao.getInstance().getQueryAll(DaySportDataBean.class).get(0);
        assertEquals(8000, day.getSteps());
        assertEquals(5500, day.getDistances());
        assertEquals(320, day.getCalories());
        // a later round the watch has no data for keeps the days read before it
        Reply<RspSportWatchInfo> sport = new Reply<RspSportWatchInfo>() {
        };
        helper.post(new SportWatchInfoReq("fb98ab91", new Date(), 12, sport));
        idle();
        assertEquals(8000, sport.got.getSportDataList().get(0).getStep());
        SleepDataBean night = SleepDataDao.getInstance().getQueryAll(SleepDataBean.class).get(0);
        // The night's end and its light time of 330 come from the watch's record.
        assertEquals(end, night.getEndTime());
        assertEquals(330, night.getLightTime());

        byte[] log = new byte[250];
        for (int i = 0; i < log.length; i++) {
            log[i] = (byte) i;
        }
        // 250 bytes counting 0 to 249. Read at up to 100 bytes a round, that is 100, 100 and 50,
        // and they must join back in order.
        watch.putFile(LogWatchInfoReq.FILE_TYPE_LOG, log);
        Reply<RspLogWatchInfo> file = new Reply<RspLogWatchInfo>() {
        };
        helper.readWatchFile(LogWatchInfoReq.FILE_TYPE_LOG, 0, 100, file); // three rounds of up to 100 bytes
        idle();
        assertArrayEquals(log, file.got.getData());

        // the watch's OS log line, shown as UTF-8 text (display 0): the phone logs it and answers 0
        byte[] text = "电量 80%".getBytes(UTF8);
        BytesWriteHelper line = new BytesWriteHelper();
        // Display 0, then the length in bytes rather than characters as a short, then the UTF-8
        // text.
        line.write((byte) 0);
        line.write((short) text.length);
        line.write(text);
        watch.sendSystemRequest(0, 0x50, custom(3, line.toBytes()));
        idle();
        // The line shows up under the WSysReq log tag, and the reply is a single 0 byte.
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("WSysReq");
        assertEquals("logData=电量 80%", logged.get(logged.size() - 1).msg);
        assertArrayEquals(new byte[]{0}, lastCustomReply());
    }

    @Test
    public void answersTheWatchsKeepAlive() throws Exception {
        watch.sendKeepAlive();
        idle();
        // The keep-alive is answered with a frame of command 14 carrying this fixed payload.
        WatchStandIn.Frame last = watch.getRequests().get(watch.getRequests().size() - 1);
        assertEquals(14, last.cmd);
        assertArrayEquals(new byte[]{1, 35, 0, 0, 0, 0}, last.payload);
    }

    @Test
    public void fetchesTheWatchsCloudRequests() throws Exception {
        watch.sendCloudRequest(0xA301, 1, 0, "", server.baseUrl() + "/websync/weather?temp=21");
        idle();
        deliverStarts();
        // Up to 30 idle rounds for the fetch to complete.
        for (int i = 0; i < 30 && (lastShown() == null || !"cloud".equals(lastShown().kind)); i++) {
            idle();
        }
        assertEquals(0xA301, lastShown().appId);
        // The text is JSON holding the path, and the query parameter as a pair with 21 as a
        // number.
        assertTrue(lastShown().text, lastShown().text.contains("\"path\":\"/websync/weather\""));
        assertTrue(lastShown().text, lastShown().text.contains("[\"temp\",21]"));

        // a request with a period is kept and repeated by an alarm
        watch.sendCloudRequest(0xA302, 1, 60, "", server.baseUrl() + "/websync/stock?code=600000");
        idle();
        boolean repeated = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(
                android.content.Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // A period of 60 seconds should give an alarm repeating every 60 * 1000 = 60000 ms;
            // any scheduled alarm with that interval counts.
            repeated |= alarm.interval == 60000;
        }
        assertTrue(repeated);
    }

    @Test
    public void carriesDataBetweenThirdPartyAppsAndTheWatch() throws Exception {
        // A third-party send with a link id, the watch app id as a long, and the bytes.
        service.onStartCommand(new Intent("com.maibu.action.app.SEND").putExtra("uuid_linkid", "link-1")
                .putExtra("appid_watch", 517377L).putExtra("msg_data", "hi".getBytes(UTF8)), 0, ++startId);
        idle();
        assertEquals("app", lastShown().kind);
        assertEquals(517377, lastShown().appId);
        assertEquals("link-1", lastShown().title);
        assertEquals("hi", lastShown().text);
        // The sending app gets an acknowledgement broadcast carrying its link id; the last entry
        // in tempSportEntities holds result 0.
        Intent ack = lastBroadcast(MbKitHelper.ACTION_SEND_ACK);
        assertEquals("link-1", ack.getStringExtra("uuid_linkid"));
        assertEquals("ACK_SEND_SUCCESS", ack.getStringExtra("ack"));
        assertEquals(0, LocalBleService.tempSportEntities.get(LocalBleService.tempSportEntities.size() - 1).getResult());

        // Data from the watch for the same app and link is broadcast back to the phone app.
        watch.sendUserRequest(517377, "link-1", new byte[]{7, 8});
        idle();
        Intent received = lastBroadcast(MbKitHelper.ACTION_RECEIVE);
        assertEquals("link-1", received.getStringExtra("uuid_linkid"));
        assertArrayEquals(new byte[]{7, 8}, received.getByteArrayExtra("msg_data"));

        // The server holds a package with the matching uuid, and registering the uuid makes the
        // service look it up.
        server.addPackage("weather.MAI", MaiPackage.build(517377, 1, "Weather", 2, 1, "weather-uuid", null));
        service.onStartCommand(new Intent("com.maibu.action.app.INTENT_APP_REGISTE_UUID")
                .putExtra("uuid_linkid", "link-1").putExtra("uuid_watchid", "weather-uuid")
                .putExtra("packetname_form", "com.example.weather"), 0, ++startId);
        for (int i = 0; i < 30 && lastBroadcast(MbKitHelper.ACTION_PARSED_UUID) == null; i++) {
            idle();
        }
        Intent parsed = lastBroadcast(MbKitHelper.ACTION_PARSED_UUID);
        // The answer is addressed to the registering package, with result -1 and the watch app id
        // from the package.
        assertEquals("com.example.weather", parsed.getPackage());
        assertEquals(-1, parsed.getIntExtra("result", 0));
        assertEquals(517377, parsed.getIntExtra("appid_watch", 0));
    }
}
