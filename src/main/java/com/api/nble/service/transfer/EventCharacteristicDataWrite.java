/*
 * Reports whether writing one outgoing data pocket succeeded; on success BleTransfer sends its
 * next pocket.
 */
package com.api.nble.service.transfer;

public class EventCharacteristicDataWrite {
    private boolean writeSuccess;
    public EventCharacteristicDataWrite(boolean writeSuccess) {
        this.writeSuccess=writeSuccess;
    }

    public boolean isWriteSuccess() {
        return writeSuccess;
    }
}
