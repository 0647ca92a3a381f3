/*
 * Event carrying whether a BLE GATT write succeeded, fixed at construction.
 */
package com.api.nble.event;

public class EvInnerWriteResult {
    private boolean isGattSuccess = false;
    public EvInnerWriteResult(boolean success){
        this.isGattSuccess = success;
    }

    public boolean isGattSuccess(){
        return isGattSuccess;
    }
}
