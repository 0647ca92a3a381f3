/*
 * Carries one night's sleep summary, with times as epoch seconds and durations in minutes.
 * QQHealthUtil.uploadSleepData reads it through the getters to build the upload entry, and a
 * QQSleepEntity is built from it for local storage. toString renders both timestamps as local
 * dates.
 */
package com.valdatec.watch.app.qqhealth;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HealthSleepBean {

    /**
     * awake_time : 14 清醒时长 分钟
     * end_time : 1442929020 入睡结束时间戳
     * start_time : 1442857020 入睡开始时间戳
     * total_time : 420 总睡眠时间，入睡到清醒 单位是分钟
     * light_sleep : 192 浅睡时长 分钟
     * deep_sleep : 214 深睡时长 分钟
     * goal: 阶段性睡眠目标达成
     * detail :
     * sleep_quality : 睡眠质量
     * heart_rate : 心率
     * snore : 打鼾频率次数
     */

    private int awake_time;//清醒时长
    /**
     * Epoch seconds, like start_time; formatTime multiplies by 1000 before formatting.
     */
    private int end_time;
    private int start_time;
    private int total_time;//总睡眠时间
    private int light_sleep;//浅睡
    private int deep_sleep;//深睡
    /**
     * Neither constructor sets goal, sleep_quality, heart_rate or snore, so they stay 0 unless a
     * setter is called, and uploadSleepData never sends them.
     */
    private int goal;
    private String detail;
    private int sleep_quality;
    private int heart_rate;
    private int snore;
    /**
     * Defaults to 11, the same value uploadSleepData hard-codes; uploadSleepData sends 11 whatever
     * this field holds.
     */
    private int type = 11;
    public HealthSleepBean(){}
    /**
     * The arguments come in a different order than the fields are declared: start_time is first
     * and awake_time sixth, so callers must follow this order rather than the field list.
     */
    public HealthSleepBean(int start_time, int end_time, int total_time
            , int light_sleep, int deep_sleep, int awake_time, String detail, final int type) {

        this.start_time = start_time;
        this.end_time = end_time;
        this.total_time = total_time;
        this.light_sleep = light_sleep;
        this.deep_sleep = deep_sleep;
        this.awake_time = awake_time;
        this.detail = detail;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getAwake_time() {
        return awake_time;
    }

    public int getDeep_sleep() {
        return deep_sleep;
    }

    public String getDetail() {
        return detail;
    }

    public int getEnd_time() {
        return end_time;
    }

    public int getGoal() {
        return goal;
    }

    public int getHeart_rate() {
        return heart_rate;
    }

    public int getLight_sleep() {
        return light_sleep;
    }

    public int getSleep_quality() {
        return sleep_quality;
    }

    public int getSnore() {
        return snore;
    }

    public int getStart_time() {
        return start_time;
    }

    public int getTotal_time() {
        return total_time;
    }

    public void setAwake_time(int awake_time) {
        this.awake_time = awake_time;
    }

    public void setDeep_sleep(int deep_sleep) {
        this.deep_sleep = deep_sleep;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setEnd_time(int end_time) {
        this.end_time = end_time;
    }

    public void setGoal(int goal) {
        this.goal = goal;
    }

    public void setHeart_rate(int heart_rate) {
        this.heart_rate = heart_rate;
    }

    public void setLight_sleep(int light_sleep) {
        this.light_sleep = light_sleep;
    }

    public void setSleep_quality(int sleep_quality) {
        this.sleep_quality = sleep_quality;
    }

    public void setSnore(int snore) {
        this.snore = snore;
    }

    public void setStart_time(int start_time) {
        this.start_time = start_time;
    }

    public void setTotal_time(int total_time) {
        this.total_time = total_time;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Minute fields get a 分钟 suffix and the two timestamps go through formatTime, so the
        // output reads as dates and minutes rather than raw numbers.
        return "HealthSleepBean{" +
                "awake_time=" + awake_time + "分钟" +
                ", end_time=" + formatTime(end_time) +
                ", start_time=" + formatTime(start_time) +
                ", total_time=" + total_time + "分钟" +
                ", light_sleep=" + light_sleep + "分钟" +
                ", deep_sleep=" + deep_sleep + "分钟" +
                ", goal=" + goal +
                ", detail='" + detail + '\'' +
                ", sleep_quality=" + sleep_quality +
                ", heart_rate=" + heart_rate +
                ", snore=" + snore +
                ", type=" + type +
                '}';
    }

    /**
     * Takes seconds and works in long before multiplying, so 1442857020 becomes 1442857020000 ms
     * without int overflow; the SimpleDateFormat created on each call uses the device's default
     * time zone and locale.
     */
    private String formatTime(long timeStamp){
        Date date = new Date();
        date.setTime(timeStamp*1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        return sdf.format(date);

    }
}
