/*
 * Stand-in for LiteOrm's WhereBuilder (not served by any registry): a WHERE clause for one bean class,
 * made of conditions joined by AND. Values are kept as bind arguments and never written into the SQL.
 */
package com.litesuits.orm.db.assit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class WhereBuilder {

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final Class<?> tableClass;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();

    private WhereBuilder(Class<?> tableClass) {
        this.tableClass = tableClass;
    }

    public static WhereBuilder create(Class<?> tableClass) {
        return new WhereBuilder(tableClass);
    }

    /**
     * column = value (column IS NULL for a null value).
     */
    public WhereBuilder andEquals(String column, Object value) {
        return and(column, "=?", " IS NULL", value);
    }

    /**
     * column != value (column IS NOT NULL for a null value). Rows whose column is NULL never match
     * a non-null value, as in SQL.
     */
    public WhereBuilder noEquals(String column, Object value) {
        return and(column, "!=?", " IS NOT NULL", value);
    }

    private WhereBuilder and(String column, String compare, String nullTest, Object value) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append(quote(column));
        if (value == null) {
            where.append(nullTest);
        } else {
            where.append(compare);
            args.add(value);
        }
        return this;
    }

    /**
     * The class given to create(); delete(WhereBuilder) deletes from its table.
     */
    public Class<?> getTableClass() {
        return tableClass;
    }

    /**
     * The clause without the WHERE keyword; empty when no condition was added.
     */
    public String getWhere() {
        return where.toString();
    }

    public Object[] getArgs() {
        return args.toArray();
    }

    /**
     * Quotes a table or column name for SQL; only plain names (letters, digits, underscore) are
     * accepted, since names, unlike values, cannot be bound.
     */
    public static String quote(String name) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("not a plain SQL name: " + name);
        }
        return '"' + name + '"';
    }
}
