/*
 * Stores one sleep summary row per calendar day, keyed by a yyyy-MM-dd day string, and builds
 * daily and multi-day views from those rows. insert and insertAll first delete any row for the
 * same day and then save. addNoSleepData writes only days that have no row yet, so an empty day
 * never overwrites real data. getSleepList(Date) reads one day by that string, the range overload
 * walks day by day and keeps each day's first row, and getDaySleepData folds one day's rows into a
 * DaySleepDataBean.
 */
package com.valdatec.watch.app.dao;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.DaySleepDataBean;
import com.valdatec.watch.app.bean.db.SleepDataBean;
import com.valdatec.watch.app.utils.DateUtil;
import com.valdatec.watch.app.utils.Logger;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 每日睡眠数据统计
 */

public class SleepDataDao {

    private static final String TAG = SleepDataDao.class.getSimpleName();

    private LiteOrm liteOrm;

    private static SleepDataDao mInstance;

    public static SleepDataDao getInstance() {
        if (mInstance == null) {
            mInstance = new SleepDataDao();
        }
        return mInstance;
    }

    private SleepDataDao() {
        liteOrm = MaibuWatchApplication.liteOrm;
    }

    public <T> List<T> getQueryAll(Class<T> cla) {
        return liteOrm.query(cla);
    }

    public List<SleepDataBean> getSleepList(Date date) {

        // Day-start timestamp in seconds. The query below uses the formatted day string, and this
        // value with its offsets of 43200 seconds (12 hours) appears only in the log.
        int startTimeStamp = DateUtil.date2DayStartstamp(date);

        Logger.d(TAG, " date " + startTimeStamp + " start_time " + (startTimeStamp - 43200) + " -->  end_time " + (startTimeStamp + 43200));

        // The day string must be formatted the same way as the stored day column for rows to
        // match.
        QueryBuilder qb = new QueryBuilder(SleepDataBean.class).whereEquals("day", DateUtil.date2StrFormat(date, "yyyy-MM-dd"));
        //获取到list对象
        return liteOrm.query(qb);
    }

    public List<SleepDataBean> getSleepList(Date startDate, Date endDate) {

        // Both ends are moved to the start of their day, so the time of day inside startDate and
        // endDate does not matter.
        int startTimestamp = DateUtil.date2DayStartstamp(startDate);
        int endTimestamp = DateUtil.date2DayStartstamp(endDate);

        Logger.d(TAG, " fromTimestamp " + startTimestamp + " toTimestamp " + endTimestamp);

        List<SleepDataBean> sleepDataBeanList = new ArrayList<>();
        // The range is inclusive: a start and end on the same day runs once, and a span of three
        // calendar days runs three times.
        while (startTimestamp <= endTimestamp) {
            // Multiplying by 1000L widens to long before converting seconds to milliseconds, so
            // the product does not overflow int.
            List<SleepDataBean> tmpList = getSleepList(new Date(startTimestamp * 1000L));

            if (tmpList != null && tmpList.size() > 0) {
                // Only the first row of each day is kept, and days with no row are skipped, so the
                // result can be shorter than the number of days.
                sleepDataBeanList.add(tmpList.get(0));
            }

            // Advances by 86400 seconds, one day.
            startTimestamp += 86400;
        }

        return sleepDataBeanList;

    }

    /**
     * @param date
     * @return
     */
    public DaySleepDataBean getDaySleepData(Date date) {

        // Returned as is when there is no data, so callers get the bean's default values instead
        // of null.
        DaySleepDataBean dayData = new DaySleepDataBean();

        List<SleepDataBean> list = getSleepList(date);

        Logger.d(TAG, " date " + date + " sleepList " + list);

        if (list == null || 0 == list.size()) {
            //构建一次默认得初始数据
            return dayData;
        }
        SleepDataBean item;
        int sleepInTime = 0;
        int sleepOutTime = 0;

        int deep = 0;
        int light = 0;
        int wake = 0;

        int sleep = 0;

        for (int i = 0; i < list.size(); i++) {
            item = list.get(i);

            // Bed time comes from the first row and wake time from the last. For rows 1000-2000
            // and 3000-4000 the day gets 1000 and 4000, and with a single row both come from that
            // row.
            if (i == 0) {
                sleepInTime = item.getStartTime();
            }

            if (i == list.size() - 1) {
                sleepOutTime = item.getEndTime();
            }


            // Phase lengths and the total are summed across all rows. sleepLength uses each row's
            // totalTime, not deep plus light plus wake.
            deep += item.getDeepTime();
            light += item.getLightTime();
            wake += item.getWakeTime();
            sleep += item.getTotalTime();
        }

        dayData.setSleepLength(sleep);
        dayData.setSleepInTime(sleepInTime);
        dayData.setSleepOutTime(sleepOutTime);

        //深睡眠时长
        dayData.setDeepLength(deep);

        //浅睡眠时长
        dayData.setShadowLength(light);

        //起夜时长
        dayData.setWakeLength(wake);

        return dayData;
    }


    public void insert(SleepDataBean entity) {
        Logger.d(TAG, " insert SleepDataBean " + entity);
        // Deleting rows with the same day before saving keeps at most one row per day, so sending
        // a day again overwrites it.
        liteOrm.delete(WhereBuilder.create(SleepDataBean.class).andEquals("day", entity.getDay()));
        liteOrm.save(entity);
    }

    /**
     * 添加一个当天睡眠数据 值为空得
     *
     * @param list
     */
    public void addNoSleepData(List<SleepDataBean> list) {
        // A null list is ignored. Days that already hold data keep it; the others go through insert.
        if (list == null) {
            return;
        }

        for (int i = 0; i < list.size(); i++) {

            // Checks each day on its own and skips a day that already has a row, so real data is
            // never replaced by an empty entry.
            if (liteOrm.query(new QueryBuilder<SleepDataBean>(SleepDataBean.class).whereEquals("day", list.get(i).getDay())).isEmpty()) {
                insert(list.get(i));
            }
        }
    }

    public <T> void insertAll(List<SleepDataBean> entityList) {
        if (entityList == null) {
            return;
        }


        SleepDataBean entity;
        for (int i = 0; i < entityList.size(); i++) {
            entity = entityList.get(i);
            Logger.d(TAG, " insert2 SleepDataBean " + entity);
            // Uses the same delete-then-save per day as insert, so if entityList repeats a day,
            // the later entry wins.
            liteOrm.delete(WhereBuilder.create(SleepDataBean.class).andEquals("day", entity.getDay()));
            liteOrm.save(entity);
        }
    }
}
