/*
 * Builds the alarm parameter block for the system configuration. getData writes the link id, the
 * start date and time, the weekday, repeat and interval bytes, and two text fields sized 15 and
 * 24. It then wraps that body behind the parameter id and a one-byte length. Each call to getData
 * starts a new buffer, so the setters can be used between calls. The start time defaults to the
 * moment of construction.
 */
package com.api.nble.ptow.sys_config;

import com.api.nble.util.BytesWriteHelper;

import java.util.Calendar;

public class SysAlarmData {
    private static final byte PARAM_ID = 0x32;
    private String linkId;
    private BytesWriteHelper writeHelper;
    /** 年月日时分秒 **/
    private Calendar startTime;
    /** 星期 **/
    private byte wday = 0;
    /** 重复 **/
    private byte repeat = 0;
    /** 闹钟间隔 **/
    private byte interval = 0;
    /** 提醒来源 **/
    private String source;
    /** 提醒内容 **/
    private String context;

    public SysAlarmData(String linkId) {
        this.linkId = linkId;
        startTime = Calendar.getInstance();
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public void setWday(byte wday) {
        this.wday = wday;
    }

    public void setRepeat(byte repeat) {
        this.repeat = repeat;
    }

    public void setInterval(byte interval) {
        this.interval = interval;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public byte[] getData() {
        writeHelper = new BytesWriteHelper();
        writeHelper.write(linkId);

        // A null start time can only come from setStartTime(null). It is sent as a zero year and
        // five zero bytes, so the same fields follow in the same order.
        if (startTime != null) {
            writeHelper.write((short) startTime.get(Calendar.YEAR));
            // Calendar months count from 0, so March (MONTH 2) is written as 3.
            writeHelper.write((byte) (startTime.get(Calendar.MONTH) + 1));
            writeHelper.write((byte) startTime.get(Calendar.DAY_OF_MONTH));
            writeHelper.write((byte) startTime.get(Calendar.HOUR_OF_DAY));
            writeHelper.write((byte) startTime.get(Calendar.MINUTE));
            writeHelper.write((byte) startTime.get(Calendar.SECOND));
        } else {
            writeHelper.write((short) 0);
            writeHelper.write((byte) 0);
            writeHelper.write((byte) 0);
            writeHelper.write((byte) 0);
            writeHelper.write((byte) 0);
            writeHelper.write((byte) 0);
        }

        writeHelper.write(wday);
        writeHelper.write(repeat);
        writeHelper.write(interval);
        writeHelper.write(BytesWriteHelper.fomortStringFixedSize(source, 15));
        writeHelper.write(BytesWriteHelper.fomortStringFixedSize(context, 24));

        BytesWriteHelper writeHelper2 = new BytesWriteHelper();
        writeHelper2.write(PARAM_ID);
        byte[] data = writeHelper.toBytes();
        // The body is assembled first because its length has to be written, as one byte after the
        // parameter id, before the body itself.
        writeHelper2.write((byte) data.length);
        writeHelper2.write(data);
        return writeHelper2.toBytes();
    }


}
