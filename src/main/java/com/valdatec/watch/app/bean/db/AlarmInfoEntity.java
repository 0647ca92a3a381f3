/*
 * Holds one alarm as a row of alarm_info_table and lets it pass between Android components as a
 * Parcelable. The open and repeat flags are stored as int columns but read and written as
 * booleans. setValue copies one alarm's columns onto another. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, or the round trip breaks.
 */
package com.valdatec.watch.app.bean.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

/**
 * 闹钟信息
 */
@Table("alarm_info_table")
public class AlarmInfoEntity extends BaseDbEntity implements Parcelable {
    @Column("CONTEXT")
    private String context;
    @Column("IS_OPEN")
    private int is_open;
    @Column("IS_REPEAT")
    private int is_repeat;
    @Column("TIME_HOUR")
    private int time_hour;
    @Column("TIME_SECOND")
    private int time_second;
    @Column("START_TIME")
    private long start_time;
    @Column("REPEAT_WDAY")
    private byte repeat_wday;
    @Column("SOURCE")
    private String source;
    public AlarmInfoEntity() {
    }

    /**
     * Stores is_open and is_repeat as given, so only the exact value 1 later reads as true; 2 or
     * -1 reads as false. The text columns and start_time stay at their defaults.
     */
    public AlarmInfoEntity(int is_open, int is_repeat, int time_hour, int time_second, byte repeat_wday) {
        this.is_open = is_open;
        this.is_repeat = is_repeat;
        this.time_hour = time_hour;
        this.time_second = time_second;
        this.repeat_wday = repeat_wday;
    }

    /**
     * Copies every column except id, so the target keeps its own row identity. Going through the
     * boolean accessors turns the flags into 0 or 1. The argument must not be null.
     */
    public void setValue(AlarmInfoEntity entity){
        setRepeat_wday(entity.getRepeat_wday());
        setTime_hour(entity.getTime_hour());
        setTime_second(entity.getTime_second());
        setIs_repeat(entity.getIs_repeat());
        setIs_open(entity.getIs_open());
        setContext(entity.getContext());
        setSource(entity.getSource());
        setStart_time(entity.getStart_time());
    }

    public boolean getIs_open() {
        return is_open == 1;
    }

    /**
     * Writes 1 for true and 0 for false, the only values the getter treats as set and unset.
     */
    public void setIs_open(boolean is_open) {
        this.is_open = is_open?1:0;
    }

    public boolean getIs_repeat() {
        return is_repeat == 1;
    }

    public void setIs_repeat(boolean is_repeat) {
        this.is_repeat = is_repeat?1:0;
    }

    public int getTime_hour() {
        return time_hour;
    }

    public void setTime_hour(int time_hour) {
        this.time_hour = time_hour;
    }

    public int getTime_second() {
        return time_second;
    }

    public void setTime_second(int time_second) {
        this.time_second = time_second;
    }


    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public byte getRepeat_wday() {
        return repeat_wday;
    }

    public void setRepeat_wday(byte repeat_wday) {
        this.repeat_wday = repeat_wday;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }


    public static final Creator<AlarmInfoEntity> CREATOR = new Creator<AlarmInfoEntity>() {
        @Override
        public AlarmInfoEntity createFromParcel(Parcel source) {
            return new AlarmInfoEntity(source);
        }

        @Override
        public AlarmInfoEntity[] newArray(int size) {
            return new AlarmInfoEntity[size];
        }
    };

    /**
     * No file descriptors are written, so the contents flag is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here, id through context, must match the reads in the Parcel constructor
        // one for one; adding or moving a field means changing both.
        dest.writeValue(this.id);
        dest.writeValue(this.is_open);
        dest.writeValue(this.is_repeat);
        dest.writeValue(this.time_hour);
        dest.writeValue(this.time_second);
        dest.writeValue(this.start_time);
        dest.writeValue(this.repeat_wday);
        dest.writeString(this.source);
        dest.writeString(this.context);
    }

    protected AlarmInfoEntity(Parcel in) {
        // Each readValue result is cast back to the boxed type writeValue wrote and then unboxed,
        // in write order. If the order drifts, a cast can throw ClassCastException, or two
        // same-typed values are silently swapped.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.is_open = (Integer) in.readValue(Integer.class.getClassLoader());
        this.is_repeat = (Integer) in.readValue(Integer.class.getClassLoader());
        this.time_hour = (Integer) in.readValue(Integer.class.getClassLoader());
        this.time_second = (Integer) in.readValue(Integer.class.getClassLoader());
        this.start_time = (Long) in.readValue(Long.class.getClassLoader());
        this.repeat_wday = (Byte) in.readValue(Byte.class.getClassLoader());
        this.source = in.readString();
        this.context = in.readString();
    }

    public static final String KEY_ALARM = "key_alarm";
    public static final String KEY_INDEX = "key_index";

    @Override
    public String toString() {
        // Prints the flags as their raw stored ints, not as booleans.
        return "AlarmInfoEntity{" +
                "context='" + context + '\'' +
                ", id=" + id +
                ", is_open=" + is_open +
                ", is_repeat=" + is_repeat +
                ", time_hour=" + time_hour +
                ", time_second=" + time_second +
                ", start_time=" + start_time +
                ", repeat_wday=" + repeat_wday +
                ", source='" + source + '\'' +
                '}';
    }
}
