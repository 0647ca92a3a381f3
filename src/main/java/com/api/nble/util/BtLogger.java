package com.api.nble.util;

import android.util.Log;

/**
 * The watch library's log, with the same levels as the app's Logger.
 */
public class BtLogger {

    /**
     * Public and mutable: setting it to false silences all three levels, errors included.
     */
    public static boolean isDebug = true;

    private BtLogger() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void i(String tag, String msg) {
        if (isDebug) Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isDebug) Log.e(tag, msg);
    }
}
