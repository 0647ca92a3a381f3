/*
 * Builds a watch-info request with no response callback, whose body is a length byte of 4 followed
 * by the int app ID. The body is built only when at least one extra byte is passed, and those
 * bytes themselves are not written.
 */
package com.api.nble.ptow.watch_info;

import com.api.nble.ptow.BasePtoWEntity;
import com.api.nble.service.CmdContant;
import com.api.nble.util.BytesWriteHelper;

public class SimpleWatchInfoReq extends BasePtoWEntity {
    private BytesWriteHelper writeHelper ;

    protected SimpleWatchInfoReq(int phone_app_id_value,byte...data) {
        super(CmdContant.USER_CMD_GET_WATCH_INFO, CmdContant.USER_CMD_GET_WATCH_INFO_ACK, null);
        if(data.length > 0){
            writeHelper = new BytesWriteHelper();
            writeHelper.write((byte) 4);
            writeHelper.write(phone_app_id_value);
        }
    }

    @Override
    protected byte[] getNextPocker() {
        // Serialises the same helper contents on every call.
        return writeHelper.toBytes();
    }
}
