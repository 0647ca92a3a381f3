/*
 * Sends arbitrary bytes as a system notification of the custom type. It writes the marker, the
 * type, a one-byte length and then the payload.
 */
package com.api.nble.ptow.notify;

import com.api.nble.util.BytesWriteHelper;

public class SysCustomData extends SysNotifyToWatch {

    private byte[] customData;

    public SysCustomData(byte[] customData) {
        super(TYPE_CUSTOM);
        this.customData = customData;
    }

    @Override
    public byte[] getNotifyBytes() {
        BytesWriteHelper writeHepler = new BytesWriteHelper();
        writeHepler.write(init_object);
        writeHepler.write(app_type);
        // The length is narrowed to a byte, so a 300-byte payload is announced as 44.
        writeHepler.write((byte) customData.length);
        writeHepler.write(customData);
        return writeHepler.toBytes();
    }
}
