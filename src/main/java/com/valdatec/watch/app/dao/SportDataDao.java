/*
 * Reads and writes sport rows through the application's shared LiteOrm: fragment rows as
 * SportDataBean and per-day totals as DaySportDataBean. Fragment and range queries filter on
 * fragment_time in whole seconds, while the single-day lookup matches the date column as
 * year-month-day text. Writes either replace rows of the same date or, in addNoDaySportData, keep
 * stored rows and add only the missing days.
 */
package com.valdatec.watch.app.dao;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.DaySportDataBean;
import com.valdatec.watch.app.bean.db.SportDataBean;
import com.valdatec.watch.app.utils.DateUtil;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.util.Date;
import java.util.List;

public class SportDataDao {
    private static final String TAG = SportDataDao.class.getSimpleName();
    /**
     * Created lazily by getInstance and shared afterwards; the constructor copies
     * MaibuWatchApplication.liteOrm, so that static must be set before the first call, or this
     * field keeps whatever value it had then.
     */
    private static SportDataDao mInstance;
    private LiteOrm liteOrm;

    private SportDataDao(){
        liteOrm = MaibuWatchApplication.liteOrm;
    }

    public static SportDataDao getInstance(){
        if(mInstance == null){
            mInstance = new SportDataDao();
        }
        return mInstance;
    }

    public <T> List<T> getQueryAll(Class<T> clas) {
        return liteOrm.query(clas);
    }

    /**
     * Returns the fragments of the calendar day holding date. The day start plus 86400 seconds
     * gives the next day's start, so a day starting at stamp 1000 matches fragment_time 1000
     * through 87399.
     */
    public List<SportDataBean> getSportList(Date date) {
        int timeStamp = DateUtil.date2DayStartstamp(date);
        int nextDayTimeStamp = timeStamp + 24 * 60 * 60;
        // Seconds are whole, so "greater than start - 1" keeps a fragment stamped exactly at the
        // day start; the end bound is exclusive.
        QueryBuilder<SportDataBean> queryBuilder = new QueryBuilder<SportDataBean>(SportDataBean.class).whereGreaterThan("fragment_time", timeStamp - 1)
                .whereAppendAnd().whereLessThan("fragment_time", nextDayTimeStamp);
        return liteOrm.query(queryBuilder);
    }

    /**
     * Replaces stored fragments by date: each bean first deletes every row whose date equals its
     * own, then is saved. When the list holds two beans with the same date, only the later one
     * remains. A null list does nothing.
     */
    public <T> void insertAll(List<SportDataBean> list) {
        if (list == null) {
            return;
        }
        for(int i = 0;i<list.size();i++){
            SportDataBean sportDataBean = list.get(i);
            liteOrm.delete(WhereBuilder.create(SportDataBean.class).andEquals("date",sportDataBean.getDate()));
            liteOrm.save(sportDataBean);
        }
    }

    /**
     * Uses the same replace-by-date steps for day totals, matching the date column against the
     * bean's getDay() value.
     */
    public void updateDaySportData(List<DaySportDataBean> daySports) {
        if(daySports == null){
            return;
        }
        for(int i = 0;i<daySports.size();i++){
            DaySportDataBean daySportDataBean = daySports.get(i);
            liteOrm.delete(WhereBuilder.create(DaySportDataBean.class).andEquals("date",daySportDataBean.getDay()));
            liteOrm.save(daySportDataBean);
        }
    }

    public void addNoDaySportData(List<DaySportDataBean> daySports) {
        if(daySports == null){
            return;
        }
        for(int i = 0;i<daySports.size();i++){
            DaySportDataBean daySportDataBean = daySports.get(i);
            // A day bean is saved only when no day row of that date is stored.
            QueryBuilder<DaySportDataBean> queryBuilder = new QueryBuilder<DaySportDataBean>(DaySportDataBean.class)
                    .where(WhereBuilder.create(DaySportDataBean.class).andEquals("date",daySportDataBean.getDay()));

            List<DaySportDataBean> list = liteOrm.query(queryBuilder);
            if(list == null || list.size() == 0){
                liteOrm.save(daySportDataBean);
            }
        }
    }

    /**
     * Matches rows whose date column equals the day formatted as yyyy-MM-dd text.
     */
    public List<DaySportDataBean> getDaySportList(Date date) {
        String dayStr = DateUtil.date2StrFormat(date,"yyyy-MM-dd");
        QueryBuilder<DaySportDataBean> queryBuilder = new QueryBuilder<DaySportDataBean>(DaySportDataBean.class).where(WhereBuilder.create(DaySportDataBean.class).andEquals("date",dayStr));

        return liteOrm.query(queryBuilder);
    }

    public List<DaySportDataBean> getDaySportList(Date startDate,Date endDate){

        // SQL gives AND precedence over OR, so the condition reads fragment_time = start OR
        // (fragment_time > start AND fragment_time < end). With end being the last second of
        // endDate's day, one day starting at 0 matches stamps 0 through 86398.
        int start = DateUtil.date2DayStartstamp(startDate);
        int end = DateUtil.date2DayStartstamp(endDate) + 24*60*60 - 1;

        QueryBuilder<DaySportDataBean> queryBuilder = new QueryBuilder<DaySportDataBean>(DaySportDataBean.class).
                whereEquals("fragment_time",start).whereAppendOr().
                whereGreaterThan("fragment_time",start).
                whereAppendAnd().whereLessThan("fragment_time",end);

        return liteOrm.query(queryBuilder);
    }
}
