/*
 * Builds a one-packet watch-info query asking about a given phone app ID. The body is built once
 * in the constructor and returned unchanged for every packet. It holds the device ID, the
 * TYPE_QUERY_APPID type byte, a length byte of 4 and the int app ID.
 */
package com.api.nble.ptow.watch_info;

import com.api.nble.ptow.BasePtoWEntity;
import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.wtop.watch_info.RspWatchAppInfo;

public class QueryAppExistReq extends BasePtoWEntity {

    private byte[] data;
    public  QueryAppExistReq(String deviceId,int phone_app_id_value, IResponse<RspWatchAppInfo> iResponse){
        super(CmdContant.USER_CMD_GET_WATCH_INFO, CmdContant.USER_CMD_GET_WATCH_INFO_ACK, iResponse);
        BytesWriteHelper writeHelper = new BytesWriteHelper();
        writeHelper.write(deviceId);
        writeHelper.write(WatchInfoReq.TYPE_QUERY_APPID);
        // Length of the value that follows: the int app ID takes 4 bytes.
        writeHelper.write((byte) 4);
        writeHelper.write(phone_app_id_value);
        data = writeHelper.toBytes();
    }

    @Override
    protected byte[] getNextPocker() {
        return data;
    }

}
