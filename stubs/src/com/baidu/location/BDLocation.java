// Stand-in for the Baidu location SDK's BDLocation: a fix from Android's LocationManager in
// Baidu's shape. The SDK is not rebuilt; there is no address lookup, so getAddrStr() is null.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    /** No fix could be had (no provider, no permission, no last known fix). */
    static final int TypeCriteriaException = 62;

    private double latitude;
    private double longitude;
    private double altitude;
    private float radius;
    private int satelliteNumber;
    private int locType = TypeCriteriaException;
    private String networkLocationType;

    BDLocation() {
    }

    BDLocation(Location location) {
        // Coordinates stay in Android's WGS84; the SDK converts fixes to the coordinate type set
        // in its option, but this stub does not.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        radius = location.getAccuracy();
        if (location.getExtras() != null) {
            satelliteNumber = location.getExtras().getInt("satellites", 0);
        }
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            locType = TypeGpsLocation;
        } else {
            locType = TypeNetWorkLocation;
            networkLocationType = location.getProvider();
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public int getLocType() {
        return locType;
    }

    /** The Android provider that gave a network fix, null for GPS fixes. */
    public String getNetworkLocationType() {
        return networkLocationType;
    }

    public String getAddrStr() {
        return null;
    }

    @Override
    public String toString() {
        return "BDLocation{type=" + locType + ", lat=" + latitude + ", lon=" + longitude
                + ", alt=" + altitude + ", radius=" + radius + ", satellites=" + satelliteNumber + "}";
    }
}
