/*
 * Server result codes, each paired during enum initialisation with a string resource named "nc_"
 * plus the code, so NC_TOKEN_INVALID loads nc_10004.
 */
package com.valdatec.watch.app.network;

import com.valdatec.watch.app.application.MaibuWatchApplication;

public enum  NetCode {

    NC_SUCCESS(0),

    NC_UNRIGEST(10001),
    NC_LOGIN_PW_ERROR(10002),
    NC_RIGEST_BY_OTHER(10003),
    /**
     * FromRequest compares each reply's code against this value to detect an expired login.
     */
    NC_TOKEN_INVALID(10004),
    NC_UNBIND_DEVICE(10005),

    NC_FAILED_SEND_LOGIN_CODE(10100),

    NC_ERROR_LOGIN_CODE(10101),

    NC_FAILD_RANDOM_CODE(10102),

    NC_UNFIND_DEVICE(11001),
    NC_UNFIND_NEW_VERSION(11002),

    NC_UNFIND_APP(12001),
    ;

    private int code;
    private String msg;

    /**
     * Runs once per constant on first use of the enum and needs the application context; a missing
     * resource makes getIdentifier return 0, getString then throws, and initialisation of the enum
     * fails.
     */
    NetCode(int code){
        this.code = code;
        this.msg = MaibuWatchApplication.getContext().getString(
                MaibuWatchApplication.getContext().getResources().getIdentifier("nc_"+code,"string",MaibuWatchApplication.getContext().getPackageName()));
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
