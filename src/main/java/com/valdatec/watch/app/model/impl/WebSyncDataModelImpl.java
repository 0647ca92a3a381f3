/*
 * Implements the web sync calls on top of ApiRequest's Rx subscribers. Uploads wrap the token,
 * device id and data list in an upload bean, serialise it with fastjson and map the reply. An
 * error or any code other than NetCode.NC_SUCCESS becomes onFailed("onFailed"), and success
 * becomes onSuccess("success"). The download path stores the returned day totals through
 * SportDataDao.addNoDaySportData, which skips days already stored, and the sleep records through
 * SleepDataDao.addNoSleepData, then reports success.
 */
package com.valdatec.watch.app.model.impl;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.valdatec.watch.app.bean.db.DaySportDataBean;
import com.valdatec.watch.app.bean.db.HeartRateDataBean;
import com.valdatec.watch.app.bean.db.SleepDataBean;
import com.valdatec.watch.app.bean.net.NDayRequestBean;
import com.valdatec.watch.app.bean.net.UploadDaySportDataBean;
import com.valdatec.watch.app.bean.net.UploadWebSleepDataBean;
import com.valdatec.watch.app.dao.SleepDataDao;
import com.valdatec.watch.app.dao.SportDataDao;
import com.valdatec.watch.app.model.ISyncWebDataModel;
import com.valdatec.watch.app.model.OnBaseCallBack;
import com.valdatec.watch.app.network.NetCode;
import com.valdatec.watch.app.network.api.ApiRequest;
import com.valdatec.watch.app.network.entity.BaseRequestBean;
import com.valdatec.watch.app.utils.DateUtil;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.SecurityUtils;

import java.util.Date;
import java.util.List;

import rx.Subscriber;

public class WebSyncDataModelImpl implements ISyncWebDataModel{
    private static final String TAG = WebSyncDataModelImpl.class.getSimpleName();
    private Context context;

    public WebSyncDataModelImpl(Context context) {
        this.context = context;
    }

    @Override
    public void syncDaySportData(String token, String deviceId, final List<DaySportDataBean> daySports, final OnBaseCallBack<String> baseCallback) {
        // A null or empty list ends the call before any request is made, and the callback is not
        // called in that case.
        if(daySports == null || daySports.size() == 0){
            return;
        }

        UploadDaySportDataBean datas = new UploadDaySportDataBean();
        datas.setToken(token);
        datas.setDeviceID(deviceId);
        datas.setDaySportsDataList(daySports);

        String json = JSON.toJSONString(datas);
        // log only the sport data, the request body carries the token
        Logger.d(TAG," syncDaySportData  " + JSON.toJSONString(daySports));
        // The subscriber reaches the caller only through baseCallback. onCompleted stays empty
        // because onNext and onError already report the outcome.
        ApiRequest.uploadDaySportData(new Subscriber<BaseRequestBean<String>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG," onError  " + e.toString());
                baseCallback.onFailed("onFailed");
            }

            @Override
            public void onNext(BaseRequestBean<String> data) {
                Logger.d(TAG," onNext  " + data.toString());
                // Only the response code decides the outcome; the reply's data payload is not
                // read.
                if(data.getCode() == NetCode.NC_SUCCESS.getCode()){
                    baseCallback.onSuccess("success");
                }else{
                    baseCallback.onFailed("onFailed");
                }
            }
        }, json);
    }

    @Override
    public void syncSleepData(String token, String deviceId, List<SleepDataBean> sleepDatas, final OnBaseCallBack<String> baseCallback) {
        if(sleepDatas == null || sleepDatas.size() == 0){
            return;
        }

        // Follows the same steps as the day-sport upload: the sleep list goes in an
        // UploadWebSleepDataBean, and replies map to the callback the same way.
        UploadWebSleepDataBean datas = new UploadWebSleepDataBean();
        datas.setToken(token);
        datas.setDeviceID(deviceId);
        datas.setSleepDataList(sleepDatas);

        String json = JSON.toJSONString(datas);
        // log only the sleep data, the request body carries the token
        Logger.d(TAG," syncSleepData  " + JSON.toJSONString(sleepDatas));
        ApiRequest.uploadSleepData(new Subscriber<BaseRequestBean<String>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG," onError  " + e.toString());
                baseCallback.onFailed("onFailed");
            }

            @Override
            public void onNext(BaseRequestBean<String> data) {
                Logger.d(TAG," onNext  " + data.toString());
                if(data.getCode() == NetCode.NC_SUCCESS.getCode()){
                    baseCallback.onSuccess("success");
                }else{
                    baseCallback.onFailed("onFailed");
                }
            }
        }, json);
    }

    @Override
    public void syncHeartRateData(String token, String deviceId, List<HeartRateDataBean> heartRateDataBeans, final OnBaseCallBack<String> baseCallback) {
        if(heartRateDataBeans == null || heartRateDataBeans.size() == 0){
            return;
        }
    }

    @Override
    public void syncSportDate2WX(String token,DaySportDataBean daySportDataBean, OnBaseCallBack<String> baseCallback){
        // The payload joins steps and fragment time with a colon, so 1200 steps at stamp
        // 1500000000 gives "1200:1500000000". That text is passed to SecurityUtils.aesEncrypt with
        // the token's MD5 and a fixed string, and is sent along with the plain token.
        String data = daySportDataBean.getSteps() + ":" + daySportDataBean.getFragmentTime();
        String param = SecurityUtils.aesEncrypt(data, SecurityUtils.md5(token),"YOUR_SECRET_KEY_");
        // Replies and errors are only logged; baseCallback is not called on either path.
        ApiRequest.uploadWXSport(new Subscriber<BaseRequestBean<String>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG," syncSportDate2WX onError " + e.toString());
            }

            @Override
            public void onNext(BaseRequestBean<String> data) {
                Logger.d(TAG," syncSportDate2WX onNext " + data.toString());
            }
        },token,param);
    }

    @Override
    public void syncAllDataFromWeb(String token, Date starTime, Date endTime,  final OnBaseCallBack<String> baseCallback) {
        // Requests the health data between starTime and endTime. On a success code, the reply's
        // day sports and sleep lists are stored locally before onSuccess. Errors pass e.toString()
        // to onFailed.
        ApiRequest.getNDayHealthData(new Subscriber<BaseRequestBean<NDayRequestBean>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Logger.d(TAG," onError  " + e.toString());
                    baseCallback.onFailed(e.toString());
                }

                @Override
                public void onNext(BaseRequestBean<NDayRequestBean> data) {
                    Logger.d(TAG," onNext  " + data.toString());
                    if(data.getCode() == NetCode.NC_SUCCESS.getCode()){
                        NDayRequestBean requestBean = data.getData();
                        List<DaySportDataBean> daySports = requestBean.getDaySports();
                        Logger.d(TAG,"daySports "+daySports);
                        List<SleepDataBean> sleeps = requestBean.getSleep();
                        Logger.d(TAG,"sleeps "+sleeps);
                        // Day totals are added only for days with no stored row, so local data
                        // already present is kept over the server copy.
                        SportDataDao.getInstance().addNoDaySportData(daySports);
                        // Each sleep record gives its bounds as yyyy-MM-dd HH:mm:ss text. Parsing
                        // them to Date, dividing the milliseconds by 1000 and casting gives int
                        // second stamps. These must be set on the beans before addNoSleepData
                        // saves them.
                        for(int i =0;i<sleeps.size();i++){
                            SleepDataBean sleepDataBean = sleeps.get(i);
                            String startTimeStr = sleepDataBean.getSleepStart();
                            String endTimeStr = sleepDataBean.getSleepEnd();
                            int startTime = (int) (DateUtil.str2Date(startTimeStr,"yyyy-MM-dd HH:mm:ss").getTime()/1000);
                            int endTime = (int) (DateUtil.str2Date(endTimeStr,"yyyy-MM-dd HH:mm:ss").getTime()/1000);
                            sleepDataBean.setStartTime(startTime);
                            sleepDataBean.setEndTime(endTime);
                        }
                        SleepDataDao.getInstance().addNoSleepData(sleeps);
                        baseCallback.onSuccess("success");
                    }else{
                        baseCallback.onFailed("onFailed");
                    }
                }
            },token,starTime,endTime);
    }
}
