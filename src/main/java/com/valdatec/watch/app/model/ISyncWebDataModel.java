/*
 * Contract for exchanging health data with the web service. It covers uploads of day sport, sleep
 * and heart-rate lists tagged with a token and device id, a step push, and a download over a date
 * range, each reporting through an OnBaseCallBack.
 */
package com.valdatec.watch.app.model;

import com.valdatec.watch.app.bean.db.DaySportDataBean;
import com.valdatec.watch.app.bean.db.HeartRateDataBean;
import com.valdatec.watch.app.bean.db.SleepDataBean;

import java.util.Date;
import java.util.List;

public interface ISyncWebDataModel{
    void syncDaySportData(String token,String deviceId,List<DaySportDataBean> daySports,OnBaseCallBack<String> baseCallback);
    void syncSleepData(String token,String deviceId, List<SleepDataBean> sleepDatas,OnBaseCallBack<String> baseCallback);
    void syncHeartRateData(String token,String deviceId, List<HeartRateDataBean> heartRateDataBeans,OnBaseCallBack<String> baseCallback);
    void syncSportDate2WX(String token,DaySportDataBean daySportDataBean,OnBaseCallBack<String> baseCallback);
    void syncAllDataFromWeb(String token, Date starTime, Date endTime, OnBaseCallBack<String> baseCallback);
}
