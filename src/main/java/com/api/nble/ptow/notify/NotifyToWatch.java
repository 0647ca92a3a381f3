/*
 * Base of all watch messages. It holds the leading marker byte, which is fixed at construction,
 * and a helper that turns epoch milliseconds into local seconds; each subclass produces the full
 * byte layout.
 */
package com.api.nble.ptow.notify;

import java.util.TimeZone;

public  abstract  class NotifyToWatch {
    protected byte init_object; // 标志符号

    public static final int MAX_STRINGMSG_SIZE = 70; // 短信最大长度

    public NotifyToWatch(byte init_object) {
        this.init_object = init_object;
    }

    public abstract byte[] getNotifyBytes();

    protected int getTimeIntFromLong(long time){
        TimeZone tz = TimeZone.getDefault();
        // Adds the default zone's raw offset before dividing by 1000. For example, 1000 ms in a
        // zone one hour ahead gives (1000 + 3600000) / 1000 = 3601.
        return (int)((time+tz.getRawOffset())/1000);
    }
}
