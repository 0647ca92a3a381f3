/*
 * Serialises a pushed notification: marker, push type, a local-time stamp in seconds, then the
 * sender and the message text. The stamp is derived from epoch milliseconds at construction. The
 * class shares the message app id with SmsData; it differs only in its type byte and in having no
 * constructor that takes seconds.
 */
package com.api.nble.ptow.notify;

import com.api.nble.util.BytesWriteHelper;

public class SbnMsgData extends SysNotifyToWatch {
    private int time;
    private String from_value;
    private String msg_value;

    public SbnMsgData(long time) {
        super(TYPE_PUSH);
        // The conversion happens once here, so a later change of the default time zone does not
        // affect the stamp.
        this.time = getTimeIntFromLong(time);
    }

    @Override
    public byte[] getNotifyBytes() {
        BytesWriteHelper writeHepler = new BytesWriteHelper();
        writeHepler.write(init_object);
        writeHepler.write(app_type);
        writeHepler.write(time);
        writeHepler.write(from_value);
        writeHepler.write(msg_value);
        return writeHepler.toBytes();
    }

    public String getFrom_value() {
        return from_value;
    }

    public void setFrom_value(String from_value) {
        this.from_value = from_value;
    }

    public String getMsg_value() {
        return msg_value;
    }

    public void setMsg_value(String msg_value) {
        this.msg_value = msg_value;
    }

    @Override
    public int getAppId() {
        return SYS_APP_ID_MSG;
    }

}
