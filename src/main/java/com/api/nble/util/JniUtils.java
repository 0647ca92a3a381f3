/*
 * Declares static native methods, plus print, which logs a string at debug level under the tag
 * JniUtils.
 */
package com.api.nble.util;

import com.valdatec.watch.app.qqhealth.HealthSleepBean;
import com.valdatec.watch.app.utils.Logger;

public class JniUtils {

    public void print(String s){
        Logger.d("JniUtils", s);
    }

    public native static String getStoreData();

    public native static byte[] sleepDataHandle(byte[] sleepData, byte realTimeSleep);

    public native static HealthSleepBean getHealthSleepBean(byte[] sleepData);

}
