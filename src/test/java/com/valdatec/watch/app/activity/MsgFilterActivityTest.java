package com.valdatec.watch.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.api.nble.helper.BleHelper;
import com.api.nble.service.LocalBleService;
import com.api.nble.stubs.watch.WatchStandIn;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.Phone;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.dao.FilterMsgEntityDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The per-app notification filter: MsgFilterActivity's two tabs, and the service honouring them. */
@RunWith(RobolectricTestRunner.class)
public class MsgFilterActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // Each test starts from TestEnv's initial state.
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a package with the shadow package manager. Passing system as true sets
     * FLAG_SYSTEM, and such apps appear on the second tab in these tests.
     */
    static void installApp(String pkg, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The real service, bound through BleHelper as the app binds it, connected to the watch stand-in. */
    static LocalBleService connectWatch(WatchStandIn watch) {
        Application app = RuntimeEnvironment.getApplication();
        LocalBleService service = Phone.bindBleService(app);
        BleHelper.getInstance();
        ShadowLooper.idleMainLooper();
        BleHelper.getInstance().connectWithMacAddress(watch.getAddress(), false);
        ShadowLooper.idleMainLooper();
        assertTrue(watch.isLinked());
        return service;
    }

    /** Opens the screen from its row on the settings screen and waits for its list of apps. */
    private static ActivityController<MsgFilterActivity> open() throws InterruptedException {
        // Built without an intent; its message-filter row starts MsgFilterActivity.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.itemMsgFilter).performClick();
        Intent started = Shadows.shadowOf(settings).getNextStartedActivity();
        ActivityController<MsgFilterActivity> screen = Robolectric.buildActivity(MsgFilterActivity.class, started).setup();
        View progress = screen.get().findViewById(R.id.progressBar);
        // At most 250 rounds of a 20 ms sleep plus idling, about 5 s. Sleeping between idles gives
        // real time to work that runs outside the main looper.
        for (int i = 0; i < 250 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return screen;
    }

    /** The box of that app in the shown tab. */
    private static CheckBox box(MsgFilterActivity activity, String label) {
        ListView list = (ListView) activity.findViewById(R.id.lvApps);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter instead of read from the list's children, so
            // rows outside the visible area are found too.
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) row.findViewById(R.id.tvName)).getText().toString())) {
                return (CheckBox) row.findViewById(R.id.cbOpen);
            }
        }
        // If no row carries the label, the test fails.
        throw new AssertionError(label + " is not listed");
    }

    private static void showTab(MsgFilterActivity activity, int tab) {
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(tab);
        ShadowLooper.idleMainLooper();
    }

    /** Posts one notification of each package to the service; returns the senders the watch showed. */
    private List<String> post(LocalBleService service, WatchStandIn watch, String... pkgs) {
        for (String pkg : pkgs) {
            Notification n = new Notification.Builder(app, "c").setTicker("News from " + pkg)
                    .setSmallIcon(R.mipmap.icon).build();
            // Posted straight into the service for the current user, as the system would deliver a
            // notification.
            service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
                    Process.myUserHandle(), null, System.currentTimeMillis()));
            // Idles after each post, so the service handles one notification before the next
            // arrives.
            ShadowLooper.idleMainLooper();
        }
        List<String> senders = new ArrayList<String>();
        // The watch shows the app's label as the title, so the senders come back in the order the
        // watch showed them.
        for (WatchStandIn.Shown shown : watch.getShown()) {
            senders.add(shown.title);
        }
        return senders;
    }

    @Test
    public void appsSwitchedOnTheTabsAreForwardedOrHeldBackByTheService() throws Exception {
        installApp("com.example.chat", "Chat", false);
        installApp("com.example.mail", "Mail", false);
        installApp("com.example.calendar", "Calendar", true);
        ActivityController<MsgFilterActivity> screen = open();
        CheckBox chat = box(screen.get(), "Chat");
        // User apps start switched on, and the click turns Chat off.
        assertTrue(chat.isChecked());
        chat.performClick();
        showTab(screen.get(), 1);
        CheckBox calendar = box(screen.get(), "Calendar");
        // System apps start switched off, and the click turns Calendar on.
        assertFalse(calendar.isChecked());
        calendar.performClick();
        // The screen is torn down fully before the watch connects, so the service sees only what
        // the screen saved.
        screen.pause().stop().destroy();

        WatchStandIn watch = WatchStandIn.install(app);
        LocalBleService service = connectWatch(watch);
        // Chat is held back, while Mail and Calendar reach the watch in posting order.
        assertEquals(Arrays.asList("Mail", "Calendar"),
                post(service, watch, "com.example.chat", "com.example.mail", "com.example.calendar"));
    }

    /**
     * Before any choice the service fills the filter itself (LocalBleService.initFilterData): user
     * apps, calls and messages open, system apps held back; the screen shows that state, and puts
     * calls and messages first among the user apps although they are system apps.
     */
    @Test
    public void onAFreshInstallSystemAppsAreHeldBack() throws Exception {
        installApp("com.example.chat", "Chat", false);
        installApp("com.example.calendar", "Calendar", true);
        installApp("com.android.mms", "Messaging", true);
        WatchStandIn watch = WatchStandIn.install(app);
        LocalBleService service = connectWatch(watch);
        // Waits up to 250 rounds for the service's defaults to be stored, using the system app's
        // row as the sign.
        for (int i = 0; i < 250 && FilterMsgEntityDao.getInstance().getEntityByPkg("com.example.calendar") == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Only the user app gets through.
        assertEquals(Arrays.asList("Chat"), post(service, watch, "com.example.chat", "com.example.calendar"));

        ActivityController<MsgFilterActivity> screen = open();
        // Calls and messages are listed by their labels on the first tab.
        assertTrue(box(screen.get(), app.getString(R.string.label_phone)).isChecked());
        assertTrue(box(screen.get(), app.getString(R.string.label_msg)).isChecked());
        assertTrue(box(screen.get(), "Chat").isChecked());
        showTab(screen.get(), 1);
        assertFalse(box(screen.get(), "Calendar").isChecked());
        // The system tab lists only Calendar: the messaging app appears on the first tab as
        // messages.
        assertEquals(1, ((ListView) screen.get().findViewById(R.id.lvApps)).getAdapter().getCount());
    }
}
