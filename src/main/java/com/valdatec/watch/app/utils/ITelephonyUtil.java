/*
 * Calls the hidden getITelephony method of TelephonyManager by reflection; any reflection failure
 * propagates to the caller as an exception.
 */
package com.valdatec.watch.app.utils;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class ITelephonyUtil {

    public static ITelephony getITelephony(TelephonyManager telephonyManager) throws Exception{
        Method m = telephonyManager.getClass().getDeclaredMethod("getITelephony");
        m.setAccessible(true);
        return (ITelephony) m.invoke(telephonyManager);
    }

}
