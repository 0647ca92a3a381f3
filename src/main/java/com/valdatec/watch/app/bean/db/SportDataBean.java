package com.valdatec.watch.app.bean.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

/**
 * One sport fragment of a day as the watch records it: its start time (seconds) and its steps.
 */
@Table("sport_data_list")
public class SportDataBean extends BaseDbEntity {

    /**
     * Seconds, as the watch reports them; there is no getter for it.
     */
    @Column("fragment_time")
    private int fragmentTime;

    @Column("steps")
    private int steps;

    /**
     * The day the fragment belongs to, stored as text.
     */
    @Column("date")
    private String date;

    /**
     * Used when rows are read back from the table.
     */
    public SportDataBean() {
    }

    public SportDataBean(int fragmentTime, int steps, String date) {
        this.fragmentTime = fragmentTime;
        this.steps = steps;
        this.date = date;
    }

    public int getSteps() {
        return steps;
    }

    public String getDate() {
        return date;
    }
}
