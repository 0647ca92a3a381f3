/*
 * Builds one shared OkHttp client for the app's HTTP calls and hands out Retrofit instances on top
 * of it. getInstance lazily creates the single ApiManager. Field initializers set up the system
 * trust manager and TLS socket factory before the constructor builds the client with them, and the
 * client logs every exchange through LogInterceptor. initRetrofit wraps that client with RxJava
 * call adapting and Gson conversion.
 */
package com.valdatec.watch.app.network.api;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.network.SSLSocketFactoryCompat;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.NetUtils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求管理者
 */
public class ApiManager {

    private static final String TAG = "ApiManager";

    /**
     * Retrofit requires a base URL ending in "/", so keep the trailing slash here and in any
     * override.
     */
    public final static String BASE_URL = "https://dev.api-host.example/";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes.
     */
    private static final int CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * volatile so the double-checked read in getInstance never sees a half-built instance
     * published by another thread.
     */
    public static volatile ApiManager apiManager;
    private OkHttpClient client;
    /**
     * Evaluated during construction, so the application context must already exist when
     * getInstance is first called.
     */
    private File httpCacheDirectory = new File(MaibuWatchApplication.getContext().getCacheDir(), "watch");
    private Cache cache = new Cache(httpCacheDirectory, CACHE_SIZE);

    // 使用系统默认的证书校验
    final X509TrustManager trustManager = systemTrustManager();
    /**
     * Field initializers run in declaration order before the constructor body, so trustManager is
     * set before this wraps it, and both are ready when the client is built.
     */
    final SSLSocketFactory sslSocketFactory = new SSLSocketFactoryCompat(trustManager);

    /**
     * The outer null check skips the lock once the instance exists; the inner one stops two
     * threads that both saw null from building two clients.
     */
    public static ApiManager getInstance() {
        if (apiManager == null) {
            synchronized (ApiManager.class) {
                if (apiManager == null) {
                    apiManager = new ApiManager();
                }
            }
        }
        return apiManager;
    }

    private ApiManager() {
        //okhttp 配置
        client = new OkHttpClient.Builder()
                .addInterceptor(new LogInterceptor())
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .sslSocketFactory(sslSocketFactory, trustManager)
                .build();
    }

    /**
     * A null KeyStore makes the factory use the platform's installed CA store. The first X509
     * manager found is returned; a security error or no X509 manager ends in
     * IllegalStateException, which aborts construction.
     */
    private static X509TrustManager systemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * 用Retrofit框架发送网络请求
     */
    public Retrofit initRetrofit() {
        // Each call builds a new Retrofit, but all of them share the one client; the
        // "watch.api.base" system property, when set, replaces BASE_URL.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("watch.api.base", BASE_URL)) // 设置网络请求baseUrl
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create()) // 配置RxJava
                .client(client)
                .addConverterFactory(GsonConverterFactory.create()) // 配置Gson
                .build();
    }

    /**
     * 日志拦截器 方便查看
     */
    private class LogInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Logger.d(TAG, "request:" + request.toString());
            long t1 = System.nanoTime();
            // The timing covers the rest of the chain; e.g. 12,345,678 ns / 1e6 logs as 12.3ms.
            okhttp3.Response response = chain.proceed(chain.request());
            long t2 = System.nanoTime();
            Logger.d(TAG, String.format(Locale.getDefault(), "Received response for %s in %.1fms%n%s", response.request().url(), (t2 - t1) / 1e6d, response.headers()));
            MediaType mediaType = response.body().contentType();
            // string() reads the whole body into memory, and a body can be read only once, so the
            // copy below is rebuilt from this text and the original media type.
            String content = response.body().string();
            Logger.d(TAG, "response body:" + content);
            //response需要做个复制避免closed
            Response copy = response.newBuilder().body(ResponseBody.create(mediaType, content)).build();
            response.body().close();
            return copy;
        }
    }

    /**
     * okhttp 缓存拦截器 具体查询http 缓存设定
     */
    private class CacheInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (NetUtils.isConnected()) {
                int maxAge = 30; //30秒有效缓存
                okhttp3.Response response = chain.proceed(request);
                String cacheControl = request.cacheControl().toString();
                Logger.d(TAG, "30s load cahe:" + cacheControl);
                return response.newBuilder()
                        .removeHeader("Pragma")
                        .removeHeader("Cache-Control")
                        .header("Cache-Control", "public, max-age=" + maxAge)
                        .build();
            } else {
                //无网络时，强制读取缓存，过期时间为72个小时
                Logger.d(TAG, " no network load cahe");
                // 60 * 60 * 72 = 259,200 seconds; FORCE_CACHE makes the request accept only a
                // cached reply.
                int maxStale = 60 * 60 * 72;
                okhttp3.Response response = chain.proceed(request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .build());
                return response.newBuilder()
                        .removeHeader("Pragma")
                        .removeHeader("Cache-Control")
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale)
                        .build();
            }
        }
    }
}
