/*
 * Holds an integer app identifier and version number under a separate Long id. It can be built
 * empty, with only the id, or with all three values.
 */
package com.valdatec.watch.app.network.entity;

/**
 * entity实体 BLE应用信息
 */
public class BleAppInfo{
    public BleAppInfo() {
    }

    public BleAppInfo(Long id) {
        this.id = id;
    }

    public BleAppInfo(Long id, Integer appid, Integer appversion) {
        this.id = id;
        this.appid = appid;
        this.appversion = appversion;
    }

    /**
     * This is a separate identifier from appid. The constructors set it independently, and it
     * stays null unless given.
     */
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
        return appid;
    }

    public void setAppid(Integer appid) {
        this.appid = appid;
    }


    private Integer appversion;

    /**
     * 应用版本号
     */
    public Integer getAppversion() {
        return appversion;
    }

    public void setAppversion(Integer appversion) {
        this.appversion = appversion;
    }

}
