/*
 * Sends a system parameter update whose payload is the caller's byte array unchanged, at default
 * priority 6.
 */
package com.api.nble.ptow;

import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.wtop.RspStatusEntity;

public class ReqUpdateSysConfig extends BasePtoWEntity {
    private byte[] data;

    public ReqUpdateSysConfig(byte[] data, IResponse<RspStatusEntity> iResponse) {
        super(CmdContant.SYS_CMD_UPDATE_SYS_PARAM, CmdContant.SYS_CMD_UPDATE_SYS_PARAM_ACK, iResponse);
        this.data = data;
    }

    @Override
    protected byte[] getNextPocker() {
        // The same array is returned each time; null data means a null packet.
        return data;
    }
}
