/*
 * Scan result event holding a device address; an empty or null address, as from the no-argument
 * constructor, makes isTimeOut true.
 */
package com.api.nble.event;

import android.text.TextUtils;

public class EvScanResult {
    private String deviceAddress = "";

    public EvScanResult() {

    }

    public EvScanResult(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public boolean isTimeOut() {
        return TextUtils.isEmpty(deviceAddress);
    }


    public String getDeviceAddress() {
        return deviceAddress;
    }
}
