// Stand-in for the Baidu location SDK's LocationClient (the SDK is not rebuilt): it hands on the
// fixes of Android's LocationManager as BDLocation. With a scan span of 1000 ms or more it asks
// for updates on GPS (and on the network provider in Hight_Accuracy mode when that is enabled) on
// the main looper, the span being the minimum time; below 1000 ms it answers once with the last
// known fix. When no provider can be used it answers once with locType 62 (no fix).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String TAG = "LocationClient(stand-in)";

    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> abstractListeners = new ArrayList<BDAbstractLocationListener>();
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each fix reaches the listeners in Android's WGS-84 coordinates with no address, so
            // setCoorType and setIsNeedAddress change nothing here, unlike the Baidu SDK, which
            // converts fixes to the coordinate type that was set and fills getAddrStr() when an
            // address is asked for.
            deliver(new BDLocation(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        abstractListeners.add(listener);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        List<String> providers = new ArrayList<String>();
        if (option.openGps || option.mode == LocationClientOption.LocationMode.Device_Sensors) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (option.mode == LocationClientOption.LocationMode.Hight_Accuracy && manager != null
                && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (option.scanSpan < 1000) {
            postOnce(lastKnown(providers));
            return;
        }
        int requested = 0;
        for (String provider : providers) {
            try {
                if (manager != null && manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, option.scanSpan, 0f, systemListener,
                            Looper.getMainLooper());
                    requested++;
                }
            } catch (SecurityException e) {
                Log.w(TAG, "no permission for " + provider + ": " + e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "no provider " + provider + ": " + e.getMessage());
            }
        }
        Log.i(TAG, "start: span=" + option.scanSpan + " providers=" + providers + " requested=" + requested);
        if (requested == 0) {
            postOnce(new BDLocation());
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        if (manager != null) {
            manager.removeUpdates(systemListener);
        }
    }

    private BDLocation lastKnown(List<String> providers) {
        Location best = null;
        for (String provider : providers) {
            try {
                Location location = manager == null ? null : manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                Log.w(TAG, "no permission for " + provider + ": " + e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "no provider " + provider + ": " + e.getMessage());
            }
        }
        return best == null ? new BDLocation() : new BDLocation(best);
    }

    private void postOnce(final BDLocation location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliver(location);
            }
        });
    }

    private void deliver(BDLocation location) {
        for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(abstractListeners)) {
            if (started) {
                listener.onReceiveLocation(location);
            }
        }
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            if (started) {
                listener.onReceiveLocation(location);
            }
        }
    }
}
