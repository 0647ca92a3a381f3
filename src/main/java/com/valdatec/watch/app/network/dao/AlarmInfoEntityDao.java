/*
 * Maps AlarmInfoEntity objects to rows of the alarm_info_table SQLite table for greenDAO's
 * AbstractDao. Each Property's ordinal is the contract shared by createTable's column order,
 * bindValues' 1-based bind indexes (ordinal+1) and readEntity's cursor positions (offset+ordinal).
 * Adding or reordering a column therefore means changing all of these together. Booleans are
 * stored as INTEGER 0/1 and the weekday byte as INTEGER. A null field is left unbound, written as
 * NULL and read back as null. The id is the autoincrement key and is written back into the entity
 * after insert.
 */
package com.valdatec.watch.app.network.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.valdatec.watch.app.network.entity.AlarmInfoEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class AlarmInfoEntityDao extends AbstractDao<AlarmInfoEntity, Long> {

    /**
     * Must match the table name written literally in createTable and dropTable.
     */
    public static final String TABLENAME = "alarm_info_table";

    /**
     * Properties of entity AlarmInfoEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only primary-key property, marked by true; its column is _id rather than ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Is_open = new Property(1, Boolean.class, "is_open", false, "IS_OPEN");
        public final static Property Is_repeat = new Property(2, Boolean.class, "is_repeat", false, "IS_REPEAT");
        public final static Property Time_hour = new Property(3, Integer.class, "time_hour", false, "TIME_HOUR");
        public final static Property Time_second = new Property(4, Integer.class, "time_second", false, "TIME_SECOND");
        public final static Property Start_time = new Property(5, Long.class, "start_time", false, "START_TIME");
        public final static Property Repeat_wday = new Property(6, Byte.class, "repeat_wday", false, "REPEAT_WDAY");
        public final static Property Source = new Property(7, String.class, "source", false, "SOURCE");
        public final static Property Context = new Property(8, String.class, "context", false, "CONTEXT");
    }


    public AlarmInfoEntityDao(DaoConfig config) {
        super(config);
    }
    
    public AlarmInfoEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creation can run against a database that already has the table
        // without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'alarm_info_table' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'IS_OPEN' INTEGER," + // 1: is_open
                "'IS_REPEAT' INTEGER," + // 2: is_repeat
                "'TIME_HOUR' INTEGER," + // 3: time_hour
                "'TIME_SECOND' INTEGER," + // 4: time_second
                "'START_TIME' INTEGER," + // 5: start_time
                "'REPEAT_WDAY' INTEGER," + // 6: repeat_wday
                "'SOURCE' TEXT," + // 7: source
                "'CONTEXT' TEXT);"); // 8: context
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'alarm_info_table'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AlarmInfoEntity entity) {
        // The statement is reused across entities, and null fields are simply skipped below.
        // Without clearing, a null field would be written with the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id stays unbound, so SQLite's AUTOINCREMENT assigns a fresh key that
            // updateKeyAfterInsert then copies back.
            stmt.bindLong(1, id);
        }
 
        Boolean is_open = entity.getIs_open();
        if (is_open != null) {
            // true is stored as 1 and false as 0; readEntity turns any non-zero value back into
            // true.
            stmt.bindLong(2, is_open ? 1L: 0L);
        }
 
        Boolean is_repeat = entity.getIs_repeat();
        if (is_repeat != null) {
            stmt.bindLong(3, is_repeat ? 1L: 0L);
        }
 
        Integer time_hour = entity.getTime_hour();
        if (time_hour != null) {
            stmt.bindLong(4, time_hour);
        }
 
        Integer time_second = entity.getTime_second();
        if (time_second != null) {
            stmt.bindLong(5, time_second);
        }
 
        Long start_time = entity.getStart_time();
        if (start_time != null) {
            stmt.bindLong(6, start_time);
        }
 
        Byte repeat_wday = entity.getRepeat_wday();
        if (repeat_wday != null) {
            // The Byte is widened with its sign, so -1 is stored as -1 rather than 255.
            stmt.bindLong(7, repeat_wday);
        }
 
        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(8, source);
        }
 
        String context = entity.getContext();
        if (context != null) {
            stmt.bindString(9, context);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is always the first column of the row, starting at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AlarmInfoEntity readEntity(Cursor cursor, int offset) {
        // Argument order must match AlarmInfoEntity's constructor. repeat_wday is read as a short
        // and cast to byte, so a stored 255 comes back as -1 and a stored -1 round-trips
        // unchanged.
        AlarmInfoEntity entity = new AlarmInfoEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // is_open
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // is_repeat
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // time_hour
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // time_second
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // start_time
            cursor.isNull(offset + 6) ? null : (byte) cursor.getShort(offset + 6), // repeat_wday
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // source
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // context
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AlarmInfoEntity entity, int offset) {
        // Overwrites every field of an existing entity, including setting fields to null when
        // their columns are NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIs_open(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setIs_repeat(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setTime_hour(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setTime_second(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStart_time(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setRepeat_wday(cursor.isNull(offset + 6) ? null : (byte) cursor.getShort(offset + 6));
        entity.setSource(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setContext(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AlarmInfoEntity entity, long rowId) {
        // rowId comes from the insert; because _id is an INTEGER PRIMARY KEY, it equals the new
        // key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AlarmInfoEntity entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update and refresh already-loaded entities in place.
        return true;
    }
    
}
