/*
 * Declares the server endpoints as a Retrofit interface, whose implementation Retrofit generates
 * from the annotations, resolving each relative path against the base URL chosen in
 * ApiManager.initRetrofit. Observable methods become RxJava streams through the call adapter set
 * there, and Gson parses their replies into BaseRequestBean wrappers. getNetInfoByUrl takes its
 * full address from its argument, which replaces the base URL, and returns a Call to be executed
 * directly.
 */
package com.valdatec.watch.app.network.api;

import com.valdatec.watch.app.bean.net.NDayRequestBean;
import com.valdatec.watch.app.network.entity.BaseRequestBean;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

public interface ApiService {

    /**
     * 获取合并的健康数据
     * token //网络访问接口 token
     * sportStartDate //运动数据开始日期
     * sportEndDate //运动数据结束日期
     * heartStartDate //心率数据开始日期
     * heartEndDate //心率数据结束日期
     * sleepStartDate //睡眠数据开始日期
     * sleepEndDate //睡眠数据结束日期
     *
     * @return Observable
     */
    @FormUrlEncoded
    @POST("wearableDevice/healthManager/getHealthData.do")
    Observable<BaseRequestBean<NDayRequestBean>> getNDayHealthData(
        @Field("token") String token,
        @Field("sportStartDate") String sportStartDate,
        @Field("sportEndDate") String sportEndDate,
        @Field("heartStartDate") String heartStartDate,
        @Field("heartEndDate") String heartEndDate,
        @Field("sleepStartDate") String sleepStartDate,
        @Field("sleepEndDate") String sleepEndDate
    );

    /**
     * 上传手表健康数据
     *
     * @param uploadBodyData 请求体
     */
    @POST("wearableDevice/healthManager/uploadHealthData.do")
    Observable<BaseRequestBean<String>> uploadAllData(@Body RequestBody uploadBodyData);

    /**
     * Each upload posts the given RequestBody unchanged, so the caller who builds it sets its
     * content type and encoding.
     */
    @POST("wearableDevice/healthManager/uploadSleepData.do")
    Observable<BaseRequestBean<String>> uploadSleepData(@Body RequestBody uploadBodyData);

    @POST("wearableDevice/healthManager/uploadDaySports.do")
    Observable<BaseRequestBean<String>> uploadDaySportData(@Body RequestBody uploadBodyData);

    @POST("wearableDevice/healthManager/uploadHeartRate.do")
    Observable<BaseRequestBean<String>> uploadHeartRateData(@Body RequestBody uploadBodyData);

    @FormUrlEncoded
    @POST("wearableDevice/wechat/sports.do")
    Observable<BaseRequestBean<String>> uploadWXSport(
            @Field("token") String token,
            @Field("param") String param
    );

    /**
     * @param url 网络资源地址
     * @return 同步网络请求
     */
    @GET
    Call<ResponseBody> getNetInfoByUrl(@Url String url);
}
