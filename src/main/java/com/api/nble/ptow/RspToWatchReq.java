/*
 * Answers a request from the watch with a single status byte, at priority 0. No reply comes back
 * to clear hasNext, so building the packet clears it.
 */
package com.api.nble.ptow;

import com.api.nble.service.CmdContant;
import com.api.nble.util.BytesWriteHelper;

/**
 * Description: 对手表请求的应答
 * 注：此请求没有对应的应答，所以rsp_cmd置为-1
 */
public class RspToWatchReq extends BasePtoWEntity {

    private byte status;

    public RspToWatchReq(byte status) {
        super(CmdContant.USER_CMD_WATCH_REQUEST_ACK, (short) -1, null);
        this.status = status;
    }

    @Override
    protected byte[] getNextPocker() {
        // Cleared here so that nextPocker yields this packet once and null on later calls.
        this.hasNext = false;
        BytesWriteHelper writeHelper = new BytesWriteHelper();
        writeHelper.write(status);
        return writeHelper.toBytes();
    }

    @Override
    public int getPriority() {
        return 0;
    }
}
