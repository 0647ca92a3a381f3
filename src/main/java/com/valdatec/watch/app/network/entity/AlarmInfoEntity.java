/*
 * Holds one alarm's settings: an on/off flag, a repeat flag, an hour, a second time field, a
 * repeat-weekday byte, a source, a start time and a label. The label defaults to a fixed string.
 * It implements Parcelable so it can be passed between Android components, writing and reading the
 * fields in a fixed order. setValue copies one alarm onto another, keeping the target's id. equals
 * compares only the schedule, the on/off state and the label.
 */
package com.valdatec.watch.app.network.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * entity实体 闹钟信息
 */
public class AlarmInfoEntity implements Parcelable {
    /**
     * Neither setValue nor equals uses this field, so two alarms with different ids can compare
     * equal.
     */
    private Long id;
    private Boolean is_open;
    private Boolean is_repeat;
    private Integer time_hour;
    private Integer time_second;
    private Byte repeat_wday;
    private String source;
    private Long start_time;
    /**
     * Only the nine-argument constructor and the Parcel constructor replace this default; every
     * other constructor keeps it.
     */
    private String context = "闹钟";

    public AlarmInfoEntity() {
    }

    /**
     * id, source and start_time are left null here, and context keeps its default.
     */
    public AlarmInfoEntity(Boolean is_open, Boolean is_repeat, Integer time_hour, Integer time_second, Byte repeat_wday) {
        this.is_open = is_open;
        this.is_repeat = is_repeat;
        this.time_hour = time_hour;
        this.time_second = time_second;
        this.repeat_wday = repeat_wday;
    }

    public AlarmInfoEntity(Long id) {
        this.id = id;
    }


    /**
     * The parameter order puts start_time before repeat_wday, which is not the field declaration
     * order; check argument order carefully when calling it.
     */
    public AlarmInfoEntity(Long id, Boolean is_open, Boolean is_repeat, Integer time_hour, Integer time_second, Long start_time, Byte repeat_wday, String source, String context) {
        this.id = id;
        this.is_open = is_open;
        this.is_repeat = is_repeat;
        this.time_hour = time_hour;
        this.time_second = time_second;
        this.start_time = start_time;
        this.repeat_wday = repeat_wday;
        this.source = source;
        this.context = context;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getIs_open() {
        return this.is_open;
    }

    public void setIs_open(Boolean is_open) {
        this.is_open = is_open;
    }

    public Boolean getIs_repeat() {
        return this.is_repeat;
    }

    public void setIs_repeat(Boolean is_repeat) {
        this.is_repeat = is_repeat;
    }

    public Integer getTime_hour() {
        return this.time_hour;
    }

    public void setTime_hour(Integer time_hour) {
        this.time_hour = time_hour;
    }

    public Integer getTime_second() {
        return time_second;
    }

    public void setTime_second(Integer time_second) {
        this.time_second = time_second;
    }

    public Long getStart_time() {
        // A null start time is reported as 0, so callers never get null. For example, a freshly
        // built alarm returns 0.
        return start_time == null ? 0 : start_time;
    }

    public void setStart_time(Long start_time) {
        this.start_time = start_time;
    }

    public Byte getRepeat_wday() {
        return this.repeat_wday;
    }

    public void setRepeat_wday(Byte repeat_wday) {
        this.repeat_wday = repeat_wday;
    }

    public String getSource() {
        return this.source;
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

    /**
     * Copies every field except id from infoEntity, which must not be null. start_time is copied
     * through its getter, so a null source value becomes 0 on this object.
     */
    public void setValue(AlarmInfoEntity infoEntity) {
        setRepeat_wday(infoEntity.getRepeat_wday());
        setTime_hour(infoEntity.getTime_hour());
        setTime_second(infoEntity.getTime_second());
        setIs_repeat(infoEntity.getIs_repeat());
        setIs_open(infoEntity.getIs_open());
        setContext(infoEntity.getContext());
        setSource(infoEntity.getSource());
        setStart_time(infoEntity.getStart_time());
    }

    /**
     * id, source and start_time play no part in the comparison. Any object that is not an
     * AlarmInfoEntity, including null, is unequal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o == null || !(o instanceof AlarmInfoEntity)) {
            return result;
        }

        AlarmInfoEntity infoEntity = (AlarmInfoEntity) o;
        if (getIs_repeat() == infoEntity.getIs_repeat()
                && getRepeat_wday() == infoEntity.getRepeat_wday()
                && getTime_hour() == infoEntity.getTime_hour()
                && getTime_second() == infoEntity.getTime_second()
                && getIs_open() == infoEntity.getIs_open()) {
            // A null label and an empty label count as equal, so null on one side matches "" on
            // the other.
            if (TextUtils.isEmpty(getContext())) {
                result = TextUtils.isEmpty(infoEntity.getContext());
            }else{
                result = getContext().equals(infoEntity.getContext());
            }
        }
        return result;
    }


    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. writeValue is used
        // for boxed fields so that nulls survive the round trip.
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

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. A different order would
     * assign values to the wrong fields or fail the casts.
     */
    protected AlarmInfoEntity(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.is_open = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.is_repeat = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.time_hour = (Integer) in.readValue(Integer.class.getClassLoader());
        this.time_second = (Integer) in.readValue(Integer.class.getClassLoader());
        this.start_time = (Long) in.readValue(Long.class.getClassLoader());
        this.repeat_wday = (Byte) in.readValue(Byte.class.getClassLoader());
        this.source = in.readString();
        this.context = in.readString();
    }

    public static final String KEY_ALARM = "key_alarm";
    public static final String KEY_INDEX = "key_index";

    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel. It delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<AlarmInfoEntity> CREATOR = new Parcelable.Creator<AlarmInfoEntity>() {
        @Override
        public AlarmInfoEntity createFromParcel(Parcel source) {
            return new AlarmInfoEntity(source);
        }

        @Override
        public AlarmInfoEntity[] newArray(int size) {
            return new AlarmInfoEntity[size];
        }
    };
}
