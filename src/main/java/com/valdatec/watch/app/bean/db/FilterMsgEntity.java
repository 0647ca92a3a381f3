/*
 * Stores a package name with an open flag as a row of filter_msg_entity, keyed by its own
 * auto-increment FID rather than a base class id. The flag is inverted: OPEN_YES is 0 and OPEN_NO
 * is 1. So the int default 0 already reads as open, and isOpened and setIsOpen(boolean) apply that
 * mapping.
 */
package com.valdatec.watch.app.bean.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

/**
 * 消息过滤实体类,is_open 默认为 0.
 */
@Table("filter_msg_entity")
public class FilterMsgEntity {
    @Column("FID")
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    private long fid;

    @Column("PKG_NAME")
    private String pkgName;

    @Column("IS_OPEN")
    private int isOpen;

    public FilterMsgEntity() {
    }

    public FilterMsgEntity(long fid) {
        this.fid = fid;
    }

    public FilterMsgEntity(long fid, String pkgName,int isOpen) {
        this.fid = fid;
        this.pkgName = pkgName;
        this.isOpen = isOpen;
    }

    public static final String PKG_PHONE = "com.android.phone";
    public static final String PKG_SMS = "com.android.mms";
    public static final int OPEN_YES = 0;
    public static final int OPEN_NO = 1;

    public long getFid() {
        return fid;
    }

    /**
     * Unboxes the Long, so null throws a NullPointerException.
     */
    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public int getIsOpen() {
        return isOpen;
    }

    /**
     * Stores the raw value with no mapping, so pass OPEN_YES (0) for open; null fails on unboxing.
     */
    public void setIsOpen(Integer isOpen) {
        this.isOpen = isOpen;
    }

    public FilterMsgEntity(String pkgName, Integer isOpen) {
        this.pkgName = pkgName;
        this.isOpen = isOpen;
    }

    /**
     * Exact string match against the two constants; null returns false.
     */
    public static boolean isPhoneOrMMS(String pkgName) {
        return PKG_PHONE.equals(pkgName) || PKG_SMS.equals(pkgName);
    }

    public void setIsOpen(boolean open) {
        this.isOpen = open ? OPEN_YES: OPEN_NO;
    }

    public boolean isOpened() {
        return isOpen == OPEN_YES;
    }

    @Override
    public String toString() {
        return "FilterMsgEntity{" +
                "fid=" + fid +
                ", pkgName='" + pkgName + '\'' +
                ", isOpen=" + isOpen +
                '}';
    }
}
