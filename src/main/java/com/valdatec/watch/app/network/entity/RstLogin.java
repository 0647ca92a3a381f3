/*
 * Login answer fields, read through getters; uname alone also has a setter, so callers can replace
 * the name after the answer is parsed.
 */
package com.valdatec.watch.app.network.entity;

/**
 * The account a login answers with.
 */
public class RstLogin {

    private String token;
    private String did;
    private int uid;
    private String uname;

    public String getToken() {
        return token;
    }

    public String getDid() {
        return did;
    }

    public int getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }
}
