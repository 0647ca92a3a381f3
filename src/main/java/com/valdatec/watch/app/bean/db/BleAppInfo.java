/*
 * Records one watch app as an id and version pair in watch_apps_table; the row id comes from
 * BaseDbEntity, and both constructors only set fields without checks.
 */
package com.valdatec.watch.app.bean.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

/**
 * 手表APP信息
 */
@Table("watch_apps_table")
public class BleAppInfo extends BaseDbEntity {
    @Column("appid")
    private int appid;       //app id
    @Column("appversion")
    private int appversion;  //app 版本信息

    public BleAppInfo() {
    }

    /**
     * Sets only the two columns; the inherited id is not touched.
     */
    public BleAppInfo(int appid, int appversion) {
        this.appid = appid;
        this.appversion = appversion;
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
}
