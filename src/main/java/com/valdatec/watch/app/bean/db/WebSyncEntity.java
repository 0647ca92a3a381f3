/*
 * Stores one web sync setting per row of web_sync_table: which app, what data type, sync time,
 * filter, endpoint identifier, target URL and a last_value marker. It is also Parcelable; unlike
 * the other Parcelable records, it also carries the id inherited from BaseDbEntity, written first.
 * writeToParcel and the Parcel constructor must keep the same field order and the same write/read
 * call per field, since the Parcel has no field names.
 */
package com.valdatec.watch.app.bean.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

/**
 * 用户同步应用配置实体类
 */
@Table("web_sync_table")
public class WebSyncEntity extends BaseDbEntity implements Parcelable {
    /**
     * 应用id
     */
    @Column("APP_ID")
    private Long appId;
    /**
     * 数据类型
     */
    @Column("DATA_TYPE")
    private Integer data_type;
    /**
     * 同步时间
     */
    @Column("SYNC_TIME")
    private Integer sync_time;
    /*过滤条件*/
    @Column("FILTER_VALUE")
    private String filter_value;
    /*接口对应标识*/
    @Column("URL_IDENTIFY")
    private Integer url_identify;
    /*目标地址*/
    @Column("URL_VALUE")
    private String url_value;
    /*数据标识*/
    @Column("LAST_VALUE")
    private String last_value;

    /**
     * Leaves every field null, including the inherited id.
     */
    public WebSyncEntity() {
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Integer getData_type() {
        return data_type;
    }

    public void setData_type(Integer data_type) {
        this.data_type = data_type;
    }

    public Integer getSync_time() {
        return sync_time;
    }

    public void setSync_time(Integer sync_time) {
        this.sync_time = sync_time;
    }

    public String getFilter_value() {
        return filter_value;
    }

    public void setFilter_value(String filter_value) {
        this.filter_value = filter_value;
    }

    public Integer getUrl_identify() {
        return url_identify;
    }

    public void setUrl_identify(Integer url_identify) {
        this.url_identify = url_identify;
    }

    public String getUrl_value() {
        return url_value;
    }

    public void setUrl_value(String url_value) {
        this.url_value = url_value;
    }

    public String getLast_value() {
        return last_value;
    }

    public void setLast_value(String last_value) {
        this.last_value = last_value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id comes from BaseDbEntity and is written first so the Parcel constructor restores it
        // before the own fields; writeValue keeps null Longs and Integers intact.
        dest.writeValue(this.id);
        dest.writeValue(this.appId);
        dest.writeValue(this.data_type);
        dest.writeValue(this.sync_time);
        dest.writeString(this.filter_value);
        dest.writeValue(this.url_identify);
        dest.writeString(this.url_value);
        dest.writeString(this.last_value);
    }

    /**
     * Mirrors writeToParcel field by field; a mismatch would make a readValue cast throw
     * ClassCastException or shift Strings into the wrong fields.
     */
    protected WebSyncEntity(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.appId = (Long) in.readValue(Long.class.getClassLoader());
        this.data_type = (Integer) in.readValue(Integer.class.getClassLoader());
        this.sync_time = (Integer) in.readValue(Integer.class.getClassLoader());
        this.filter_value = in.readString();
        this.url_identify = (Integer) in.readValue(Integer.class.getClassLoader());
        this.url_value = in.readString();
        this.last_value = in.readString();
    }

    /**
     * Static CREATOR the Parcelable framework uses to rebuild instances from a Parcel.
     */
    public static final Creator<WebSyncEntity> CREATOR = new Creator<WebSyncEntity>() {
        @Override
        public WebSyncEntity createFromParcel(Parcel source) {
            return new WebSyncEntity(source);
        }

        @Override
        public WebSyncEntity[] newArray(int size) {
            return new WebSyncEntity[size];
        }
    };

    @Override
    public String toString() {
        // Omits the inherited id, so two rows differing only by id print the same.
        return "WebSyncEntity{" +
                "appId=" + appId +
                ", data_type=" + data_type +
                ", sync_time=" + sync_time +
                ", filter_value='" + filter_value + '\'' +
                ", url_identify=" + url_identify +
                ", url_value='" + url_value + '\'' +
                ", last_value='" + last_value + '\'' +
                '}';
    }
}
