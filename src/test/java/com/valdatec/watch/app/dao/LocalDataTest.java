/*
 * Exercises the DAO singletons directly: watch apps by id, one sport row per day, web sync tasks
 * by app id and URL identifier, and the notification filter. It also checks the SecurityUtils
 * digest, cipher and version text, and DateUtil's day count. Day values are epoch seconds of local
 * midnight, and they are multiplied by 1000L into Dates for the range queries.
 */
package com.valdatec.watch.app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.bean.db.DaySportDataBean;
import com.valdatec.watch.app.bean.db.FilterMsgEntity;
import com.valdatec.watch.app.bean.db.SportDataBean;
import com.valdatec.watch.app.bean.db.WatchAppInfo;
import com.valdatec.watch.app.bean.db.WebSyncEntity;
import com.valdatec.watch.app.utils.DateUtil;
import com.valdatec.watch.app.utils.SecurityUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local data the jobs read and write, through the DAOs on the LiteOrm replacement. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    @Test
    public void watchAppsAreStoredFoundAndDeletedById() {
        WatchAppInfoDao dao = WatchAppInfoDao.getInstance();
        // The second constructor argument is the version that getAppversion returns.
        dao.insert(Arrays.asList(new WatchAppInfo(2560, 0x10C, 0), new WatchAppInfo(517377, 3, 2)));
        assertEquals(2, dao.getAll().size());
        assertTrue(dao.isHasAppById(517377));
        assertEquals(3, dao.getInfoByAppId(517377).getAppversion());
        // Returns the number of rows removed.
        assertEquals(1, dao.deleteByAppId(517377));
        assertFalse(dao.isHasAppById(517377));
        // An unknown id yields null, not an exception.
        assertNull(dao.getInfoByAppId(42));
    }

    @Test
    public void sportDaysAreReplacedPerDayAndQueriedByRange() {
        // Epoch seconds of local midnight at the start of 2024-03-15.
        int day = DateUtil.date2DayStartstamp(DateUtil.str2Date("2024-03-15", "yyyy-MM-dd"));
        SportDataDao dao = SportDataDao.getInstance();
        // Days 14, 15 at midnight, 15 at 23:59 and 16 at midnight, so the 15th is written twice in
        // one call.
        dao.updateDaySportData(Arrays.asList(sportDay(day - 86400, 100), sportDay(day, 200),
                sportDay(day + 86400 - 60, 300), sportDay(day + 86400, 400)));
        // A second write for the 15th; the last one wins.
        dao.updateDaySportData(Arrays.asList(sportDay(day, 250)));

        // Multiplying by 1000L keeps it in long, since the milliseconds exceed the int range.
        Date date = new Date(day * 1000L);
        List<DaySportDataBean> range = dao.getDaySportList(date, date);
        assertEquals(1, range.size());
        assertEquals(250, range.get(0).getSteps());
        // one row a day: the later fragment of the 15th replaced the earlier one
        assertEquals(3, dao.getDaySportList(new Date((day - 86400) * 1000L), new Date((day + 86400) * 1000L)).size());
        // getDay gives the row's date as "yyyy-MM-dd".
        assertEquals("2024-03-15", dao.getDaySportList(date).get(0).getDay());

        // a fragment stamped exactly at the day's start belongs to that day
        dao.insertAll(Arrays.asList(new SportDataBean(day, 120, "2024-03-15")));
        assertEquals(1, dao.getSportList(date).size());
        // The day range includes its start, so the midnight fragment does not fall on the 14th.
        assertEquals(0, dao.getSportList(new Date((day - 86400) * 1000L)).size());
    }

    @Test
    public void webSyncTasksByAppIdAndWhetherTheirAppIsOnTheWatch() {
        WebSyncEntityDao dao = WebSyncEntityDao.getInstance();
        dao.insert(Arrays.asList(task(7, 1), task(7, 2), task(9, 1)));
        assertEquals(2, dao.getInfosByAppId(7).size());
        // App ids are Long, hence Long.valueOf in the comparisons.
        assertEquals(Long.valueOf(9), dao.getInfoByAppId(9, 1).getAppId());
        assertNull(dao.getInfoByAppId(9, 2));

        // Returns the tasks whose app id is not in the given list: here only app 9's.
        List<WebSyncEntity> gone = dao.getListNotContains(Arrays.asList(7));
        assertEquals(1, gone.size());
        assertEquals(Long.valueOf(9), gone.get(0).getAppId());

        // an update replaces the app's task with the same URL identifier, its others stay
        dao.update(task(7, 2));
        assertEquals(2, dao.getInfosByAppId(7).size());
        assertEquals(Long.valueOf(7), dao.getInfoByAppId(7, 1).getAppId());
    }

    @Test
    public void notificationFilterAllowsAppsWithoutARowAndHonoursTheClosedFlag() {
        FilterMsgEntityDao dao = FilterMsgEntityDao.getInstance();
        // With no row, a package is allowed.
        assertTrue(dao.isAllowPushMsg("com.example.chat"));
        dao.insert(new FilterMsgEntity(1, "com.example.chat", FilterMsgEntity.OPEN_NO));
        dao.insert(new FilterMsgEntity(2, FilterMsgEntity.PKG_SMS, FilterMsgEntity.OPEN_YES));
        assertFalse(dao.isAllowPushMsg("com.example.chat"));
        // OPEN_YES allows the package; OPEN_NO, above, blocks it.
        assertTrue(dao.isAllowPushMsg(FilterMsgEntity.PKG_SMS));
    }

    @Test
    public void digestCipherAndVersionText() throws Exception {
        // Lowercase hex of the standard MD5 digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SecurityUtils.md5("abc"));
        // The 32 hex characters are used as 32 UTF-8 key bytes.
        String key = SecurityUtils.md5("token-1");
        String encrypted = SecurityUtils.aesEncrypt("5000:1600000000", key, "YOUR_AES_IV_HERE");
        // Decrypts with the JDK's own AES/CBC/PKCS5Padding, using the same key and IV bytes and
        // Base64 flag 0, to pin the output format.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec("YOUR_AES_IV_HERE".getBytes("UTF-8")));
        assertEquals("5000:1600000000", new String(cipher.doFinal(android.util.Base64.decode(encrypted, 0)), "UTF-8"));
        // A five-byte key is not a valid AES key length; the method yields null instead of
        // throwing.
        assertNull(SecurityUtils.aesEncrypt("x", "short", "YOUR_AES_IV_HERE"));
        // "1.12" matches the two bytes of 0x10C: 1 and 12.
        assertEquals("1.12", SecurityUtils.getVersion(0x10C));
        // Counts calendar days, not 24-hour periods. From 23:00 on Feb 28 to 01:00 on Mar 1, 2024
        // (a leap year) only 26 hours pass, yet the result is 2.
        assertEquals(2, DateUtil.getIntervalDays(DateUtil.str2Date("2024-02-28 23:00", "yyyy-MM-dd HH:mm"),
                DateUtil.str2Date("2024-03-01 01:00", "yyyy-MM-dd HH:mm")));
    }

    private static DaySportDataBean sportDay(int time, int steps) {
        // Derived values use integer division: 200 steps give a distance of 10 and 140 calories.
        return new DaySportDataBean(time, steps, steps / 20, steps * 7 / 10);
    }

    private static WebSyncEntity task(long appId, int urlIdentify) {
        WebSyncEntity entity = new WebSyncEntity();
        entity.setAppId(appId);
        entity.setUrl_identify(urlIdentify);
        return entity;
    }
}
