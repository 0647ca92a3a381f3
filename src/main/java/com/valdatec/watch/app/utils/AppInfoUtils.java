/*
 * Asks the PackageManager about packages: a name counts as installed when the lookup does not
 * throw NameNotFoundException, and this app's versionCode is 0 when its lookup fails.
 */
package com.valdatec.watch.app.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Installed packages and this app's version.
 */
public class AppInfoUtils {

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The null check comes first, so a null name gives false without reaching the lookup.
     */
    public static boolean checkApkExist(Context context, String packageName) {
        return packageName != null && isAppInstalled(context, packageName);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
