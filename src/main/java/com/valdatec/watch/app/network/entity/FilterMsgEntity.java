/*
 * Records whether message filtering is switched on for one app package, storing the switch as an
 * Integer in which 0 means open and 1 means closed. It can be built from an id, from a package
 * name and switch, or from all three. Static helpers recognise the phone and messaging system
 * packages.
 */
package com.valdatec.watch.app.network.entity;

public class FilterMsgEntity {
    public static final String PKG_PHONE = "com.android.phone";
    public static final String PKG_SMS = "com.android.mms";
    /**
     * The encoding is inverted: 0 means open, 1 means closed.
     */
    public static final int OPEN_YES = 0;
    public static final int OPEN_NO = 1;
    public FilterMsgEntity() {
    }

    /**
     * Returns true only for those two exact package names; null or any other name gives false.
     */
    public static boolean isPhoneOrMMS(String pkgName){
        return PKG_PHONE.equals(pkgName) || PKG_SMS.equals(pkgName);
    }


    public FilterMsgEntity(Long fid) {
        this.fid = fid;
    }

    public FilterMsgEntity(Long fid, String pkgName, Integer isOpen) {
        this.fid = fid;
        this.pkgName = pkgName;
        this.isOpen = isOpen;
    }

    private Long fid;

    public Long getFid() {
        return this.fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    private String pkgName;
    public String getPkgName() {
        return this.pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    private Integer isOpen;
    public Integer getIsOpen() {
        return this.isOpen;
    }

    public void setIsOpen(Integer isOpen) {
        this.isOpen = isOpen;
    }

    /**
     * Converts a boolean to the stored code: true becomes 0 (OPEN_YES) and false becomes 1
     * (OPEN_NO).
     */
    public void setIsOpen(boolean isOpen) {
        this.isOpen = !isOpen?OPEN_NO:OPEN_YES;
    }

    public FilterMsgEntity(String pkgName, Integer isOpen) {
        this.pkgName = pkgName;
        this.isOpen = isOpen;
    }


    /**
     * Unboxes isOpen for the comparison, so a null value throws NullPointerException. Any code
     * other than 0 counts as not opened.
     */
    public boolean isOpened() {
        return isOpen == OPEN_YES;
    }
}
