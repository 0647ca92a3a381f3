/*
 * Carries an upgrade-check result: app id, numeric date, description, file reference, formatted
 * date, md5 text and integer version. These are held in plain accessors, with a toString that
 * prints every field for logging. It is Serializable with no declared serialVersionUID, so adding
 * or removing fields changes the derived one.
 */
package com.valdatec.watch.app.network.entity;

import java.io.Serializable;

public class RstCheckUpgrade implements Serializable {
    private int appId;
    private long date;
    private String desc;
    private String file;
    private String formatDate;
    private String md5;
    /**
     * As an int, version orders numerically, e.g. 12 > 9, where string comparison would put "12"
     * before "9".
     */
    private int version;

    public int getAppId() {
        return appId;
    }

    public long getDate() {
        return date;
    }

    public String getDesc() {
        return desc;
    }

    public String getFile() {
        return file;
    }

    public String getFormatDate() {
        return formatDate;
    }

    public String getMd5() {
        return md5;
    }

    public int getVersion() {
        return version;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setFormatDate(String formatDate) {
        this.formatDate = formatDate;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // String fields print quoted, and a null one prints as 'null', e.g. desc='null'; numbers
        // print bare.
        return "RstCheckUpgrade{" +
                "appId=" + appId +
                ", date=" + date +
                ", desc='" + desc + '\'' +
                ", file='" + file + '\'' +
                ", formatDate='" + formatDate + '\'' +
                ", md5='" + md5 + '\'' +
                ", version=" + version +
                '}';
    }
}
