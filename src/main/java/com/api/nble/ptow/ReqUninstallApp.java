/*
 * Asks the watch to remove one or more apps at priority 4. The packet is a count byte, then a
 * length byte of 4 and the int id for each app.
 */
package com.api.nble.ptow;

import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.wtop.RspStatusEntity;

public class ReqUninstallApp extends BasePtoWEntity {

    private int[] appIds;

    public ReqUninstallApp(IResponse<RspStatusEntity> iResponse, int... appIds) {
        super(CmdContant.SYS_CMD_UNINSTALL_APP, CmdContant.SYS_CMD_UNINSTALL_APP_ACK, iResponse);
        this.appIds = appIds;
    }

    @Override
    protected byte[] getNextPocker() {
        BytesWriteHelper bytesWriteHelper = new BytesWriteHelper();
        // The count is narrowed to a byte, so 256 ids would write 0. With no ids, the packet is
        // the single count byte 0.
        bytesWriteHelper.write((byte) appIds.length);
        for (int appId : appIds) {
            bytesWriteHelper.write((byte) 4);
            bytesWriteHelper.write(appId);
        }
        return bytesWriteHelper.toBytes();
    }

    @Override
    public int getPriority() {
        return 4;
    }
}
