/*
 * Keeps the QQ login state in a private SharedPreferences file and pushes activity or sleep
 * records to the QQ health SDK, whose callback asks for the request body and later reports the
 * response. setQQLoginData must run before uploadSleepData, because that method reads openid,
 * access_token and the expiry back from preferences. uploadHealthData instead takes its
 * credentials from the HealthBean passed in. Sleep records are also written to a local table
 * through QQSleepEntityDao, which keeps only the latest record, with a flag that is true only
 * after a response with ret 0.
 */
package com.valdatec.watch.app.qqhealth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.QQSleepEntity;
import com.valdatec.watch.app.dao.QQSleepEntityDao;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.NetUtils;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.tencent.healthsdk.QQHealthCallback;
import com.tencent.healthsdk.QQHealthManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步数据到QQ健康APP
 */
public class QQHealthUtil {


    public static final String APP_ID = "YOUR_QQ_APP_ID";// 申请的APPID
    public static final String APP_KEY = "YOUR_QQ_APP_KEY";// 申请的APP_KEY
    public static String IS_QQ_LOGIN = "isqqlogin";
    private String QQ_LOGIN_SPNAME = "qqLoginSP";

    private static final String TAG = "QQHealthUtil";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile QQHealthUtil instance;
    private final Context mContext;
    private final SharedPreferences mSharedPreferences;
    private final QQSleepEntityDao qqSleepEntityDao;
    public static int HEALTH_TYPE_WALK = 1;// 走路
    public static int HEALTH_TYPE_RUNNING = 2;// 跑步


    private QQHealthUtil(Context context) {

        Logger.d(TAG, "===========QQHealthUtil==============");
        // The context from the first getInstance call is kept for the life of the singleton and is
        // also handed to the SDK upload calls.
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(QQ_LOGIN_SPNAME, Context.MODE_PRIVATE);
        qqSleepEntityDao = QQSleepEntityDao.getInstance();
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static QQHealthUtil getInstance(Context context) {
        Logger.d(TAG, "===========QQHealthUtil getInstance==============");
        if (instance == null) {
            synchronized (QQHealthUtil.class) {
                if (instance == null) {
                    instance = new QQHealthUtil(context);
                }
            }
        }
        return instance;
    }

    /**
     * Receives the raw SDK response for uploadHealthData; uploadSleepData handles its own
     * response.
     */
    public interface OnCompleteLinener {
        void onComplete(JSONObject response);
    }


    public void logout() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Putting null for a key removes it, so getOpenId and getAccessToken then return null and
        // uploadSleepData's login check fails; an expiry of 0 also fails that check.
        editor.putString("openid", null);
        editor.putString("access_token", null);
        editor.putLong("login_outtime", 0);
        editor.putString("nickname", "");
        // commit writes synchronously, so a login check made right after logout already sees the
        // cleared values.
        editor.commit();
    }

    /**
     * expires_in is stored as given and later compared with System.currentTimeMillis, so it must
     * be an absolute time in milliseconds for sleep uploads to go ahead.
     */
    public void setQQLoginData(String openid, String access_token, long expires_in) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("openid", openid);
        editor.putString("access_token", access_token);
        editor.putLong("login_outtime", expires_in);
        editor.commit();
    }

    public void setUserNickname(String nickName) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("nickname", nickName);
        editor.commit();
    }

    public String getUserNickname() {
        return mSharedPreferences.getString("nickname", null);
    }

    public String getOpenId() {
        return mSharedPreferences.getString("openid", null);
    }

    public String getAccessToken() {
        return mSharedPreferences.getString("access_token", null);
    }

    public long getLoginOuttime() {
        return mSharedPreferences.getLong("login_outtime", 0);
    }

    /**
     * QQ 健康接口 — 上传运动数据
     */
    public void uploadHealthData(final int healthType, final HealthBean mHealth, final OnCompleteLinener mOnCompleteLinener) {

        Logger.d(TAG, "===========uploadHealthData==============" + "healthType " + healthType + " mHealth " + mHealth);

        // The SDK calls getHealthData for the body and onComplete with the result; nothing here
        // checks the network or login state first.
        QQHealthManager.getInstance().uploadHealthData(mContext, new QQHealthCallback() {
            @Override
            public String getHealthData() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("access_token", mHealth.access_token);
                    jsonObject.put("oauth_consumer_key", mHealth.oauth_consumer_key);
                    jsonObject.put("openid", mHealth.openid);
                    jsonObject.put("pf", "qzone");
                    jsonObject.put("type", mHealth.type);
                    JSONObject healthJson = new JSONObject();
                    // Throws NullPointerException if mHealthWalk is null, because it is used
                    // without a check.
                    healthJson.put("time", mHealth.mHealthWalk.time);
                    healthJson.put("distance", mHealth.mHealthWalk.distance);
                    healthJson.put("steps", mHealth.mHealthWalk.steps);
                    healthJson.put("duration", mHealth.mHealthWalk.duration);
                    healthJson.put("calories", mHealth.mHealthWalk.calories);
                    healthJson.put("type", mHealth.mHealthWalk.type);
                    JSONArray array = new JSONArray();
                    array.put(healthJson);
                    // data is the array serialized to a string, so the body holds a JSON string
                    // such as "[{...}]" rather than a nested array.
                    jsonObject.put("data", array.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 只记录数据部分，不记录 access_token
                Log.e("jsonObject", "data:" + jsonObject.optString("data"));
                return jsonObject.toString();
            }

            @Override
            public void onComplete(JSONObject response) {
                // mOnCompleteLinener must be non-null; it is called with the response before the
                // log line.
                mOnCompleteLinener.onComplete(response);
                Log.i("QQHealthUtil", "运动数据上传完成：" + response);
            }
        });
    }


    public void uploadSleepData(final HealthSleepBean healthSleepBean) {

        // When offline, the record is saved with the flag false and nothing is sent; deleteAll
        // runs first, so only this latest record remains.
        if (!NetUtils.isConnected()) {
            final QQSleepEntity qqSleepEntity = new QQSleepEntity(healthSleepBean, false);
            qqSleepEntityDao.deleteAll();
            qqSleepEntityDao.insert(qqSleepEntity);
            return;
        }

        // All four must hold: the app's login state, a stored openid, a stored token, and an
        // expiry later than the current time in ms. Otherwise the method returns without uploading
        // or storing anything.
        if (SharedPrefHelper.getLoginState() && getInstance(MaibuWatchApplication.getContext()).getOpenId() != null && getInstance(MaibuWatchApplication.getContext()).getAccessToken() != null && getInstance(MaibuWatchApplication.getContext()).getLoginOuttime() > System.currentTimeMillis()) {

            Logger.d(TAG, "开始上传睡眠数据 " + healthSleepBean);

            QQHealthManager.getInstance().uploadHealthData(mContext, new QQHealthCallback() {
                @Override
                public String getHealthData() {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("access_token", getAccessToken());
                        // Unlike uploadHealthData, the consumer key is always APP_ID, and the
                        // credentials are read again from preferences when the SDK asks for the
                        // body.
                        jsonObject.put("oauth_consumer_key", APP_ID);
                        jsonObject.put("openid", getOpenId());
                        jsonObject.put("pf", "qzone");
                        // 11 is sent at both levels, regardless of the bean's own type field.
                        jsonObject.put("type", 11);
                        JSONObject healthJson = new JSONObject();
                        healthJson.put("end_time", healthSleepBean.getEnd_time());
                        healthJson.put("start_time", healthSleepBean.getStart_time());
                        healthJson.put("total_time", healthSleepBean.getTotal_time());
                        healthJson.put("light_sleep", healthSleepBean.getLight_sleep());
                        healthJson.put("deep_sleep", healthSleepBean.getDeep_sleep());
                        healthJson.put("awake_time", healthSleepBean.getAwake_time());
                        healthJson.put("detail", healthSleepBean.getDetail());
                        healthJson.put("type", 11);
                        JSONArray array = new JSONArray();
                        array.put(healthJson);
                        jsonObject.put("data", array.toString());
                        Log.e(TAG, "data:" + healthJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return jsonObject.toString();
                }

                @Override
                public void onComplete(JSONObject response) {
                    Logger.d(TAG, "睡眠上传完成：" + response);
                    try {
                        final QQSleepEntity qqSleepEntity;
                        // ret 0 marks the record as accepted; any other value stores it with the
                        // flag false, again replacing every earlier row.
                        if (response.getInt("ret") == 0) {
                            qqSleepEntity = new QQSleepEntity(healthSleepBean, true);
                        } else {
                            qqSleepEntity = new QQSleepEntity(healthSleepBean, false);
                        }
                        qqSleepEntityDao.deleteAll();
                        qqSleepEntityDao.insert(qqSleepEntity);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }


    }

}
