/*
 * Stores one sleep record from the band in sleep_data_list, keeping start and end twice: as
 * epoch-second int columns and as "yyyy-MM-dd HH:mm:ss" strings. The setters take seconds and
 * write both forms, while the getters re-derive seconds from the string whenever it is present and
 * parses, so the string form wins. The day column is filled from the end time, either by setDay or
 * lazily in getDay. fastjson skips the int times, quality and data size.
 */
package com.valdatec.watch.app.bean.db;

import com.alibaba.fastjson.annotation.JSONField;
import com.valdatec.watch.app.utils.DateUtil;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

import java.util.Date;

/**
 * 手环睡眠数据bean
 *
 */
@Table("sleep_data_list")
public class SleepDataBean extends BaseDbEntity {

    /**
     * Epoch seconds in a 32-bit int, the value of getStartTime.
     */
    @Column(value = "start_time")
    @JSONField(serialize = false)
    private int startTime;//int类型 32bit

    public int getStartTime() {
        // If sleepStart is null or does not parse, the stored int is returned unchanged; otherwise
        // it is overwritten with the parsed seconds.
        if (sleepStart != null) {
            Date startDate = DateUtil.str2Date(sleepStart, "yyyy-MM-dd HH:mm:ss");
            if (startDate != null) {
                startTime = (int) (startDate.getTime() / 1000);
            }
        }
        return startTime;
    }

    public void setStartTime(int startTime) {
        // Multiplying by 1000L promotes to long first; 1600000000 * 1000 in int arithmetic would
        // overflow.
        this.sleepStart = DateUtil.date2StrFormat(new Date(startTime * 1000L), "yyyy-MM-dd HH:mm:ss");
        this.startTime = startTime;
    }

    @Column(value = "end_time")
    @JSONField(serialize = false)
    private int endTime;//int类型 32bit

    /**
     * Same rule as getStartTime: a parseable sleepEnd overrides the stored seconds.
     */
    public int getEndTime() {
        if (sleepEnd != null) {
            Date endDate = DateUtil.str2Date(sleepEnd, "yyyy-MM-dd HH:mm:ss");
            if (endDate != null) {
                this.endTime = (int) (endDate.getTime() / 1000);
            }
        }
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.sleepEnd = DateUtil.date2StrFormat(new Date(endTime * 1000L), "yyyy-MM-dd HH:mm:ss");
        this.endTime = endTime;
    }

    /**
     * No setter in this class; setStartTime is what fills it from seconds.
     */
    @Column(value = "sleepStart")
    private String sleepStart;//统计开始时间

    @Column(value = "sleepEnd")
    private String sleepEnd;//统计结束时间


    @Column(value = "sleep_duration")
    private short totalTime; // 睡眠总时长


    @Column(value = "deep_sleep_duration")
    private short deepTime; // 深睡时长

    @Column(value = "shallow_sleep_duration")
    private short lightTime;// 浅睡时长

    @Column(value = "waking_duration")
    private short wakeTime;// 苏醒时长


    @Column(value = "sleep_quality")
    @JSONField(serialize = false)
    private byte sleepQuality; // 睡眠质量


    /**
     * Java bytes are signed, so counts above 127 read back negative.
     */
    @Column(value = "sleep_data_size")
    @JSONField(serialize = false)
    private byte sleepDataSize; // 睡眠数据个数(1字节)

    @Column(value = "sleep_data")
    private String detail; // 睡眠data数据

    @Column(value = "day")
    private String date; //日期


    public short getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(short totalTime) {
        this.totalTime = totalTime;
    }

    public short getDeepTime() {
        return deepTime;
    }

    public void setDeepTime(short deepTime) {
        this.deepTime = deepTime;
    }

    public short getLightTime() {
        return lightTime;
    }

    public void setLightTime(short lightTime) {
        this.lightTime = lightTime;
    }

    public short getWakeTime() {
        return wakeTime;
    }

    public void setWakeTime(short wakeTime) {
        this.wakeTime = wakeTime;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public byte getSleepQuality() {
        return sleepQuality;
    }

    public void setSleepQuality(byte sleepQuality) {
        this.sleepQuality = sleepQuality;
    }

    public String getSleepStart() {
        return sleepStart;
    }

    public byte getSleepDataSize() {
        return sleepDataSize;
    }

    public void setSleepDataSize(byte sleepData) {
        this.sleepDataSize = sleepData;
    }

    public String getSleepEnd() {
        return sleepEnd;
    }

    /**
     * Computed once and cached; it reads the endTime field directly, not getEndTime, so it uses
     * whatever seconds value was last set or computed.
     */
    public String getDay() {
        if (date == null) {
            date = DateUtil.date2StrFormat(new Date(endTime * 1000L), "yyyy-MM-dd");
        }
        return date;
    }


    /**
     * Takes epoch seconds and keeps only the date part, replacing any cached day.
     */
    public void setDay(int endOfTime) {
        this.date = DateUtil.date2StrFormat(new Date(endOfTime * 1000L), "yyyy-MM-dd");
    }

    @Override
    public String toString() {
        return "SleepDataBean{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", sleepStart='" + sleepStart + '\'' +
                ", sleepEnd='" + sleepEnd + '\'' +
                ", day='" + date + '\'' +
                ", totalTime=" + totalTime +
                ", deepTime=" + deepTime +
                ", lightTime=" + lightTime +
                ", wakeTime=" + wakeTime +
                ", sleepQuality=" + sleepQuality +
                ", sleepDataSize=" + sleepDataSize +
                ", detail='" + detail + '\'' +
                '}';
    }
}
