// Stand-in for the Baidu location SDK's BDLocationListener (the SDK is not rebuilt; see LocationClient).
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
