/*
 * Tests WebSyncDataModelImpl and LocalBleService's alarm jobs against the StandInServer. Every
 * test first signs in over HTTP for a real token. Data is uploaded and then restored into the
 * local DAOs, and the tests check that restore leaves days already held locally alone and that
 * failures reach the callback. The alarm tests start LocalBleService with an alarm action and hand
 * its binder to Robolectric. They then read what the server received, or what was logged, and
 * check that the stored sync times moved. Callbacks arrive via the main looper, so Result.await
 * polls it.
 */
package com.valdatec.watch.app.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.api.nble.service.LocalBleService;
import com.api.nble.stubs.watch.WatchStandIn;
import com.api.nble.util.AlarmTaskUtils;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.bean.DaySleepDataBean;
import com.valdatec.watch.app.bean.db.DaySportDataBean;
import com.valdatec.watch.app.bean.db.QQSleepEntity;
import com.valdatec.watch.app.bean.db.SleepDataBean;
import com.valdatec.watch.app.dao.QQSleepEntityDao;
import com.valdatec.watch.app.dao.SleepDataDao;
import com.valdatec.watch.app.dao.SportDataDao;
import com.valdatec.watch.app.model.OnBaseCallBack;
import com.valdatec.watch.app.qqhealth.HealthSleepBean;
import com.valdatec.watch.app.qqhealth.QQHealthUtil;
import com.valdatec.watch.app.utils.DateUtil;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.stubs.server.StandInServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The health data's way to the server and back: uploads as LocalBleService's alarms start them, and the
 * restore MainActivity.getBindTimeAndSyncData starts, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSyncDataModelImplTest {

    /** The callback's answer: "ok:..." or "failed:...", null while none came. */
    static class Result implements OnBaseCallBack<String> {
        /**
         * Set by whichever callback fires first; stays null while none has come.
         */
        String answer;

        @Override
        public void onFailed(String msg) {
            answer = "failed:" + msg;
        }

        @Override
        public void onSuccess(String s) {
            answer = "ok:" + s;
        }

        String await() throws InterruptedException {
            // Up to 250 rounds of 20 ms; on timeout it returns null, so the caller's assertEquals
            // shows the missing answer.
            for (int i = 0; i < 250 && answer == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            return answer;
        }
    }

    StandInServer server;
    WebSyncDataModelImpl model;
    String token;

    @Before
    public void setUp() throws IOException {
        TestEnv.reset();
        server = TestEnv.server();
        model = new WebSyncDataModelImpl(RuntimeEnvironment.getApplication());
        // Signs in through the server's own endpoints so the token is one the server accepts.
        token = login(server, "13800000000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs in at the server stand-in as the phone sign-in does, returns the session token. */
    static String login(StandInServer server, String phone) throws IOException {
        post(server, "/user/getlogincode.do", "account=" + phone);
        // Uses the code the server generated in the step above, so the two posts must run in this
        // order.
        post(server, "/user/login.do", "account=" + phone + "&code=" + server.lastCode(phone));
        return server.tokenOf(phone);
    }

    static void post(StandInServer server, String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // A form-encoded body, such as "account=13800000000".
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // getInputStream sends the request and waits for the reply. HttpURLConnection throws
        // IOException here on an error status, so a refused step fails the sign-in.
        c.getInputStream().close();
    }

    static Date time(String text) {
        // Local time zone. A single-digit month, as in "2017-6-1", still parses with this pattern.
        return DateUtil.str2Date(text, "yyyy-MM-dd HH:mm:ss");
    }

    /** A day as LocalBleService builds it from the watch's record (stamped at the day's start). */
    static DaySportDataBean day(String day, int steps, int distance, int calories) {
        DaySportDataBean bean = new DaySportDataBean();
        // Epoch seconds of local midnight, as an int.
        bean.setFragmentTime((int) (time(day + " 00:00:00").getTime() / 1000));
        bean.setSteps(steps);
        bean.setDistances(distance);
        bean.setCalories(calories);
        return bean;
    }

    /** A night as RspSleepWatchInfo builds it; its day is the day it ends. */
    static SleepDataBean night(String start, String end, int total, int deep, int light, int wake) {
        SleepDataBean bean = new SleepDataBean();
        bean.setStartTime((int) (time(start).getTime() / 1000));
        bean.setEndTime((int) (time(end).getTime() / 1000));
        bean.setTotalTime((short) total);
        bean.setDeepTime((short) deep);
        bean.setLightTime((short) light);
        bean.setWakeTime((short) wake);
        return bean;
    }

    void upload(List<DaySportDataBean> days, List<SleepDataBean> nights) throws InterruptedException {
        Result sport = new Result();
        // The sport upload must report success before the sleep upload starts.
        model.syncDaySportData(token, "MW-1234", days, sport);
        assertEquals("ok:success", sport.await());
        Result sleep = new Result();
        model.syncSleepData(token, "MW-1234", nights, sleep);
        assertEquals("ok:success", sleep.await());
    }

    /** Restores as MainActivity.syncSportFromNet does: from the bind time to now. */
    String restore() throws InterruptedException {
        Result result = new Result();
        // Restores from 2017-06-01 to now, a range covering every date uploaded here.
        model.syncAllDataFromWeb(token, time("2017-6-1 12:12:12"), new Date(), result);
        return result.await();
    }

    @Test
    public void restoreBringsUploadedDaysIntoTheLocalTables() throws Exception {
        upload(Arrays.asList(day("2024-03-01", 4000, 2500, 120), day("2024-03-02", 9000, 6000, 300)),
                Collections.singletonList(night("2024-03-01 23:10:00", "2024-03-02 07:00:00", 470, 200, 250, 20)));

        assertEquals("ok:success", restore());

        // A mid-day time finds the row for that calendar day.
        List<DaySportDataBean> first = SportDataDao.getInstance().getDaySportList(time("2024-03-01 09:00:00"));
        assertEquals(1, first.size());
        assertEquals(4000, first.get(0).getSteps());
        assertEquals(2500, first.get(0).getDistances());
        assertEquals(120, first.get(0).getCalories());
        assertEquals(9000, SportDataDao.getInstance().getDaySportList(time("2024-03-02 09:00:00")).get(0).getSteps());
        // The night ending on 03-02 is found under 03-02.
        DaySleepDataBean sleep = SleepDataDao.getInstance().getDaySleepData(time("2024-03-02 12:00:00"));
        assertEquals(470, sleep.getSleepLength());
        assertEquals(200, sleep.getDeepLength());
        assertEquals(250, sleep.getShadowLength());
        assertEquals(20, sleep.getWakeLength());
        // Sleep-in and sleep-out come back as epoch seconds.
        assertEquals(time("2024-03-01 23:10:00").getTime() / 1000, sleep.getSleepInTime());
        assertEquals(time("2024-03-02 07:00:00").getTime() / 1000, sleep.getSleepOutTime());
    }

    @Test
    public void restoreStoresOnlyTheDaysMissingLocally() throws Exception {
        // The server gets 03-01 with 4000 steps and 03-02 with 3000, plus nights ending on 03-01
        // (330) and 03-02 (420).
        upload(Arrays.asList(day("2024-03-01", 4000, 2500, 120), day("2024-03-02", 3000, 2000, 90)),
                Arrays.asList(night("2024-03-01 00:30:00", "2024-03-01 06:00:00", 330, 100, 200, 30),
                        night("2024-03-01 23:00:00", "2024-03-02 06:00:00", 420, 150, 250, 20)));
        // what this phone already holds of 03-02
        SportDataDao.getInstance().updateDaySportData(Collections.singletonList(day("2024-03-02", 5000, 3500, 150)));
        SleepDataDao.getInstance().insert(night("2024-03-01 22:00:00", "2024-03-02 07:00:00", 540, 240, 280, 20));

        assertEquals("ok:success", restore());

        // Two rows: 03-01 is restored and 03-02 keeps the local 5000, not the server's 3000.
        assertEquals(2, SportDataDao.getInstance().getQueryAll(DaySportDataBean.class).size());
        assertEquals(5000, SportDataDao.getInstance().getDaySportList(time("2024-03-02 09:00:00")).get(0).getSteps());
        assertEquals(4000, SportDataDao.getInstance().getDaySportList(time("2024-03-01 09:00:00")).get(0).getSteps());
        // The local 540-minute night is kept over the server's 420; the 03-01 night, missing
        // locally, is restored as 330.
        assertEquals(540, SleepDataDao.getInstance().getDaySleepData(time("2024-03-02 12:00:00")).getSleepLength());
        assertEquals(330, SleepDataDao.getInstance().getDaySleepData(time("2024-03-01 12:00:00")).getSleepLength());
    }

    @Test
    public void uploadFailuresReachTheCaller() throws Exception {
        Result rejected = new Result();
        // The server refuses an unknown token, and the callback's message is "onFailed".
        model.syncDaySportData("no-such-token", "MW-1234", Collections.singletonList(day("2024-03-01", 4000, 2500, 120)), rejected);
        assertEquals("failed:onFailed", rejected.await());

        // With the server down, each call reports failure. Restore is checked only by prefix
        // because its message may differ.
        server.stop();
        Result sport = new Result();
        model.syncDaySportData(token, "MW-1234", Collections.singletonList(day("2024-03-01", 4000, 2500, 120)), sport);
        assertEquals("failed:onFailed", sport.await());
        Result sleep = new Result();
        model.syncSleepData(token, "MW-1234", Collections.singletonList(
                night("2024-03-01 23:10:00", "2024-03-02 07:00:00", 470, 200, 250, 20)), sleep);
        assertEquals("failed:onFailed", sleep.await());
        Result restore = new Result();
        model.syncAllDataFromWeb(token, time("2017-6-1 12:12:12"), new Date(), restore);
        assertTrue(restore.await().startsWith("failed:"));
    }

    static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return DateUtil.date2StrFormat(c.getTime(), "yyyy-MM-dd");
    }

    /** "day:value" of each record the server received at path, in order. */
    List<String> received(String path, String list, String value) {
        List<String> days = new ArrayList<>();
        // Requests come back in the order the server received them; each body is a JSON object
        // holding the named array.
        for (Map<String, String> request : server.requests("/wearableDevice/healthManager/" + path)) {
            for (Object o : JSON.parseObject(request.get("body")).getJSONArray(list)) {
                // Example entry: "2024-03-01:4000" for a day with 4000 steps.
                days.add(((JSONObject) o).getString("day") + ":" + ((JSONObject) o).getIntValue(value));
            }
        }
        return days;
    }

    /** LocalBleService started by one of its alarms. */
    static void alarm(String action) {
        // create() runs onCreate with the alarm's action in the intent.
        ServiceController<LocalBleService> service = Robolectric.buildService(LocalBleService.class, new Intent(action)).create();
        // BleHelper binds the running service; Robolectric needs to be handed its binder
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), LocalBleService.class);
        // Makes a bind to LocalBleService return the service's own binder.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                bind.getComponent(), service.get().onBind(bind));
        // Delivers the action intent to onStartCommand with flags 0 and start id 1.
        service.startCommand(0, 1);
    }

    @Test
    public void alarmsUploadTheDaysSinceTheLastUpload() throws Exception {
        // The job reads the token and device id from preferences.
        SharedPrefHelper.saveToken(token);
        SharedPrefHelper.saveDId("MW-1234");
        // Last upload at noon three days ago.
        long lastUpload = time(daysAgo(3) + " 12:00:00").getTime();
        SharedPrefHelper.saveWebSportSyncTime(lastUpload);
        SharedPrefHelper.saveWebSleepSyncTime(lastUpload);
        // The day stamped at midnight three days ago is earlier than noon, yet it is uploaded
        // below. The four-days-ago day is not.
        SportDataDao.getInstance().updateDaySportData(Arrays.asList(day(daysAgo(4), 1000, 700, 30),
                day(daysAgo(3), 3000, 2000, 90), day(daysAgo(0), 5000, 3500, 150)));
        SleepDataDao.getInstance().insertAll(Arrays.asList(
                night(daysAgo(5) + " 23:00:00", daysAgo(4) + " 06:00:00", 420, 150, 250, 20),
                night(daysAgo(4) + " 23:30:00", daysAgo(3) + " 06:00:00", 390, 140, 230, 20),
                night(daysAgo(1) + " 22:30:00", daysAgo(0) + " 06:30:00", 480, 200, 260, 20)));

        alarm(AlarmTaskUtils.ACTION_SYNC_SPORTDATA);
        alarm(AlarmTaskUtils.ACTION_SYNC_SLEEP_DATA);
        // Polls until both stored sync times have moved off lastUpload.
        for (int i = 0; i < 250 && (SharedPrefHelper.getWebSportSyncTime() == lastUpload
                || SharedPrefHelper.getWebSleepSyncTime() == lastUpload); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // Days from the last upload's calendar day onward are sent, and only those: three days ago
        // and today, not four days ago. Nights are picked by their end day the same way.
        assertEquals(Arrays.asList(daysAgo(3) + ":3000", daysAgo(0) + ":5000"),
                received("uploadDaySports.do", "daySportsDataList", "steps"));
        assertEquals(Arrays.asList(daysAgo(3) + ":390", daysAgo(0) + ":480"),
                received("uploadSleepData.do", "sleepDataList", "totalTime"));
        assertTrue(SharedPrefHelper.getWebSportSyncTime() > lastUpload);
        assertTrue(SharedPrefHelper.getWebSleepSyncTime() > lastUpload);
    }

    @Test
    public void qqAlarmSendsTodayAndTheStoredSleepToQQHealth() throws Exception {
        SharedPrefHelper.saveLoginSuccess();
        QQHealthUtil.getInstance(RuntimeEnvironment.getApplication()).setQQLoginData("openid-1", "qq-token",
                System.currentTimeMillis() + 3600 * 1000L);
        int start = (int) (time(daysAgo(1) + " 23:00:00").getTime() / 1000);
        // A stored night flagged false, which the job sends and then marks, as asserted below.
        QQSleepEntityDao.getInstance().insert(new QQSleepEntity(
                new HealthSleepBean(start, start + 7 * 3600, 420, 250, 150, 20, "", 11), false));
        WatchStandIn watch = WatchStandIn.install(RuntimeEnvironment.getApplication());
        Calendar today = Calendar.getInstance();
        watch.addSportDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE),
                6000, 3, 420, 180, 30);
        SharedPrefHelper.saveDId(WatchStandIn.DEFAULT_NAME);
        // Cleared, so log counts start from zero.
        ShadowLog.clear();

        alarm(AlarmTaskUtils.ACTION_SYNC_SPORTDATA_QQ);
        // the service connects to the watch after a delay of its own: let its clock run
        for (int i = 0; i < 250 && logged("QQHealthManager(stand-in)", "\"ret\":0") < 2; i++) {
            // Advances the looper clock 100 ms a round so the service's delayed connect can fire.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }

        // QQ Health accepted both: the stored night, then today's walk read from the watch
        assertEquals(2, logged("QQHealthManager(stand-in)", "\"ret\":0"));
        // The stored night is now flagged as uploaded.
        assertTrue(QQSleepEntityDao.getInstance().loadAll().get(0).getIs_pload());
        assertEquals(1, logged("jsonObject", "\"steps\":6000"));
    }

    /** How many log lines of tag hold text. */
    static int logged(String tag, String text) {
        // Counts messages under the tag that contain the text anywhere.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                n++;
            }
        }
        return n;
    }
}
