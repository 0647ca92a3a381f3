// Stands in for the watch's Bluetooth side (a device, not rebuilt): its GATT service over Robolectric's
// Bluetooth shadows and the pocket layer of service/transfer/BleTransfer (C0 header + index packets,
// C0 01 <code> ACKs) around the FB frames of util/ProtocolUtils. For tests and the start command only.
package com.api.nble.stubs.watch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

import com.api.nble.util.BytesUtils;
import com.api.nble.util.CRC16Util;
import com.api.nble.util.ProtocolUtils;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The watch's radio. Robolectric 4.18.1 has no write listener on ShadowBluetoothGatt, so every
 * gatt the phone opens to the watch (ShadowBluetoothDevice's connection interceptor) gets a
 * callback of ours in front of the phone's (ShadowBluetoothGatt.setGattCallback). The shadow calls
 * it synchronously from writeCharacteristic with the written value still in the characteristic.
 * <p>
 * Everything the watch does reaches the phone through the main looper, as binder callbacks would:
 * the connection, the end of service discovery (so BleControl's 10 s discovery timeout, armed after
 * discoverServices() returns, is cancelled) and each notify packet. Writes complete at once, as the
 * shadow does. Tests must therefore idle the main looper (ShadowLooper.idleMainLooper()).
 */
class WatchLink implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID SERVICE = UUID.fromString("00008000-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("00008501-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("00008502-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final byte POCKET_HEADER = (byte) 0xC0;
    private static final int POCKET_MAX_SIZE = 20;
    /** Android gives up a direct connection to an absent device after about 30 s, status 133. */
    private static final int CONNECT_FAILED_DELAY = 30000;
    private static final int GATT_ERROR = 133;
    /**
     * BleTransfer drops a frame identical to the one it completed less than 60 ms before, by
     * System.currentTimeMillis(), which Robolectric leaves on the wall clock. On the air a request
     * and its reply take longer than that, so the watch waits out the rest (in real time) before it
     * completes the same frame again. Static: BleTransfer's memory of the last frame is static too.
     */
    private static final int DUPLICATE_WINDOW = 61;
    private static byte[] lastFrame;
    private static long lastFrameAt;

    interface FrameListener {
        /** A complete request from the phone, decoded: its command and what follows it. */
        void onFrame(short cmd, byte[] payload);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameListener listener;
    private final ShadowBluetoothAdapter adapter;
    private final ShadowBluetoothManager manager;
    final BluetoothDevice device;
    private boolean inRange = true;
    /** The gatt the phone is linked over, null while there is no link. */
    private GattSide side;

    // reassembly of the phone's packets, as BleTransfer.NotifyDataEntity does it
    private byte[] rxData;
    private int rxSize;
    private int rxIndex;
    private short rxCrc;
    /** Frames sent whose C0 01 xx the phone still owes. */
    private int acksAwaited;
    final List<Integer> phoneAcks = new ArrayList<Integer>();

    WatchLink(Context context, String name, String address, boolean bonded, FrameListener listener) {
        this.listener = listener;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        manager = shadowOf(bluetoothManager);
        BluetoothAdapter realAdapter = bluetoothManager.getAdapter();
        adapter = shadowOf(realAdapter);
        adapter.setEnabled(true);
        device = realAdapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this);
        if (bonded) {
            shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
            Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
            if (realAdapter.getBondedDevices() != null) {
                devices.addAll(realAdapter.getBondedDevices());
            }
            devices.add(device);
            adapter.setBondedDevices(devices);
        }
    }

    /** Advertises once: every LeScanCallback registered with startLeScan sees the watch. */
    int announce(int rssi) {
        if (!inRange) {
            return 0;
        }
        byte[] name = device.getName().getBytes();
        byte[] record = new byte[3 + 2 + name.length + 4];
        record[0] = 2;
        record[1] = 0x01; // flags
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 5, name.length);
        int i = 5 + name.length;
        record[i] = 3;
        record[i + 1] = 0x03; // 16-bit service UUIDs: 0x8000
        record[i + 2] = 0x00;
        record[i + 3] = (byte) 0x80;
        List<BluetoothAdapter.LeScanCallback> callbacks =
                new ArrayList<BluetoothAdapter.LeScanCallback>(adapter.getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback callback : callbacks) {
            callback.onLeScan(device, rssi, record);
        }
        return callbacks.size();
    }

    /** Out of range the link drops and connection attempts fail after 30 s. */
    void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && side != null) {
            shadowOf(side.gatt).notifyDisconnection(device.getAddress());
        }
    }

    boolean isLinked() {
        return side != null;
    }

    /** Sends one frame to the phone: FB header, command, obfuscation, then C0 packets on 8502. */
    boolean sendFrame(short cmd, byte[] payload) {
        if (side == null || !side.notifying) {
            return false;
        }
        byte[] frame = ProtocolUtils.addHeaderAndCmd(cmd, payload);
        int n = frame.length;
        byte[] header = new byte[8 + Math.min(POCKET_MAX_SIZE - 8, n)];
        List<byte[]> pockets = new ArrayList<byte[]>();
        pockets.add(header);
        for (int start = header.length - 8; start < n; start += POCKET_MAX_SIZE - 1) {
            byte[] pocket = new byte[1 + Math.min(POCKET_MAX_SIZE - 1, n - start)];
            pocket[0] = (byte) pockets.size();
            System.arraycopy(frame, start, pocket, 1, pocket.length - 1);
            pockets.add(pocket);
        }
        header[0] = POCKET_HEADER;
        header[1] = (byte) pockets.size();
        BytesUtils.writeShort(header, 2, (short) n);
        BytesUtils.writeShort(header, 4, CRC16Util.crcCompute(frame, 0, n));
        System.arraycopy(frame, 0, header, 8, header.length - 8);
        BytesUtils.writeShort(header, 6, headerCrc(header));
        acksAwaited++;
        for (int i = 0; i < pockets.size(); i++) {
            notifyPhone(pockets.get(i), i == pockets.size() - 1 ? frame : null);
        }
        return true;
    }

    private void sendAck(int code) {
        notifyPhone(new byte[]{POCKET_HEADER, 1, (byte) code}, null);
    }

    /** Posts one packet; lastOf is the frame when it is the frame's last packet. */
    private void notifyPhone(final byte[] pocket, final byte[] lastOf) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                GattSide s = side;
                if (s == null || !s.notifying) {
                    return;
                }
                if (lastOf != null && Arrays.equals(lastOf, lastFrame)) {
                    waitUntil(lastFrameAt + DUPLICATE_WINDOW);
                }
                s.notify.setValue(pocket);
                s.phone.onCharacteristicChanged(s.gatt, s.notify, pocket);
                if (lastOf != null) {
                    lastFrame = lastOf;
                    lastFrameAt = System.currentTimeMillis();
                }
            }
        });
    }

    private static void waitUntil(long wallClock) {
        long wait = wallClock - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** One write of the phone on 8501, handled like BleTransfer.handleNotifyData. */
    private void receive(byte[] data) {
        if (side == null) {
            return;
        }
        if (data.length == 3 && data[0] == POCKET_HEADER && data[1] == 1 && (acksAwaited > 0 || rxData == null)) {
            if (acksAwaited > 0) {
                acksAwaited--;
            }
            phoneAcks.add((int) data[2]);
            return;
        }
        if (data.length > 8 && data[0] == POCKET_HEADER && headerCrc(data) == BytesUtils.readShort(data, 6)) {
            rxData = new byte[BytesUtils.readShort(data, 2) & 0xFFFF];
            rxSize = 0;
            rxIndex = 0;
            rxCrc = BytesUtils.readShort(data, 4);
        }
        if (rxData == null) {
            return; // no header yet: dropped, as BleTransfer does
        }
        int start = 8;
        if (rxIndex > 0) {
            if ((data[0] & 0xFF) != rxIndex) {
                rxData = null;
                sendAck(1);
                return;
            }
            start = 1;
        }
        if (rxSize + data.length - start > rxData.length) {
            rxData = null;
            sendAck(3);
            return;
        }
        System.arraycopy(data, start, rxData, rxSize, data.length - start);
        rxSize += data.length - start;
        rxIndex++;
        if (rxSize < rxData.length) {
            return;
        }
        byte[] frame = rxData;
        rxData = null;
        if (CRC16Util.crcCompute(frame, 0, frame.length) != rxCrc) {
            sendAck(2);
            return;
        }
        sendAck(0); // goes out before anything the request makes the watch send
        if (frame.length >= 6 && frame[0] == (byte) 0xFB && frame[1] == 1
                && (BytesUtils.readShort(frame, 2) & 0xFFFF) == frame.length) {
            ProtocolUtils.decode(frame, 4);
            listener.onFrame(BytesUtils.readShort(frame, 4), Arrays.copyOfRange(frame, 6, frame.length));
        }
    }

    /** CRC of bytes 0..5 and 8.. of a header packet (its own slot 6..7 left out). */
    private static short headerCrc(byte[] pocket) {
        byte[] covered = new byte[pocket.length - 2];
        System.arraycopy(pocket, 0, covered, 0, 6);
        System.arraycopy(pocket, 8, covered, 6, pocket.length - 8);
        return CRC16Util.crcCompute(covered, 0, covered.length);
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final GattSide s = new GattSide(gatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(s);
        shadowGatt.addDiscoverableService(s.service);
        shadowGatt.allowCharacteristicNotification(s.notify);
        if (inRange) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (inRange && !shadowGatt.isClosed()) {
                        shadowGatt.notifyConnection(device.getAddress());
                    }
                }
            });
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!shadowGatt.isClosed() && !shadowGatt.isConnected()) {
                        s.phone.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                    }
                }
            }, CONNECT_FAILED_DELAY);
        }
    }

    /** One gatt of the phone to the watch: the watch's service, and our callback before the phone's. */
    private class GattSide extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback phone;
        final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        boolean notifying;

        GattSide(BluetoothGatt gatt, BluetoothGattCallback phone) {
            this.gatt = gatt;
            this.phone = phone;
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                side = this;
                // BleControl asks BluetoothManager.getConnectionState(device, GATT_SERVER)
                manager.addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device);
                manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            } else if (side == this) {
                side = null;
                notifying = false;
                rxData = null;
                acksAwaited = 0;
                ShadowBluetoothManager.reset(); // the only way to take a device off it again
            }
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (side == GattSide.this) {
                        phone.onServicesDiscovered(g, status);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid())) {
                notifying = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (WRITE.equals(characteristic.getUuid()) && characteristic.getValue() != null) {
                final byte[] data = characteristic.getValue().clone();
                // the write completes first; the watch reads it afterwards, as on the air
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (side == GattSide.this) {
                            receive(data);
                        }
                    }
                });
            }
            phone.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
