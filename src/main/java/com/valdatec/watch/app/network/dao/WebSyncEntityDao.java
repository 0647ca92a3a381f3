/*
 * Maps WebSyncEntity objects to rows of the web_sync_table SQLite table through greenDAO's
 * AbstractDao, keyed by a Long id. Properties gives each of the eight columns an ordinal and a
 * column name for queries. createTable and dropTable manage the schema. bindValues writes an
 * entity into a prepared statement at positions 1 to 8, which are the column ordinals plus one.
 * readKey and both readEntity overloads read the same columns back from a cursor, starting at a
 * caller-supplied offset. After an insert, updateKeyAfterInsert stores the new row id on the
 * entity.
 */
package com.valdatec.watch.app.network.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.valdatec.watch.app.network.entity.WebSyncEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "web_sync_table".
 */
public class WebSyncEntityDao extends AbstractDao<WebSyncEntity, Long> {

    /**
     * Table name used by greenDAO; createTable and dropTable repeat it as a literal instead of
     * using this constant, so a rename must change all three places.
     */
    public static final String TABLENAME = "web_sync_table";

    /**
     * Properties of entity WebSyncEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal must match the column's position in createTable and its cursor offset in
         * readEntity, and its bind index is the ordinal plus one. Id is the only property flagged
         * as primary key and maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AppId = new Property(1, Long.class, "appId", false, "APP_ID");
        public final static Property Data_type = new Property(2, Integer.class, "data_type", false, "DATA_TYPE");
        public final static Property Sync_time = new Property(3, Integer.class, "sync_time", false, "SYNC_TIME");
        public final static Property Filter_value = new Property(4, String.class, "filter_value", false, "FILTER_VALUE");
        public final static Property Url_identify = new Property(5, Integer.class, "url_identify", false, "URL_IDENTIFY");
        public final static Property Url_value = new Property(6, String.class, "url_value", false, "URL_VALUE");
        public final static Property Last_value = new Property(7, String.class, "last_value", false, "LAST_VALUE");
    }


    public WebSyncEntityDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Passes the session on to AbstractDao; the single-argument constructor above creates the DAO
     * without one.
     */
    public WebSyncEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists does nothing; with false, it
        // makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are listed in ordinal order 0 to 7; adding or reordering one means updating
        // Properties, bindValues and both readEntity methods to match.
        db.execSQL("CREATE TABLE " + constraint + "'web_sync_table' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'APP_ID' INTEGER," + // 1: appId
                "'DATA_TYPE' INTEGER," + // 2: data_type
                "'SYNC_TIME' INTEGER," + // 3: sync_time
                "'FILTER_VALUE' TEXT," + // 4: filter_value
                "'URL_IDENTIFY' INTEGER," + // 5: url_identify
                "'URL_VALUE' TEXT," + // 6: url_value
                "'LAST_VALUE' TEXT);"); // 7: last_value
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'web_sync_table'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, WebSyncEntity entity) {
        // The statement is reused between entities and null fields are skipped below, so without
        // clearing, a value bound for the previous entity would stay in place. A cleared parameter
        // binds as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so on insert the AUTOINCREMENT primary key assigns a
        // fresh id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long appId = entity.getAppId();
        if (appId != null) {
            stmt.bindLong(2, appId);
        }
 
        Integer data_type = entity.getData_type();
        if (data_type != null) {
            // The Integer is unboxed and widened to long, because SQLiteStatement only binds
            // integers as long.
            stmt.bindLong(3, data_type);
        }
 
        Integer sync_time = entity.getSync_time();
        if (sync_time != null) {
            stmt.bindLong(4, sync_time);
        }
 
        String filter_value = entity.getFilter_value();
        if (filter_value != null) {
            stmt.bindString(5, filter_value);
        }
 
        Integer url_identify = entity.getUrl_identify();
        if (url_identify != null) {
            stmt.bindLong(6, url_identify);
        }
 
        String url_value = entity.getUrl_value();
        if (url_value != null) {
            stmt.bindString(7, url_value);
        }
 
        String last_value = entity.getLast_value();
        if (last_value != null) {
            stmt.bindString(8, last_value);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, so a NULL _id gives a null key
        // rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WebSyncEntity readEntity(Cursor cursor, int offset) {
        // Every column is null-checked first, because Cursor.getLong, getInt and getString would
        // turn a NULL into 0 or null instead of keeping the entity's field null.
        WebSyncEntity entity = new WebSyncEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // appId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // data_type
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // sync_time
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // filter_value
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // url_identify
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // url_value
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // last_value
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WebSyncEntity entity, int offset) {
        // Refreshes an existing instance in place, using the same offsets and null handling as the
        // constructor-based overload above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAppId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setData_type(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setSync_time(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setFilter_value(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUrl_identify(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setUrl_value(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLast_value(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(WebSyncEntity entity, long rowId) {
        // Copies the SQLite row id into the entity so that later updates and deletes on this
        // object find its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(WebSyncEntity entity) {
        // A null entity gives a null key instead of a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run update calls on this table.
        return true;
    }
    
}
