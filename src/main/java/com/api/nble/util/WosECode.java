/*
 * Lists the numeric error codes the watch can return and turns a code into a user-facing message.
 * getHintMsg looks up a string resource named "errCode_" plus the code in decimal. When that
 * lookup finds nothing and returns identifier 0, it formats errCode_default with the code instead.
 * getHintTitle gives the shared title for these messages.
 */
package com.api.nble.util;

import android.content.Context;

import com.valdatec.watch.app.R;

public class WosECode {
    public static final int RESULT_OK = 0;
    /**
     * 错误类别1：flash_space_not_enough
     * */
    public static final int ERR_FLASH_SPACE = 0x01;
    public static final int ERR_NRF_SPACE = 0x02;
    public static final int ERR_VER_TOO_LOW = 0x03;
    public static final int ERR_SIZE_TOO_BIG = 0x04;
    public static final int ERR_BATERRY_LOW = 0x05;
    public static final int ERR_CREATE_FILE = 0x06;
    public static final int ERR_CRC = 0x07;
    public static final int ERR_APP_TYPE = 0x08;
    public static final int ERR_APP_ID = 0x09;
    public static final int ERR_ID_ZERO = 0x0A;
    public static final int ERR_WRITE_FILE = 0x0B;
    public static final int ERR_NRF_FRAGMENT = 0x0C;
    public static final int ERR_SDK_LOW = 0X0D;
    public static final int ERR_SDK_HIGH = 0X0E;
    public static final int ERR_APP_NOT_EXIST = 0X0F;
    public static final int ERR_DATA_NOT_EXIST = 0X10;
    public static final int ERR_SYNC_TIME_FAILED =0x11;
    public static final int ERR_BIND_INFO_REPLACED =0x12;
    public static String getHintMsg(Context context, int errCode) {
        // The name uses the decimal form, so ERR_WRITE_FILE (0x0B) looks for errCode_11.
        int id = context.getResources().getIdentifier("errCode_" + errCode,
                "string", context.getPackageName());
        if (id == 0) {
            return context.getString(R.string.errCode_default, errCode);
        } else {
            return context.getString(id);
        }
    }

    public static String getHintTitle(Context context) {
        return context.getString(R.string.errCode_title);
    }

}
