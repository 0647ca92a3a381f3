package com.valdatec.watch.app;

import com.valdatec.watch.stubs.server.StandInServer;

import java.lang.reflect.Field;

/**
 * Test set-up shared by the tests: Robolectric gives every test a new Application, while the app's
 * singletons (DAOs holding the first LiteOrm, the watch link, the HTTP clients, EventBus) are static
 * and would carry the previous test's objects over. reset() forgets them; server() starts the server
 * stand-in and points the app at it.
 */
public final class TestEnv {

    /**
     * Each entry is a class name and a static field name that must exist exactly, or reset()
     * throws. Setting the field to null makes the next getInstance build a fresh object for the
     * current Application.
     */
    private static final String[][] SINGLETONS = {
            {"com.valdatec.watch.app.dao.AlarmInfoEntityDao", "mInstance"},
            {"com.valdatec.watch.app.dao.BootloaderEntityDao", "mInstance"},
            {"com.valdatec.watch.app.dao.FilterMsgEntityDao", "mInstance"},
            {"com.valdatec.watch.app.dao.NotiToggleEntityDao", "mInstance"},
            {"com.valdatec.watch.app.dao.PushMsgEntityDao", "mInstance"},
            {"com.valdatec.watch.app.dao.QQSleepEntityDao", "mInstance"},
            {"com.valdatec.watch.app.dao.RstUserAppInfoDao", "mInstance"},
            {"com.valdatec.watch.app.dao.SleepDataDao", "mInstance"},
            {"com.valdatec.watch.app.dao.SportDataDao", "mInstance"},
            {"com.valdatec.watch.app.dao.WatchAppInfoDao", "mInstance"},
            {"com.valdatec.watch.app.dao.WebSyncEntityDao", "mInstance"},
            {"com.valdatec.watch.app.network.FromHttp", "fromHttp"},
            {"com.valdatec.watch.app.network.api.ApiManager", "apiManager"},
            {"com.valdatec.watch.app.qqhealth.QQHealthUtil", "instance"},
            {"com.api.nble.service.transfer.BleControl", "instance"},
            {"com.api.nble.helper.BleHelper", "bleHelper"},
            {"com.api.nble.util.BleScanerHelper", "mScanerHelper"},
            {"com.api.nble.service.LocalBleService", "bizManager"},
            {"de.greenrobot.event.EventBus", "defaultInstance"},
            {"com.api.nble.service.BleConnManager", "deviceAddress"},
    };

    /** Statics that remember the last connect and the last frames (duplicate filters), with their start values. */
    private static final Object[][] VALUES = {
            {"com.api.nble.service.BleConnManager", "beginConnectTime", 0L},
            {"com.api.nble.service.BizManager", "rspmsg", ""},
            {"com.api.nble.service.BizManager", "lastsendtime", 0L},
            {"com.api.nble.service.transfer.BleTransfer", "rspmsg", ""},
            {"com.api.nble.service.transfer.BleTransfer", "lastsendtime", 0L},
            {"com.api.nble.service.LocalBleService", "lastdata", ""},
            {"com.api.nble.service.LocalBleService", "lastlinkId", ""},
            {"com.api.nble.service.LocalBleService", "pacmsg", ""},
            {"com.api.nble.service.LocalBleService", "pacname", ""},
    };

    private TestEnv() {
    }

    /**
     * Call this before anything in the test touches the singletons, so that none is bound to the
     * previous Application.
     */
    public static void reset() {
        try {
            for (String[] s : SINGLETONS) {
                Field f = Class.forName(s[0]).getDeclaredField(s[1]);
                f.setAccessible(true);
                // The null instance is how reflection addresses a static field.
                f.set(null, null);
            }
            for (Object[] v : VALUES) {
                Field f = Class.forName((String) v[0]).getDeclaredField((String) v[1]);
                f.setAccessible(true);
                f.set(null, v[2]);
            }
            // tempSportEntities is emptied in place rather than replaced.
            com.api.nble.service.LocalBleService.tempSportEntities.clear();
        } catch (Exception e) {
            // A missing class or field fails set-up at once instead of leaving stale state behind.
            throw new IllegalStateException(e);
        }
    }

    /** Starts the server stand-in on a free loopback port and points both of the app's hosts at it. */
    public static StandInServer server() throws java.io.IOException {
        StandInServer server = StandInServer.start();
        System.setProperty("watch.http.base", server.baseUrl());
        // The API base differs from the HTTP base only by its trailing slash.
        System.setProperty("watch.api.base", server.baseUrl() + "/");
        return server;
    }
}
