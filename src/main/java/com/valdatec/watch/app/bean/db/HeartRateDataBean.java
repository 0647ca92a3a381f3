/*
 * Stores one heart-rate reading as a row of heartrate_data_list: the reading's time in seconds, a
 * byte value, and a date-time string derived from that time. setFragmentTime fills checkTime to
 * the second in the default time zone. setCheckTime can overwrite the string on its own, after
 * which the two no longer match.
 */
package com.valdatec.watch.app.bean.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Table("heartrate_data_list")
public class HeartRateDataBean extends BaseDbEntity {
    @Column("fragment_time")
    private int fragmentTime;

    @Column("date")
    private String checkTime;

    public int getFragmentTime() {
        return fragmentTime;
    }

    public void setFragmentTime(int fragmentTime) {
        this.fragmentTime = fragmentTime;
        this.checkTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(fragmentTime * 1000L));
    }

    public String getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(String checkTime) {
        this.checkTime = checkTime;
    }

    public byte getValue() {
        return value;
    }

    public void setValue(byte value) {
        this.value = value;
    }

    /**
     * A Java byte, so it holds -128 to 127.
     */
    @Column("heart_rate")
    private byte value;

    @Override
    public String toString() {
        return "HeartRateDataBean{" +
                "fragmentTime=" + fragmentTime +
                ", value=" + value +
                ", checkTime='" + checkTime + '\'' +
                '}';
    }
}
