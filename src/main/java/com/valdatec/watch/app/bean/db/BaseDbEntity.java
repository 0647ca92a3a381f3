package com.valdatec.watch.app.bean.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.enums.AssignType;

/**
 * Base of the stored beans: the row id that the database assigns on insert.
 */
public class BaseDbEntity {

    /**
     * Zero until the row is inserted; the database then assigns it, stored in column "_id".
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("_id")
    protected long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
