/*
 * Carries sport, heart-rate and sleep record lists together with one update string in a single
 * request object. The setters store the given references and the getters return them directly, so
 * the caller and this bean share the same list instances.
 */
package com.valdatec.watch.app.bean.net;

import com.valdatec.watch.app.bean.db.DaySportDataBean;
import com.valdatec.watch.app.bean.db.HeartRateDataBean;
import com.valdatec.watch.app.bean.db.SleepDataBean;

import java.util.List;

/**
 * 建一个新的请求Bean
 * 一次请求里面，包含如下东西
 * 1, 运动
 * 2，心率
 * 3，睡眠
 */

public class NDayRequestBean {

    private List<DaySportDataBean> daySports;
    private List<HeartRateDataBean> heartRate;
    private List<SleepDataBean> sleep;
    /**
     * Stored exactly as given, because nothing here parses it or checks its format against the
     * daySports list.
     */
    private String sportsLastUpdate;

    public List<DaySportDataBean> getDaySports() {
        return daySports;
    }

    public void setDaySports(List<DaySportDataBean> daySports) {
        this.daySports = daySports;
    }

    public List<HeartRateDataBean> getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(List<HeartRateDataBean> heartRate) {
        this.heartRate = heartRate;
    }

    public List<SleepDataBean> getSleep() {
        return sleep;
    }

    public void setSleep(List<SleepDataBean> sleep) {
        this.sleep = sleep;
    }

    public String getSportsLastUpdate() {
        return sportsLastUpdate;
    }

    public void setSportsLastUpdate(String sportsLastUpdate) {
        this.sportsLastUpdate = sportsLastUpdate;
    }

    @Override
    public String toString() {
        // Each list prints through its own toString, so large lists give long output. Only
        // sportsLastUpdate is wrapped in quotes, and a null field prints as null.
        return "NDayRequestBean{" +
                "daySports=" + daySports +
                ", heartRate=" + heartRate +
                ", sleep=" + sleep +
                ", sportsLastUpdate='" + sportsLastUpdate + '\'' +
                '}';
    }
}
