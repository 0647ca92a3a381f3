/*
 * Sends new parameter data for one app: a byte size of 4, the app id as an int, then the JSON
 * text. Default priority 6 applies.
 */
package com.api.nble.ptow;

import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.util.BtLogger;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.wtop.RspStatusEntity;

/**
 * 更新APP 配置数据接口
 */
public class ReqUpdateAppConfig extends BasePtoWEntity {
    private byte app_id_size = 4;
    private int app_id_value;
    private String datajsonConfig;

    public ReqUpdateAppConfig(int app_id_value, String extraJson, IResponse<RspStatusEntity> iResponse) {
        super(CmdContant.SYS_CMD_UPDATE_APP_PARAM, CmdContant.SYS_CMD_UPDATE_APP_PARAM_ACK, iResponse);
        this.app_id_value = app_id_value;
        this.datajsonConfig = extraJson;
    }

    public int getApp_id_value() {
        return app_id_value;
    }

    public void setApp_id_value(int app_id_value) {
        this.app_id_value = app_id_value;
    }

    public String getDatajsonConfig() {
        return datajsonConfig;
    }

    public void setDatajsonConfig(String datajsonConfig) {
        this.datajsonConfig = datajsonConfig;
    }

    @Override
    protected byte[] getNextPocker() {
        // An app id of 0 gives a null packet, whatever the JSON holds.
        if (app_id_value == 0) {
            BtLogger.e(this.getClass().getSimpleName(), "--用户ID 或者 用户名为空-- app_id_value=" + app_id_value + " datajsonConfig=" + datajsonConfig);
            return null;
        }
        BytesWriteHelper writeHelper = new BytesWriteHelper();
        BtLogger.i(TAG, "getNextPocker: app_id_size=" + app_id_size + " app_id_value=" + app_id_value + " datajsonConfig=" + datajsonConfig);

        writeHelper.write(app_id_size);
        writeHelper.write(app_id_value);
        // The JSON goes through writeShort, not the write(String) that ReqBindDevice uses for its
        // name.
        writeHelper.writeShort(datajsonConfig);
        return writeHelper.toBytes();
    }

}
