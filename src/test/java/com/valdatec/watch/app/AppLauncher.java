package com.valdatec.watch.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.helper.BleHelper;
import com.api.nble.service.LocalBleService;
import com.api.nble.service.LocalBleServiceTest;
import com.api.nble.stubs.watch.WatchStandIn;
import com.tallalix.zxing.activity.CaptureActivity;
import com.valdatec.watch.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host (Robolectric) with the server and watch stand-ins, the way a phone
 * would: the manifest's launcher activity (or -Dlaunch.activity=class), following each screen it
 * opens, then the steps of -Dlaunch.steps, one after the other, separated by ';':
 * click:ID (a view by its id name), tap:TEXT (the view showing TEXT, e.g. a tile of a
 * grid or a tab), type:ID=TEXT (TEXT "{code}" is the last login code the server sent to the number typed
 * into etPhone), wait:SECONDS (runs the clock), grant:PERMISSION (the user allows it, e.g.
 * android.permission.CAMERA), qr:TEXT (a QR code of TEXT held in front of the scanner's camera),
 * start:CLASS (as am start), view:FILE (FILE opened with the app from the phone's Download folder),
 * away:SECONDS (the watch is out of range that long, then back until the phone has reconnected, 60 s at most);
 * the watch's requests: find-phone, camera, silence (of a ringing call), music:N (MusicNotify's key N),
 * gps, city, cloud:APPID=PATH (a watch app asks the server for PATH), steps:N (steps counted today),
 * slept:HOURS (a night ending now); the phone's events:
 * location:LAT,LON (a GPS fix), call:NUMBER, callend:NUMBER, sms:NUMBER=TEXT, notify:PACKAGE=TEXT (an
 * installed app posts it), song:TITLE=ARTIST, back (the back key); the server's data: advert:TITLE=URL,
 * release:CODE=FILE (the phone app's version CODE), settings:APPID=URL (app APPID's settings page).
 * Starts of LocalBleService reach the running service, and while the clock runs the alarms that fall
 * due fire; starts of other apps' screens are printed. -Dlaunch.allowed=PERMISSION,...: allowed before
 * the app starts (e.g. android.permission.READ_SMS, which the user allows in the system settings).
 * Screens start as the system starts them: the one below is stopped, an open singleTask activity gets
 * the intent and the screens above it finish, NEW_TASK|CLEAR_TASK ends the earlier ones, and when the
 * top screen finishes the one below comes back (with its result when it asked for one).
 * The phone's external storage is mounted; -Dlaunch.packages=DIR: the server serves the .MAI
 * packages in DIR. It prints the window's view tree, what the watch showed and the health uploads the
 * server received, the phone's ringer and the media keys it got, and writes a PNG (or says that the app
 * has closed when no screen is left).
 * Not a surefire test (the class name matches no include pattern). See README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric leaves non-daemon threads running; the JVM would wait for them forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Activity current;
    /** The activities not yet destroyed, in order: the system's task. */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** Of a screen started for a result: the screen that asked, and its request. */
    private final Map<Activity, Object[]> requests = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalBleService service;
    /** The time the steps ran the clock on; the app's wall clock (RTC alarms) does not run with it. */
    private long ran;

    @Test
    public void launch() throws Exception {
        // the phone has BLE; LocalBleService is bound below as the system would bind it
        Shadows.shadowOf(app.getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Splitting "" gives one empty entry, which the trim check skips.
        for (String allowed : System.getProperty("launch.allowed", "").split(",")) {
            if (!allowed.trim().isEmpty()) {
                System.out.println("Allowed before the app starts: " + allowed.trim());
                Shadows.shadowOf(app).grantPermissions(allowed.trim());
            }
        }
        // Registered under the authority sms; sms steps add rows to it.
        LocalBleServiceTest.SmsStore sms = Robolectric.setupContentProvider(LocalBleServiceTest.SmsStore.class, "sms");
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        StandInServer server = TestEnv.server();
        if (!System.getProperty("launch.packages", "").isEmpty()) {
            server.setFolder(new File(System.getProperty("launch.packages")));
        }
        // The server knows the default watch, so a QR code of its name passes the check.
        server.addDevice(WatchStandIn.DEFAULT_NAME);
        WatchStandIn watch = WatchStandIn.install(app);
        service = Phone.bindBleService(app);
        try {
            String pkg = app.getPackageName();
            String name = System.getProperty("launch.activity", "");
            Intent intent = name.isEmpty()
                    ? app.getPackageManager().getLaunchIntentForPackage(pkg)
                    : new Intent().setClassName(pkg, name);
            start(intent, null);
            String phone = "";
            // An empty launch.steps still yields one empty step, which only settles.
            for (String step : System.getProperty("launch.steps", "").split(";")) {
                step = step.trim();
                if (step.startsWith("click:")) {
                    System.out.println("Clicking @id/" + step.substring(6));
                    view(step.substring(6)).performClick();
                } else if (step.startsWith("tap:")) {
                    System.out.println("Tapping '" + step.substring(4) + "'");
                    tap(step.substring(4));
                } else if (step.startsWith("view:")) {
                    open(new File(step.substring(5)));
                } else if (step.startsWith("type:")) {
                    String[] kv = step.substring(5).split("=", 2);
                    // {code} uses the number from an earlier type:etPhone step, so that step must
                    // come first; otherwise phone is still "".
                    String text = kv[1].equals("{code}") ? server.lastCode(phone) : kv[1];
                    phone = kv[0].equals("etPhone") ? text : phone;
                    System.out.println("Typing '" + text + "' into @id/" + kv[0]);
                    ((TextView) view(kv[0])).setText(text);
                } else if (step.startsWith("grant:")) {
                    System.out.println("Allowing " + step.substring(6));
                    Shadows.shadowOf(app).grantPermissions(step.substring(6));
                    // Granting this permission alone does not turn on the package manager's
                    // install switch.
                    if (step.substring(6).equals("android.permission.REQUEST_INSTALL_PACKAGES")) {
                        // the system screen's switch that the self-update opens
                        Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                    }
                } else if (step.startsWith("qr:")) {
                    System.out.println("Showing the camera a QR code of '" + step.substring(3) + "'");
                    // The current screen must be the scanner; on any other screen the cast throws.
                    Phone.showQr((CaptureActivity) current, step.substring(3));
                } else if (step.startsWith("start:")) {
                    start(new Intent().setClassName(pkg, step.substring(6)), null);
                } else if (step.startsWith("away:")) {
                    System.out.println("The watch is out of range for " + step.substring(5) + " s");
                    watch.setInRange(false);
                    // Out of range in 50 ms steps, then back in range for at most 60 s, stopping
                    // once reconnected.
                    run(Long.parseLong(step.substring(5)) * 1000, 50, false);
                    watch.setInRange(true);
                    run(60000, 50, true);
                    System.out.println("Back in range: " + (connected() ? "connected" : "not connected after 60 s"));
                } else if (step.startsWith("wait:")) {
                    // One-second steps, so due alarms are checked once per second.
                    run(Long.parseLong(step.substring(5)) * 1000, 1000, false);
                } else if (step.equals("find-phone")) {
                    System.out.println("The watch asks to find the phone");
                    watch.sendSystemRequest(0, 0x50, LocalBleServiceTest.custom(0x0A, new byte[0]));
                } else if (step.equals("camera")) {
                    System.out.println("The watch asks for the camera");
                    watch.sendSystemRequest(0, 1, new byte[]{1});
                } else if (step.equals("silence")) {
                    System.out.println("The watch silences the phone");
                    watch.sendSystemRequest(0, 4, new byte[]{1});
                } else if (step.startsWith("music:")) {
                    System.out.println("The watch presses its music key " + step.substring(6));
                    watch.sendSystemRequest(0, 2, new byte[]{Byte.parseByte(step.substring(6))});
                } else if (step.equals("gps")) {
                    System.out.println("The watch asks for the phone's position");
                    watch.sendSystemRequest(0, 3, new byte[]{1});
                    // Settles first, so the app has handled the request before the stored fix
                    // arrives. Before any location step fix is null and nothing is delivered.
                    settle();
                    deliver(locations, fix);
                } else if (step.equals("city")) {
                    System.out.println("The watch asks for the nearest city");
                    watch.sendSystemRequest(0, 0x50, LocalBleServiceTest.custom(1, new byte[32]));
                    settle();
                    deliver(locations, fix);
                } else if (step.startsWith("cloud:")) {
                    String[] kv = step.substring(6).split("=", 2);
                    System.out.println("Watch app " + kv[0] + " asks the server for " + kv[1]);
                    watch.sendCloudRequest(Integer.parseInt(kv[0]), 1, 0, "", server.baseUrl() + kv[1]);
                } else if (step.startsWith("steps:")) {
                    int steps = Integer.parseInt(step.substring(6));
                    System.out.println("The watch counted " + steps + " steps today");
                    Calendar today = Calendar.getInstance();
                    // 0.7 m a step (distance in 10 m), 1 kcal each 25 steps
                    watch.addSportDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                            today.get(Calendar.DAY_OF_MONTH), steps, 0, steps * 7 / 100, steps / 25, steps / 100);
                } else if (step.startsWith("slept:")) {
                    // For slept:7.5, minutes is 450, and the shares passed are 112, 310 and 28;
                    // they always add up to minutes.
                    int minutes = (int) (Double.parseDouble(step.substring(6)) * 60);
                    System.out.println("The watch recorded a night of " + minutes + " min ending now");
                    int end = (int) (System.currentTimeMillis() / 1000);
                    watch.addSleep(end - minutes * 60, end, minutes, minutes / 4, minutes - minutes / 4 - minutes / 16,
                            minutes / 16, 80, new byte[0]);
                } else if (step.startsWith("location:")) {
                    String[] latLon = step.substring(9).split(",");
                    System.out.println("The phone's GPS has a fix at " + step.substring(9));
                    // The fix is kept for later gps and city steps.
                    fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(latLon[0]));
                    fix.setLongitude(Double.parseDouble(latLon[1]));
                    fix.setAccuracy(8);
                    Bundle extras = new Bundle();
                    extras.putInt("satellites", 6);
                    fix.setExtras(extras);
                    Shadows.shadowOf(locations).setLocationEnabled(true);
                    deliver(locations, fix);
                } else if (step.startsWith("call:")) {
                    System.out.println("A call from " + step.substring(5) + " rings");
                    phoneState(TelephonyManager.EXTRA_STATE_RINGING, step.substring(5));
                } else if (step.startsWith("callend:")) {
                    System.out.println("The call from " + step.substring(8) + " stops ringing");
                    phoneState(TelephonyManager.EXTRA_STATE_IDLE, step.substring(8));
                } else if (step.startsWith("sms:")) {
                    String[] kv = step.substring(4).split("=", 2);
                    System.out.println("An SMS from " + kv[0] + ": " + kv[1]);
                    // Ids run 1, 2, 3, and so on, because rows are only ever added.
                    sms.rows.addRow(new Object[]{sms.rows.getCount() + 1L, kv[0], kv[1], System.currentTimeMillis(), 0, 1});
                    app.getContentResolver().notifyChange(Uri.parse("content://sms"), null);
                } else if (step.startsWith("notify:")) {
                    String[] kv = step.substring(7).split("=", 2);
                    System.out.println(kv[0] + " posts a notification: " + kv[1]);
                    LocalBleServiceTest.installPackage(kv[0], kv[0]);
                    service.onNotificationPosted(LocalBleServiceTest.posted(kv[0], kv[1], false));
                } else if (step.startsWith("song:")) {
                    String[] kv = step.substring(5).split("=", 2);
                    System.out.println("A music app plays " + kv[0] + " by " + kv[1]);
                    app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", kv[0]).putExtra("artist", kv[1]));
                } else if (step.equals("back")) {
                    System.out.println("Pressing back");
                    Dialog dialog = dialog();
                    for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                        KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                        if (dialog != null) {
                            dialog.dispatchKeyEvent(key);
                        } else {
                            current.dispatchKeyEvent(key);
                        }
                    }
                    // a key waits for no other thread: a quick second press comes within the app's 2 s
                    settle(false);
                    // Skips the waiting settle below.
                    continue;
                } else if (step.startsWith("advert:")) {
                    String[] kv = step.substring(7).split("=", 2);
                    System.out.println("The server publishes the advert " + kv[0]);
                    long now = System.currentTimeMillis();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // 1000L keeps the product a long: 365 * 24 * 3600 * 1000 = 31,536,000,000,
                    // which overflows an int.
                    server.addAdvert(kv[0], "", kv[1], format.format(new Date(now)),
                            format.format(new Date(now + 365 * 24 * 3600 * 1000L)), 0, 3600);
                } else if (step.startsWith("release:")) {
                    String[] kv = step.substring(8).split("=", 2);
                    System.out.println("The server offers " + kv[1] + " as the app's version " + kv[0]);
                    server.addPhoneRelease(Integer.parseInt(kv[0]), kv[0], new File(kv[1]).getName(), new File(kv[1]));
                } else if (step.startsWith("settings:")) {
                    String[] kv = step.substring(9).split("=", 2);
                    System.out.println("The store gives app " + kv[0] + " the settings page " + kv[1]);
                    server.setSettingsUrl(Integer.parseInt(kv[0]), kv[1]);
                }
                // Runs after every step, including unknown or empty ones, which do nothing else.
                settle();
            }
            print();
            AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            // The index follows AudioManager's ringer modes: silent 0, vibrate 1, normal 2.
            System.out.println("--- the phone's ringer: " + new String[]{"silent", "vibrate", "normal"}[audio.getRingerMode()]);
            for (KeyEvent key : Shadows.shadowOf(audio).getDispatchedMediaKeyEvents()) {
                // Only key-down events are printed, so each press shows once.
                if (key.getAction() == KeyEvent.ACTION_DOWN) {
                    System.out.println("--- the phone got the media key " + keyName(key.getKeyCode()));
                }
            }
            for (WatchStandIn.Shown shown : watch.getShown()) {
                System.out.println("--- the watch showed: " + shown.kind + " '" + shown.title + "' '"
                        + shown.text.replaceAll("\\p{Cntrl}", ".") + "'");
            }
            for (String path : new String[]{"/wearableDevice/healthManager/uploadDaySports.do",
                    "/wearableDevice/healthManager/uploadSleepData.do"}) {
                for (Map<String, String> upload : server.requests(path)) {
                    System.out.println("--- the server received " + path + ": " + upload);
                }
            }
            for (Map<String, Object> steps : server.wechatSteps()) {
                System.out.println("--- the server received /weixin/sport.do: " + steps);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * The clock runs millis on in steps of step ms (untilConnected: until the phone has reconnected);
     * after each, the alarms that fell due fire and the service gets its starts.
     */
    private void run(long millis, long step, boolean untilConnected) throws Exception {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Runs ceil(millis / step) steps, e.g. 60000 / 50 = 1200; with untilConnected it stops
        // early once the phone is connected.
        for (long t = 0; t < millis && !(untilConnected && connected()); t += step) {
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            ran += step;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // the app sets its alarms by the wall clock (RTC): due when the steps ran on past them
                if (alarm.triggerAtTime <= System.currentTimeMillis() + ran) {
                    alarms.fireAlarm(alarm);
                }
            }
            Phone.deliverStarts(app, service);
            // Gives the network and BLE threads real time between steps.
            Thread.sleep(10);
        }
    }

    /** The phone's GPS delivers fix (when it has one) to the app's listeners. */
    private static void deliver(LocationManager locations, Location fix) {
        if (fix != null) {
            // The time is set on every delivery, so a fix delivered again reads as new.
            fix.setTime(System.currentTimeMillis());
            Shadows.shadowOf(locations).simulateLocation(fix);
        }
    }

    /** The phone's call state changes (TelephonyManager.EXTRA_STATE_*), as the system broadcasts it. */
    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** KeyEvent's name of a key code (the host's KeyEvent.keyCodeToString gives only the number). */
    private static String keyName(int code) throws IllegalAccessException {
        // Searches KeyEvent's public int KEYCODE_ fields; an unknown code falls back to its
        // number.
        for (java.lang.reflect.Field field : KeyEvent.class.getFields()) {
            if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class && field.getInt(null) == code) {
                return field.getName();
            }
        }
        return String.valueOf(code);
    }

    private static boolean connected() {
        return BleHelper.getInstance().getBleConnState() == EventBleConnStateChange.STATE_CONNECTED_AND_READY;
    }

    /**
     * Starts an activity and every activity it starts in turn, as the system would: a singleTask one
     * already open gets the intent (the screens above it finish), NEW_TASK|CLEAR_TASK ends the screens
     * before it, and the screen below a new one is paused and stopped. request: of a start for a
     * result, the screen that asked and its request intent, else null.
     */
    private void start(Intent intent, Object[] request) throws Exception {
        // The class must be on the classpath and be an Activity, or this throws.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Starting " + intent.getComponent().flattenToShortString());
        int launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        int open = -1;
        // Keeps the highest index, the most recently started screen of that class that is not
        // finishing.
        for (int i = 0; i < started.size(); i++) {
            if (started.get(i).get().getClass() == cls && !started.get(i).get().isFinishing()) {
                open = i;
            }
        }
        if (open >= 0 && launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && (intent.getFlags() & clearTask) != clearTask) {
            ActivityController<? extends Activity> controller = started.get(open);
            // The current screen is paused before onNewIntent, as on the phone; any other screen
            // is already stopped, so it gets the intent and then restarts.
            if (controller.get() == current) {
                controller.pause().newIntent(intent);
            } else {
                controller.newIntent(intent).restart();
            }
            // Closes from the top down, so each screen that asked for a result is still alive when
            // the one above it closes and delivers it.
            while (started.size() > open + 1) {
                close(started.get(started.size() - 1));
            }
            controller.resume();
            current = controller.get();
            settle();
            return;
        }
        // The screen below is paused before the new one is set up and stopped after it, in the
        // system's order.
        ActivityController<? extends Activity> below = started.isEmpty() ? null : started.get(started.size() - 1);
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (below != null) {
            below.stop();
        }
        // The new controller is not yet in started, so clearing the task removes only the earlier
        // screens.
        if ((intent.getFlags() & clearTask) == clearTask) {
            while (!started.isEmpty()) {
                close(started.get(0));
            }
        }
        started.add(controller);
        if (request != null) {
            // Keyed by the activity instance; close looks it up to return the result.
            requests.put(controller.get(), request);
        }
        current = controller.get();
        settle();
    }

    /** Finishes (when it has not) and destroys a screen; the screen that started it for a result gets it. */
    private void close(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        // Avoids a second finish on a screen that has already finished.
        if (!activity.isFinishing()) {
            activity.finish();
        }
        controller.close();
        started.remove(controller);
        Object[] request = requests.remove(activity);
        // A screen that asked for a result but is already destroyed gets none.
        if (request != null && !((Activity) request[0]).isDestroyed()) {
            Shadows.shadowOf((Activity) request[0]).receiveResult((Intent) request[1],
                    Shadows.shadowOf(activity).getResultCode(), Shadows.shadowOf(activity).getResultIntent());
        }
    }

    /**
     * Destroys the screens that finished. When the top one did, the one below restarts, gets its
     * result when it asked for one, resumes and is the current screen again. True when any did.
     */
    private boolean dropFinished() {
        boolean any = false;
        // Starts below the top: the top is handled afterwards, because the screen below must
        // restart before it closes.
        for (int i = started.size() - 2; i >= 0; i--) {
            if (started.get(i).get().isFinishing()) {
                close(started.get(i));
                any = true;
            }
        }
        ActivityController<? extends Activity> top = started.isEmpty() ? null : started.get(started.size() - 1);
        if (top == null || !top.get().isFinishing()) {
            return any;
        }
        ActivityController<? extends Activity> back = started.size() > 1 ? started.get(started.size() - 2) : null;
        // Restart, then close the top, which delivers any result, then resume: onActivityResult
        // thus comes before onResume, as on the phone.
        if (back != null) {
            back.restart();
        }
        close(top);
        if (back != null) {
            back.resume();
            current = back.get();
            System.out.println("Back to " + current.getClass().getSimpleName());
        }
        // current is left pointing at the closed screen when none is left, so print tests started
        // rather than current.
        return true;
    }

    /**
     * Opens file with the app as a file manager does: copied into the phone's Download folder, an
     * ACTION_VIEW intent with its document Uri, resolved through the package manager (the manifest's
     * filters), and delivered as the system would (see start).
     */
    private void open(File file) throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        // REPLACE_EXISTING lets the same file name be opened again by a later step.
        Files.copy(file.toPath(), new File(download, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.externalstorage.documents/document/primary:"
                + Environment.DIRECTORY_DOWNLOADS + "/" + Uri.encode(file.getName())));
        // MATCH_DEFAULT_ONLY matches only filters with CATEGORY_DEFAULT, as startActivity
        // requires.
        ResolveInfo handler = current.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (handler == null) {
            System.out.println("No app opens " + intent.getData());
            return;
        }
        System.out.println("Opening " + intent.getData() + " with " + handler.activityInfo.name);
        // Made explicit so start can read the component.
        intent.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
        start(intent, null);
    }

    /** Taps the view showing text as a user would: its item when it sits in a list or grid, else the nearest clickable view or its tab. */
    private void tap(String text) {
        Dialog dialog = dialog();
        View v = find(dialog != null ? dialog.getWindow().getDecorView() : current.getWindow().getDecorView(), text);
        // Walks up from the matched view; at each level an item of a list or grid wins over a
        // clickable view.
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof TabHost && v.findViewById(android.R.id.tabs) == null) {
                // Robolectric's TabHost holds each tab's indicator itself, in the tabs' order, after
                // the child holding its TabWidget; a tap on the phone switches to that tab.
                TabHost tabs = (TabHost) v.getParent();
                int index = 0;
                // Counts the children before v that do not hold the TabWidget. For children [tab
                // widget holder, indicator A, indicator B], tapping B gives index 1.
                for (int i = 0; tabs.getChildAt(i) != v; i++) {
                    index += tabs.getChildAt(i).findViewById(android.R.id.tabs) == null ? 1 : 0;
                }
                tabs.setCurrentTab(index);
                return;
            }
        }
        System.out.println("Nothing to tap shows '" + text + "'");
    }

    private static View find(View v, String text) {
        // Hidden and gone subtrees are skipped; the search is depth-first, so the first match in
        // child order is taken.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is exact and case-sensitive.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the screen's work finish (network answers come from other threads) and follows new screens. */
    private void settle() throws Exception {
        settle(true);
    }

    /** As settle(); wait false: returns as soon as nothing new happens, waiting for no other thread. */
    private void settle(boolean wait) throws Exception {
        // At most 20 rounds; with wait, 100 ms each, so about 2 s of real time.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Phone.deliverStarts(app, service);
            Intent next = Shadows.shadowOf(current).getNextStartedActivity();
            if (next == null) {
                // Covers starts made from the application context rather than the screen.
                next = Shadows.shadowOf(app).getNextStartedActivity();
            }
            // every start is also recorded with its request code (-1 for a plain startActivity)
            ShadowActivity.IntentForResult forResult = next != null ? Shadows.shadowOf(current).getNextStartedActivityForResult() : null;
            // A request is kept only for a request code of 0 or more and the same intent
            // (filterEquals), so a plain startActivity is never treated as a start for a result.
            Object[] request = forResult != null && forResult.requestCode >= 0 && forResult.intent.filterEquals(next)
                    ? new Object[]{current, forResult.intent} : null;
            // Only components of the app's package are started; implicit intents and other apps'
            // screens are printed.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next, request);
                // start settles on its own, so this round ends here.
                return;
            }
            if (next != null) {
                System.out.println("Started outside the app: " + next.getAction() + " " + next.getData());
            }
            // Goes round again at once without sleeping, because a screen came back and may start
            // another.
            if (dropFinished()) {
                continue;
            }
            if (!wait) {
                return;
            }
            Thread.sleep(100);
        }
    }

    /** The latest dialog when it is showing on the current screen (one of an earlier screen is hidden by it). */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        Context owner = dialog.getContext();
        // A dialog's context may wrap its activity, so wrappers are peeled off until an Activity
        // or a plain context remains.
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        // Only a dialog owned by the current screen counts, so one left over from an earlier
        // screen is ignored.
        return owner == current ? dialog : null;
    }

    private View view(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        Dialog dialog = dialog();
        // A view in the showing dialog wins over one with the same id on the screen.
        View v = dialog != null ? dialog.findViewById(id) : null;
        return v != null ? v : current.findViewById(id);
    }

    private void print() throws Exception {
        if (org.robolectric.shadows.ShadowToast.getLatestToast() != null) {
            System.out.println("--- last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        if (started.isEmpty()) {
            System.out.println("--- the app has closed: no screen is left");
            return;
        }
        System.out.println("--- window of " + current.getClass().getSimpleName() + " ---");
        View root = current.getWindow().getDecorView();
        dump(root, "");
        Dialog dialog = dialog();
        boolean showing = dialog != null;
        if (showing) {
            System.out.println("--- dialog ---");
            dump(dialog.getWindow().getDecorView(), "");
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (showing) {
            View d = dialog.getWindow().getDecorView();
            // Dims the screen under the dialog with black at alpha 128 of 255.
            canvas.drawColor(android.graphics.Color.argb(128, 0, 0, 0));
            // Robolectric does not position dialog windows; draw it centred
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File png = new File(System.getProperty("launch.png", "target/screen.png"));
        // getAbsoluteFile gives a bare file name a parent to create.
        png.getAbsoluteFile().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("--- screenshot: " + png.getAbsolutePath());
    }

    private void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws a RuntimeException for ids not defined as resources.
                line.append(" @").append(current.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                // a generated id
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
