/*
 * Reads and writes bootloader rows through the application's shared LiteOrm instance and is
 * exposed as a lazily created singleton that forwards each call directly.
 */
package com.valdatec.watch.app.dao;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.BootloaderEntity;
import com.litesuits.orm.LiteOrm;

import java.util.List;

/**
 * DAO Helper for BootloaderEntity
 */

public class BootloaderEntityDao {

    private static final String TAG = BootloaderEntityDao.class.getSimpleName();

    private LiteOrm liteOrm;

    private static BootloaderEntityDao mInstance;

    public static BootloaderEntityDao getInstance() {
        if (mInstance == null) {
            mInstance =new BootloaderEntityDao();
        }
        return mInstance;
    }

    private BootloaderEntityDao() {
        // Taken once at construction, so MaibuWatchApplication.liteOrm must be assigned before the
        // first getInstance call.
        liteOrm = MaibuWatchApplication.liteOrm;
    }

    /**
     * Not tied to BootloaderEntity, because it queries whichever mapped class is passed.
     */
    public <T> List<T> getQueryAll(Class<T> cla) {
        return liteOrm.query(cla);
    }

    public List<BootloaderEntity> getAll() {
        return liteOrm.query(BootloaderEntity.class);
    }


    public void insert(BootloaderEntity entity) {
        liteOrm.insert(entity);
    }

    public void update(BootloaderEntity entity) {
        liteOrm.update(entity);
    }

    public void deleteAll() {
        // Clears the whole bootloader table.
        liteOrm.delete(BootloaderEntity.class);
    }

}
