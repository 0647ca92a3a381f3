/*
 * Network helpers that all work from the application-wide context: connectivity and Wi-Fi checks,
 * opening the settings screen, and checking the download-manager package.
 */
package com.valdatec.watch.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.valdatec.watch.app.application.MaibuWatchApplication;

public class NetUtils {

    //~~~~检测网络是否连接
    public static boolean isConnected(){
        // Returns false when the connectivity service is unavailable, when there is no active
        // network, or when the active network is not in the CONNECTED state.
        ConnectivityManager cm = (ConnectivityManager) MaibuWatchApplication.getContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    isConnected = true;
                }
            }
        }
        return isConnected;
    }

    //~~~~打开手机网络设置
    public static void openetSettings(){
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MaibuWatchApplication.getContext().startActivity(intent);
    }

    /**
     * 检查系统中的下载管理器是否可用（禁用和卸载都不算）
     * @return true 表示可用
     */
    public static boolean checkDownloadManagerEnable() {
        // Returns false when the downloads provider package is not installed, and otherwise its
        // enabled flag. A disabled or removed download manager both count as unusable.
        try {
            PackageManager pm = MaibuWatchApplication.getContext().getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo("com.android.providers.downloads", 0);
            return info.enabled;//true 系统中未禁用
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }


    //判断手机是否处于wifi网络
    public static boolean netIsWifi() {
        Context  context=MaibuWatchApplication.getContext();
        // Only the active network's legacy type is checked. A device with Wi-Fi up but another
        // network active reports false.
        ConnectivityManager CManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(CManager==null) return false;

        NetworkInfo networkInfo = CManager.getActiveNetworkInfo();
        return networkInfo!=null&&networkInfo.getType()==ConnectivityManager.TYPE_WIFI;
    }

}
