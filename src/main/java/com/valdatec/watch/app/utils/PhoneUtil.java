/*
 * Reads build properties: a two-digit Android version number, the manufacturer, and a tab-indented
 * multi-line device report.
 */
package com.valdatec.watch.app.utils;

import android.os.Build;

public class PhoneUtil {
    /**
     * 1.6 -- >16
     * @return
     */
    public static int getAndroidVersion() {
        // Dots are removed and the first two characters parsed: "4.4.2" gives 44, "8.1.0" gives
        // 81, "12.1" gives 121 truncated to 12. A single-character release such as "9" throws
        // StringIndexOutOfBoundsException, which leaves the default 90. A non-numeric release
        // still throws NumberFormatException to the caller.
        String equVersion = android.os.Build.VERSION.RELEASE;
        int version=90;
        try {
            String tempString = equVersion.replace(".", "");
            version = Integer.parseInt(tempString.substring(0, 2));
        }catch (StringIndexOutOfBoundsException stringse){
        }
        return version;
    }

    /**
     * 获取硬件制造商
     * @return
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceInfo() {
        // Each line is a label followed by a Build field. Those fields are read as they are, so
        // unset values appear as the platform's placeholder text.
        StringBuffer sb = new StringBuffer();
        sb.append("\t\tAndroid版本" + Build.VERSION.RELEASE+"\n");
        sb.append("\t\t主板：" + Build.BOARD+"\n");
        sb.append("\t\t系统启动程序版本号：" + Build.BOOTLOADER+"\n");
        sb.append("\t\t系统定制商：" + Build.BRAND+"\n");

        sb.append("\t\tcpu指令集： " + Build.CPU_ABI+"\n");
        sb.append("\t\tcpu指令集2 " + Build.CPU_ABI2+"\n");

        sb.append("\t\t设置参数：" + Build.DEVICE+"\n");
        sb.append("\t\t显示屏参数：" + Build.DISPLAY+"\n");
        sb.append("\t\t无线电固件版本： " + Build.getRadioVersion()+"\n");
        sb.append("\t\t硬件识别码：" + Build.FINGERPRINT+"\n");
        sb.append("\t\t硬件名称： " + Build.HARDWARE+"\n");
        sb.append("\t\tHOST: " + Build.HOST+"\n");
        sb.append("\t\t修订版本列表： " + Build.ID+"\n");
        sb.append("\t\t硬件制造商： " + Build.MANUFACTURER+"\n");
        sb.append("\t\t版本： " + Build.MODEL+"\n");
        sb.append("\t\t硬件序列号：" + Build.SERIAL+"\n");
        sb.append("\t\t手机制造商： " + Build.PRODUCT+"\n");
        sb.append("\t\t描述Build的标签：" + Build.TAGS+"\n");
        sb.append("\t\tTIME: " + Build.TIME+"\n");
        sb.append("\t\tbuilder类型：" + Build.TYPE+"\n");
        sb.append("\t\tUSER: " + Build.USER+"\n");
        return sb.toString();
    }

}
