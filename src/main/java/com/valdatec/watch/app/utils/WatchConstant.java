/*
 * Holds three fixed integer app ids as public constants.
 */
package com.valdatec.watch.app.utils;

public class WatchConstant {
    public static final int APPID_BOOTLOADER = 0x101;
    public static final int APPID_OS = 0xA00;
    public static final int APPID_MUSIC = 0x7E501;
}
