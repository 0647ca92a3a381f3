/*
 * Plain data holder for one advertisement entry: an id, title, background image, start and end
 * time strings, two integer timings and a click target. Each field has a getter and setter with no
 * checks. It is Serializable with no declared serialVersionUID, so the JVM derives one from the
 * class shape, and changing fields breaks reading instances serialized before.
 */
package com.valdatec.watch.app.network.entity;

import java.io.Serializable;

public class RstAdverInfo implements Serializable {
    /**
     * With Gson's default mapping, JSON keys must match these underscored field names exactly.
     */
    private long adver_id;
    private String title;
    private String bg_image;
    private String start_time;
    private String end_time;
    /**
     * When never set, the numbers stay 0 and the strings stay null.
     */
    private int skip_time;
    private int interval_time;
    private String click_url;

    public String getTitle() {
        return title;
    }

    public String getBg_image() {
        return bg_image;
    }

    public String getClick_url() {
        return click_url;
    }

    public String getEnd_time() {
        return end_time;
    }

    public int getInterval_time() {
        return interval_time;
    }

    public int getSkip_time() {
        return skip_time;
    }

    public String getStart_time() {
        return start_time;
    }

    public long getAdver_id() {
        return adver_id;
    }

    public void setAdver_id(long adver_id) {
        this.adver_id = adver_id;
    }

    public void setBg_image(String bg_image) {
        this.bg_image = bg_image;
    }

    public void setClick_url(String click_url) {
        this.click_url = click_url;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public void setInterval_time(int interval_time) {
        this.interval_time = interval_time;
    }

    public void setSkip_time(int skip_time) {
        this.skip_time = skip_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
