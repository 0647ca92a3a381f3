// Stand-in for Baidu push's PushManager: push is not rebuilt, startWork only logs.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i("PushManager(stand-in)", "startWork type=" + loginType + " apiKey=" + apiKey + " (no push service)");
    }
}
