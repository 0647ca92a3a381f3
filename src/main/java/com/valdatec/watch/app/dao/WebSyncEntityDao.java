/*
 * Keeps WebSyncEntity rows in the application's shared LiteOrm. Each row is tied to an app by
 * APP_ID and told apart within that app by URL_IDENTIFY. Lookups go by app id, by app id plus URL
 * identifier, or by the _id key, and the single-row getters return the first match or null. update
 * swaps out the row for one app and identifier, and getListNotContains filters the full table in
 * memory against a list of app ids.
 */
package com.valdatec.watch.app.dao;

import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.WebSyncEntity;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.util.ArrayList;
import java.util.List;

public class WebSyncEntityDao {
    private static final String TAG = WebSyncEntityDao.class.getSimpleName();
    private static WebSyncEntityDao mInstance;
    private LiteOrm liteOrm;

    private WebSyncEntityDao() {
        liteOrm = MaibuWatchApplication.liteOrm;
    }

    public static WebSyncEntityDao getInstance() {
        if (mInstance == null) {
            mInstance = new WebSyncEntityDao();
        }
        return mInstance;
    }
    public List<WebSyncEntity> getAll() {
        return liteOrm.query(WebSyncEntity.class);
    }

    public List<WebSyncEntity> getInfosByAppId(int appId){
        QueryBuilder<WebSyncEntity> queryBuilder = new QueryBuilder<WebSyncEntity>(WebSyncEntity.class).
                where(WhereBuilder.create(WebSyncEntity.class).andEquals("APP_ID",appId));
        return liteOrm.query(queryBuilder);
    }

    /**
     * Narrows the query to one app and URL identifier. If several rows match, only the first
     * returned by the query is used, and null stands for no match.
     */
    public WebSyncEntity getInfoByAppId(int appId,int urlIdentify){
        QueryBuilder<WebSyncEntity> queryBuilder = new QueryBuilder<WebSyncEntity>(WebSyncEntity.class).
                where(WhereBuilder.create(WebSyncEntity.class).andEquals("APP_ID",appId).andEquals("URL_IDENTIFY",urlIdentify));

        List<WebSyncEntity> list = liteOrm.query(queryBuilder);
        if (list == null || list.size() == 0) {
            return null;
        }

        return list.get(0);
    }

    /**
     * Queries the _id column and hands back the query's list as is, without the null handling of
     * the single-row getters.
     */
    public List<WebSyncEntity> getInfosById(int id){
        QueryBuilder<WebSyncEntity> queryBuilder = new QueryBuilder<WebSyncEntity>(WebSyncEntity.class).
                where(WhereBuilder.create(WebSyncEntity.class).andEquals("_id",id));

        return liteOrm.query(queryBuilder);
    }

    /**
     * 获取该appId对应的第一条记录
     */
    public WebSyncEntity getInfoByAppId(int appId){
        List<WebSyncEntity> list = getInfosByAppId(appId);
        if (list == null || list.size() == 0) {
            return null;
        }

        return list.get(0);
    }

    public int deleteByAppId(int appId){
      return   liteOrm.delete(WhereBuilder.create(WebSyncEntity.class).andEquals("APP_ID",appId));
    }

    /**
     * Builds a new list of every stored entity whose app id is absent from allApp. For example,
     * allApp [1, 2] with stored app ids 1, 3 and 3 returns the two rows of app 3. Stored rows are
     * not changed.
     */
    public List<WebSyncEntity> getListNotContains(List<Integer> allApp) {
        List<WebSyncEntity> tagetList = getAll();

        List<WebSyncEntity> newList = new ArrayList<WebSyncEntity>();
        for (WebSyncEntity entity : tagetList) {
            // contains() relies on equals(), so the Long app id is compared as an Integer, like the
            // list items.
            if (!allApp.contains(entity.getAppId().intValue())) {
                newList.add(entity);
            }
        }

        return newList;
    }

    public void insert(WebSyncEntity webSyncEntity){
        liteOrm.insert(webSyncEntity);
    }

    public long update(WebSyncEntity webSyncEntity){
        // Resetting the id and deleting the row with the same app id and URL identifier makes the
        // insert below add a fresh row in its place; the app's other entries stay.
        webSyncEntity.setId(0L);
        liteOrm.delete(WhereBuilder.create(WebSyncEntity.class).andEquals("APP_ID",webSyncEntity.getAppId())
                .andEquals("URL_IDENTIFY",webSyncEntity.getUrl_identify()));
        // Returns the value that LiteOrm's insert reports for the new row.
        return liteOrm.insert(webSyncEntity);
    }

    public void delete(WebSyncEntity webSyncEntity){
        liteOrm.delete(webSyncEntity);
    }

    public void deleteAll() {
         liteOrm.delete(WebSyncEntity.class);
    }

    public void insert(List<WebSyncEntity> list) {
        liteOrm.insert(list);
    }
}
