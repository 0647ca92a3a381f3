/*
 * Stores a HealthSleepBean's sleep record as a row of qqsleep_table, together with an is_pload
 * flag. The bean constructor copies in twelve values plus the flag. getHealthSleepBean builds a
 * new bean from only eight of them, so goal, sleep_quality, heart_rate, snore and is_pload are
 * lost on a round trip. Every column is a boxed Integer, Boolean or String, so any may be null,
 * for instance after the no-argument constructor.
 */
package com.valdatec.watch.app.bean.db;

import com.valdatec.watch.app.qqhealth.HealthSleepBean;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

/**
 * QQ睡眠数据实体
 */
@Table("qqsleep_table")
public class QQSleepEntity extends BaseDbEntity{
    /**
     * end_time is declared before start_time, but getHealthSleepBean passes start_time first, so
     * field order is no guide to the argument order there.
     */
    @Column("end_time")
    private Integer end_time;
    @Column("start_time")
    private Integer start_time;
    @Column("total_time")
    private Integer total_time;
    @Column("light_sleep")
    private Integer light_sleep;
    @Column("deep_sleep")
    private Integer deep_sleep;
    @Column("awake_time")
    private Integer awake_time;
    @Column("goal")
    private Integer goal;
    @Column("detail")
    private String detail;
    @Column("sleep_quality")
    private Integer sleep_quality;
    @Column("heart_rate")
    private Integer heart_rate;
    @Column("snore")
    private Integer snore;
    @Column("type")
    private Integer type;
    /**
     * Filled from the constructor's isPload argument rather than from the bean; null after the
     * no-argument constructor.
     */
    @Column("is_pload")
    private Boolean is_pload;

    public QQSleepEntity() {
    }

    /**
     * bean must not be null. The inherited id is not set here, so an entity built this way keeps
     * the default id until something sets it.
     */
    public QQSleepEntity(HealthSleepBean bean,boolean isPload) {
        this.end_time = bean.getEnd_time();
        this.start_time = bean.getStart_time();
        this.total_time = bean.getTotal_time();
        this.light_sleep = bean.getLight_sleep();
        this.deep_sleep = bean.getDeep_sleep();
        this.awake_time = bean.getAwake_time();
        this.goal = bean.getGoal();
        this.detail = bean.getDetail();
        this.sleep_quality = bean.getSleep_quality();
        this.heart_rate = bean.getHeart_rate();
        this.snore = bean.getSnore();
        this.type = bean.getType();
        this.is_pload = isPload;
    }

    /**
     * Builds a fresh bean on each call from start, end, total, light, deep, awake, detail and
     * type, in that order; changes to the returned bean do not reach this entity.
     */
    public HealthSleepBean getHealthSleepBean(){
        return new HealthSleepBean(start_time,end_time,total_time,light_sleep,deep_sleep,awake_time,detail,type);
    }

    public Integer getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Integer end_time) {
        this.end_time = end_time;
    }

    public Integer getStart_time() {
        return start_time;
    }

    public void setStart_time(Integer start_time) {
        this.start_time = start_time;
    }

    public Integer getTotal_time() {
        return total_time;
    }

    public void setTotal_time(Integer total_time) {
        this.total_time = total_time;
    }

    public Integer getLight_sleep() {
        return light_sleep;
    }

    public void setLight_sleep(Integer light_sleep) {
        this.light_sleep = light_sleep;
    }

    public Integer getDeep_sleep() {
        return deep_sleep;
    }

    public void setDeep_sleep(Integer deep_sleep) {
        this.deep_sleep = deep_sleep;
    }

    public Integer getAwake_time() {
        return awake_time;
    }

    public void setAwake_time(Integer awake_time) {
        this.awake_time = awake_time;
    }

    public Integer getGoal() {
        return goal;
    }

    public void setGoal(Integer goal) {
        this.goal = goal;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public Integer getSleep_quality() {
        return sleep_quality;
    }

    public void setSleep_quality(Integer sleep_quality) {
        this.sleep_quality = sleep_quality;
    }

    public Integer getHeart_rate() {
        return heart_rate;
    }

    public void setHeart_rate(Integer heart_rate) {
        this.heart_rate = heart_rate;
    }

    public Integer getSnore() {
        return snore;
    }

    public void setSnore(Integer snore) {
        this.snore = snore;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Boolean getIs_pload() {
        return is_pload;
    }

    public void setIs_pload(Boolean is_pload) {
        this.is_pload = is_pload;
    }

    @Override
    public String toString() {
        // Also prints the inherited id and every column, including those getHealthSleepBean drops.
        return "QQSleepEntity{" +
                "awake_time=" + awake_time +
                ", id=" + id +
                ", end_time=" + end_time +
                ", start_time=" + start_time +
                ", total_time=" + total_time +
                ", light_sleep=" + light_sleep +
                ", deep_sleep=" + deep_sleep +
                ", goal=" + goal +
                ", detail='" + detail + '\'' +
                ", sleep_quality=" + sleep_quality +
                ", heart_rate=" + heart_rate +
                ", snore=" + snore +
                ", type=" + type +
                ", is_pload=" + is_pload +
                '}';
    }
}
