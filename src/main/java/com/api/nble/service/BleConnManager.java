/*
 * Keeps a link to a watch open over Bluetooth LE by scanning for it by name, or connecting
 * straight to a known MAC address, and retrying on a schedule that slows down over time. connect()
 * builds scanRunnable, which runs an 8-second scan; the scan callback stores the found address and
 * starts the schedule again, which then posts connRunnable. RetryManager.nextCheck is the one
 * place where scans and connects are scheduled, all on the main-thread Handler. It is started
 * again by disconnect events from EventBus, by Bluetooth turning on and by the screen turning on.
 * deviceAddress and beginConnectTime are static, so every instance shares them.
 */
package com.api.nble.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.service.transfer.BleControl;
import com.api.nble.util.BleScanerHelper;
import com.api.nble.util.BtLogger;

import de.greenrobot.event.EventBus;

/**
 * <p>描述：扫描并连接设备，断开后按递增的间隔重试<P/>
 * <p>
 * 1）扫描，精准扫描，时间8秒钟。
 * 2）如果扫描到设备信息，则马上进行连接。
 * 3）前25次每隔3~30秒尝试一次，
 * 4）之后30次每隔1分钟尝试一次，再往后每隔5分钟尝试一次。
 * 步骤3）和步骤4）要能够重置。
 * <P/>
 */
public class BleConnManager {

    private static final String TAG = BleConnManager.class.getSimpleName();
    private BleControl mBleControl;
    public static int CONN_MODE_ONCE = 1;
    public static int CONN_MODE_RETRY = 2;
    private Context mContext;
    private Handler mainThreadHandle;
    /**
     * Set by disConnect and cleared by connect and connectWithMacAddress; while it is true,
     * nextCheck ignores every trigger.
     */
    private boolean isUserDisconnect = false;
    /**
     * True while a BleScanerHelper scan runs; nextCheck does nothing meanwhile, and
     * getBleConnState reports STATE_SCANING.
     */
    private boolean isScaning = false;
    private RetryManager retryManager;
    /**
     * Name passed to the scanner; disConnect sets it to empty, and the STATE_ON handler checks it
     * to decide whether to drop the cached address.
     */
    private String watchDidName;

    private BleScanerHelper.IScanerResult iScanerResult = new BleScanerHelper.IScanerResult() {
        @Override
        public void onScanerBack(boolean isFind, String macAddress) {
            BtLogger.i(TAG, "onScanerBack: isFind=" + isFind + "  macAddress=" + macAddress);
            BtLogger.i(TAG, "onScanerBack ---->nextCheck()" + "---isFind=" + isFind);
            // Must be cleared before nextCheck, which returns at once while a scan is in flight.
            isScaning = false;
            if (isFind) {
                deviceAddress = macAddress;
                // A found device restarts the fast tier, and because deviceAddress is now set,
                // nextCheck posts connRunnable instead of another scan.
                retryManager.reset();
                retryManager.nextCheck();
            } else {
                // With the address still empty, the nextCheck below schedules another scan; in
                // once mode step is already 1, so nothing more happens.
                EventBus.getDefault().postSticky(new EventBleConnStateChange(EventBleConnStateChange.STATE_DISCONNECTED));
                // 没有扫描到
                retryManager.nextCheck();
            }
        }
    };

    /**
     * step counts attempts since the last reset and selects the delay tier.
     */
    class RetryManager {
        final int retryCount = 30;  // 立即连接的最大尝试
        /**
         * Steps 0 to 24 use the fast tier (25 tries), steps 25 to 54 wait one minute (30 tries),
         * and from step 55 the wait is five minutes.
         */
        final int firstOffset = retryCount - 5;  // 分界线
        final int timeOffSet_unfind = 3 * 1000;  // 未搜索到的重连时间  3
        int step = 0;

        void reset() {
            step = 0;
        }

        void nextCheck() {

            BtLogger.e(TAG, "nextCheck: isBleDisconected=" + isBleDisconected() + "  isUserDisconnect=" + isUserDisconnect+" isScaning="+isScaning);

            // Runs only when the link is down, the user has not disconnected, Bluetooth is on and
            // no scan is running.
            if (!isBleDisconected() || isUserDisconnect || !isBleEnable() ||isScaning) {
                return;
            }
            int timeDelay = 3 * 1000;
            BtLogger.i(TAG, " deviceAddress=" + deviceAddress + " beginConnectTime=" + beginConnectTime);
            if (needAutoConn) {
                if (step < firstOffset) {
                    //进行快速尝试
                    if (TextUtils.isEmpty(deviceAddress) || beginConnectTime == 0) {
                        timeDelay = timeOffSet_unfind;
                    } else {
                        // Aims to start the next attempt 30 s after the previous connect began;
                        // e.g. a connect that began 12 s ago gives 30000 - 12000 = 18000 ms.
                        timeDelay = 30 * 1000 - (int) (System.currentTimeMillis() - beginConnectTime);
                    }
                    // Clamps to 3 s when less than 3 s would remain (elapsed 40 s gives -10000, so
                    // 3000) or when the start time lies in the future.
                    if (timeDelay > 30 * 1000 || timeDelay < timeOffSet_unfind) {
                        timeDelay = timeOffSet_unfind;
                    }
                } else if (step < retryCount + 25) {
                    timeDelay = 60 * 1000; // 1分钟
                } else {
                    timeDelay = 5 * 60 * 1000; // 5分钟去尝试一次
                }
                // Incremented after the delay is picked, so the tier reflects the attempts made
                // before this one.
                step += 1;
                BtLogger.i(TAG, "nextCheck step=" + step + " timeDelay=" + timeDelay / 1000);
                BtLogger.i(TAG, " timeDelay=" + timeDelay / 1000);
                if (TextUtils.isEmpty(deviceAddress))
                    mainThreadHandle.postDelayed(scanRunnable, timeDelay);
                else {
                    BtLogger.i(TAG, "mainThreadHandle.postDelayed(connRunnable, timeDelay)");
                    mainThreadHandle.postDelayed(connRunnable, timeDelay);
                }
            } else if (step == 0) {
                BtLogger.i(TAG, "nextCheck: 仅连接一次");
                step++;
                if (TextUtils.isEmpty(deviceAddress))
                    mainThreadHandle.post(scanRunnable);
                else {
                    BtLogger.i(TAG, "post: connRunnable");
                    mainThreadHandle.post(connRunnable);
                }
            }
        }
    }

    /**
     * Null until connect(name) builds it; it reads the current watchDidName when it runs, not when
     * it is built.
     */
    private Runnable scanRunnable = null;
    private Runnable connRunnable = new Runnable() {
        @Override
        public void run() {
            BtLogger.i(TAG, "==connRunnable==beginConnectTime = " + System.currentTimeMillis());
            // Stamped before connect, so the fast-tier delay is measured from the start of this
            // attempt.
            beginConnectTime = System.currentTimeMillis();
            mBleControl.connect(deviceAddress);
        }
    };

    /**
     * Static fields are shared by all instances and outlive any one manager.
     */
    private static long beginConnectTime;

    private static String deviceAddress;
    /**
     * Picks the tiered retry schedule over a single attempt; screen-on triggers apply only when it
     * is true.
     */
    private boolean needAutoConn;

    /**
     * Registers the receiver and the EventBus subscription at once, and release() undoes both; the
     * main looper means posted runnables run on the UI thread whatever thread builds the manager.
     */
    public BleConnManager(Context mContext, BleControl mBleControl) {
        this.mBleControl = mBleControl;
        this.mContext = mContext;
        mainThreadHandle = new Handler(Looper.getMainLooper());
        retryManager = new RetryManager();
        listenerBleStateChange();
        EventBus.getDefault().register(this);
    }

    /**
     * 扫描设备并连接
     *
     * @param watchDidName 设备的吊牌ID或者直接扫描广告名
     */
    public void connect(final String watchDidName, boolean needAutoConn) {
        // Returns before any state changes, so the previous target and mode stay in place.
        if (TextUtils.isEmpty(watchDidName)) {
            BtLogger.e(TAG, "connect: watchDidName is null, 不连接");
            return;
        }
        this.needAutoConn = needAutoConn;
        isUserDisconnect = false;
        //设备变化时需要去做清空操作，以便于重新扫描，
        if (!watchDidName.equals(this.watchDidName)) {
            deviceAddress = "";
        }
        this.watchDidName = watchDidName;
        scanRunnable = new Runnable() {

            @Override
            public void run() {
                BtLogger.i(TAG, "scanRunnable: scanFor watchDidName=" + BleConnManager.this.watchDidName);
                // Skipped while a scan runs or when the reported state passes
                // afterScanAndConnecting.
                if (!isScaning && !EventBleConnStateChange.afterScanAndConnecting(getBleConnState())) {
                    //去扫描，然后去连接
                    if (TextUtils.isEmpty(deviceAddress)) {  // 未搜索到的时候才进行搜索
                        // Stores scanFor's return value, so a scan that did not start leaves
                        // nextCheck unblocked.
                        isScaning = BleScanerHelper.getInstance().scanFor(
                                BleConnManager.this.watchDidName, 8000, iScanerResult);
                        EventBus.getDefault().postSticky(new EventBleConnStateChange(EventBleConnStateChange.STATE_SCANING));
                    }

                }
            }
        };
        BtLogger.i(TAG, "connect ---->nextCheck()");
        // Restarts the schedule at the fast tier.
        retryManager.reset();
        retryManager.nextCheck();
    }

    /**
     * 通过Mac地址直接连接
     */
    public void connectWithMacAddress(String macAddress, boolean needAutoConn) {
        // Leaves watchDidName and scanRunnable unchanged, and clears isScaning without stopping a
        // running scan so the nextCheck gate passes.
        deviceAddress = macAddress;
        this.needAutoConn = needAutoConn;
        isUserDisconnect = false;
        isScaning = false;
        BtLogger.i(TAG, "connectWithMacAddress ---->nextCheck()");
        retryManager.reset();
        retryManager.nextCheck();
    }


    /**
     * Event事件回掉方法
     */
    public void onEvent(EventBleConnStateChange event) {
        // Does not reset step, so repeated drops walk down the tiers toward the five-minute wait.
        if (!EventBleConnStateChange.isRealyConnected(event.getConnState())
                && EventBleConnStateChange.isDisconnected(event.getConnState())) {  // 未连接状态
            BtLogger.i(TAG, "onEvent ---->nextCheck()");
            retryManager.nextCheck();
        }
    }

    /**
     * 真实连接 蓝牙
     */
    public boolean isBleConnected() {
        return EventBleConnStateChange.isRealyConnected(mBleControl.getConnectionState());
    }

    /**
     * 蓝牙断开
     */
    public boolean isBleDisconected() {
        return EventBleConnStateChange.isDisconnected(mBleControl.getConnectionState());
    }

    public void listenerBleStateChange() {
        // ACTION_SCREEN_ON reaches only receivers registered at runtime, so it has to be added
        // here.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mContext.registerReceiver(bleStateReceiver, filter);
    }

    public void unListenerBleStateChange() {
        // Android throws IllegalArgumentException if the receiver is not registered, so a second
        // release() throws.
        mContext.unregisterReceiver(bleStateReceiver);
    }

    private BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra is read as STATE_OFF.
                final int blueToothStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if (blueToothStatus == BluetoothAdapter.STATE_OFF) {
                    BtLogger.e(TAG, "蓝牙被关闭");
                    BleScanerHelper.getInstance().stopScan();
                    isScaning = false;
                    // Resetting here means the nextCheck on STATE_ON starts again from the fast
                    // tier.
                    retryManager.reset();
                    mBleControl.terminateConnection();
                } else if (blueToothStatus == BluetoothAdapter.STATE_ON) {
                    // Forces a fresh scan once Bluetooth comes back on, since the cached address
                    // may be stale. Without a name to scan for (connected only by address), the
                    // address is kept, so the retries connect to it.
                    if (!TextUtils.isEmpty(watchDidName)) {
                        deviceAddress = "";
                    }
                    BtLogger.i(TAG, "蓝牙被打开" + Thread.currentThread());
                    BtLogger.i(TAG, "BroadcastReceiver--BluetoothAdapter.STATE_ON ---->nextCheck()");
                    retryManager.nextCheck();
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                BtLogger.i(TAG, "onReceive: ACTION_SCREEN_ON");
                // Only auto mode reacts; resetting step means waking the phone retries within
                // seconds instead of waiting one or five minutes.
                if (needAutoConn) {
                    retryManager.reset();
                    BtLogger.i(TAG, "BroadcastReceiver--Intent.ACTION_SCREEN_ON ---->nextCheck()");
                    retryManager.nextCheck();
                }
            }
        }
    };

    public void release() {
        // The receiver and EventBus are unregistered before the queue is emptied, so no trigger
        // can post new work after it.
        unListenerBleStateChange();
        EventBus.getDefault().unregister(this);
        // a connect or scan still posted would start again after the release
        mainThreadHandle.removeCallbacksAndMessages(null);
        mBleControl.terminateConnection();
    }

    /**
     * 获取当前连接状态，扫描中返回-1
     */
    public int getBleConnState() {
        // A running scan hides the link state from callers.
        return isScaning ? EventBleConnStateChange.STATE_SCANING : mBleControl.getConnectionState();
    }

    /**
     * 蓝牙开关是否开启
     */
    public boolean isBleEnable() {
        return mBleControl.isBleEnable();
    }

    /**
     * 主动断开连接
     */
    public void disConnect() {
        BtLogger.d(TAG, "disConnect 主动断开");
        isScaning = false;
        watchDidName = "";
        deviceAddress = "";
        BleScanerHelper.getInstance().stopScan();
        retryManager.reset();
        // a retry already posted would connect to the address just cleared
        mainThreadHandle.removeCallbacksAndMessages(null);
        needAutoConn = false;
        // Set before terminateConnection, so a disconnect that follows is ignored by nextCheck.
        isUserDisconnect = true;
        mBleControl.terminateConnection();
    }

    /**
     * 清除deviceAddress
     * 这样的作用就是触发重新扫描连接
     */
    public static void cleanDeviceAddress() {
        // Static, so any caller can force the next scheduled attempt to scan instead of connecting
        // to the cached address.
        deviceAddress = "";
    }
}
