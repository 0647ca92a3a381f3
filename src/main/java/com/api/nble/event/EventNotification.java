/*
 * Mutable holder for one phone notification: its source, summary text, timestamp and Notification
 * object, each filled through a setter after the no-argument constructor.
 */
package com.api.nble.event;

import android.app.Notification;

public class EventNotification {

    private String pkg;
    /**
     * 信息摘要 titleText contenText
     */
    private String tickerText;
    /**
     * 信息时间戳
     */
    private long when;
    /**
     * 信息实体
     */
    private Notification notification;

    /**
     * Fields start as null or 0 until their setters run, so toString prints null for any text left
     * unset.
     */
    public EventNotification() {
    }


    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getTickerText() {
        return tickerText;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }


    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public long getWhen() {
        return when;
    }

    public void setWhen(long when) {
        this.when = when;
    }

    @Override
    public String toString() {
        // The Notification is printed through its own toString, not field by field.
        return "EventNotification{" +
                "pkg='" + pkg + '\'' +
                ", tickerText='" + tickerText + '\'' +
                ", when=" + when +
                ", notification=" + notification +
                '}';
    }
}
