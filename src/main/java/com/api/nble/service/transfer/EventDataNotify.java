/*
 * Carries the raw bytes of one incoming notification for BleTransfer to reassemble.
 */
package com.api.nble.service.transfer;

public class EventDataNotify {
    private byte[] data;

    public EventDataNotify(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
