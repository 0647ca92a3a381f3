package com.valdatec.watch.app.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Helpers for the Baidu push start: the bind flag and the API key from the manifest.
 */
public class PushUtils {

    /**
     * Default-preferences key that holds "ok" once the push service has reported a bind.
     */
    private static final String KEY_BIND_FLAG = "bind_flag";

    public static boolean hasBind(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Case-insensitive; a missing key reads as "" and counts as not bound.
        return "ok".equalsIgnoreCase(sp.getString(KEY_BIND_FLAG, ""));
    }

    /**
     * Reads a string meta-data value of the application element, e.g. "api_key"; null when the
     * key is missing.
     */
    public static String getMetaValue(Context context, String metaKey) {
        // A null context or key returns null without asking the package manager.
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            if (metaData != null) {
                // Null when the key is missing or holds a value that is not a string.
                return metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
