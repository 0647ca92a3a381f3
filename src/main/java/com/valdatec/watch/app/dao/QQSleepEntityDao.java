/*
 * Stores QQSleepEntity rows through the shared LiteOrm instance, exposed as a lazily created
 * singleton that offers only load-all, insert and delete-all operations.
 */
package com.valdatec.watch.app.dao;

import android.util.Log;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.QQSleepEntity;
import com.litesuits.orm.LiteOrm;

import java.util.List;

/**
 * qq消息
 */

public class QQSleepEntityDao {

    private static final String TAG = QQSleepEntityDao.class.getSimpleName();

    private LiteOrm liteOrm;

    private static QQSleepEntityDao mInstance;

    public static QQSleepEntityDao getInstance() {
        if (mInstance == null) {
            mInstance = new QQSleepEntityDao();
        }
        return mInstance;
    }

    private QQSleepEntityDao() {
        liteOrm = MaibuWatchApplication.liteOrm;
    }

    /**
     * 查询当前表的所有数据，注意数量
     *
     * @return
     */
    public List<QQSleepEntity> loadAll() {
        // Reads the entire table in one call with no filter or limit.
        return liteOrm.query(QQSleepEntity.class);
    }


    public void insert(QQSleepEntity entity) {
        // entity.toString runs before the insert, so a null argument fails before the database is
        // touched.
        Log.d(TAG, " insert " + entity.toString());
        liteOrm.insert(entity);
    }


    public void deleteAll() {
        liteOrm.delete(QQSleepEntity.class);
    }

    public void insert(List<QQSleepEntity> entityList) {
        // Batch writes go through save rather than insert, so rows with an existing key are
        // replaced.
        liteOrm.save(entityList);
    }
}
