/*
 * Stores per-package message filter switches through the shared LiteOrm instance and answers
 * whether notifications from a package should be forwarded. isAllowPushMsg looks up the row for a
 * package name through getEntityByPkg and allows messages when no row exists. The table therefore
 * acts as a list of exceptions over a default of on.
 */
package com.valdatec.watch.app.dao;

import android.util.Log;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.FilterMsgEntity;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.util.List;

/**
 * 消息类
 */

public class FilterMsgEntityDao {

    private static final String TAG = FilterMsgEntityDao.class.getSimpleName();
    private LiteOrm liteOrm;

    private static FilterMsgEntityDao mInstance;

    public static FilterMsgEntityDao getInstance() {
        if (mInstance == null) {
            mInstance = new FilterMsgEntityDao();
        }
        return mInstance;
    }

    private FilterMsgEntityDao() {
        liteOrm = MaibuWatchApplication.liteOrm;
    }

    public <T> List<T> getQueryAll(Class<T> cla) {
        return liteOrm.query(cla);
    }

    public List<FilterMsgEntity> getAll() {
        return liteOrm.query(FilterMsgEntity.class);
    }

    /**
     * Counts by loading the whole table into memory, and a null result counts as zero.
     */
    public int getCount() {
        List<FilterMsgEntity> list = liteOrm.query(FilterMsgEntity.class);
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    /**
     * 是否开启消息推送
     *
     * @param pkgName
     * @return
     */
    public boolean isAllowPushMsg(String pkgName) {
        FilterMsgEntity filterMsgEntity = getEntityByPkg(pkgName);
        if (filterMsgEntity == null) {//没有消息列表时候，默认是接收得
            return true;
        }
        // A stored row decides on its own. For example, a row for a package whose isOpened is
        // false blocks it, even though a missing row would allow it.
        return filterMsgEntity.isOpened();
    }

    public FilterMsgEntity getEntityByPkg(String pkgName) {
        // Matches the PKG_NAME column exactly. If several rows share the name, only the first
        // returned is used, and a null or empty result gives null.
        QueryBuilder qb = new QueryBuilder(FilterMsgEntity.class).where(WhereBuilder.create(FilterMsgEntity.class).andEquals("PKG_NAME", pkgName));
        //获取到list对象
        List<FilterMsgEntity> list = liteOrm.query(qb);
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }


    public void insert(FilterMsgEntity entity) {
        // entity must be non-null, because its toString runs before the insert.
        Log.d(TAG, " insert " + entity.toString());
        liteOrm.insert(entity);
    }

    public void update(FilterMsgEntity entity) {
        liteOrm.update(entity);
    }

    public void deleteAll() {
        liteOrm.delete(FilterMsgEntity.class);
    }

    public void insert(List<FilterMsgEntity> entityList) {
        Log.d(TAG, " insert " + entityList.toString());
        // The batch path uses save rather than insert, so rows with an existing key are replaced
        // instead of added.
        liteOrm.save(entityList);
    }
}
