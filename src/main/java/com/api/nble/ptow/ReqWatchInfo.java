/*
 * Requests watch information with an empty payload. The reply is handled by the base class, which
 * builds it as the type the callback reports.
 */
package com.api.nble.ptow;

import com.api.nble.ptow.watch_info.RspSportWatchInfo;
import com.api.nble.ptow.watch_info.WatchInfoReq;
import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;

public class ReqWatchInfo extends BasePtoWEntity {

    private WatchInfoReq watchInfoReq;

    public ReqWatchInfo(WatchInfoReq watchInfoReq, IResponse<RspSportWatchInfo> iResponse) {
        super(CmdContant.USER_CMD_GET_WATCH_INFO, CmdContant.USER_CMD_GET_WATCH_INFO_ACK, iResponse);
        this.watchInfoReq = watchInfoReq;
    }

    @Override
    public void onResponse(byte[] data) {

        // Only delegates, so reply handling and clearing hasNext are the base behaviour.
        super.onResponse(data);
    }


    @Override
    protected byte[] getNextPocker() {
        // Always an empty array, never null.
        return new byte[0];
    }
}
