/*
 * Asks the watch for its app list with an empty payload. The reply is built as the type the
 * callback reports.
 */
package com.api.nble.ptow;

import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.wtop.RspGetAppList;

/**
 * 获取手表app列表
 */
public class ReqGetAppList extends BasePtoWEntity {

    public ReqGetAppList(IResponse<RspGetAppList> iResponse) {
        super(CmdContant.SYS_CMD_GET_APP_LIST, CmdContant.SYS_CMD_GET_APP_LIST_ACK, iResponse);
    }

    @Override
    protected byte[] getNextPocker() {
        // Nothing is written, so the packet is an empty array rather than null.
        BytesWriteHelper bytesWriteHelper = new BytesWriteHelper();
        // 没有数据,直接返回
        return bytesWriteHelper.toBytes();
    }
}
