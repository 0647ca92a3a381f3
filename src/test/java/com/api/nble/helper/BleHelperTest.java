/*
 * Checks that BleHelper's singleton follows the service's binding. Once the looper runs, a fresh
 * helper reports a bound service. destroySrv drops the binding at once, and the next getInstance
 * hands out a new helper that binds again. Robolectric supplies the service's binder for the bind
 * intent.
 */
package com.api.nble.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.api.nble.service.LocalBleService;
import com.valdatec.watch.app.TestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The app's handle on LocalBleService: binding, and stopping the service. */
@RunWith(RobolectricTestRunner.class)
public class BleHelperTest {

    @Test
    public void aDestroyedServiceIsNoLongerUsedAndTheNextHelperBindsAgain() {
        TestEnv.reset();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocalBleService.class);
        ServiceController<LocalBleService> controller = Robolectric.buildService(LocalBleService.class, intent).create();
        // Any bindService for this intent connects to the created service's binder, but the
        // connection is delivered only when the main looper is idled, hence the idle before each
        // bound check.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LocalBleService.class), controller.get().onBind(intent));
        BleHelper helper = BleHelper.getInstance();
        ShadowLooper.idleMainLooper();
        assertTrue(helper.checkSrvHasBind());

        helper.destroySrv(app);
        assertFalse(helper.checkSrvHasBind());
        // The helper after destroySrv must be a different object, and it binds on its own once the
        // looper runs.
        BleHelper again = BleHelper.getInstance();
        assertNotSame(helper, again);
        ShadowLooper.idleMainLooper();
        assertTrue(again.checkSrvHasBind());
        controller.destroy();
    }
}
