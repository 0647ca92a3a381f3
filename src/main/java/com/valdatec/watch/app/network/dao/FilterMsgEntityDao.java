/*
 * Maps FilterMsgEntity objects to the filter_msg_entity SQLite table for greenDAO's AbstractDao.
 * The table has three columns: an autoincrement FID key, PKG_NAME text and IS_OPEN integer. The
 * Property ordinals 0 to 2 fix the bind indexes in bindValues (ordinal+1) and the cursor positions
 * in readKey and readEntity (offset+ordinal). createTable must list the columns in that same
 * order. Null fields are left unbound, stored as NULL and read back as null, and the generated key
 * is copied into fid after insert.
 */
package com.valdatec.watch.app.network.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.valdatec.watch.app.network.entity.FilterMsgEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class FilterMsgEntityDao extends AbstractDao<FilterMsgEntity, Long> {

    public static final String TABLENAME = "filter_msg_entity";

    /**
     * Properties of entity FilterMsgEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key column is named FID, not _id.
         */
        public final static Property Fid = new Property(0, Long.class, "fid", true, "FID");
        public final static Property PkgName = new Property(1, String.class, "pkgName", false, "PKG_NAME");
        /**
         * Stored as an Integer, not a Boolean, so any int value is written and read back unchanged
         * with no 0/1 conversion.
         */
        public final static Property IsOpen = new Property(2, Integer.class, "isOpen", false, "IS_OPEN");
    }


    public FilterMsgEntityDao(DaoConfig config) {
        super(config);
    }
    
    public FilterMsgEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // FID is an INTEGER PRIMARY KEY, so SQLite fills it when an insert leaves it NULL.
        db.execSQL("CREATE TABLE " + constraint + "'filter_msg_entity' (" + //
                "'FID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: fid
                "'PKG_NAME' TEXT," + // 1: pkgName
                "'IS_OPEN' INTEGER);"); // 2: isOpen
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'filter_msg_entity'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, FilterMsgEntity entity) {
        // Clearing prevents a reused statement from keeping the previous entity's value for a
        // field that is null here.
        stmt.clearBindings();
 
        Long fid = entity.getFid();
        if (fid != null) {
            // A null fid stays unbound, so the insert receives a new autoincrement key.
            stmt.bindLong(1, fid);
        }
 
        String pkgName = entity.getPkgName();
        if (pkgName != null) {
            stmt.bindString(2, pkgName);
        }
 
        Integer isOpen = entity.getIsOpen();
        if (isOpen != null) {
            stmt.bindLong(3, isOpen);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, leaving the other columns unread.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FilterMsgEntity readEntity(Cursor cursor, int offset) {
        // Argument order must match FilterMsgEntity's constructor: fid, pkgName, isOpen.
        FilterMsgEntity entity = new FilterMsgEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // fid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // pkgName
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // isOpen
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FilterMsgEntity entity, int offset) {
        // Fills an existing entity in place, and NULL columns set the matching fields to null.
        entity.setFid(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPkgName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIsOpen(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(FilterMsgEntity entity, long rowId) {
        // The insert's rowId equals the FID key, so it is stored back into the entity and
        // returned.
        entity.setFid(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(FilterMsgEntity entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getFid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update and refresh loaded entities in place.
        return true;
    }
    
}
