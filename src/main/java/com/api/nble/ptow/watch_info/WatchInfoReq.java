/*
 * Defines the single-byte type codes for watch-info queries, together with a base that stores
 * requested type bytes. SportWatchInfoReq, SleepWatchInfoReq and QueryAppExistReq write the sport,
 * sleep and app-ID codes as their type byte, and RspSportWatchInfo checks a reply's type against
 * TYPE_SPORT.
 */
package com.api.nble.ptow.watch_info;

/**
 * 请求手环信息
 */

public abstract class WatchInfoReq {

    protected final String TAG = getClass().getSimpleName();
    protected byte[] type ; // 请求类型

    public final static   byte TYPE_POWER            = 0x01;
    public final static   byte TYPE_LOCAL_BLE        = 0x02;
    public final static   byte TYPE_WATCH_DID        = 0x03;
    public final static   byte TYPE_USER_BIND        = 0x04;
    public final static   byte TYPE_ALTITUDE         = 0x14;
    public final static   byte TYPE_AIR_PRESSURE     = 0x15;
    public final static   byte TYPE_TEMPERATURE      = 0x16;

    public final static   byte TYPE_SPORT            = 0x32; // 体育运动
    public final static   byte TYPE_SLEEP            = 0x34;// 睡眠信息
    public final static   byte TYPE_QUERY_APPID            = 0x3C;// 查询APPID 信息




    protected    int phone_app_id_value;


    private boolean hasNext = true ;

    /**
     * Keeps the array as given; with varargs bytes, Java builds a new array for each call.
     */
    protected WatchInfoReq(byte... data) {
        type = data;

    }
}
