/*
 * Answers a watch keep-alive with a six-byte packet: 1, then the Android SDK level as a byte, then
 * four zero bytes. No reply or callback is expected.
 */
package com.api.nble.ptow;

import android.os.Build;

import com.api.nble.service.CmdContant;

/**
 * Description:KEEP ALIVE回应
 */
public class RspKeepAlive extends BasePtoWEntity {

    public RspKeepAlive() {
        super(CmdContant.SYS_CMD_KEEP_ALIVE_ACK, (short) -1, null);
    }

    @Override
    protected byte[] getNextPocker() {
        byte[] rspBytes = new byte[6];
        rspBytes[0] = 1;
        // SDK_INT is narrowed to a single byte.
        rspBytes[1] = (byte) Build.VERSION.SDK_INT;
        return rspBytes;
    }
}
