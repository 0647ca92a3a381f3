/*
 * Stored row type for the noti_toggle_entity table; it adds no columns beyond the inherited _id.
 */
package com.valdatec.watch.app.bean.db;

import com.litesuits.orm.db.annotation.Table;

/**
 * A stored notification toggle.
 */
@Table("noti_toggle_entity")
public class NotiToggleEntity extends BaseDbEntity {

    @Override
    public String toString() {
        return "NotiToggleEntity{id=" + id + '}';
    }
}
