/*
 * Event carrying a scan's device address; built without one, or with an empty or null one, it
 * reports isTimeOut as true.
 */
package com.api.nble.event;

import android.text.TextUtils;

public class EvInnerScanResult {
    private String deviceAddress = "";

    public EvInnerScanResult() {

    }

    public EvInnerScanResult(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public boolean isTimeOut() {
        return TextUtils.isEmpty(deviceAddress);
    }


    public String getDeviceAddress() {
        return deviceAddress;
    }
}
