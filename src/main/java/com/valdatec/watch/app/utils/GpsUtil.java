/*
 * Location helpers: provider-enabled checks through LocationManager, a broadcast to the system
 * settings widget to toggle GPS, and a coordinate transform. gcj02Encrypt adds an offset computed
 * by transformLat and transformLon from the point's distance to 105° longitude and 35° latitude,
 * scaled by the ellipsoid constants. gcj02Decrypt reverses it approximately by subtracting the
 * same offset. Results are float pairs ordered latitude, longitude.
 */
package com.valdatec.watch.app.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

public class GpsUtil {

    /**
     * Determines if the given location provider is enabled.
     *
     * @param context
     *            Context.
     * @param name
     *            Location provider name.
     * @return Return 'true' if the provider is enabled, 'false' - otherwise.
     */
    public static boolean isOpen(Context context,String name) {
        // Throws IllegalArgumentException from LocationManager if no provider has the given name.
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(name);
    }

    /**
     * 判断GPS是否开启，GPS或者AGPS开启一个就认为是开启的
     *
     * @param context
     * @return true 表示开启
     */
    public static boolean isLocationOpen(final Context context) {
        LocationManager lm = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位，定位级别可以精确到街（通过24颗卫星定位，在室外和空旷的地方定位准确、速度快）
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络(3G/2G)确定的位置（也称作AGPS，辅助GPS定位。主要用于在室内或遮盖物（建筑群或茂密的深林等）密集的地方定位）
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gps || network;
    }


    /**
     * 通过系统设置小部件的广播切换GPS开关
     * @param context
     */
    public static final void openGPS(Context context) {
        // Builds an explicit broadcast to the settings app's widget provider and fires it through
        // a PendingIntent. A cancelled PendingIntent is only printed, so the caller cannot tell
        // whether the toggle was sent.
        Intent GPSIntent = new Intent();
        GPSIntent.setClassName("com.android.settings",
                "com.android.settings.widget.SettingsAppWidgetProvider");
        GPSIntent.addCategory("android.intent.category.ALTERNATIVE");
        GPSIntent.setData(Uri.parse("custom:3"));
        try {
            // FLAG_IMMUTABLE exists only from API 23, so this call requires that level.
            PendingIntent.getBroadcast(
                    context,
                    0,
                    GPSIntent,
                    PendingIntent.FLAG_IMMUTABLE)
                    .send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }


    public static final int REQUEST_CODE_GPS = 100;


    // 长半径a=6378245
    static double jzA = 6378245.0;
    // 第一偏心率平方
    static double jzEE = 0.006693421622965943;
    static double pi = Math.PI;

    // 纬度 -->y
    static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
                + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    // 经度 --> x
    static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1
                * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Converts the input point by computing metric offsets with transformLat and transformLon.
     * These are then scaled into degrees using the meridian radius and the prime-vertical radius
     * of the ellipsoid at that latitude. No range check is applied; any latitude and longitude are
     * transformed.
     */
    public static float[] gcj02Encrypt(double ggLat, double ggLon) {
        float[] gps = new float[2];
        double tempX = ggLon - 105.0;
        double tempY = ggLat - 35.0;
        double dLat = GpsUtil.transformLat(tempX, tempY);
        double dLon = GpsUtil.transformLon(tempX, tempY);
        double radLat = ggLat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - jzEE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // N 东西向
        double wd = (dLat * 180.0) / ((jzA * (1 - jzEE)) / (magic * sqrtMagic) * Math.PI);
        double jd = (dLon * 180.0) / (jzA / sqrtMagic * Math.cos(radLat) * Math.PI);
        // Narrowing to float keeps about 7 significant digits. A value near 116.397 is held to
        // roughly 1e-5 degrees, about a metre.
        float wgLat = (float) (ggLat + wd);
        float wgLon = (float) (ggLon + jd);
        gps[0] = wgLat;
        gps[1] = wgLon;
        return gps;
    }

    /**
     * One-step inverse: it evaluates the forward offset at the given point and subtracts it,
     * instead of at the unknown source point. The error grows with how much the offset changes
     * between the two points.
     */
    public static float[] gcj02Decrypt(double wgLat, double wgLon) {
        float[] gps = GpsUtil.gcj02Encrypt(wgLat, wgLon);
        double dLon = gps[1] - wgLon;
        double dLat = gps[0] - wgLat;
        float ggLon = (float) (wgLon - dLon);
        float ggLat = (float) (wgLat - dLat);

        gps = new float[2];
        gps[0] = ggLat;
        gps[1] = ggLon;
        return gps;
    }


}
