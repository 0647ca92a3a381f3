package com.valdatec.watch.app.qqhealth;

/**
 * The QQ login result, parsed by Gson from the JSON that Tencent.login hands to its listener,
 * e.g. {"ret":0,"openid":"...","access_token":"...","expires_in":7776000,"msg":""}.
 * The field names match the JSON keys; other keys are ignored.
 */
public class QQLoginBean {

    /**
     * 0 on success.
     */
    private int ret;
    private String openid;
    private String access_token;
    /**
     * Lifetime of the token in seconds.
     */
    private long expires_in;

    public int getRet() {
        return ret;
    }

    public String getOpenid() {
        return openid;
    }

    public String getAccess_token() {
        return access_token;
    }

    /**
     * Seconds; the 7776000 of the example is 90 days (7776000 / 86400).
     */
    public long getExpires_in() {
        return expires_in;
    }
}
