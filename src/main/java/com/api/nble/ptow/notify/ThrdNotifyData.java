/*
 * Forwards data from another app on the phone to the watch. It writes marker 2, the phone link id
 * string, then a short length and the payload. The string constructor encodes the payload as UTF-8
 * without the 200-byte cap that the cloud notification applies.
 */
package com.api.nble.ptow.notify;

import com.api.nble.util.BytesWriteHelper;

import java.io.UnsupportedEncodingException;

public class ThrdNotifyData extends NotifyToWatch {
    public static final byte USER_APP_INIT = 2;

    private String phone_linkId;
    private byte[] data;

    public ThrdNotifyData(String phone_linkId,byte[] data) {
        super(USER_APP_INIT);
        this.data = data;
        this.phone_linkId = phone_linkId;
    }

    public ThrdNotifyData(String phone_linkId,String data) {
        super(USER_APP_INIT);
        try {
            this.data = data.getBytes("utf-8");
            this.phone_linkId = phone_linkId;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] getNotifyBytes() {
        BytesWriteHelper writeHepler = new BytesWriteHelper();
        writeHepler.write(init_object);
        writeHepler.write(phone_linkId);
        // The length counts encoded bytes, not characters. For example, three Chinese characters
        // take 9 bytes in UTF-8, so the length written is 9.
        writeHepler.write((short) data.length);
        writeHepler.write(data);
        return writeHepler.toBytes();
    }
}
