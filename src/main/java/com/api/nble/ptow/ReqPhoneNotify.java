/*
 * Sends a notification to the watch: a length byte of 4, the app id as an int, then the bytes the
 * NotifyToWatch object produces. Priority comes from the notification's runtime type.
 */
package com.api.nble.ptow;

import com.api.nble.ptow.notify.NotifyToWatch;
import com.api.nble.ptow.notify.PhoneData;
import com.api.nble.ptow.notify.ThrdNotifyData;
import com.api.nble.service.CmdContant;
import com.api.nble.service.IResponse;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.wtop.RspStatusEntity;

/**
 * Description:消息通知
 */
public class ReqPhoneNotify extends BasePtoWEntity {

    /**
     * Default app id, used for notifications that come from the system.
     */
    public final static int APPID_SYS = 0;

    private NotifyToWatch notifyToWatch;
    /**
     * Written as a byte, which fixes the single-byte width of the length field in front of the app
     * id.
     */
    private byte app_id_size = 4;
    private int appId = APPID_SYS;

    public ReqPhoneNotify(NotifyToWatch notify, int appId, IResponse<RspStatusEntity> iResponse) {
        super(CmdContant.USER_CMD_PHONE_NOTIFY, CmdContant.USER_CMD_PHONE_NOTIFY_ACK, iResponse);
        this.notifyToWatch = notify;
        this.appId = appId;
    }

    /**
     * PhoneData gives 2 and ThrdNotifyData gives 5; any other type falls back to 6. Only the
     * third-party and fallback cases count as normal priority.
     */
    @Override
    public int getPriority() {
        //来电通知优先级高于第三方通知
        if (notifyToWatch instanceof PhoneData) {
            return 2;
        } else if (notifyToWatch instanceof ThrdNotifyData) {
            return 5;
        }
        return super.getPriority();
    }

    @Override
    protected byte[] getNextPocker() {
        BytesWriteHelper bytesWriteHelper = new BytesWriteHelper();
        bytesWriteHelper.write(app_id_size);
        bytesWriteHelper.write(appId);
        // The notification object must be non-null by the time the packet is built.
        bytesWriteHelper.write(notifyToWatch.getNotifyBytes());
        return bytesWriteHelper.toBytes();
    }
}
