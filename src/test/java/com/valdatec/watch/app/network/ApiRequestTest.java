/*
 * Robolectric tests for the jobs that WebSyncDataModelImpl and WebSysncUtil run against a
 * StandInServer. One test uploads day sport and sleep records, then restores them from the server
 * into SportDataDao and SleepDataDao. Another connects a BizManager to a WatchStandIn, lets watch
 * apps register web tasks, and runs each task by hand to check which values reach the watch. A
 * third checks the key filter of FindJsonKeyStrings directly. Each test resets TestEnv and takes a
 * new server in setUp and stops it in tearDown. Asynchronous results are awaited by idling the
 * main looper and sleeping 20 ms, for a bounded number of rounds.
 */
package com.valdatec.watch.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import com.api.nble.service.BizManager;
import com.api.nble.stubs.watch.WatchStandIn;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.bean.db.DaySportDataBean;
import com.valdatec.watch.app.bean.db.SleepDataBean;
import com.valdatec.watch.app.bean.db.WebSyncEntity;
import com.valdatec.watch.app.dao.SleepDataDao;
import com.valdatec.watch.app.dao.SportDataDao;
import com.valdatec.watch.app.dao.WebSyncEntityDao;
import com.valdatec.watch.app.model.OnBaseCallBack;
import com.valdatec.watch.app.model.impl.WebSyncDataModelImpl;
import com.valdatec.watch.app.utils.DateUtil;
import com.valdatec.watch.app.utils.FindJsonKeyStrings;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.app.utils.WebSysncUtil;
import com.valdatec.watch.stubs.server.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The jobs that run through ApiRequest (Retrofit, RxJava): health upload and restore, web sync of watch apps. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    /** Keeps the outcome a WebSyncDataModelImpl call reports. */
    static class Outcome implements OnBaseCallBack<String> {
        /**
         * Stays null until a callback fires; await treats null as "not yet", so an Outcome is used
         * for one call only.
         */
        String result;

        @Override
        public void onSuccess(String s) {
            // Only which callback fired is kept; the payload string is dropped.
            result = "success";
        }

        @Override
        public void onFailed(String s) {
            result = "failed";
        }

        /**
         * Up to 250 rounds of about 20 ms, roughly 5 s, each idling the main looper so callbacks
         * posted there can run. If neither callback fires in time it returns null, and the
         * caller's assertEquals against "success" fails.
         */
        String await() throws InterruptedException {
            for (int i = 0; i < 250 && result == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            return result;
        }
    }

    StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        server = TestEnv.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Derives the other values from steps with integer arithmetic: 4000 steps gives 200 calories
     * and a distance of 2800, and 6500 gives 325 and 4550. The fragment time is the start of the
     * day, so the noon dates below stand for their whole day.
     */
    static DaySportDataBean day(Date date, int steps) {
        DaySportDataBean bean = new DaySportDataBean();
        bean.setFragmentTime(DateUtil.date2DayStartstamp(date));
        bean.setSteps(steps);
        bean.setCalories(steps / 20);
        bean.setDistances(steps * 7 / 10);
        return bean;
    }

    @Test
    public void uploadsSportAndSleepAndRestoresThemByDateRange() throws Exception {
        // logIn also saves the session in SharedPrefHelper; the token is passed to each model call
        // as well.
        String token = FromHttpTest.logIn(server, "13800000000").getToken();
        Date first = DateUtil.str2Date("2024-03-14 12:00:00", "yyyy-MM-dd HH:mm:ss");
        Date second = DateUtil.str2Date("2024-03-15 12:00:00", "yyyy-MM-dd HH:mm:ss");
        SleepDataBean night = new SleepDataBean();
        // Times are whole seconds since the epoch, getTime() / 1000, narrowed to int.
        night.setStartTime((int) (DateUtil.str2Date("2024-03-14 23:30:00", "yyyy-MM-dd HH:mm:ss").getTime() / 1000));
        night.setEndTime((int) (DateUtil.str2Date("2024-03-15 07:00:00", "yyyy-MM-dd HH:mm:ss").getTime() / 1000));
        // 23:30 to 07:00 is 7 h 30 min, which is 450 minutes, so the total is in minutes; 120 of
        // them are deep sleep.
        night.setTotalTime((short) 450);
        night.setDeepTime((short) 120);

        WebSyncDataModelImpl model = new WebSyncDataModelImpl(RuntimeEnvironment.getApplication());
        Outcome sport = new Outcome();
        // Both days go under the same device name. Each upload is awaited before the next one
        // starts, so the calls never overlap.
        model.syncDaySportData(token, "MW-1234", Arrays.asList(day(first, 4000), day(second, 6500)), sport);
        assertEquals("success", sport.await());
        Outcome sleep = new Outcome();
        model.syncSleepData(token, "MW-1234", Arrays.asList(night), sleep);
        assertEquals("success", sleep.await());

        // a new phone: nothing local until the cloud restore of those days
        Outcome restore = new Outcome();
        // Restores the range from first to second, which spans the two uploaded days.
        model.syncAllDataFromWeb(token, first, second, restore);
        assertEquals("success", restore.await());
        // The days come back in date order: 2024-03-14 with 4000 steps, then 2024-03-15 with 6500.
        List<DaySportDataBean> days = SportDataDao.getInstance().getDaySportList(first, second);
        assertEquals(2, days.size());
        assertEquals("2024-03-14", days.get(0).getDay());
        assertEquals(4000, days.get(0).getSteps());
        assertEquals(6500, days.get(1).getSteps());
        // Queried by second, the day on which the night ends. Its start time and 450-minute total
        // must come back unchanged.
        List<SleepDataBean> nights = SleepDataDao.getInstance().getSleepList(second);
        assertEquals(1, nights.size());
        assertEquals(night.getStartTime(), nights.get(0).getStartTime());
        assertEquals(450, nights.get(0).getTotalTime());
    }

    /** Runs a task as LocalBleService does on its alarm; waits up to ms for the watch to have shown n values. */
    static void run(BizManager biz, WebSyncEntity task, WatchStandIn watch, int n, int ms) throws InterruptedException {
        WebSysncUtil.startWebRequest(RuntimeEnvironment.getApplication(), biz, task);
        // Allows ms / 20 rounds: 5000 gives 250 and 1000 gives 50. It stops early once the watch
        // has shown n values. When nothing should be sent, it runs the full time and the count
        // stays below n.
        for (int i = 0; i < ms / 20 && watch.getShown().size() < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle, so anything posted after the last check runs before the caller's next
        // step.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aWatchAppsWebTaskSendsItsFilteredValueWhenItChanges() throws Exception {
        WatchStandIn watch = WatchStandIn.install(RuntimeEnvironment.getApplication());
        BizManager biz = new BizManager(RuntimeEnvironment.getApplication());
        biz.connect(WatchStandIn.DEFAULT_NAME, false); // scans for the name, then connects
        // Each round advances looper time by 1 s, giving the scan and connection up to 30 s of
        // simulated time.
        for (int i = 0; i < 30 && !watch.isLinked(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper();

        // two watch apps ask for a value from a URL every 60 s; the app stores each task and starts it
        watch.sendCloudRequest(0x7301, 1, 60, "fetch", server.baseUrl() + "/websync/quote?code=600001");
        watch.sendCloudRequest(0x7302, 1, 60, "query", server.baseUrl() + "/websync/weather?city=beijing");
        ShadowLooper.idleMainLooper();
        // Each request starts a service whose intent carries the task as a parcelable under
        // "key_sync_web". Started services come out in start order, so the first is quote and the
        // second weather, which the assertion confirms.
        WebSyncEntity quote = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getParcelableExtra("key_sync_web");
        WebSyncEntity weather = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getParcelableExtra("key_sync_web");
        assertEquals(0x7302, (long) weather.getAppId());

        // n counts all values shown so far: 1, 2, 3, then 4 for the fourth run. That fourth run
        // waits only 1 s because nothing is expected.
        run(biz, quote, watch, 1, 5000);
        run(biz, weather, watch, 2, 5000);
        // The quote endpoint answers differently the second time: fetch 1, then fetch 2.
        run(biz, quote, watch, 3, 5000); // the value changed
        run(biz, weather, watch, 4, 1000); // unchanged: not sent again
        // a third app's unfiltered document that does not change is sent once too
        server.addPackage("rate.json", "{\"rate\":7}".getBytes("UTF-8"));
        // An empty filter key: the test expects the whole document, {"rate":7}, to be sent.
        watch.sendCloudRequest(0x7303, 1, 60, "", server.baseUrl() + "/files/rate.json");
        ShadowLooper.idleMainLooper();
        WebSyncEntity rate = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getParcelableExtra("key_sync_web");
        // Three values have been shown so far, so 4 means this first rate run sent its document;
        // the next run must not reach 5.
        run(biz, rate, watch, 4, 5000);
        run(biz, rate, watch, 5, 1000);
        List<String> shown = new ArrayList<String>();
        // Every value shown must be of kind "cloud". The app id is printed in decimal, so 0x7301,
        // 0x7302 and 0x7303 become 29441, 29442 and 29443.
        for (WatchStandIn.Shown s : watch.getShown()) {
            assertEquals("cloud", s.kind);
            shown.add(s.appId + " " + s.text);
        }
        assertEquals(Arrays.asList("29441 {\"fetch\":1}", "29442 {\"query\":{\"city\":\"beijing\"}}",
                "29441 {\"fetch\":2}", "29443 {\"rate\":7}"), shown);

        // the first app asks anew: its task and alarm are replaced, not doubled
        watch.sendCloudRequest(0x7301, 1, 60, "fetch", server.baseUrl() + "/websync/quote?code=600002");
        ShadowLooper.idleMainLooper();
        // Exactly one stored task for 0x7301 after the new request.
        assertEquals(1, WebSyncEntityDao.getInstance().getInfosByAppId(0x7301).size());
        // Three alarms, one for each of 0x7301, 0x7302 and 0x7303; the renewed 0x7301 request did
        // not add a fourth.
        assertEquals(3, Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        biz.release();
    }

    @Test
    public void webSyncFiltersKeepTheDeepestMatchAndSearchArraysByTheirFirstElement() {
        FindJsonKeyStrings find = new FindJsonKeyStrings();
        String doc = "{\"price\":{\"now\":1,\"price\":2},\"list\":[{\"vol\":5},{\"vol\":6}],\"name\":\"x\"}";
        // "price" matches both the outer object and the inner value 2; the innermost match is the
        // one returned.
        assertEquals("{\"price\":2}", find.findStringsFromInnerLast(doc, "price"));
        // "vol" lives only in the array under "list". Only its first element is searched, so 5 is
        // found and 6 is not.
        assertEquals("{\"vol\":5}", find.findStringsFromInnerLast(doc, "vol"));
        // Comma-separated keys give one object holding every match. The key order is not fixed, so
        // both orders pass.
        String both = find.findStringsFromInnerLast(doc, "name,vol");
        assertTrue(both, both.equals("{\"name\":\"x\",\"vol\":5}") || both.equals("{\"vol\":5,\"name\":\"x\"}"));
        // Text that does not parse yields the empty string rather than an exception.
        assertEquals("", find.findStringsFromInnerLast("{not json", "price"));
        assertEquals("", find.findStringsFromInnerLast(doc, "absent")); // nothing matched: nothing to send
    }
}
