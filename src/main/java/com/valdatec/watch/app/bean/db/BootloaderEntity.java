/*
 * Stores an installed app's details as a row of bootloader_table: an id, names, an update time, an
 * icon, a description, two URL strings, a version and a type. It is filled either field for field
 * from an RstUserAppInfo or from the ten-argument constructor. After that it is read and changed
 * through plain accessors that do no checking.
 */
package com.valdatec.watch.app.bean.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

/**
 * 安装应用信息
 */
@Table("bootloader_table")
public class BootloaderEntity extends BaseDbEntity {

    /**
     * Held as a long, wider than the int appid in BleAppInfo, so moving an id from here into that
     * class needs a narrowing cast.
     */
    @Column("appid")
    private long appid;
    @Column("appname")
    private String appname;
    @Column("authorname")
    private String authorname;
    /**
     * Kept as the text it was given; nothing here parses or checks it as a time.
     */
    @Column("updatetime")
    private String updatetime;
    @Column("appicon")
    private String appicon;
    @Column("appdesc")
    private String appdesc;
    /**
     * Both URL columns are stored as plain strings without parsing.
     */
    @Column("app_url")
    private String app_url;
    @Column("settingsurl")
    private String settingsurl;
    @Column("appversion")
    private int appversion;
    @Column("apptype")
    private int apptype;

    public BootloaderEntity() {
    }

    /**
     * Copies all ten columns from info, which must not be null; the inherited id is left at its
     * default.
     */
    public BootloaderEntity(RstUserAppInfo info) {
        this.appid = info.getAppid();
        this.appname = info.getAppname();
        this.authorname = info.getAuthorname();
        this.updatetime = info.getUpdatetime();
        this.appicon = info.getAppicon();
        this.appdesc = info.getAppdesc();
        this.app_url = info.getApp_url();
        this.settingsurl = info.getSettingsurl();
        this.appversion = info.getAppversion();
        this.apptype = info.getApptype();
    }

    /**
     * Parameter order follows the column order above. Several String parameters sit next to each
     * other, so swapped arguments still compile.
     */
    public BootloaderEntity(long appid, String appname, String authorname, String updatetime, String appicon, String appdesc, String app_url, String settingsurl, int appversion, int apptype) {
        this.appid = appid;
        this.appname = appname;
        this.authorname = authorname;
        this.updatetime = updatetime;
        this.appicon = appicon;
        this.appdesc = appdesc;
        this.app_url = app_url;
        this.settingsurl = settingsurl;
        this.appversion = appversion;
        this.apptype = apptype;
    }

    public long getAppid() {
        return appid;
    }

    public void setAppid(long appid) {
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

    public int getAppversion() {
        return appversion;
    }

    public void setAppversion(int appversion) {
        this.appversion = appversion;
    }

    public int getApptype() {
        return apptype;
    }

    public void setApptype(int apptype) {
        this.apptype = apptype;
    }
}
