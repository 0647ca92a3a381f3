/*
 * Asks the watch to unbind a user. The payload is the user id as an int, and the default priority
 * 6 applies.
 */
package com.api.nble.ptow;

import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.util.BtLogger;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.wtop.RspStatusEntity;

/**
 * Description: 解绑设备
 */
public class ReqUnBindDevice extends BasePtoWEntity {

    private int userId;

    public ReqUnBindDevice(int userId, IResponse<RspStatusEntity> iResponse) {
        super(CmdContant.SYS_CMD_BIND_CANCEL, CmdContant.SYS_CMD_BIND_CANCEL_ACK, iResponse);
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    protected byte[] getNextPocker() {
        // A zero or negative id gives a null packet, so no request body is built.
        if (userId <= 0) {
            BtLogger.e(this.getClass().getSimpleName(), "--用户ID 或者 用户名为空--");
            return null;
        }
        BytesWriteHelper writeHelper = new BytesWriteHelper();
        writeHelper.write(userId);
        return writeHelper.toBytes();
    }
}
