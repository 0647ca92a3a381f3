/*
 * Manages stored push message rows through the shared LiteOrm instance and also looks up watch app
 * info by app id. Messages are grouped by a TYPEID column. getLastestMsg returns a row with the
 * smallest TYPEID, and deleteByTypeId removes every row of one TYPEID. Paired, they can process
 * the group at the head of that order and then clear it.
 */
package com.valdatec.watch.app.dao;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.PushMsgEntity;
import com.valdatec.watch.app.bean.db.WatchAppInfo;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.util.List;

/**
 * 消息推送管理类
 */

public class PushMsgEntityDao {

    private static final String TAG = PushMsgEntityDao.class.getSimpleName();

    private static PushMsgEntityDao mInstance;

    private LiteOrm liteOrm;

    public static PushMsgEntityDao getInstance() {
        if (mInstance == null) {
            mInstance = new PushMsgEntityDao();
        }
        return mInstance;
    }


    private PushMsgEntityDao() {
        liteOrm = MaibuWatchApplication.liteOrm;
    }


    public List<PushMsgEntity> getAll() {
        return liteOrm.query(PushMsgEntity.class);
    }

    public WatchAppInfo getInfoByAppId(int appid) {
        // Queries the WatchAppInfo table, not push messages. It returns the first row whose APPID
        // equals appid, or null when nothing matches.
        QueryBuilder qb = new QueryBuilder(WatchAppInfo.class).where(WhereBuilder.create(WatchAppInfo.class).andEquals("APPID", appid));
        //获取到list对象
        List<WatchAppInfo> list = liteOrm.query(qb);
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * 根据TYPEID删除一组
     *
     * @param id
     * @return
     */
    public int deleteByTypeId(long id) {
        // Returns the number of rows deleted, which is zero when no row has that TYPEID.
        return liteOrm.delete(WhereBuilder.create(PushMsgEntity.class).andEquals("TYPEID", id));
    }

    /**
     * 获取TYPEID最小的消息
     *
     * @return
     */
    public PushMsgEntity getLastestMsg() {
        // Ascending order puts the smallest TYPEID first, so among rows with TYPEID 7, 3 and 5 the
        // row with 3 is returned. Rows sharing a TYPEID get no further ordering.
        QueryBuilder qb = new QueryBuilder(PushMsgEntity.class)
                .where(WhereBuilder.create(PushMsgEntity.class))
                .appendOrderAscBy("TYPEID");
        List<PushMsgEntity> list = liteOrm.query(qb);
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    public void insert(PushMsgEntity entity) {
        liteOrm.insert(entity);
    }


    public void delete(PushMsgEntity entity) {
        liteOrm.delete(entity);
    }

    public void update(PushMsgEntity entity) {
        liteOrm.update(entity);
    }


    public void deleteAll() {
        liteOrm.delete(PushMsgEntity.class);
    }

    public void insert(List<PushMsgEntity> entities) {
        // Uses insert rather than save for the whole batch.
        liteOrm.insert(entities);
    }
}
