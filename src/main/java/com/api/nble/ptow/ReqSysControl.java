/*
 * Sends a watch control command whose payload is the caller's byte array exactly as given, at
 * default priority 6.
 */
package com.api.nble.ptow;

import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.wtop.RspStatusEntity;

/**
 * 控制手表接口
 */
public class ReqSysControl extends BasePtoWEntity {

    private byte[] data;

    public ReqSysControl(byte[] data, IResponse<RspStatusEntity> iResponse) {
        super(CmdContant.SYS_CMD_CONTROL, CmdContant.SYS_CMD_CONTROL_ACK, iResponse);
        this.data = data;
    }

    @Override
    protected byte[] getNextPocker() {
        // Returns the same array on every call, so a null array gives a null packet.
        return data;
    }
}
