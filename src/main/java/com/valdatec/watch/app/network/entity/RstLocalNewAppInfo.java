/*
 * Holds a locally described app release: integer code, version text, path, time and description,
 * each stored and returned as given with no checks.
 */
package com.valdatec.watch.app.network.entity;

public class RstLocalNewAppInfo {

    /**
     * Only this int field orders numerically; usAppVersion is free text, so comparing it as text
     * does not follow number order.
     */
    private int usAppCode;
    private String usAppVersion;
    private String usAppPath;//请附加上资源servles地址
    private String usAppTime;
    private String usAppDesc;

    public int getUsAppCode() {
        return usAppCode;
    }

    public void setUsAppCode(int usAppCode) {
        this.usAppCode = usAppCode;
    }

    public String getUsAppVersion() {
        return usAppVersion;
    }

    public void setUsAppVersion(String usAppVersion) {
        this.usAppVersion = usAppVersion;
    }

    public String getUsAppPath() {
        return usAppPath;
    }

    public void setUsAppPath(String usAppPath) {
        this.usAppPath = usAppPath;
    }

    public String getUsAppTime() {
        return usAppTime;
    }

    public void setUsAppTime(String usAppTime) {
        this.usAppTime = usAppTime;
    }

    public String getUsAppDesc() {
        return usAppDesc;
    }

    public void setUsAppDesc(String usAppDesc) {
        this.usAppDesc = usAppDesc;
    }
}
