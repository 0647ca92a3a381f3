/*
 * Event carrying whether Bluetooth was enabled, fixed at construction.
 */
package com.api.nble.event;

public class EvBleEnable {
    private boolean isEnable = false;

    public EvBleEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public boolean isEnable() {
        return isEnable;
    }
}
