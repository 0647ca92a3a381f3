/*
 * Stores the id and version of one app on the watch as a row of watch_apps_table, with the rest of
 * the row coming from BaseDbEntity.
 */
package com.valdatec.watch.app.bean.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

/**
 * 手表表盘应用实体类
 */
@Table("watch_apps_table")
public class WatchAppInfo extends BaseDbEntity {

    @Column("APPID")
    private int appid;
    @Column("APPVERSION")
    private int appversion;

    /**
     * Leaves appid and appversion at 0.
     */
    public WatchAppInfo() {
    }

    public int getAppid() {
        return appid;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public int getAppversion() {
        return appversion;
    }

    public void setAppversion(int appversion) {
        this.appversion = appversion;
    }


    public WatchAppInfo(int appid, int appversion) {
        this.appid = appid;
        this.appversion = appversion;
    }

    public WatchAppInfo(int appid, int appversion, int apptype) {
        this.appid = appid;
        this.appversion = appversion;
    }
}
