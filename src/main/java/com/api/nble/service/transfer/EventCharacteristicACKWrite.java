/*
 * Reports whether writing an ACK pocket succeeded; BleTransfer delivers pending received data when
 * this event arrives.
 */
package com.api.nble.service.transfer;

public class EventCharacteristicACKWrite {
    private boolean writeSuccess;

    public EventCharacteristicACKWrite(boolean writeSuccess) {
        this.writeSuccess = writeSuccess;
    }

    public boolean isWriteSuccess() {
        return writeSuccess;
    }
}
