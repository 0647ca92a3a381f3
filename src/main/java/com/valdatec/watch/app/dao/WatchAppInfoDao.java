/*
 * Stores watch-app records (WatchAppInfo) through the application's shared LiteOrm, with lookups
 * and deletes keyed on the APPID column, plus whole-table insert, update and clear. getInstance
 * creates the single instance on first call and reads the LiteOrm static at that moment.
 */
package com.valdatec.watch.app.dao;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.WatchAppInfo;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.util.List;

public class WatchAppInfoDao {
    private static final String TAG = WatchAppInfoDao.class.getSimpleName();
    private static WatchAppInfoDao mInstance;
    private LiteOrm liteOrm;

    private WatchAppInfoDao() {
        liteOrm = MaibuWatchApplication.liteOrm;
    }

    public static WatchAppInfoDao getInstance() {
        if (mInstance == null) {
            mInstance = new WatchAppInfoDao();
        }
        return mInstance;
    }
    public List<WatchAppInfo> getAll() {
        return liteOrm.query(WatchAppInfo.class);
    }

    /**
     * Returns the first row whose APPID equals appId, or null when none matches; isHasAppById
     * relies on that null for its answer.
     */
    public WatchAppInfo getInfoByAppId(int appId){
        QueryBuilder<WatchAppInfo> queryBuilder = new QueryBuilder<WatchAppInfo>(WatchAppInfo.class).
                where(WhereBuilder.create(WatchAppInfo.class).andEquals("APPID",appId));

        List<WatchAppInfo> list = liteOrm.query(queryBuilder);
        if (list == null || list.size() == 0) {
            return null;
        }

        return list.get(0);
    }

    public boolean isHasAppById(int appId){
        return getInfoByAppId(appId) != null;
    }

    /**
     * Returns the count that LiteOrm's delete reports for rows matching APPID.
     */
    public int deleteByAppId(int appId){
        return liteOrm.delete(WhereBuilder.create(WatchAppInfo.class).andEquals("APPID",appId));
    }

    public void insert(WatchAppInfo watchAppInfo){
        liteOrm.insert(watchAppInfo);
    }

    /**
     * Unlike insert, this writes over the row that LiteOrm locates by the bean's key.
     */
    public void update(WatchAppInfo watchAppInfo){
        liteOrm.update(watchAppInfo);
    }

    public void deleteAll() {
         liteOrm.delete(WatchAppInfo.class);
    }

    public void insert(List<WatchAppInfo> list) {
        liteOrm.insert(list);
    }
}
