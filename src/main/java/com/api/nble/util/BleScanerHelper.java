/*
 * Finds a Bluetooth device's address by name. It checks bonded devices first and otherwise runs a
 * timed LE scan, reporting through IScanerResult. One lazily created instance holds the target
 * name, the callback and the found address, so a new scanFor replaces the previous scan's
 * callback. A result comes from the synchronous bonded check, from onLeScan on the first matching
 * advertisement, or as (false, "") from the main-thread timeout.
 */
package com.api.nble.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valdatec.watch.app.application.MaibuWatchApplication;

import java.util.Set;

public class BleScanerHelper implements BluetoothAdapter.LeScanCallback {

    private static BleScanerHelper mScanerHelper;
    private static final String TAG = "BleScanerHelper";

    private BluetoothAdapter mBleAdapter;
    private IScanerResult iScanerResult;
    private Handler timeOutHandle;
    private String mDeviceName;
    private String macAddress="";


    public static BleScanerHelper getInstance() {
        if (mScanerHelper == null) {
            mScanerHelper = new BleScanerHelper();
        }
        return mScanerHelper;
    }

	private BleScanerHelper() {
        BluetoothManager bluetoothManager = (BluetoothManager) MaibuWatchApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBleAdapter = bluetoothManager.getAdapter();
        // Main-looper handler, so the timeout callback always runs on the main thread.
        timeOutHandle = new Handler(Looper.getMainLooper());
    }

	public boolean scanFor(String deviceName, final int timeOut, IScanerResult scanerResult) {
        BtLogger.i(TAG, "==scanFor==" + deviceName);

        if(null == mBleAdapter || !mBleAdapter.isEnabled()){
            BtLogger.e(TAG, "scanFor: 蓝牙不可用");
            // Bluetooth unavailable: no callback at all, only false.
            return false;
        }
        Set<BluetoothDevice> bondedDevices = mBleAdapter.getBondedDevices();

        for (BluetoothDevice bluetoothDevice : bondedDevices) {
            BtLogger.e(TAG, "scanFor =bluetoothDevice.getName()= " + bluetoothDevice.getName());
            if(TextUtils.isEmpty(bluetoothDevice.getName())){
                BtLogger.e(TAG, "scanFor =蓝牙设备地址为空");
                continue;
            }
            if (bluetoothDevice.getName().equals(deviceName)) {
                BtLogger.i(getClass().getSimpleName(), "scanFor: 已存在配对列表中，直接连接");
                scanerResult.onScanerBack(true,bluetoothDevice.getAddress());
                // A bonded match reports success right away and returns false, so false does not
                // mean failure. Callers tell the cases apart by whether the callback fired.
                return false;
            }
        }

        BtLogger.e(TAG, "scanFor =" + deviceName);

        iScanerResult = scanerResult;
        mDeviceName = deviceName;
        macAddress="";
        // Stops any earlier scan and removes its pending timeout before posting a new one, so only
        // one timeout is live.
        stopScan();
        //开启定时器
        timeOutHandle.postDelayed(timeOutRunnable, timeOut);
        mBleAdapter.startLeScan(this);
        return true;
    }

    //扫描超时处理
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
            BtLogger.e("timeOutRunnable", "run: iScanerResult" + iScanerResult);
            iScanerResult.onScanerBack(false, "");
        }
    };


    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
        BtLogger.i("BleScanerHelper", "onLeScan: devname="+bluetoothDevice.getName());
        // The empty-macAddress guard lets only the first match report, even if more results arrive
        // before stopLeScan takes effect. A device with a null name never matches.
        if (TextUtils.isEmpty(macAddress) && mDeviceName.equals(bluetoothDevice.getName())) {
            macAddress = bluetoothDevice.getAddress();
            stopScan();
            iScanerResult.onScanerBack(true, macAddress);
        }
    }

    public void stopScan() {
        BtLogger.i(TAG, "mBleAdapter = " + mBleAdapter);
        // With the adapter off this returns before removing the timeout, so a pending timeout
        // still fires and reports failure.
        if (mBleAdapter == null || !mBleAdapter.isEnabled()) {
            return;
        }
        mBleAdapter.stopLeScan(this);
        timeOutHandle.removeCallbacks(timeOutRunnable);
    }

    public interface IScanerResult {
        void onScanerBack(boolean finded, String macAddress);
    }



}
