// Stand-in for the Baidu location SDK's LocationClientOption: only keeps the settings that
// LocationClient reads. The SDK is not rebuilt.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        /** GPS plus the network provider when it is enabled. */
        Hight_Accuracy,
        /** GPS only. */
        Device_Sensors
    }

    LocationMode mode = LocationMode.Hight_Accuracy;
    String coorType = "gcj02"; // kept, not applied: fixes stay in Android's WGS-84
    boolean openGps;
    int scanSpan;
    boolean needAddress;

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Interval in ms; below 1000 the client locates once. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
