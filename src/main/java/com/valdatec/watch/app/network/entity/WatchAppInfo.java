/*
 * Holds an integer app identifier and version number, with a Long id kept separately. Constructors
 * can set any subset of these, and an unset field stays null.
 */
package com.valdatec.watch.app.network.entity;

public class WatchAppInfo {
    public WatchAppInfo() {
    }

    public WatchAppInfo(Long id) {
        this.id = id;
    }

    public WatchAppInfo(Long id, Integer appid, Integer appversion) {
        this.id = id;
        this.appid = appid;
        this.appversion = appversion;
    }

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * 应用标识
     */
    private Integer appid;

    public Integer getAppid() {
        return this.appid;
    }

    public void setAppid(Integer appid) {
        this.appid = appid;
    }

    /**
     * 应用版本号
     */
    private Integer appversion;

    public Integer getAppversion() {
        return this.appversion;
    }

    public void setAppversion(Integer appversion) {
        this.appversion = appversion;
    }

    /**
     * Sets only appid and appversion, leaving id null.
     */
    public WatchAppInfo(Integer appid, Integer appversion) {
        this.appid = appid;
        this.appversion = appversion;
    }
}
