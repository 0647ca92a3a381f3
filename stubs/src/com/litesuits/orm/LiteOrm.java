/*
 * Stand-in for LiteOrm (com.litesuits.orm, not served by any registry): a small ORM on
 * android.database.sqlite with the calls the app's DAOs make.
 *
 * A bean class is stored in the table named by its @Table (else its simple name). Every instance field
 * of the class and of its superclasses is a column, named by its @Column (else the field name), except
 * static, transient, final and synthetic fields and fields of other types than int, long, short, byte,
 * boolean (and their wrappers), float, double (and wrappers), String and byte[]. The field carrying
 * @PrimaryKey, wherever it is in the class hierarchy, identifies a row; a class may have none, and then
 * update(Object) changes nothing and delete(Object) deletes the rows equal to the bean in every column.
 * The table is created (CREATE TABLE IF NOT EXISTS) on the first use of a class, and columns it lacks
 * are added, so two classes may share one table. All values are bound as SQL arguments.
 */
package com.litesuits.orm;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.enums.AssignType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LiteOrm {

    private static final String TAG = "LiteOrm";

    private final SQLiteDatabase db;
    private final Map<Class<?>, EntityTable> tables = new HashMap<>();

    private LiteOrm(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Opens (or creates) the database file dbName in the app's database folder.
     */
    public static LiteOrm newSingleInstance(Context context, String dbName) {
        return new LiteOrm(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    // ---------------------------------------------------------------- query

    public <T> ArrayList<T> query(Class<T> claxx) {
        return query(new QueryBuilder<T>(claxx));
    }

    public <T> ArrayList<T> query(QueryBuilder<T> builder) {
        EntityTable table = table(builder.getQueryClass());
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < table.columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(WhereBuilder.quote(table.columns.get(i)));
        }
        sql.append(" FROM ").append(WhereBuilder.quote(table.name));
        if (builder.getWhere().length() > 0) {
            sql.append(" WHERE ").append(builder.getWhere());
        }
        if (builder.getOrderBy().length() > 0) {
            sql.append(" ORDER BY ").append(builder.getOrderBy());
        }
        final Object[] args = builder.getArgs();
        Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String editTable,
                                    SQLiteQuery query) {
                bindAll(query, args);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql.toString(), null, null);
        ArrayList<T> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                list.add(builder.getQueryClass().cast(table.read(cursor)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // ---------------------------------------------------------------- insert / save / update

    /**
     * Adds a row. An auto-increment key that is 0 or null is given by the database and set on the
     * bean; a key already set is inserted as it is, and an insert that breaks a constraint (a key
     * already stored) adds nothing and returns -1.
     *
     * @return the new row id, or -1
     */
    public long insert(Object entity) {
        return write(entity, "INSERT");
    }

    /**
     * @return the number of rows added
     */
    public int insert(Collection<?> entities) {
        return writeAll(entities, "INSERT");
    }

    /**
     * Inserts the bean, or replaces the stored row with the same primary key. A bean without a key
     * (or with an auto-increment key still 0) is simply inserted.
     *
     * @return the row id, or -1
     */
    public long save(Object entity) {
        return write(entity, "INSERT OR REPLACE");
    }

    /**
     * @return the number of rows inserted or replaced
     */
    public int save(Collection<?> entities) {
        return writeAll(entities, "INSERT OR REPLACE");
    }

    /**
     * Writes every column of the bean into the row with its primary key.
     *
     * @return the number of rows changed: 0 when no row has that key or the class has no key
     */
    public int update(Object entity) {
        EntityTable table = table(entity.getClass());
        if (table.key == null || table.keyUnset(entity)) {
            return 0;
        }
        List<Object> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(WhereBuilder.quote(table.name)).append(" SET ");
        for (int i = 0; i < table.columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(WhereBuilder.quote(table.columns.get(i))).append("=?");
            args.add(table.value(entity, i));
        }
        sql.append(" WHERE ").append(WhereBuilder.quote(table.keyColumn())).append("=?");
        args.add(table.value(entity, table.keyIndex));
        return execute(sql.toString(), args.toArray());
    }

    public int update(Collection<?> entities) {
        return writeAll(entities, "UPDATE");
    }

    // ---------------------------------------------------------------- delete

    /**
     * Deletes the row with the bean's primary key; for a class without a key, every row equal to
     * the bean in all its columns.
     *
     * @return the number of rows deleted
     */
    public int delete(Object entity) {
        EntityTable table = table(entity.getClass());
        WhereBuilder where = WhereBuilder.create(entity.getClass());
        if (table.key != null) {
            if (table.keyUnset(entity)) {
                return 0;
            }
            where.andEquals(table.keyColumn(), table.value(entity, table.keyIndex));
        } else {
            for (int i = 0; i < table.columns.size(); i++) {
                where.andEquals(table.columns.get(i), table.value(entity, i));
            }
        }
        return delete(where);
    }

    /**
     * Deletes all rows of the class's table.
     */
    public int delete(Class<?> claxx) {
        return delete(WhereBuilder.create(claxx));
    }

    public int delete(Collection<?> entities) {
        return writeAll(entities, "DELETE");
    }

    /**
     * Deletes the rows of the builder's class that match it (all of them when it has no condition).
     */
    public int delete(WhereBuilder where) {
        EntityTable table = table(where.getTableClass());
        String sql = "DELETE FROM " + WhereBuilder.quote(table.name);
        if (where.getWhere().length() > 0) {
            sql += " WHERE " + where.getWhere();
        }
        return execute(sql, where.getArgs());
    }

    // ---------------------------------------------------------------- SQL helpers

    private long write(Object entity, String verb) {
        EntityTable table = table(entity.getClass());
        boolean skipKey = table.key != null && table.keyAuto && table.keyUnset(entity);
        List<Object> args = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < table.columns.size(); i++) {
            if (skipKey && i == table.keyIndex) {
                continue;
            }
            names.append(names.length() > 0 ? ", " : "").append(WhereBuilder.quote(table.columns.get(i)));
            marks.append(marks.length() > 0 ? ", " : "").append('?');
            args.add(table.value(entity, i));
        }
        String sql = verb + " INTO " + WhereBuilder.quote(table.name)
                + (names.length() > 0 ? " (" + names + ") VALUES (" + marks + ")" : " DEFAULT VALUES");
        SQLiteStatement statement = db.compileStatement(sql);
        long rowId;
        try {
            bindAll(statement, args.toArray());
            rowId = statement.executeInsert();
        } catch (SQLException e) {
            Log.e(TAG, verb + " failed for " + entity, e);
            return -1;
        } finally {
            statement.close();
        }
        if (skipKey && rowId != -1) {
            table.setKey(entity, rowId);
        }
        return rowId;
    }

    /**
     * Runs one verb (INSERT, INSERT OR REPLACE, UPDATE, DELETE) on each bean in one transaction.
     *
     * @return the number of rows written
     */
    private int writeAll(Collection<?> entities, String verb) {
        if (entities == null || entities.isEmpty()) {
            return 0;
        }
        int count = 0;
        db.beginTransaction();
        try {
            for (Object entity : entities) {
                if ("UPDATE".equals(verb)) {
                    count += update(entity);
                } else if ("DELETE".equals(verb)) {
                    count += delete(entity);
                } else if (write(entity, verb) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    private int execute(String sql, Object[] args) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bindAll(statement, args);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private static void bindAll(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            int index = i + 1;
            if (value == null) {
                program.bindNull(index);
            } else if (value instanceof Float || value instanceof Double) {
                program.bindDouble(index, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                program.bindLong(index, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                program.bindLong(index, ((Boolean) value) ? 1 : 0);
            } else if (value instanceof byte[]) {
                program.bindBlob(index, (byte[]) value);
            } else {
                program.bindString(index, value.toString());
            }
        }
    }

    /**
     * The table of a class, created (or given the columns it lacks) the first time the class is used.
     */
    private synchronized EntityTable table(Class<?> claxx) {
        EntityTable table = tables.get(claxx);
        if (table == null) {
            table = new EntityTable(claxx);
            createTable(table);
            tables.put(claxx, table);
        }
        return table;
    }

    private void createTable(EntityTable table) {
        if (table.columns.isEmpty()) {
            throw new IllegalArgumentException(table.type.getName() + " has no field to store");
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(WhereBuilder.quote(table.name)).append(" (");
        for (int i = 0; i < table.columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(table.definition(i, true));
        }
        db.execSQL(sql.append(')').toString());

        Set<String> existing = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + WhereBuilder.quote(table.name) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex).toLowerCase(Locale.US));
            }
        } finally {
            cursor.close();
        }
        for (int i = 0; i < table.columns.size(); i++) {
            if (!existing.contains(table.columns.get(i).toLowerCase(Locale.US))) {
                // A table made by another class sharing it: added columns cannot be a primary key.
                db.execSQL("ALTER TABLE " + WhereBuilder.quote(table.name) + " ADD COLUMN "
                        + table.definition(i, false));
            }
        }
    }

    /**
     * How one bean class maps to its table: the columns in field order (superclass fields first).
     */
    private static final class EntityTable {
        final Class<?> type;
        final String name;
        final List<String> columns = new ArrayList<>();
        final List<Field> fields = new ArrayList<>();
        Field key;
        int keyIndex = -1;
        boolean keyAuto;

        EntityTable(Class<?> type) {
            this.type = type;
            Table table = type.getAnnotation(Table.class);
            name = table != null ? table.value() : type.getSimpleName();
            List<Class<?>> hierarchy = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                hierarchy.add(0, c);
            }
            Set<String> seen = new HashSet<>();
            for (Class<?> c : hierarchy) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || Modifier.isFinal(modifiers) || field.isSynthetic()
                            || sqlType(field.getType()) == null) {
                        continue;
                    }
                    Column column = field.getAnnotation(Column.class);
                    String columnName = column != null ? column.value() : field.getName();
                    if (!seen.add(columnName.toLowerCase(Locale.US))) {
                        continue;
                    }
                    field.setAccessible(true);
                    PrimaryKey primaryKey = field.getAnnotation(PrimaryKey.class);
                    if (primaryKey != null && key == null) {
                        key = field;
                        keyIndex = fields.size();
                        keyAuto = primaryKey.value() == AssignType.AUTO_INCREMENT;
                    }
                    fields.add(field);
                    columns.add(columnName);
                }
            }
        }

        String keyColumn() {
            return columns.get(keyIndex);
        }

        String definition(int i, boolean withKey) {
            String sql = WhereBuilder.quote(columns.get(i)) + " " + sqlType(fields.get(i).getType());
            if (withKey && i == keyIndex) {
                sql += keyAuto ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY";
            }
            return sql;
        }

        /**
         * SQL column type of a field type, or null when such a field is not stored.
         */
        static String sqlType(Class<?> t) {
            if (t == int.class || t == long.class || t == short.class || t == byte.class || t == boolean.class
                    || t == Integer.class || t == Long.class || t == Short.class || t == Byte.class
                    || t == Boolean.class) {
                return "INTEGER";
            }
            if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
                return "REAL";
            }
            if (t == String.class) {
                return "TEXT";
            }
            if (t == byte[].class) {
                return "BLOB";
            }
            return null;
        }

        Object value(Object entity, int i) {
            try {
                return fields.get(i).get(entity);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * True when the key is null, or an auto-increment number still 0 (not stored yet).
         */
        boolean keyUnset(Object entity) {
            Object value = value(entity, keyIndex);
            return value == null || (keyAuto && value instanceof Number && ((Number) value).longValue() == 0);
        }

        void setKey(Object entity, long rowId) {
            Class<?> t = key.getType();
            Object value;
            if (t == int.class || t == Integer.class) {
                value = (int) rowId;
            } else if (t == short.class || t == Short.class) {
                value = (short) rowId;
            } else if (t == byte.class || t == Byte.class) {
                value = (byte) rowId;
            } else if (t == long.class || t == Long.class) {
                value = rowId;
            } else {
                return;
            }
            try {
                key.set(entity, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        Object read(Cursor cursor) {
            Object entity;
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                entity = constructor.newInstance();
                for (int i = 0; i < fields.size(); i++) {
                    Field field = fields.get(i);
                    if (cursor.isNull(i)) {
                        if (!field.getType().isPrimitive()) {
                            field.set(entity, null);
                        }
                        continue;
                    }
                    field.set(entity, columnValue(cursor, i, field.getType()));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read " + type.getName(), e);
            }
            return entity;
        }

        static Object columnValue(Cursor cursor, int i, Class<?> t) {
            if (t == int.class || t == Integer.class) {
                return cursor.getInt(i);
            } else if (t == long.class || t == Long.class) {
                return cursor.getLong(i);
            } else if (t == short.class || t == Short.class) {
                return cursor.getShort(i);
            } else if (t == byte.class || t == Byte.class) {
                return (byte) cursor.getInt(i);
            } else if (t == boolean.class || t == Boolean.class) {
                return cursor.getLong(i) != 0;
            } else if (t == float.class || t == Float.class) {
                return cursor.getFloat(i);
            } else if (t == double.class || t == Double.class) {
                return cursor.getDouble(i);
            } else if (t == String.class) {
                return cursor.getString(i);
            }
            return cursor.getBlob(i);
        }
    }
}
