/*
 * Static entry points for the health server's calls. Each gets an Observable from a fresh
 * ApiService and hands it to run, which subscribes on an io scheduler and delivers results to the
 * caller's Subscriber on the Android main thread. getNetInfoByUrl instead wraps a blocking call in
 * fromCallable.
 */
package com.valdatec.watch.app.network.api;

import com.valdatec.watch.app.bean.net.NDayRequestBean;
import com.valdatec.watch.app.network.entity.BaseRequestBean;
import com.valdatec.watch.app.utils.DateUtil;

import java.util.Date;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Runs the health server's calls (ApiService): on an io thread, answered on the main thread.
 */
public class ApiRequest {

    /**
     * Media type for the upload bodies built from raw JSON strings.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * A new service is created from ApiManager's Retrofit on each call.
     */
    private static ApiService service() {
        return ApiManager.getInstance().initRetrofit().create(ApiService.class);
    }

    /**
     * The network work runs on Schedulers.io; onNext, onError and onCompleted reach the subscriber
     * on the main thread, so it may touch views.
     */
    private static <T> void run(Observable<T> observable, Subscriber<T> subscriber) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    public static void uploadDaySportData(Subscriber<BaseRequestBean<String>> subscriber, String json) {
        run(service().uploadDaySportData(RequestBody.create(JSON, json)), subscriber);
    }

    public static void uploadSleepData(Subscriber<BaseRequestBean<String>> subscriber, String json) {
        run(service().uploadSleepData(RequestBody.create(JSON, json)), subscriber);
    }

    public static void uploadWXSport(Subscriber<BaseRequestBean<String>> subscriber, String token, String param) {
        run(service().uploadWXSport(token, param), subscriber);
    }

    /**
     * Sport, heart-rate and sleep data of the days from start to end ("yyyy-MM-dd").
     */
    public static void getNDayHealthData(Subscriber<BaseRequestBean<NDayRequestBean>> subscriber, String token,
                                         Date start, Date end) {
        String from = DateUtil.date2StrFormat(start, "yyyy-MM-dd");
        String to = DateUtil.date2StrFormat(end, "yyyy-MM-dd");
        // The same from/to pair fills all six date parameters.
        run(service().getNDayHealthData(token, from, to, from, to, from, to), subscriber);
    }

    /**
     * The body of any URL as text.
     */
    public static void getNetInfoByUrl(Subscriber<String> subscriber, final String url) {
        run(Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // execute() blocks on the io thread that run subscribes on; a null body becomes an
                // empty string, and any exception thrown here reaches the subscriber's onError.
                ResponseBody body = service().getNetInfoByUrl(url).execute().body();
                return body == null ? "" : body.string();
            }
        }), subscriber);
    }
}
