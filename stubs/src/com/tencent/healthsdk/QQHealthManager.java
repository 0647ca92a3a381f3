// Stand-in for the QQ Health SDK's QQHealthManager. There is no QQ Health server: uploadHealthData
// takes the body from the callback, checks it (session fields present, "data" a non-empty JSON
// array of records) and answers onComplete at once with {"ret":0,"msg":"ok","count":n}, or with
// a negative ret and the reason.
package com.tencent.healthsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QQHealthManager {
    private static final String TAG = "QQHealthManager(stand-in)";
    private static QQHealthManager instance;

    private QQHealthManager() {
    }

    public static synchronized QQHealthManager getInstance() {
        if (instance == null) {
            instance = new QQHealthManager();
        }
        return instance;
    }

    public void uploadHealthData(Context context, QQHealthCallback callback) {
        JSONObject response = new JSONObject();
        try {
            int ret = 0;
            String msg = "ok";
            int count = 0;
            try {
                JSONObject body = new JSONObject(callback.getHealthData());
                JSONArray data = new JSONArray(body.optString("data", "[]"));
                count = data.length();
                // Only checks that the session fields are present; the tokens are never verified
                // as a real server would.
                for (String key : new String[]{"access_token", "openid", "oauth_consumer_key", "type"}) {
                    if (ret == 0 && TextUtils.isEmpty(body.optString(key))) {
                        ret = -1;
                        msg = "missing " + key;
                    }
                }
                if (ret == 0 && count == 0) {
                    ret = -1;
                    msg = "no records in data";
                }
            } catch (JSONException e) {
                ret = -2;
                msg = "bad body: " + e.getMessage();
            }
            response.put("ret", ret);
            response.put("msg", msg);
            if (ret == 0) {
                response.put("count", count);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Log.i(TAG, "uploadHealthData -> " + response);
        callback.onComplete(response);
    }
}
