/*
 * Wraps one shared Volley request queue and turns each server operation into a form-encoded POST.
 * A method fills a ParamBuilder, then postNoToken or postWithToken resolves the path through
 * getFullPath, wraps it in a FromRequest typed by the caller's FromResponse, and enqueues it.
 * Token-bearing calls add the saved token as a "token" parameter, and many calls also read the
 * saved device id at call time, so both must be stored before those calls. Replies arrive
 * asynchronously through the FromResponse callbacks. Plain GET string requests, the token renewal
 * call and the log file upload thread bypass this path.
 */
package com.valdatec.watch.app.network;

import android.util.Log;
import android.util.SparseArray;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.RstUserAppInfo;
import com.valdatec.watch.app.network.entity.RspBaseEntity;
import com.valdatec.watch.app.network.entity.RstAddOrDropApp;
import com.valdatec.watch.app.network.entity.RstAdverInfo;
import com.valdatec.watch.app.network.entity.RstAppDownload;
import com.valdatec.watch.app.network.entity.RstAppsInfo;
import com.valdatec.watch.app.network.entity.RstBindDevice;
import com.valdatec.watch.app.network.entity.RstCheckUpgrade;
import com.valdatec.watch.app.network.entity.RstLocalNewAppInfo;
import com.valdatec.watch.app.network.entity.RstLogin;
import com.valdatec.watch.app.network.entity.RstParshLinkId;
import com.valdatec.watch.app.network.entity.UploadUtil;
import com.valdatec.watch.app.utils.SecurityUtils;
import com.valdatec.watch.app.utils.SharedPrefHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

public class FromHttp {

    public static final String HOST   = "api.wearhub.example";

    public static final String URL_BUY = "http://store.wearhub.example/";
    /**
     * Public path rather than a full address; getFavoriteAppList still resolves it through
     * getFullPath like the private paths.
     */
    public static final String URL_GET_FAVORITE_APPS = "/app/favoriteapps.do";
    public static final String URL_HELP_ME = "http://support.wearhub.example";

    private final static String URL_GET_LOGIN_CODE              = "/user/getlogincode.do";
    private final static String URL_LOGIN                       = "/user/login.do";
    private final static String URL_BIND                        = "/device/bind.do";
    private final static String URL_GET_BIND_INFO               = "/device/getInfo.do";
    private final static String URL_CHECK_AVAILABLE             = "/device/check.do";
    private final static String URL_CHECK_UPGRADE               = "/applications/checkUpgrade.do";
    private final static String URL_GET_APPS                    = "/app/apps.do";
    private final static String URL_GET_DOWNLOAD                = "/app/getdownload.do";
    private final static String URL_ADD_APP                     = "/app/addapp.do";
    private final static String URL_REPORT_LOCAL_INSTALL        = "/app/appupload.do";
    private final static String URL_DROP_APP                    = "/app/dropapp.do";
    private final static String URL_GET_USER_APP_LIST           = "/app/applist.do";
    private final static String URL_GET_APP_INFO                = "/app/appinfo.do";
    private final static String URL_FAVORITE                    = "/app/favorite.do";
    private final static String URL_GET_UNENCRYPT_APPID         = "/app/getappid.do";
    private final static String URL_RENOVATE_FILTER             = "/filter/renovatefilter.do";
    private final static String URL_SEARCH_APP                  = "/app/appsearch.do";
    private final static String URL_UPLOAD_PUSH_DID             = "/user/uploaddevice.do";
    private final static String URL_PARSELINKID                 = "/app/parselinkid.do";
    private final static String URL_BIND_WECHAT                 = "/weixin/bindbyunion.do";
    private final static String URL_CHECK_LOCAL_APP             = "/app/getupdateus.do";
    private final static String URL_UPLOAD_SPORTDATA            = "/weixin/sport.do";
    private final static String URL_WEIXIN_LOGIN                = "/weixin/loginbyunion.do";
    private final static String URL_UPLOAD_PHONELOG             = "/phoneLog/upload.do";




    /**
     * Sent as the "type" parameter by login, checkAppVersion, uploadPushDid and weixinLogin.
     */
    private static final String TYPE_ANDROID = "2";

    /**
     * Created once in the constructor from the application context, so every request from this
     * class shares one queue.
     */
    private RequestQueue mRequestQueue;

    /**
     * Lazily created single instance, only ever assigned inside the synchronized getInstance.
     */
    private static FromHttp fromHttp = null;

    private final String AccessTokenRenewalUrl = "https://graph.z.qq.com/moc2/token";

    /**
     * Needs the application context to be available, because the queue is built here on first
     * getInstance.
     */
    private FromHttp(){
        mRequestQueue = Volley.newRequestQueue(MaibuWatchApplication.getContext());
    }

    public RequestQueue getmRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Synchronized so that two threads making the first call cannot each build an instance with
     * its own queue.
     */
    public static synchronized FromHttp getInstance(){
        if(fromHttp == null) {
            fromHttp = new FromHttp();
        }

        return fromHttp;
    }

    /**
     * Volley's three-argument StringRequest constructor issues a GET to the given full address,
     * with no base path and no token added.
     */
    public void startRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener){
        StringRequest stringRequest = new StringRequest(url,listener,errorListener);
        mRequestQueue.add(stringRequest);
    }

    /**
     * The parameter map is built once here and handed to FromRequest, which sends it as the form
     * body.
     */
    private <T> void postNoToken(String url, ParamBuilder params, FromResponse<RspBaseEntity<T>> response){
        Log.i(getClass().getSimpleName(), "response=" + response);
        FromRequest<RspBaseEntity<T>> request = new FromRequest<>(getFullPath(url), params.build(), response);
        mRequestQueue.add(request);
    }

    /**
     * The token is read from preferences at the moment of the call, so a login that completes
     * later is not reflected in requests already queued.
     */
    private <T> void postWithToken(String url, ParamBuilder params, FromResponse<RspBaseEntity<T>> response){
        Log.i(getClass().getSimpleName(), "response=" + response);
        FromRequest<RspBaseEntity<T>> request = new FromRequest<>(getFullPath(url),
                params.addParam("token",SharedPrefHelper.getToken()).build(), response);
        mRequestQueue.add(request);
    }

    /**
     * The path is appended directly to the base, so every path constant starts with a slash.
     */
    private String getFullPath(String url){
        // the system property "watch.http.base" points the app at another server (e.g. a local one)
        return System.getProperty("watch.http.base", "https://" + HOST) + url;
    }

    /********************************************技术接口*******************************************/

    public void getLoginCode(String phone_number, FromResponse<RspBaseEntity<String>> response){
        // Sent without a token, as are login, getUnEncryptAppId, checkAppVersion, parseLinkID,
        // weixinLogin and getAdverInfo.
        ParamBuilder params = new ParamBuilder()
                .addParam("account",phone_number);
        postNoToken(URL_GET_LOGIN_CODE,params,response);
    }

    public void login(String phone_number, String loginCode, FromResponse<RspBaseEntity<RstLogin>> response){

        ParamBuilder params = new ParamBuilder();
        params.addParam("account",phone_number);
        params.addParam("code",loginCode);
        // Uses the short standard-time display name with its first "GMT" removed; a zone shown as
        // "GMT+08:00" is sent as "+08:00", while a name without "GMT" passes unchanged.
        params.addParam("timeZone", TimeZone.getDefault().getDisplayName(false,TimeZone.SHORT).replaceFirst("GMT",""));
        // Sent empty here; uploadPushDid sends a "device" value in a separate request.
        params.addParam("device","");
        params.addParam("type", TYPE_ANDROID);

        postNoToken(URL_LOGIN, params, response);
    }

    public void bindDevice(String dId, FromResponse<RspBaseEntity<RstBindDevice>> response){

        ParamBuilder params = new ParamBuilder()
                .addParam("did",dId);
        postWithToken(URL_BIND, params, response);
    }

    public void checkDeviceAvailable(String dId, FromResponse<RspBaseEntity<String>> response){
        ParamBuilder params = new ParamBuilder()
                .addParam("did",dId);
        postWithToken(URL_CHECK_AVAILABLE, params, response);

    }

    public void getBindDeviceInfo(FromResponse<RspBaseEntity<RstBindDevice>> response){

        ParamBuilder params = new ParamBuilder();
        postWithToken(URL_GET_BIND_INFO, params, response);

    }

    /**
     * Sends the stored device id together with the version string the caller passes in.
     */
    public void checkWOSUpgrade(String nowVersion, FromResponse<RspBaseEntity<RstCheckUpgrade>> response){

        ParamBuilder params = new ParamBuilder()
                .addParam("did", SharedPrefHelper.getDId())    //设备ID
                .addParam("version",nowVersion);              //当前版本号

        postWithToken(URL_CHECK_UPGRADE, params, response);
    }

    public void getAppDownload(String appId, FromResponse<RspBaseEntity<RstAppDownload>> response){
        ParamBuilder params = new ParamBuilder()
                .addParam("appid",appId)
                .addParam("did",SharedPrefHelper.getDId());
        postWithToken(URL_GET_DOWNLOAD, params, response);
    }

    public void addApp(String appId, FromResponse<RspBaseEntity<RstAddOrDropApp>> response){
        ParamBuilder params = new ParamBuilder()
                .addParam("did",SharedPrefHelper.getDId())
                .addParam("appid",appId);
        postWithToken(URL_ADD_APP, params, response);
    }

    /**
     * Builds two comma lists aligned by position from the array's keys and values in index order;
     * keys 12 and 40 with values 3 and 1 give appid "12,40" and appversion "3,1". An empty array
     * sends two empty strings.
     */
    public void reportLocalInstall(SparseArray<Integer> localApp, FromResponse<RspBaseEntity<String>> response){

        StringBuffer appIds = new StringBuffer();
        StringBuffer appVersion = new StringBuffer();
        for(int i=0; i<localApp.size(); i++){
            appIds.append(localApp.keyAt(i) + ",");
            appVersion.append(String.valueOf(localApp.valueAt(i)) +",");
        }
        // an empty array has no trailing comma to drop
        if (appIds.length() > 0) {
            appIds.deleteCharAt(appIds.length()-1);
            appVersion.deleteCharAt(appVersion.length()-1);
        }

        ParamBuilder params = new ParamBuilder()
                .addParam("appid",appIds.toString())
                .addParam("appversion",appVersion.toString())
                .addParam("did",SharedPrefHelper.getDId());
        postWithToken(URL_REPORT_LOCAL_INSTALL, params, response);

    }

    public void dropApp(String appId, FromResponse<RspBaseEntity<RstAddOrDropApp>> response){

        ParamBuilder params = new ParamBuilder()
                .addParam("did",SharedPrefHelper.getDId())
                .addParam("appid",appId);
        postWithToken(URL_DROP_APP, params, response);

    }

    public void getUserAppList(FromResponse<RspBaseEntity<ArrayList<RstUserAppInfo>>> response){
        ParamBuilder params = new ParamBuilder()
                .addParam("did",SharedPrefHelper.getDId());
        postWithToken(URL_GET_USER_APP_LIST, params, response);
    }

    /**
     * Joins keys and values exactly as reportLocalInstall does, but sends the values as
     * "versionid".
     */
    public void getAppInfo(SparseArray<Integer> appList, FromResponse<RspBaseEntity<ArrayList<RstUserAppInfo>>> response){
        StringBuffer appIds = new StringBuffer();
        StringBuffer versionIds = new StringBuffer();
        for (int i=0; i<appList.size(); i++){
            appIds.append(appList.keyAt(i) + ",");
            versionIds.append(String.valueOf(appList.valueAt(i)) + ",");
        }
        // an empty array has no trailing comma to drop
        if (appIds.length() > 0) {
            appIds.deleteCharAt(appIds.length()-1);
            versionIds.deleteCharAt(versionIds.length()-1);
        }
        ParamBuilder params = new ParamBuilder()
                .addParam("did",SharedPrefHelper.getDId())
                .addParam("appid",appIds.toString())
                .addParam("versionid",versionIds.toString());
        postWithToken(URL_GET_APP_INFO, params, response);
    }

    public void getAppList(boolean isSys, int index, int max, FromResponse<RspBaseEntity<ArrayList<RstAppsInfo>>> response){

        // A system app query is sent as apptype "2", any other as "1"; searchApp uses the same
        // mapping.
        String isSysStr = isSys?"2":"1";
        ParamBuilder params = new ParamBuilder()
                .addParam("apptype",isSysStr)
                .addParam("index",""+index)
                .addParam("max",""+max);
        postWithToken(URL_GET_APPS, params, response);
    }

    public void favoriteAppAction(String appId, boolean isFav, FromResponse<RspBaseEntity<String>> response){
        // action is "1" to mark the app as favourite and "0" to remove it.
        String isFavInt = isFav?"1":"0";
        ParamBuilder params = new ParamBuilder()
                .addParam("appid",appId)
                .addParam("action",isFavInt);
        postWithToken(URL_FAVORITE, params, response);
    }

    public void getFavoriteAppList(int index, int max, FromResponse<RspBaseEntity<ArrayList<RstAppsInfo>>> response){

        ParamBuilder params = new ParamBuilder()
                .addParam("index",""+index)
                .addParam("max",""+max);
        postWithToken(URL_GET_FAVORITE_APPS, params, response);
    }

    public void getUnEncryptAppId(String appId, FromResponse<RspBaseEntity<String>> response){
        ParamBuilder params = new ParamBuilder()
                .addParam("encAppId",appId);
        postNoToken(URL_GET_UNENCRYPT_APPID, params, response);
    }

    public void checkAppVersion(FromResponse<RspBaseEntity<RstLocalNewAppInfo>> response){
        ParamBuilder params = new ParamBuilder()
                .addParam("type",TYPE_ANDROID);
        postNoToken(URL_CHECK_LOCAL_APP,params,response);
    }

    public void searchApp(String keyword, boolean isSys, FromResponse<RspBaseEntity<ArrayList<RstAppsInfo>>> response){
        String isSysStr = isSys?"2":"1";
        ParamBuilder params = new ParamBuilder()
                .addParam("kw",keyword)
                .addParam("apptype",isSysStr);
        postWithToken(URL_SEARCH_APP, params, response);
    }

    public void uploadPushDid(String pushDid, FromResponse<RspBaseEntity<String>> response){

        ParamBuilder params = new ParamBuilder()
                .addParam("type",TYPE_ANDROID)
                .addParam("device",pushDid);
        postWithToken(URL_UPLOAD_PUSH_DID, params, response);
    }

    /**
     * Sends the phone-side link id and the caller-supplied watch id without a token.
     */
    public void parseLinkID(String linkID, String dID, FromResponse<RspBaseEntity<RstParshLinkId>> response){
        ParamBuilder params = new ParamBuilder()
                .addParam("phoneid",linkID)
                .addParam("watchid",dID);
        postNoToken(URL_PARSELINKID, params, response);

    }

    public void bingWechat(String wechat_token, FromResponse<RspBaseEntity<String>> response){
        ParamBuilder params = new ParamBuilder()
                .addParam("code",wechat_token);
        postWithToken(URL_BIND_WECHAT, params, response);

    }

    public void uploadSportData(int sportdata,long nowDate,FromResponse<RspBaseEntity<String>>response){
        // The plaintext is steps and whole seconds joined by a colon, so 1234 steps at
        // 1700000000000 ms becomes "1234:1700000000"; the key is the MD5 of the stored token.
        String result = SecurityUtils.aesEncrypt(sportdata+":"+(nowDate/1000), SecurityUtils.md5(SharedPrefHelper.getToken()), "YOUR_AES_IV_HERE");
        // When encryption yields null, nothing is queued and the caller's callbacks are never
        // invoked.
        if(result==null){
            return ;
        }
        ParamBuilder params = new ParamBuilder().addParam("steps", result);
        postWithToken(URL_UPLOAD_SPORTDATA, params, response);
    }

    public void weixinLogin(String code,FromResponse<RspBaseEntity<RstLogin>> response){
        ParamBuilder params=new ParamBuilder();
        params.addParam("code",code);
        params.addParam("type",TYPE_ANDROID);
        postNoToken(URL_WEIXIN_LOGIN, params, response);

    }
    /**
     * Issues a GET with all values in the query string; the reply and any error are only logged
     * and nothing is reported back to the caller.
     */
    public void qqAccessTokenRenewal(String access_token){
        String url=AccessTokenRenewalUrl+"?grant_type=refresh_token&client_id="+"YOUR_QQ_APP_ID"+"&client_secret="+"YOUR_QQ_CLIENT_SECRET"+"&refresh_token="+access_token;
        Log.e("qqAccessTokenRenewal",AccessTokenRenewalUrl);
        Response.Listener<String> response=new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("onResponse",response+"---");
            }
        };
        Response.ErrorListener errorListener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("onErrorResponse", "startWebRequest onErrorResponse: "+ error);
            }
        };
        StringRequest stringRequest = new StringRequest(url,response,errorListener);
        getmRequestQueue().add(stringRequest);
    }

    /**
     * Asks for the advertisement after the one saved in preferences, or id 0 when none is saved.
     */
    public void getAdverInfo(FromResponse<RspBaseEntity<RstAdverInfo>> response){
        ParamBuilder params = new ParamBuilder();
        RstAdverInfo rstAdverInfo=SharedPrefHelper.getAdverInfo();
        long advert_id=0;
        if(rstAdverInfo!=null)advert_id=rstAdverInfo.getAdver_id();
        // The id travels in the path's query string while the form body stays empty.
        postNoToken("/advertisement/getinfo.do?adver_id="+advert_id, params, response);
    }
    /**
     * Directory handed to the most recent uploadLog call, read by the runnable when its thread
     * runs.
     */
    String filepath="";
    /**
     * Each call starts a new thread, so the uploads run off the calling thread.
     */
    public void uploadLog(String s) {
        filepath=s;
        new Thread(uploadrunnable).start();
    }
    private Runnable uploadrunnable=new Runnable() {
        @Override
        public void run() {
           File files[]= new File(filepath).listFiles();
            // listFiles() returns null when the path is not a readable directory
            if(files==null){
                return;
            }
            // One upload per directory entry, in listFiles order, without descending into
            // subdirectories.
            for(File file:files){
                Log.e("upload","filename= "+file.getAbsolutePath());
                UploadUtil.uploadFile(file,getFullPath(URL_UPLOAD_PHONELOG));
            }
        }
    };
}
