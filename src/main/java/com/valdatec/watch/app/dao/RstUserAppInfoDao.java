/*
 * Reads and prunes the user's stored app list, kept as RstUserAppInfo rows in the shared LiteOrm
 * database. Lookups filter on the appid or apptype column, and deletions target either one appid
 * or everything outside a kept set. The two deleteElseAppId overloads work differently. One
 * deletes in SQL by condition. The other loads every row, decides in Java which rows to drop, and
 * deletes those entities.
 */
package com.valdatec.watch.app.dao;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.RstUserAppInfo;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取DB上面APP信息
 */

public class RstUserAppInfoDao {

    private static final String TAG = RstUserAppInfoDao.class.getSimpleName();
    private LiteOrm liteOrm;

    private static RstUserAppInfoDao mInstance;

    public static RstUserAppInfoDao getInstance() {
        if (mInstance == null) {
            mInstance = new RstUserAppInfoDao();
        }
        return mInstance;
    }

    private RstUserAppInfoDao() {
        liteOrm = MaibuWatchApplication.liteOrm;
    }

    public List<RstUserAppInfo> getAll() {
        return liteOrm.query(RstUserAppInfo.class);
    }

    /**
     * 删除非APPId
     *
     * @param appId
     */
    public int deleteElseAppId(int appId) {
        // Keeps only rows whose appid equals appId. With rows 2, 5 and 5 and appId 5, the row with
        // 2 is removed and 1 is returned.
        return liteOrm.delete(WhereBuilder.create(RstUserAppInfo.class).noEquals("appid", appId));
    }

    /**
     * 删除非APPId集合
     *
     * @return
     */
    public int deleteElseAppId(List<Integer> favAppIds, int type) {
        // Works on the full table in memory. Each row needs a non-null appid, because intValue is
        // called on it.
        List<RstUserAppInfo> userAppList = getAll();
        List<RstUserAppInfo> deleteApps = new ArrayList<>();
        for (RstUserAppInfo app : userAppList) {
            int appId = app.getAppid().intValue();
            //包含在收藏列表得就不需要删除了
            //或者是当前选择APP得项目
            if (!favAppIds.contains(appId) && appId != type) {
                deleteApps.add(app);
            }
        }
        // Returns the count LiteOrm reports for deleting the collected rows.
        return liteOrm.delete(deleteApps);
    }


    /**
     * 根据ID删除
     *
     * @param id
     */
    public int deleteByAppId(int id) {
        return liteOrm.delete(WhereBuilder.create(RstUserAppInfo.class).andEquals("appid", id));
    }

    /**
     * 根据appId查询到总的记录
     *
     * @param appId
     * @return
     */
    public int getCount(int appId) {
        // Counts by loading the matching rows, and a null result counts as zero.
        QueryBuilder qb = new QueryBuilder(RstUserAppInfo.class).where(WhereBuilder.create(RstUserAppInfo.class).andEquals("appid", appId));
        //获取到list对象
        List<RstUserAppInfo> list = liteOrm.query(qb);
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    public List<RstUserAppInfo> getListByType(int apptype) {
        QueryBuilder qb = new QueryBuilder(RstUserAppInfo.class).where(WhereBuilder.create(RstUserAppInfo.class).andEquals("apptype", apptype));
        //获取到list对象
        return liteOrm.query(qb);
    }


    public List<RstUserAppInfo> getListById(int appId) {
        QueryBuilder qb = new QueryBuilder(RstUserAppInfo.class).where(WhereBuilder.create(RstUserAppInfo.class).andEquals("appid", appId));
        //获取到list对象
        return liteOrm.query(qb);
    }

    /**
     * Passes back LiteOrm's insert result as a long.
     */
    public long insert(RstUserAppInfo entity) {
        return liteOrm.insert(entity);
    }

    public int update(RstUserAppInfo entity) {
        return liteOrm.update(entity);
    }

    public int update(List<RstUserAppInfo> entity) {
        return liteOrm.update(entity);
    }

    public void deleteAll() {
        liteOrm.delete(RstUserAppInfo.class);
    }

    public void insert(List<RstUserAppInfo> entity) {
        liteOrm.insert(entity);
    }


    /**
     * save inserts new rows and replaces rows whose key already exists.
     */
    public void save(List<RstUserAppInfo> entity) {
        liteOrm.save(entity);
    }

    public void save(RstUserAppInfo rst) {
        liteOrm.save(rst);
    }
}
