/*
 * Checks where the launcher splash sends the user. With BLE present it finishes and starts the
 * sign-in chooser when no login is stored, or the main screen once saveLoginSuccess has run.
 * Without BLE it shows an error toast and finishes without starting anything. setUp resets the
 * test environment, so no stored login carries over from another test.
 */
package com.valdatec.watch.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.app.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The launcher: the splash opens the screen that fits the login state. */
@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    private Application app;

    @Before
    public void setUp() {
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Signed out, the splash opens the sign-in chooser; signed in, the main screen. */
    @Test
    public void splashRoutesByLoginState() {
        // BLE support is declared before the splash is built, because the splash is built and run
        // through setup in one call.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        FirstActivity splash = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(WXEntryActivity.class.getName(), nextStarted().getComponent().getClassName());

        SharedPrefHelper.saveLoginSuccess();
        // A second splash, built after the login is stored, so one test covers both branches.
        // Whether it finishes is not checked here.
        Robolectric.buildActivity(FirstActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A phone without BLE gets the toast and the splash closes without opening another screen. */
    @Test
    public void phoneWithoutBleStopsAtSplash() {
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);

        FirstActivity splash = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertEquals(app.getString(R.string.toast_error_ble4), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(nextStarted());
    }

    private Intent nextStarted() {
        // Pops the next started activity from the application's queue, or returns null when there
        // is none. Each call consumes one intent.
        return Shadows.shadowOf(app).getNextStartedActivity();
    }
}
