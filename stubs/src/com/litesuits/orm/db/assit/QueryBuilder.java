/*
 * Stand-in for LiteOrm's QueryBuilder (not served by any registry): which rows of one bean class to
 * read, and in which order. The where* conditions are written in call order; whereAppendAnd() and
 * whereAppendOr() put AND / OR between two of them (AND when none was given), so SQL precedence
 * applies: a OR b AND c reads as a OR (b AND c). Values are bind arguments, never part of the SQL.
 */
package com.litesuits.orm.db.assit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryBuilder<T> {

    private final Class<T> queryClass;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();
    private final StringBuilder orderBy = new StringBuilder();
    private String connector;

    public QueryBuilder(Class<T> queryClass) {
        this.queryClass = queryClass;
    }

    /**
     * Replaces the conditions given so far by the builder's. Its class is not looked at: rows are
     * always read from this query's class.
     */
    public QueryBuilder<T> where(WhereBuilder builder) {
        where.setLength(0);
        args.clear();
        connector = null;
        if (builder != null) {
            where.append(builder.getWhere());
            args.addAll(Arrays.asList(builder.getArgs()));
        }
        return this;
    }

    public QueryBuilder<T> whereEquals(String column, Object value) {
        return condition(column, value == null ? " IS NULL" : "=?", value);
    }

    public QueryBuilder<T> whereGreaterThan(String column, Object value) {
        return condition(column, ">?", value);
    }

    public QueryBuilder<T> whereLessThan(String column, Object value) {
        return condition(column, "<?", value);
    }

    public QueryBuilder<T> whereAppendAnd() {
        return join(" AND ");
    }

    public QueryBuilder<T> whereAppendOr() {
        return join(" OR ");
    }

    public QueryBuilder<T> appendOrderAscBy(String column) {
        if (orderBy.length() > 0) {
            orderBy.append(", ");
        }
        orderBy.append(WhereBuilder.quote(column)).append(" ASC");
        return this;
    }

    private QueryBuilder<T> condition(String column, String compare, Object value) {
        if (where.length() > 0) {
            where.append(connector != null ? connector : " AND ");
        }
        connector = null;
        where.append(WhereBuilder.quote(column)).append(compare);
        if (compare.indexOf('?') >= 0) {
            args.add(value);
        }
        return this;
    }

    private QueryBuilder<T> join(String sqlConnector) {
        // Held until the next condition, so a trailing AND/OR never reaches the SQL.
        if (where.length() > 0) {
            connector = sqlConnector;
        }
        return this;
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    /**
     * The clause without the WHERE keyword; empty when there is no condition (all rows).
     */
    public String getWhere() {
        return where.toString();
    }

    public Object[] getArgs() {
        return args.toArray();
    }

    /**
     * The ORDER BY list without the keywords; empty when no order was asked for.
     */
    public String getOrderBy() {
        return orderBy.toString();
    }
}
