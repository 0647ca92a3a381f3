/*
 * Builds the bind-device request: the user id as an int, then the user name string, then a single
 * zero byte, sent at priority 1.
 */
package com.api.nble.ptow;

import android.text.TextUtils;

import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.util.BtLogger;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.wtop.RspBindDevice;

/**
 * Description:绑定设备
 */
public class ReqBindDevice extends BasePtoWEntity {

    private String broadcastValue;
    private int userId;

    private String userName;

    public ReqBindDevice(int userId, String userName, IResponse<RspBindDevice> iResponse) {
        super(CmdContant.SYS_CMD_BIND_DEVICE, CmdContant.SYS_CMD_BIND_DEVICE_ACK, iResponse);
        this.userId = userId;
        this.userName = userName;
        // Logs the id and name at creation, before any packet is built.
        BtLogger.d(getClass().getSimpleName(), "uid=" + userId + " uname=" + userName);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    protected byte[] getNextPocker() {
        // Only the name is checked. A null or empty name is stored as "" so the string write below
        // always gets a non-null value.
        if (TextUtils.isEmpty(userName)) {
            BtLogger.d(this.getClass().getSimpleName(), "--用户ID 或者 用户名为空--");
            this.userName  = "";
        }
        BytesWriteHelper writeHelper = new BytesWriteHelper();
        writeHelper.write(userId);
        writeHelper.write(userName);
        // A lone zero byte always follows the name.
        writeHelper.write((byte) 0);
        return writeHelper.toBytes();
    }

    @Override
    public int getPriority() {
        return 1;
    }
}
