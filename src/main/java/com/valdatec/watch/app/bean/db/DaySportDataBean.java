/*
 * Keeps one day's activity totals (steps, calories, distances, floors and activities) as a row of
 * day_sport_data_list. A seconds timestamp set through setFragmentTime also produces the
 * yyyy-MM-dd date column that getDay returns. The two stay paired as long as the time changes only
 * through that setter.
 */
package com.valdatec.watch.app.bean.db;

import com.alibaba.fastjson.annotation.JSONField;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 每日运动数据
 */
@Table("day_sport_data_list")
public class DaySportDataBean extends BaseDbEntity {

    /**
     * Excluded from fastjson serialization but still stored as a column, so JSON built from this
     * bean carries the date string but not the raw seconds.
     */
    @JSONField(serialize = false)
    @Column("fragment_time")
    private int fragmentTime;

    @Column("steps")
    private int steps;

    @Column("calories")
    private int calories;

    @Column("distances")
    private int distances;

    public DaySportDataBean() {
    }

    /**
     * fragmentTime goes through setFragmentTime, so the date column is derived as for the setter.
     */
    public DaySportDataBean(int fragmentTime, int steps, int calories, int distances) {
        setFragmentTime(fragmentTime);
        this.steps = steps;
        this.calories = calories;
        this.distances = distances;
    }

    public int getFragmentTime() {
        return fragmentTime;
    }

    /**
     * Treats fragmentTime as seconds since the epoch, and the multiply by 1000L runs in long, so a
     * value such as 1,700,000,000 does not overflow int. For example, 86,400 becomes 86,400,000
     * ms, which formats as 1970-01-02 when the default time zone is UTC.
     */
    public void setFragmentTime(int fragmentTime) {
        this.fragmentTime = fragmentTime;
        // Writing date here keeps the date column in step with fragmentTime; the four-argument
        // constructor comes through here too.
        this.date = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).format(new Date(fragmentTime*1000L));
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(final long id) {
        this.id = id;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public short getFloors() {
        return floors;
    }

    public void setFloors(short floors) {
        this.floors = floors;
    }

    public int getDistances() {
        return distances;
    }

    public void setDistances(int distances) {
        this.distances = distances;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getActivities() {
        return activities;
    }

    public void setActivities(int activities) {
        this.activities = activities;
    }

    public String getDay(){
        return date;
    }

    @Column("floors")
    private short floors;
    @Column("activities")
    private int activities;
    /**
     * Has no setter; within this class only setFragmentTime writes it, so it is null after the
     * no-argument constructor until that setter runs.
     */
    @Column("date")
    private String date;

    @Override
    public String toString() {
        return "DaySportDataBean{" +
                "fragmentTime=" + fragmentTime +
                ", steps=" + steps +
                ", floors=" + floors +
                ", distances=" + distances +
                ", calories=" + calories +
                ", activities=" + activities +
                ", date='" + date + '\'' +
                '}';
    }
}
