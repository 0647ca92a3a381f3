/*
 * Stand-in for LiteOrm's AssignType (not served by any registry): who gives a primary key its value.
 * AUTO_INCREMENT: the database, when the field is 0 or null on insert (a value already set is kept).
 * BY_MYSELF: the bean itself, always.
 */
package com.litesuits.orm.db.enums;

public enum AssignType {
    AUTO_INCREMENT,
    BY_MYSELF
}
