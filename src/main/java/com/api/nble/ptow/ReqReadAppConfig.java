/*
 * Asks the watch for one app's parameter data by app id, using the default priority 6. The payload
 * is a size field of 4 followed by the id.
 */
package com.api.nble.ptow;

import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.wtop.RspAppConfig;
import com.valdatec.watch.app.utils.Logger;

/**
 * 读取APP 配置数据接口
 */
public class ReqReadAppConfig extends BasePtoWEntity {

    /**
     * Declared as an int, so it goes through the same int write as the id, while
     * ReqUpdateAppConfig writes its size as a byte.
     */
    private int app_id_size = 4;
    private int app_id_value;

    public ReqReadAppConfig(int app_id_value, IResponse<RspAppConfig> iResponse) {
        super(CmdContant.SYS_CMD_FETCH_APP_PARAM, CmdContant.SYS_CMD_FETCH_APP_PARAM_ACK, iResponse);
        this.app_id_value = app_id_value;
    }

    public int getApp_id_value() {
        return app_id_value;
    }

    public void setApp_id_value(int app_id_value) {
        this.app_id_value = app_id_value;
    }

    @Override
    protected byte[] getNextPocker() {
        // An app id of 0 gives a null packet instead of a request, even though the log message
        // mentions a user.
        if (app_id_value == 0) {
            Logger.d(this.getClass().getSimpleName(), "--用户ID 或者 用户名为空--");
            return null;
        }
        BytesWriteHelper writeHelper = new BytesWriteHelper();
        writeHelper.write(app_id_size);//长度
        writeHelper.write(app_id_value);
        return writeHelper.toBytes();
    }

}
