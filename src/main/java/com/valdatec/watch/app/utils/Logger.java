/*
 * Logging front end that writes to logcat when isDebug is set, and to log4j when degree reaches
 * the call's level.
 */
package com.valdatec.watch.app.utils;

import android.util.Log;

public class Logger {

    public static final int DEFAULT = 0x1; // 错误输出
    public static final int DEBUG = 0x2; // 调试输出
    public static final int INFO = 0x3; // 提示输出

    public static boolean isDebug = true;
    /**
     * Read once when the class loads; later changes to the stored setting are not seen until the
     * process restarts.
     */
    public static int degree = SharedPrefHelper.getSysDebugDegree();

    private Logger() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void i(String tag, String msg) {
        if (isDebug) Log.i(tag, msg);
        // The three methods need degree ≥ 3, ≥ 2 and ≥ 1 respectively. At degree 2, d and e reach
        // log4j but i does not.
        if (degree >= INFO) LoggerUtils.debug(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
        if (degree >= DEBUG) LoggerUtils.debug(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isDebug) Log.e(tag, msg);
        if (degree >= DEFAULT) LoggerUtils.debug(tag, msg);
    }

}
