/*
 * Holds one Bluetooth LE link to a peer and walks it through connect, service discovery and
 * enabling notifications before it counts as ready. connect starts the attempt, and mGattCallback
 * advances each step as its result arrives, with a 10-second timer guarding discovery. Every state
 * change goes through postState, which broadcasts an EventBleConnStateChange on the default
 * EventBus. Once ready, send and rspPocketAck write to one characteristic, and their completions
 * and incoming notifications are also posted as events. The shared instance comes from
 * getInstance, which also runs initAdapter; scan and adapter calls use the adapter directly and
 * need it set.
 */
package com.api.nble.service.transfer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.api.nble.event.EventBleConnStateChange;

import de.greenrobot.event.EventBus;

import java.util.UUID;

/**
 * 注意，手机有可能不支持蓝牙功能
 */
public class BleControl {
    private static final String TAG = BleControl.class.getSimpleName();
    private BluetoothManager bluetoothManager;
    private String deviceAddress;
    private Context mContext;

    /**
     * Counter used only to number the states below in declaration order: UNCONNECTED 0, CONNETING
     * 1, DISCORERYING 2, OPENING_NOTITY 3, CONNECTED 4.
     */
    private static int valueState = 0;
    private final static int STATE_UNCONNECTED = valueState++;
    private final static int STATE_CONNETING = valueState++;
    private final static int STATE_DISCORERYING = valueState++;
    private final static int STATE_OPENING_NOTITY = valueState++;
    private final static int STATE_CONNECTED = valueState++;

    /**
     * Internal link phase, normally changed through postState so listeners hear of it; the
     * exception path in connect's reuse branch writes it without posting.
     */
    private int mState = STATE_UNCONNECTED;
    /**
     * 超时时间
     */
    private static final int timeOut = 10000;

    /**
     * What code of the delayed message armed after discoverServices, with timeOut milliseconds as
     * its delay; onServicesDiscovered or a disconnect removes it before it fires.
     */
    private final static int MSG_TIME_OUT = 1;

    /**
     * The peer must expose this service with both the write and notify characteristics below, or
     * onServicesDiscovered drops the link.
     */
    private final UUID M_GATT_SERVICE = UUID.fromString("00008000-0000-1000-8000-00805f9b34fb");
    private final UUID M_GATTCHARACTERISTIC_WRITE = UUID.fromString("00008501-0000-1000-8000-00805f9b34fb");
    private final UUID M_GATTCHARACTERISTIC_NOTIFY = UUID.fromString("00008502-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the peer to start sending notifications.
     */
    private final UUID GATT_NOTITY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;//bluetooth Gatt
    private BluetoothGattCharacteristic mWriteCharacteristic;//write
    private BluetoothGattCharacteristic mNotifyCharacteristic;//notify
    /**
     * Raised by rspPocketAck before its write so the next onCharacteristicWrite is reported as an
     * ACK write; lowered there, or at once if the write was not queued.
     */
    private boolean isAckWriting = false;
    private static BleControl instance;

    public BleControl(Context context) {
        this.mContext = context;
    }

    /**
     * Builds the instance on the first call from the application context, so no Activity is held,
     * and sets up the adapter; later calls return the same object whatever context they pass.
     */
    public static synchronized BleControl getInstance(Context context) {
        if (instance == null) {
            instance = new BleControl(context.getApplicationContext());
            instance.initAdapter();
        }
        return instance;
    }

    /**
     * The link state as EventBleConnStateChange numbers it; only STATE_CONNECTED_AND_READY is usable.
     */
    public int getConnectionState() {
        if (mState == STATE_CONNETING) {
            return EventBleConnStateChange.STATE_CONNECTING;
        } else if (mState == STATE_DISCORERYING) {
            // Discovery runs only after the link is up, so this phase is reported as plain
            // connected.
            return EventBleConnStateChange.STATE_CONNECTED;
        } else if (mState == STATE_OPENING_NOTITY) {
            return EventBleConnStateChange.STATE_CONNECTED_AND_OPENING_NOTIFY;
        } else if (mState == STATE_CONNECTED) {
            return EventBleConnStateChange.STATE_CONNECTED_AND_READY;
        }
        return EventBleConnStateChange.STATE_DISCONNECTED;
    }

    /**
     * Posts on every call, even when the state does not change.
     */
    private void postState(int state) {
        mState = state;
        EventBus.getDefault().post(new EventBleConnStateChange(getConnectionState()));
    }

    /**
     * 初始化蓝牙服务
     */
    public boolean initAdapter() {
        // 得到响应的系统管理 BluetoothManager
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        //初始化重试器
        retryOpenGattNotifyManager = new RetryOpenGattNotifyManager();
        // retryOpenGattNotifyManager is created before these checks, so it exists even when false
        // is returned for a missing Bluetooth service or adapter.
        if (bluetoothManager == null) {
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    /**
     * The same callback object must be passed to stopLeScan to end this scan.
     */
    public boolean startLeScan(BluetoothAdapter.LeScanCallback leScanCallback) {
        return mBluetoothAdapter.startLeScan(leScanCallback);
    }

    public void stopLeScan(BluetoothAdapter.LeScanCallback leScanCallback) {
        mBluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * Reuses the cached gatt only when the address matches the last one; any other address closes
     * the previous gatt and opens a new one.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Starts true and is cleared only after the Bluetooth call returns, so each finally block
        // sees true only when that call threw; the exception still reaches the caller.
        boolean hasDeadObjectException = true;
        postState(STATE_CONNETING);
        if (address.equals(deviceAddress) && mBluetoothGatt != null) {
            debug("重用上一个连接");
            try {
                // False means the reconnect request was refused at once, which is reported as a
                // disconnect.
                if (!mBluetoothGatt.connect()) {
                    postState(STATE_UNCONNECTED);
                }
                hasDeadObjectException = false;
            } finally {
                if (hasDeadObjectException) {
                    mState = STATE_UNCONNECTED;
                    debug("hasDeadObjectException");
                }
            }
        } else {
            deviceAddress = address;
            debug("新创建连接");
            // A gatt left open would keep its link, and its later disconnect would clear the new one.
            close(mBluetoothGatt);
            try {
                // autoConnect false asks for a direct attempt; its outcome arrives in
                // mGattCallback.onConnectionStateChange.
                mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(mContext, false,
                        mGattCallback);
                hasDeadObjectException = false;
            } finally {
                // A null gatt is treated the same as an exception and reported as a disconnect.
                if (hasDeadObjectException || mBluetoothGatt == null) {
                    debug("hasDeadObjectException or gatt==null");
                    postState(STATE_UNCONNECTED);
                }
            }
        }
        debug("gatt=" + mBluetoothGatt);
        // True means only that an attempt is under way; for example a refused reconnect has
        // already set UNCONNECTED and yields false.
        return mState != STATE_UNCONNECTED;
    }

    /**
     * Each step of connecting reports here and starts the next: link up, services found, notify
     * descriptor written; afterwards it turns writes and notifications into events.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            debug("onConnectionStateChange newState=" + newState + " gatt=" + gatt + "  status=" + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                debug("onConnectionStateChange success");
                Log.e(TAG,"getConnectionState="+bluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT_SERVER));
                // If discoverServices is refused, disconnect is requested, and its result comes
                // back here as STATE_DISCONNECTED.
                postState(STATE_DISCORERYING);
                if (!mBluetoothGatt.discoverServices()) {
                    debug("discoverServices 失败");
                    gatt.disconnect();
                }
                // Unless onServicesDiscovered or a disconnect removes it, terminateConnection runs
                // after 10 s.
                mTimeHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, timeOut);
                debug("discoverServices 成功");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                debug("连接断开");
                // Cancels any pending timeout and releases the gatt through close, so the next
                // connect, even to the same address, opens a new gatt.
                mTimeHandler.removeMessages(MSG_TIME_OUT);
                close(gatt);
                Log.e(TAG,"isBleEnable="+isBleEnable());

                postState(STATE_UNCONNECTED);
            }
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            debug("onServicesDiscovered status=" + status);
            // Discovery has answered, so the timeout is dropped whatever the status.
            mTimeHandler.removeMessages(MSG_TIME_OUT);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService bluetoothGattService = gatt.getService(M_GATT_SERVICE);
                // Stays true unless the service, both characteristics and a queued descriptor
                // write are all found.
                boolean isDisconnect = true;
                if (bluetoothGattService != null) {
                    mWriteCharacteristic = bluetoothGattService.getCharacteristic(M_GATTCHARACTERISTIC_WRITE);
                    mNotifyCharacteristic = bluetoothGattService.getCharacteristic(M_GATTCHARACTERISTIC_NOTIFY);
                    if (mWriteCharacteristic != null && mNotifyCharacteristic != null) {
                        postState(STATE_OPENING_NOTITY);
                        // Each opening of notify gets a fresh budget of descriptor-write attempts.
                        retryOpenGattNotifyManager.reset();
                        if (enableNotifications(gatt, mNotifyCharacteristic)) {
                            isDisconnect = false;
                        }
                    }
                }
                if (isDisconnect) {
                    gatt.disconnect();
                }
            } else {
                debug("onServicesDiscovered 返回：" + status);
                gatt.disconnect();
            }
            super.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The ACK pocket and the data pockets share the write characteristic; the flag tells them apart.
            if (isAckWriting) {
                // Lowered here so later writes are reported as data again.
                isAckWriting = false;
                EventBus.getDefault().post(new EventCharacteristicACKWrite(status == BluetoothGatt.GATT_SUCCESS));
            } else {
                EventBus.getDefault().post(new EventCharacteristicDataWrite(status == BluetoothGatt.GATT_SUCCESS));
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // This is the only place the link becomes ready, which is what getConnectionState
            // reports as STATE_CONNECTED_AND_READY.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                debug("onDescriptorWrite 成功连接");
                postState(STATE_CONNECTED);
            } else {
                debug("onDescriptorWrite 失败");
                // Retries up to MAX_RETRY_COUNT (5) times; every attempt counts, whether
                // writeDescriptor accepted the request or not. An accepted retry ends this call;
                // its own callback tells whether it took.
                while (retryOpenGattNotifyManager.needRetry()) {
                    debug("==重新打开Notify==");
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (enableNotifications(gatt, mNotifyCharacteristic)) {
                        retryOpenGattNotifyManager.addCount();
                        super.onDescriptorWrite(gatt, descriptor, status);
                        return;
                    } else {
                        retryOpenGattNotifyManager.addCount();
                    }
                }
                // Reached once all attempts are used up: the link is dropped and the write
                // characteristic cleared, so send fails until a new discovery sets it.
                if (!retryOpenGattNotifyManager.needRetry()) {
                    gatt.disconnect();
                    mWriteCharacteristic = null;
                }
            }
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A 3-byte C0 01 <code> notification is the peer's pocket ACK; every other one is data.
            byte[] value = characteristic.getValue();
            if (value != null && value.length == 3 && value[0] == BleTransfer.POCKET_HEADER && value[1] == 1) {
                EventBus.getDefault().post(new EventPocketACK(value));
            } else {
                // The raw value, which may be null, is handed to subscribers unchanged.
                EventBus.getDefault().post(new EventDataNotify(value));
            }
            super.onCharacteristicChanged(gatt, characteristic);
        }
    };

    /**
     * Runs on the main looper; its only message is the discovery timeout, which tears the link
     * down.
     */
    private Handler mTimeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME_OUT:
                    Log.e(TAG, "--扫描服务超时--");
                    terminateConnection();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Clears the cached gatt and both characteristics even when a different gatt is passed, so
     * send returns false until discovery completes again.
     */
    private void close(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.close();
        }
        mBluetoothGatt = null;
        mWriteCharacteristic = null;
        mNotifyCharacteristic = null;
    }

    /**
     * Needs two steps: setCharacteristicNotification turns on local delivery, and the descriptor
     * write asks the peer to send. True only means the write was queued; onDescriptorWrite reports
     * the outcome. False when NOTIFY is missing or the descriptor is absent.
     */
    private boolean enableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic) {
        if (gatt == null || notifyCharacteristic == null) {
            return false;
        }

        BluetoothGattDescriptor d = null;

        int prop = notifyCharacteristic.getProperties();

        if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            debug("不支持notify");
            return false;
        }
        gatt.setCharacteristicNotification(notifyCharacteristic, true);
        d = notifyCharacteristic.getDescriptor(GATT_NOTITY_CONFIG);
        if (d != null) {
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            debug("Enabling notifications for " + notifyCharacteristic.getUuid());
            debug("gatt.writeDescriptor(" + GATT_NOTITY_CONFIG + ", value=0x01-00)");
            return gatt.writeDescriptor(d);
        }
        return false;
    }

    /**
     * Returns only whether the write was queued; the result comes through EventCharacteristicDataWrite.
     */
    public boolean send(byte[] bytes) {
        // Needs a discovered write characteristic; after close or a failed notify opening it is
        // null and nothing is sent.
        if (mBluetoothGatt != null && mWriteCharacteristic != null) {
            if (mWriteCharacteristic.setValue(bytes)) {
                return mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
            } else {
                debug("mWriteCharacteristic setValue false");
            }
        }
        debug("mBluetoothGatt or mWriteCharacteristic is null");
        return false;
    }

    /**
     * Writes the 3-byte ACK pocket; its completion is posted as EventCharacteristicACKWrite.
     */
    public boolean rspPocketAck(byte[] ack) {
        // Raised before send so it is already set when the write callback arrives.
        isAckWriting = true;
        if (!send(ack)) {
            isAckWriting = false;
            return false;
        }
        return true;
    }

    public void terminateConnection() {
        debug("terminateConnection");
        // Does nothing when no gatt is held.
        if (mBluetoothGatt != null) {
            debug("getConnectionState="+bluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT_SERVER));
            // If the manager already reports the peer gone, no callback would follow, so cleanup
            // and the UNCONNECTED event happen here; otherwise disconnect is requested and
            // onConnectionStateChange finishes the job.
            if (checkRemoteDeviceIsDisConnected()) {
                close(mBluetoothGatt);
                postState(STATE_UNCONNECTED);
            } else {
                mBluetoothGatt.disconnect();
            }
        }
    }

    /**
     * @return true:已经断开
     */
    private boolean checkRemoteDeviceIsDisConnected() {
        // Queries the manager with the GATT_SERVER profile for the cached gatt's device;
        // mBluetoothGatt must not be null.
        return bluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT_SERVER) == BluetoothGatt.STATE_DISCONNECTED;
    }

    private boolean checkRomoteDeviceIsRealyConnected() {
        return bluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothProfile.GATT_SERVER) == BluetoothGatt.STATE_CONNECTED;
    }

    public boolean isBleEnable() {
        // Reports false instead of failing when no adapter was found.
        return mBluetoothAdapter != null ? mBluetoothAdapter.isEnabled() : false;
    }

    /**
     * Needs the adapter set by initAdapter.
     */
    public void enableAdapter(boolean enable) {
        if (enable) {
            mBluetoothAdapter.enable();
        } else {
            mBluetoothAdapter.disable();
        }

    }

    private void debug(String msg) {
        Log.i(BleControl.class.getSimpleName(), msg);
    }

    /**
     * Counts descriptor-write attempts for one notify opening, allowing MAX_RETRY_COUNT (5): reset
     * in onServicesDiscovered, counted in onDescriptorWrite. Its methods are synchronized on the
     * instance.
     */
    class RetryOpenGattNotifyManager {
        private static final int MAX_RETRY_COUNT = 5;
        int count = 0;

        synchronized void reset() {
            count = 0;
        }

        synchronized void addCount() {
            count++;
        }

        synchronized boolean needRetry() {
            return count < MAX_RETRY_COUNT;
        }
    }

    /**
     * Created in initAdapter, which getInstance runs before any callback can use it.
     */
    private RetryOpenGattNotifyManager retryOpenGattNotifyManager;
}
