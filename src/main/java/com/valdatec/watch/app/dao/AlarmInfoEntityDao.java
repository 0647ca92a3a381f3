/*
 * Reads and writes alarm rows through the application's shared LiteOrm instance and is exposed as
 * a lazily created singleton. Every method forwards straight to LiteOrm with no caching, so each
 * result reflects the database at call time.
 */
package com.valdatec.watch.app.dao;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.AlarmInfoEntity;
import com.litesuits.orm.LiteOrm;

import java.util.List;

/**
 * DAO Helper for AlarmInfoEntityDao
 */

public class AlarmInfoEntityDao {

    private static final String TAG = AlarmInfoEntityDao.class.getSimpleName();

    private LiteOrm liteOrm;

    private static AlarmInfoEntityDao mInstance;

    public static AlarmInfoEntityDao getInstance() {
        if (mInstance == null) {
            mInstance = new AlarmInfoEntityDao();
        }
        return mInstance;
    }

    private AlarmInfoEntityDao() {
        // Captured once when the singleton is built, so MaibuWatchApplication.liteOrm must already
        // be set before the first getInstance call, and a later reassignment is not seen.
        liteOrm = MaibuWatchApplication.liteOrm;
    }

    /**
     * Generic query that can read any mapped table, not only alarms.
     */
    public <T> List<T> getQueryAll(Class<T> cla) {
        return liteOrm.query(cla);
    }

    public List<AlarmInfoEntity> getAll() {
        return liteOrm.query(AlarmInfoEntity.class);
    }


    public void insert(AlarmInfoEntity entity) {
        liteOrm.insert(entity);
    }

    public void update(AlarmInfoEntity entity) {
        liteOrm.update(entity);
    }


    /**
     * Removes every alarm row, not a filtered subset.
     */
    public void deleteAll() {
        liteOrm.delete(AlarmInfoEntity.class);
    }

    /**
     * Uses LiteOrm save instead of insert, so each entity is inserted or replaces the row with the
     * same key.
     */
    public void insertOrReplaceInTx(List<AlarmInfoEntity> entitys){
        liteOrm.save(entitys);
    }


}
