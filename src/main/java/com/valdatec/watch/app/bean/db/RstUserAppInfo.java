/*
 * Holds one user app or watch face as a row of user_apps_table, with the database assigning the
 * primary key by auto-increment, and lets it be passed between Android components as a Parcelable.
 * Several constructors cover a full record, an id-only record and light records of just id, type
 * and version (optionally the name); the int overloads box the id into a Long. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order with matching write/read
 * calls, or fields will be shifted or cast to the wrong type when read back.
 */
package com.valdatec.watch.app.bean.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

/**
 * 用户应用实体类
 */
@Table("user_apps_table")
public class RstUserAppInfo implements Parcelable {
    /**
     * id
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("APPID")
    private Long appid;
    /**
     * 应用名称
     */
    @Column("APPNAME")
    private String appname;
    /**
     * 作者名称
     */
    @Column("AUTHORNAME")
    private String authorname;
    /**
     * 更新时间
     */
    @Column("UPDATETIME")
    private String updatetime;
    /**
     * 应用图标地址
     */
    @Column("APPICON")
    private String appicon;
    /**
     * 应用版本
     */
    @Column("APPVERSION")
    private Integer appversion;
    /**
     * 应用类别
     * 1：表盘   2:应用
     */
    @Column("APPTYPE")
    private Integer apptype;
    /**
     * 应用描述
     */
    @Column("APPDESC")
    private String appdesc;
    /**
     * 应用下载地址
     */
    @Column("APP_URL")
    private String app_url;
    /*
    * 应用settings url
    * */
    @Column("SETTINGSURL")
    private String settingsurl;

    /*表盘*/
    public final static int TYPE_FACE = 1;
    /*应用*/
    public final static int TYPE_APP = 2;

    /**
     * Int constant -1 kept beside the Long appid field; comparing it to appid means going through
     * getIntAppid or boxing it first.
     */
    public static final int INVALID_APPID = -1;

    /**
     * Leaves every field null, so getIntAppid throws until appid is set.
     */
    public RstUserAppInfo() {
    }

    public RstUserAppInfo(Long appid) {
        this.appid = appid;
    }

    /**
     * Parameter order follows the column declaration order, so values of the same type (the eight
     * Strings) can be swapped silently by a caller.
     */
    public RstUserAppInfo(Long appid, String appname, String authorname, String updatetime, String appicon, Integer appversion, Integer apptype, String appdesc, String app_url, String settingsurl) {
        this.appid = appid;
        this.appname = appname;
        this.authorname = authorname;
        this.updatetime = updatetime;
        this.appicon = appicon;
        this.appversion = appversion;
        this.apptype = apptype;
        this.appdesc = appdesc;
        this.app_url = app_url;
        this.settingsurl = settingsurl;
    }

    public Long getAppid() {
        return appid;
    }

    public void setAppid(Long appid) {
        this.appid = appid;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getAuthorname() {
        return authorname;
    }

    public void setAuthorname(String authorname) {
        this.authorname = authorname;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getAppicon() {
        return appicon;
    }

    public void setAppicon(String appicon) {
        this.appicon = appicon;
    }

    public Integer getAppversion() {
        return appversion;
    }

    public void setAppversion(Integer appversion) {
        this.appversion = appversion;
    }

    public Integer getApptype() {
        return apptype;
    }

    public void setApptype(Integer apptype) {
        this.apptype = apptype;
    }

    public String getAppdesc() {
        return appdesc;
    }

    public void setAppdesc(String appdesc) {
        this.appdesc = appdesc;
    }

    public String getApp_url() {
        return app_url;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }

    public String getSettingsurl() {
        return settingsurl;
    }

    public void setSettingsurl(String settingsurl) {
        this.settingsurl = settingsurl;
    }

    /**
     * Light record for id, type and version only; all other fields stay null and print as "null"
     * in toString.
     */
    public RstUserAppInfo(Long appid, Integer apptype, Integer appversion) {
        this.appid = appid;
        this.apptype = apptype;
        this.appversion = appversion;
    }

    /**
     * The int id is boxed with new Long(appid), so a negative id such as -1 becomes -1L rather
     * than being rejected.
     */
    public RstUserAppInfo(int appid, Integer apptype, Integer appversion, String appname) {
        this.appid = new Long(appid);
        this.apptype = apptype;
        this.appversion = appversion;
        this.appname = appname;
    }

    public RstUserAppInfo(int appid, Integer apptype, Integer appversion) {
        this.appid = new Long(appid);
        this.apptype = apptype;
        this.appversion = appversion;
    }

    /**
     * Unboxes and narrows the Long, so a null appid throws NullPointerException and an id above
     * Integer.MAX_VALUE wraps, e.g. 2147483648L becomes -2147483648.
     */
    public int getIntAppid() {
        return appid.intValue();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Boxed numbers go through writeValue so a null survives the round trip, while Strings use
        // writeString; the order here is the contract read back by the Parcel constructor.
        dest.writeValue(this.appid);
        dest.writeString(this.appname);
        dest.writeString(this.authorname);
        dest.writeString(this.updatetime);
        dest.writeString(this.appicon);
        dest.writeValue(this.appversion);
        dest.writeValue(this.apptype);
        dest.writeString(this.appdesc);
        dest.writeString(this.app_url);
        dest.writeString(this.settingsurl);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; readValue yields the written Long or Integer
     * (or null), which the casts rely on.
     */
    protected RstUserAppInfo(Parcel in) {
        this.appid = (Long) in.readValue(Long.class.getClassLoader());
        this.appname = in.readString();
        this.authorname = in.readString();
        this.updatetime = in.readString();
        this.appicon = in.readString();
        this.appversion = (Integer) in.readValue(Integer.class.getClassLoader());
        this.apptype = (Integer) in.readValue(Integer.class.getClassLoader());
        this.appdesc = in.readString();
        this.app_url = in.readString();
        this.settingsurl = in.readString();
    }

    /**
     * Static CREATOR the Parcelable framework uses to rebuild instances via the protected Parcel
     * constructor.
     */
    public static final Creator<RstUserAppInfo> CREATOR = new Creator<RstUserAppInfo>() {
        @Override
        public RstUserAppInfo createFromParcel(Parcel source) {
            return new RstUserAppInfo(source);
        }

        @Override
        public RstUserAppInfo[] newArray(int size) {
            return new RstUserAppInfo[size];
        }
    };

    @Override
    public String toString() {
        // Lists app_url first, out of field order, and includes every field.
        return "RstUserAppInfo{" +
                "app_url='" + app_url + '\'' +
                ", appid=" + appid +
                ", appname='" + appname + '\'' +
                ", authorname='" + authorname + '\'' +
                ", updatetime='" + updatetime + '\'' +
                ", appicon='" + appicon + '\'' +
                ", appversion=" + appversion +
                ", apptype=" + apptype +
                ", appdesc='" + appdesc + '\'' +
                ", settingsurl='" + settingsurl + '\'' +
                '}';
    }
}
