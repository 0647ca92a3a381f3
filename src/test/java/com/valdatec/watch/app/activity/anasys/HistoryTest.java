/*
 * Checks the history bar charts for steps and sleep, plus the layout and download button of
 * MBSportRecordActivity. The two history fragments are hosted in a bare FragmentActivity after
 * days are written to SportDataDao and nights to SleepDataDao. Helpers build the beans with
 * epoch-second stamps from local date strings counted back from today. host() waits for the
 * chart's data because it is filled later, after the looper runs. Each chart test finds today's
 * bar by counting back from the end of the data set, then moves the highlight and checks the text
 * views beside the chart.
 */
package com.valdatec.watch.app.activity.anasys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.TestEnv;
import com.valdatec.watch.app.activity.MBSportRecordActivity;
import com.valdatec.watch.app.bean.db.DaySportDataBean;
import com.valdatec.watch.app.bean.db.SleepDataBean;
import com.valdatec.watch.app.dao.SleepDataDao;
import com.valdatec.watch.app.dao.SportDataDao;
import com.valdatec.watch.app.utils.DateUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The history charts hosted as the app hosts them, filled from the local tables, and the sport record page. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void setUp() {
        TestEnv.reset();
    }

    /**
     * Local calendar date a given number of days before today, as "yyyy-MM-dd"; 0 gives today.
     */
    static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return DateUtil.date2StrFormat(c.getTime(), "yyyy-MM-dd");
    }

    static int seconds(String time) {
        // Parses in the local time zone and divides milliseconds by 1000. The int cast holds epoch
        // seconds only up to 2038.
        return (int) (DateUtil.str2Date(time, "yyyy-MM-dd HH:mm:ss").getTime() / 1000);
    }

    /** A day as LocalBleService stores the watch's record. */
    static DaySportDataBean day(String day, int steps, int distance, int calories) {
        DaySportDataBean bean = new DaySportDataBean();
        // Stamped at local midnight, so the record falls on that calendar day.
        bean.setFragmentTime(seconds(day + " 00:00:00"));
        bean.setSteps(steps);
        bean.setDistances(distance);
        bean.setCalories(calories);
        return bean;
    }

    static SleepDataBean night(String start, String end, int total, int deep, int light, int wake) {
        SleepDataBean bean = new SleepDataBean();
        bean.setStartTime(seconds(start));
        bean.setEndTime(seconds(end));
        // Durations are minutes held as shorts: 390 is shown below as "6h30min".
        bean.setTotalTime((short) total);
        bean.setDeepTime((short) deep);
        bean.setLightTime((short) light);
        bean.setWakeTime((short) wake);
        return bean;
    }

    /** Adds the fragment to a FragmentActivity and returns its chart once the presenter has filled it. */
    static BarChart host(Fragment fragment) throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow creates the fragment's view at once, so the chart can be looked up on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        BarChart chart = (BarChart) fragment.getView().findViewById(R.id.bc_chart);
        // Polls up to 1500 times, idling the main looper and sleeping 20 ms each round, about 30 s
        // in all. On timeout the chart is returned with null data, so the caller fails on its
        // first read.
        for (int i = 0; i < 1500 && chart.getData() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return chart;
    }

    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void sportChartShowsTheStoredDays() throws Exception {
        SportDataDao.getInstance().updateDaySportData(Arrays.asList(day(daysAgo(2), 4000, 2500, 120),
                day(daysAgo(0), 7000, 5000, 210)));
        HistorySportFragment fragment = new HistorySportFragment();

        BarChart chart = host(fragment);

        // one bar a day from 2017-06-01 to today, five empty ones on either side
        IBarDataSet bars = chart.getData().getDataSetByIndex(0);
        // Subtracting 6 skips the five padding bars after today and today's own bar.
        int today = bars.getEntryCount() - 6;
        // Today's index is the number of days since 2017-06-01 plus the five leading padding bars.
        assertEquals(DateUtil.getIntervalDays(DateUtil.str2Date("2017-06-01", "yyyy-MM-dd"), new Date()) + 5, today);
        assertEquals(7000, bars.getEntryForIndex(today).getY(), 0);
        // Yesterday has no record, so its bar is zero rather than missing.
        assertEquals(0, bars.getEntryForIndex(today - 1).getY(), 0);
        assertEquals(4000, bars.getEntryForIndex(today - 2).getY(), 0);
        // The axis labels a bar index with its date as "M/d".
        assertEquals(DateUtil.date2StrFormat(new Date(), "M/d"),
                chart.getXAxis().getValueFormatter().getFormattedValue(today, chart.getXAxis()));
        // Before any highlight, the text views show today.
        assertEquals("7000", text(fragment, R.id.tv_step));

        chart.highlightValue(today - 2, 0);
        assertEquals("4000", text(fragment, R.id.tv_step));
        // A distance of 2500 is shown as 2500 / 1000 with two decimals.
        assertEquals("2.50", text(fragment, R.id.tv_kilometer));
        assertEquals("120", text(fragment, R.id.tv_calior));
        // a padding bar after today selects today
        chart.highlightValue(today + 3, 0);
        assertEquals("7000", text(fragment, R.id.tv_step));
    }

    @Test
    public void sleepChartCountsEachNightOnTheDayItEnds() throws Exception {
        SleepDataDao.getInstance().insert(night(daysAgo(3) + " 23:40:00", daysAgo(2) + " 06:10:00", 390, 120, 240, 30));
        SleepDataDao.getInstance().insert(night(daysAgo(1) + " 23:10:00", daysAgo(0) + " 07:00:00", 470, 200, 250, 20));
        HistorySleepFragment fragment = new HistorySleepFragment();

        BarChart chart = host(fragment);

        IBarDataSet bars = chart.getData().getDataSetByIndex(0);
        int today = bars.getEntryCount() - 6;
        // Today's bar is 200 deep + 250 light = 450, the 470 total less 20 wake minutes. The
        // earlier night gives 120 + 240 = 360.
        assertEquals(450, bars.getEntryForIndex(today).getY(), 0);
        // The night that began yesterday counts only on today, the day it ends.
        assertEquals(0, bars.getEntryForIndex(today - 1).getY(), 0);
        assertEquals(360, bars.getEntryForIndex(today - 2).getY(), 0);
        // The day the earlier night began stays empty.
        assertEquals(0, bars.getEntryForIndex(today - 3).getY(), 0);
        assertEquals("7h50min", text(fragment, R.id.tv_sleep_length));
        assertEquals("23:10", text(fragment, R.id.tv_sleep_time));
        assertEquals("07:00", text(fragment, R.id.tv_awake_time));
        // 200 minutes is 3h20min.
        assertEquals("3h20min", text(fragment, R.id.tv_deep_length));
        assertEquals("4h10min", text(fragment, R.id.tv_shadow_length));
        // Hours are printed even when zero.
        assertEquals("0h20min", text(fragment, R.id.tv_unsleep_lenth));

        chart.highlightValue(today - 2, 0);
        assertEquals("6h30min", text(fragment, R.id.tv_sleep_length));
        assertEquals("23:40", text(fragment, R.id.tv_sleep_time));
        chart.highlightValue(today - 1, 0);
        // A day without a night shows zero lengths and "00:00".
        assertEquals("0h0min", text(fragment, R.id.tv_sleep_length));
        assertEquals("00:00", text(fragment, R.id.tv_sleep_time));
    }

    @Test
    public void sportRecordPageFitsTheScreenAndOpensTheDownload() {
        MBSportRecordActivity activity = Robolectric.buildActivity(MBSportRecordActivity.class).setup().get();
        // Lets posted layout work run before sizes are measured.
        ShadowLooper.idleMainLooper();
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();

        View page = activity.findViewById(R.id.ll_mbbg_sport);
        assertEquals(width, page.getWidth());
        // The page scales a 1080 by 1920 design to the screen width: a width of 480 gives
        // (int)(480 / 1080 * 1920) = 853.
        assertEquals((int) (width / 1080d * 1920d), page.getHeight());
        View button = activity.findViewById(R.id.bt_now_download);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        // Margins scale by the same factor as the page: 660 and 1320 design pixels.
        assertEquals((int) (width / 1080d * 660d), params.leftMargin);
        assertEquals((int) (width / 1080d * 1320d), params.topMargin);

        button.performClick();
        // The button opens a VIEW intent on the download address.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://resource.watchvendor.example/androidapp/V2/IDOAP4WATCHv26.apk", download.getDataString());
    }
}
