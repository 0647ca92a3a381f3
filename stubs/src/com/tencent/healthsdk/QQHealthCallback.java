// Stand-in for the QQ Health SDK's QQHealthCallback (QQ Health upload is not rebuilt; see QQHealthManager).
package com.tencent.healthsdk;

import org.json.JSONObject;

public interface QQHealthCallback {

    /** The request body: a JSON object whose "data" is a JSON array written as a string. */
    String getHealthData();

    void onComplete(JSONObject response);
}
