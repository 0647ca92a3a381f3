/*
 * Serialises a text message in the same field order as the push notification but with the SMS type
 * byte: marker, type, stamp in seconds, sender, body.
 */
package com.api.nble.ptow.notify;

import com.api.nble.util.BytesWriteHelper;

public class SmsData extends SysNotifyToWatch {
    private int time;
    private String from_value;
    private String msg_value;

    /**
     * Takes a stamp already in seconds and stores it unchanged. The long constructor, by contrast,
     * shifts milliseconds to local time.
     */
    public SmsData(int time) {
        super(TYPE_SMS);
        this.time = time;
    }

    public SmsData(long time) {
        super(TYPE_SMS);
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
