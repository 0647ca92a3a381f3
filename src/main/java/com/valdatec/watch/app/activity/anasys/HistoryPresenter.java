/*
 * Builds the bar-chart series for a history screen and feeds it, along with one day's detail, to
 * an IHistoryView. fetch stores the start date and runs the sleep loader or the sport loader,
 * depending on whether the owning fragment is the sleep fragment. Each loader runs on an RxJava io
 * thread and walks every day from the start date to today, plus five padding days on each side,
 * querying a DAO per day. It fills a BarEntry list and the per-day bean list at matching indices.
 * On the main thread it hands the entries to the view and shows the last real day, and
 * displayOneEventHandler later reads the same list by bar index.
 */
package com.valdatec.watch.app.activity.anasys;

import androidx.fragment.app.Fragment;

import com.valdatec.watch.app.bean.DaySleepDataBean;
import com.valdatec.watch.app.bean.db.DaySportDataBean;
import com.valdatec.watch.app.bean.db.SportDataBean;
import com.valdatec.watch.app.dao.SleepDataDao;
import com.valdatec.watch.app.dao.SportDataDao;
import com.valdatec.watch.app.utils.DateUtil;
import com.valdatec.watch.app.utils.Logger;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HistoryPresenter {
    private static final String TAG = "HistoryPresenter";

    /**
     * Kind of history this presenter serves, chosen once in the constructor and checked by fetch
     * and displayOneEventHandler.
     */
    private static final int SPORT_FRAGMENT= 0;

    private static final int SLEEP_FRAGMENT = 1;

    private Fragment fragment;

    private int fragmentType;

    private IHistoryView mHistoryView;

    private Date startDate;

    /**
     * Per-day beans filled by loadSportHistory, one per bar, so a bar's x value is also its index
     * here; written on the io thread and read on the main thread.
     */
    private List<DaySportDataBean> daySportList = new ArrayList<>();

    /**
     * Sleep counterpart of daySportList, filled by loadSleepHistory with the same one-bean-per-bar
     * indexing.
     */
    private List<DaySleepDataBean> daysleepList =new ArrayList<>();

    public HistoryPresenter(Fragment fragment,IHistoryView historyView){
        this.fragment=fragment;
        this.mHistoryView=historyView;
        // Only the sleep fragment selects sleep loading; any other fragment, the sport one
        // included, gets sport loading.
        if(fragment instanceof HistorySleepFragment){
            fragmentType=SLEEP_FRAGMENT;
        }else{
            fragmentType=SPORT_FRAGMENT;
        }
    }

    /**
     * 加载历史数据
     * @param startDate
     */
    public void fetch(Date startDate){
        // Kept in a field because both the background loader and the main-thread callback read it
        // after this method returns.
        this.startDate=startDate;
        if(fragmentType==SPORT_FRAGMENT){
            loadSportHistory();
        }else{
            loadSleepHistory();
        }
    }

    public void displayOneEventHandler(int index){
        if(fragmentType==SPORT_FRAGMENT){
            // Indices at or past the list size are ignored rather than thrown; both fragments
            // already raise taps below 5 up to 5 before calling here.
            if(index>=daySportList.size()){
                return;
            }
            DaySportDataBean bean= daySportList.get(index);
            mHistoryView.displayOneDate(bean);
        }else{
            if(index>=daysleepList.size()){
                return;
            }
            DaySleepDataBean bean= daysleepList.get(index);
            mHistoryView.displayOneDate(bean);
        }
    }


    /**
     * 加载开始日期到今天的睡眠数据
     */
    private void loadSleepHistory() {
        Observable.create(new Observable.OnSubscribe<List<BarEntry>>() {
            @Override
            public void call(Subscriber<? super List<BarEntry>> subscriber) {
                List<BarEntry> yValues = new ArrayList<>();
                // Days covered, counting both ends. For example, if getIntervalDays returns 2,
                // intervalDays is 3 and the loop below runs 13 times.
                int intervalDays = DateUtil.getIntervalDays(startDate, new Date())+1;
                Logger.d(TAG,"loadSleepHistory startDate "+DateUtil.date2StrFormat(startDate,"yyyy年MM月dd日 HH:mm"));
                for(int i = 0; i< intervalDays+10; i++){
                    // Bar i stands for startDate shifted by i-5 days, so i=0 is five days before
                    // the start; the long literal keeps the millisecond product in long
                    // arithmetic.
                    Date date = new Date(startDate.getTime()+24*3600*1000L*(i-5));
                    DaySleepDataBean sleepData= SleepDataDao.getInstance().getDaySleepData(date);
                    // Logged as it is, so a null result from the DAO reaches the empty-data branch.
                    Logger.d(TAG,"DaySleepDataBean sleepData "+sleepData);
                    //没有数据就用空数据插入
                    if(i>=5&&i<(intervalDays+5)&&sleepData!=null){
                        // Only slots i=5 to intervalDays+4 take stored data; the five padding
                        // slots on each side, and days with a null result, get an empty bean and a
                        // zero bar so list index and bar x stay aligned.
                        daysleepList.add(sleepData);
                        float deepSleepDate=sleepData.getDeepLength();//深睡眠时间
                        float lightSleepDate=sleepData.getShadowLength();//浅睡眠时间
                        // Stacked bar with deep length first and light length second, matching the
                        // two colours the sleep fragment gives its data set.
                        yValues.add(new BarEntry(i, new float[]{deepSleepDate, lightSleepDate}));
                    }else{
                        daysleepList.add(new DaySleepDataBean());
                        yValues.add(new BarEntry(i, new float[]{0, 0}));
                    }
                }
                // A single onNext carries the whole list to the subscriber below.
                subscriber.onNext(yValues);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<BarEntry>>() {
                    @Override
                    public void call(List<BarEntry> values) {
                        if(values!=null){
                            // Runs on the main thread because of observeOn. Index size-6 is the
                            // last slot before the trailing padding; with 13 slots that is 7, the
                            // same bar the fragment highlights.
                            mHistoryView.loadHistory(startDate,values);
                            //显示最近一天的数据
                            mHistoryView.displayOneDate(daysleepList.get(daysleepList.size()-5-1));
                        }
                    }
                });
    }

    /**
     * 加载开始日期到今天的运动数据
     */
    private void loadSportHistory() {
        Observable.create(new Observable.OnSubscribe<List<BarEntry>>() {
            @Override
            public void call(Subscriber<? super List<BarEntry>> subscriber) {
                List<BarEntry> yValues = new ArrayList<>();
                // Same window as the sleep loader: intervalDays real days plus five padding days
                // before and after.
                int intervalDays = DateUtil.getIntervalDays(startDate, new Date())+1;
                for(int i = 0; i< intervalDays+10; i++){
                    Date date = new Date(startDate.getTime()+24*3600*1000L*(i-5));
                    List<DaySportDataBean> daySportDataList = SportDataDao.getInstance().getDaySportList(date);
                    Logger.d(TAG, daySportDataList.toString());
                    List<SportDataBean> sportDataList= SportDataDao.getInstance().getSportList(date);
                    // Activity score for the day, 5 for each stored sport record with at least 100
                    // steps; three such records give 15.
                    int activities=0;
                    for(SportDataBean bean:sportDataList){
                        if(bean.getSteps()>=100){
                            activities += 5;
                        }
                    }
                    //没有数据就用空数据插入
                    if(i>=5&&i<(intervalDays+5)&&daySportDataList.size()>0){
                        // Only the first day summary returned for the date is used, and its
                        // activities value is overwritten with the score above.
                        DaySportDataBean data=daySportDataList.get(0);
                        data.setActivities(activities);
                        daySportList.add(data);
                        // Bar height is the day's step count; padding days and days without a
                        // summary get a zero bar and an empty bean.
                        int steps = data.getSteps();
                        yValues.add(new BarEntry(i, steps));
                    }else{
                        daySportList.add(new DaySportDataBean());
                        yValues.add(new BarEntry(i, 0));
                    }
                }
                subscriber.onNext(yValues);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<BarEntry>>() {
                    @Override
                    public void call(List<BarEntry> values) {
                        if(values!=null){
                            // Shows the bean at size-6, the last non-padding slot, matching the
                            // bar highlighted in the fragment's loadHistory.
                            mHistoryView.loadHistory(startDate,values);
                            //显示最近一天的数据
                            mHistoryView.displayOneDate(daySportList.get(daySportList.size()-5-1));
                        }
                    }
                });
    }

}
