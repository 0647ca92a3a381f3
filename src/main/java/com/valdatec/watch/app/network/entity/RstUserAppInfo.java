/*
 * Describes one entry in a user's app list: its identifier, name, author, update time, icon,
 * version, type, description, download address and settings page address. TYPE_FACE and TYPE_APP
 * give the type values. The class implements Parcelable so entries can be passed between Android
 * components, writing and reading the fields in one fixed order. Convenience constructors fill
 * only the id, type and version, taking the id as either Long or int.
 */
package com.valdatec.watch.app.network.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * entity实体 用户应用信息
 */
public class RstUserAppInfo implements Parcelable {
    /**
     * Named values for the apptype field.
     */
    public static final int TYPE_FACE = 1;
    public static final int TYPE_APP = 2;
    public static final int INVALID_APPID = -1;

    public RstUserAppInfo() {
    }

    public RstUserAppInfo(Long appid) {
        this.appid = appid;
    }

    /**
     * The arguments follow the field order used by writeToParcel.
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

    /**
     * 应用标识
     */
    private Long appid;
    public Long getAppid() {
        return appid;
    }

    public void setAppid(Long appid) {
        this.appid = appid;
    }

    /**
     * 应用名称
     */
    private String appname;
    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    /**
     * 作者
     */
    private String authorname;
    public String getAuthorname() {
        return authorname;
    }

    public void setAuthorname(String authorname) {
        this.authorname = authorname;
    }

    /**
     * 更新时间
     */
    private String updatetime;
    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    /**
     * 应用图标
     */
    private String appicon;
    public String getAppicon() {
        return appicon;
    }

    public void setAppicon(String appicon) {
        this.appicon = appicon;
    }

    /**
     * 应用版本号
     */
    private Integer appversion;
    public Integer getAppversion() {
        return appversion;
    }

    public void setAppversion(Integer appversion) {
        this.appversion = appversion;
    }

    /**
     * 应用类型
     */
    private Integer apptype;
    public Integer getApptype() {
        return apptype;
    }

    public void setApptype(Integer apptype) {
        this.apptype = apptype;
    }

    /**
     * 应用描述
     */
    private String appdesc;
    public String getAppdesc() {
        return appdesc;
    }

    public void setAppdesc(String appdesc) {
        this.appdesc = appdesc;
    }

    /**
     * 应用下载地址
     */
    private String app_url;
    public String getApp_url() {
        return app_url;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }

    /**
     * 应用对应的设置页面地址
     */
    private String settingsurl;
    public String getSettingsurl() {
        return settingsurl;
    }

    public void setSettingsurl(String settingsurl) {
        this.settingsurl = settingsurl;
    }


    /**
     * Sets only id, type and version; every text field stays null.
     */
    public RstUserAppInfo(Long appid, Integer apptype, Integer appversion) {
        this.appid = appid;
        this.apptype = apptype;
        this.appversion = appversion;
    }


    /**
     * Boxes the int id into a Long. getIntAppid gives the same value back for any id built this
     * way.
     */
    public RstUserAppInfo(int appid, Integer apptype, Integer appversion) {
        this.appid = new Long(appid);
        this.apptype = apptype;
        this.appversion = appversion;
    }

    /**
     * Narrows with intValue, so ids above Integer.MAX_VALUE wrap; for example, 4294967297L gives
     * 1. A null appid throws NullPointerException.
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
        // The write order must match the Parcel constructor. Boxed numbers use writeValue so that
        // nulls are kept.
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
     * Reads the fields in the same order writeToParcel wrote them.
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
     * Android uses this creator to rebuild entries and arrays from a Parcel through the protected
     * constructor.
     */
    public static final Parcelable.Creator<RstUserAppInfo> CREATOR = new Parcelable.Creator<RstUserAppInfo>() {
        @Override
        public RstUserAppInfo createFromParcel(Parcel source) {
            return new RstUserAppInfo(source);
        }

        @Override
        public RstUserAppInfo[] newArray(int size) {
            return new RstUserAppInfo[size];
        }
    };


}
