package com.valdatec.watch.app.bean.net;

/**
 * Base of the upload bodies: the account's token and the watch's device id.
 */
public class BaseUploadDataBean {

    /**
     * Sent in every upload body next to the fields a subclass adds.
     */
    protected String token;

    protected String deviceID;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }
}
