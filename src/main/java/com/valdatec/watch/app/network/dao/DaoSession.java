/*
 * Builds and holds one DAO per entity class over a single SQLiteDatabase. The constructor takes
 * each DAO's DaoConfig from the shared map, clones it and gives the clone its own identity scope
 * of the requested type. It then builds each DAO with its clone and this session, and registers
 * the DAO by entity class so AbstractDaoSession's generic methods can route calls to it. clear
 * empties the six identity scopes. The map must contain an entry for each of the six DAO classes,
 * because a missing entry makes get return null and the clone call throw NullPointerException.
 */
package com.valdatec.watch.app.network.dao;

import android.database.sqlite.SQLiteDatabase;

import com.valdatec.watch.app.network.entity.AlarmInfoEntity;
import com.valdatec.watch.app.network.entity.FilterMsgEntity;
import com.valdatec.watch.app.network.entity.PushMsgEntity;
import com.valdatec.watch.app.network.entity.RstUserAppInfo;
import com.valdatec.watch.app.network.entity.WatchAppInfo;
import com.valdatec.watch.app.network.entity.WebSyncEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * The configs are kept as fields so that clear can reach their identity scopes after
     * construction.
     */
    private final DaoConfig rstUserAppInfoDaoConfig;
    private final DaoConfig watchAppInfoDaoConfig;
    private final DaoConfig pushMsgEntityDaoConfig;
    private final DaoConfig filterMsgEntityDaoConfig;
    private final DaoConfig webSyncEntityDaoConfig;
    private final DaoConfig alarmInfoEntityDaoConfig;

    private final RstUserAppInfoDao rstUserAppInfoDao;
    private final WatchAppInfoDao watchAppInfoDao;
    private final PushMsgEntityDao pushMsgEntityDao;
    private final FilterMsgEntityDao filterMsgEntityDao;
    private final WebSyncEntityDao webSyncEntityDao;
    private final AlarmInfoEntityDao alarmInfoEntityDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set up on the next line on this session's copy, not on
        // the config shared through the map.
        rstUserAppInfoDaoConfig = daoConfigMap.get(RstUserAppInfoDao.class).clone();
        rstUserAppInfoDaoConfig.initIdentityScope(type);

        watchAppInfoDaoConfig = daoConfigMap.get(WatchAppInfoDao.class).clone();
        watchAppInfoDaoConfig.initIdentityScope(type);

        pushMsgEntityDaoConfig = daoConfigMap.get(PushMsgEntityDao.class).clone();
        pushMsgEntityDaoConfig.initIdentityScope(type);

        filterMsgEntityDaoConfig = daoConfigMap.get(FilterMsgEntityDao.class).clone();
        filterMsgEntityDaoConfig.initIdentityScope(type);

        webSyncEntityDaoConfig = daoConfigMap.get(WebSyncEntityDao.class).clone();
        webSyncEntityDaoConfig.initIdentityScope(type);

        alarmInfoEntityDaoConfig = daoConfigMap.get(AlarmInfoEntityDao.class).clone();
        alarmInfoEntityDaoConfig.initIdentityScope(type);

        // The DAOs are created only after every config has its identity scope, since each DAO is
        // built from its config.
        rstUserAppInfoDao = new RstUserAppInfoDao(rstUserAppInfoDaoConfig, this);
        watchAppInfoDao = new WatchAppInfoDao(watchAppInfoDaoConfig, this);
        pushMsgEntityDao = new PushMsgEntityDao(pushMsgEntityDaoConfig, this);
        filterMsgEntityDao = new FilterMsgEntityDao(filterMsgEntityDaoConfig, this);
        webSyncEntityDao = new WebSyncEntityDao(webSyncEntityDaoConfig, this);
        alarmInfoEntityDao = new AlarmInfoEntityDao(alarmInfoEntityDaoConfig, this);

        // Registration keys each DAO by its entity class, and that key is how the base session
        // finds the DAO for an entity.
        registerDao(RstUserAppInfo.class, rstUserAppInfoDao);
        registerDao(WatchAppInfo.class, watchAppInfoDao);
        registerDao(PushMsgEntity.class, pushMsgEntityDao);
        registerDao(FilterMsgEntity.class, filterMsgEntityDao);
        registerDao(WebSyncEntity.class, webSyncEntityDao);
        registerDao(AlarmInfoEntity.class, alarmInfoEntityDao);
    }
    
    /**
     * Drops the cached entity instances so that later loads read fresh objects from the database;
     * table rows are not touched.
     */
    public void clear() {
        rstUserAppInfoDaoConfig.getIdentityScope().clear();
        watchAppInfoDaoConfig.getIdentityScope().clear();
        pushMsgEntityDaoConfig.getIdentityScope().clear();
        filterMsgEntityDaoConfig.getIdentityScope().clear();
        webSyncEntityDaoConfig.getIdentityScope().clear();
        alarmInfoEntityDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the single instance created in the constructor.
     */
    public RstUserAppInfoDao getRstUserAppInfoDao() {
        return rstUserAppInfoDao;
    }

    public WatchAppInfoDao getWatchAppInfoDao() {
        return watchAppInfoDao;
    }

    public PushMsgEntityDao getPushMsgEntityDao() {
        return pushMsgEntityDao;
    }

    public FilterMsgEntityDao getFilterMsgEntityDao() {
        return filterMsgEntityDao;
    }

    public WebSyncEntityDao getWebSyncEntityDao() {
        return webSyncEntityDao;
    }

    public AlarmInfoEntityDao getAlarmInfoEntityDao() {
        return alarmInfoEntityDao;
    }

}
