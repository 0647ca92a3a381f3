/*
 * Reads and writes notification toggle rows through the application's shared LiteOrm instance,
 * exposed as a lazily created singleton whose methods forward directly to LiteOrm.
 */
package com.valdatec.watch.app.dao;

import android.util.Log;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.NotiToggleEntity;
import com.litesuits.orm.LiteOrm;

import java.util.List;

/**
 * 消息类
 */

public class NotiToggleEntityDao {

    private static final String TAG = NotiToggleEntityDao.class.getSimpleName();
    private LiteOrm liteOrm;

    private static NotiToggleEntityDao mInstance;

    public static NotiToggleEntityDao getInstance() {
        if (mInstance == null) {
            mInstance = new NotiToggleEntityDao();
        }
        return mInstance;
    }

    private NotiToggleEntityDao() {
        // Taken once when the singleton is created, so the application's liteOrm must already
        // exist at the first getInstance call.
        liteOrm = MaibuWatchApplication.liteOrm;
    }

    public <T> List<T> getQueryAll(Class<T> cla) {
        return liteOrm.query(cla);
    }

    public List<NotiToggleEntity> loadAll() {
        return liteOrm.query(NotiToggleEntity.class);
    }

    /**
     * Loads every row just to count them, and a null query result counts as zero.
     */
    public int getCount() {
        List<NotiToggleEntity> list = liteOrm.query(NotiToggleEntity.class);
        if (list == null) {
            return 0;
        }

        return list.size();
    }

    public void insert(NotiToggleEntity entity) {
        // Calls toString on entity before inserting, so a null entity fails here before the
        // database is touched.
        Log.d(TAG, " insert " + entity.toString());
        liteOrm.insert(entity);
    }

    public void update(NotiToggleEntity entity) {
        liteOrm.update(entity);
    }

    public void deleteAll() {
        liteOrm.delete(NotiToggleEntity.class);
    }

    public void insert(List<NotiToggleEntity> entityList) {
        // Unlike the single insert, the batch uses save and writes no log line.
        liteOrm.save(entityList);
    }

}
