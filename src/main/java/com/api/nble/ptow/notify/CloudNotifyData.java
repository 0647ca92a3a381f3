/*
 * Wraps raw bytes, or a UTF-8 string, as a cloud notification. It serialises them as the marker
 * byte 3, then a short length, then the payload.
 */
package com.api.nble.ptow.notify;

import com.api.nble.util.BytesWriteHelper;

import java.io.UnsupportedEncodingException;

public class CloudNotifyData extends NotifyToWatch {


    public static final byte CLOUD_SRV_INIT = 3;

    private byte[] data;

    public CloudNotifyData(byte[] data) {
        super(CLOUD_SRV_INIT);
        this.data = data;
    }
    public CloudNotifyData(String data) {
        super(CLOUD_SRV_INIT);
        byte[] dataTotal;
        try {
            dataTotal = data.getBytes("utf-8");
            // Strings are capped at 200 encoded bytes, so a 250-byte encoding keeps only its first
            // 200. On this path the short length written later is therefore never above 200.
            if (dataTotal.length > 200){
                this.data = new byte[200];
                System.arraycopy(dataTotal,0,this.data,0,200);
            }else {
                this.data = dataTotal;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    @Override
    public byte[] getNotifyBytes() {
        BytesWriteHelper writeHepler = new BytesWriteHelper();
        writeHepler.write(init_object);
        writeHepler.write((short) data.length);
        writeHepler.write(data);
        return writeHepler.toBytes();
    }
}
