/*
 * Keeps the status byte and whatever the reader's getData returns, regardless of status.
 */
package com.api.nble.wtop;

public class RspWatchOsData extends RspStatusEntity {
    private byte[] data;

    public RspWatchOsData(byte[] data) {
        super(data);
        this.data = readHelper.getData();
    }

    public byte[] getData() {
        return data;
    }
}
