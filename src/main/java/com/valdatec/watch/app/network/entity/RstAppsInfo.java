/*
 * Holds the details of one app listing as eleven strings. Each has a getter and setter that store
 * and return the value as given, with no checks or conversion.
 */
package com.valdatec.watch.app.network.entity;

public class RstAppsInfo {

    /**
     * Every field stays null until set. Values such as update time and version are kept as raw
     * text, so any parsing, date handling or version comparison falls to callers.
     */
    private String appid;
    private String appname;
    private String appdesc;
    private String authorname;
    private String updatetime;
    private String appicon;
    private String appversion;
    private String appcategory;
    private String appsupport;
    private String companion;
    /**
     * The only underscored name here; with Gson's default mapping, the JSON key must be spelled
     * app_url exactly, while the other keys must match the lowercase run-together names.
     */
    private String app_url;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getAppdesc() {
        return appdesc;
    }

    public void setAppdesc(String appdesc) {
        this.appdesc = appdesc;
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

    public String getAppversion() {
        return appversion;
    }

    public void setAppversion(String appversion) {
        this.appversion = appversion;
    }

    public String getAppcategory() {
        return appcategory;
    }

    public void setAppcategory(String appcategory) {
        this.appcategory = appcategory;
    }

    public String getAppsupport() {
        return appsupport;
    }

    public void setAppsupport(String appsupport) {
        this.appsupport = appsupport;
    }

    public String getCompanion() {
        return companion;
    }

    public void setCompanion(String companion) {
        this.companion = companion;
    }

    public String getApp_url() {
        return app_url;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }
}
