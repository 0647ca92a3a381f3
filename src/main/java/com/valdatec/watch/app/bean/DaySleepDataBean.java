/*
 * Carries one day's sleep summary as six plain int values: a sleep length, an in time and an out
 * time, and deep, shadow and wake lengths. Each value has a getter and a setter, and toString
 * prints them for logging. The class does no checking or arithmetic, so any relation between the
 * lengths depends on whoever fills it.
 */
package com.valdatec.watch.app.bean;

/**
 * 今日睡眠数据
 */
public class DaySleepDataBean {
    /**
     * Fields are package-private, so code in the same package can read and write them without the
     * accessors; all start at 0.
     */
    int sleepLength;
    int sleepInTime;
    int sleepOutTime;
    int deepLength;
    int shadowLength;
    int wakeLength;

    public int getSleepLength() {
        return sleepLength;
    }

    public void setSleepLength(int sleepLength) {
        this.sleepLength = sleepLength;
    }

    public int getSleepInTime() {
        return sleepInTime;
    }

    public void setSleepInTime(int sleepInTime) {
        this.sleepInTime = sleepInTime;
    }

    public int getSleepOutTime() {
        return sleepOutTime;
    }

    public void setSleepOutTime(int sleepOutTime) {
        this.sleepOutTime = sleepOutTime;
    }

    public int getDeepLength() {
        return deepLength;
    }

    public void setDeepLength(int deepLength) {
        this.deepLength = deepLength;
    }

    public int getShadowLength() {
        return shadowLength;
    }

    public void setShadowLength(int shadowLength) {
        this.shadowLength = shadowLength;
    }

    public int getWakeLength() {
        return wakeLength;
    }

    public void setWakeLength(int wakeLength) {
        this.wakeLength = wakeLength;
    }

    @Override
    public String toString() {
        return "DaySleepDataBean{" +
                "sleepLength=" + sleepLength +
                ", sleepInTime=" + sleepInTime +
                ", sleepOutTime=" + sleepOutTime +
                ", deepLength=" + deepLength +
                ", shadowLength=" + shadowLength +
                ", wakeLength=" + wakeLength +
                '}';
    }
}
