/*
 * Connects the BleControl singleton to a WatchStandIn over Robolectric's shadowed GATT and sends
 * framed requests through a BleTransfer, the same path the app uses. Connection states posted on
 * the default EventBus are collected in States, and the transfer's callbacks are collected in
 * ProtocolLayerTest's Listener. setUp clears the singleton before it installs the watch, so
 * getInstance builds a control for that watch, and tearDown clears it again. Each action is
 * followed by idling the main looper, because the asserted states and replies show up only after
 * that.
 */
package com.api.nble.service.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;

import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.ptow.ReqBindDevice;
import com.api.nble.stubs.watch.WatchStandIn;
import com.api.nble.util.BytesUtils;
import com.api.nble.util.ProtocolUtils;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

/** The app's GATT wrapper and pocket layer, wired as BizManager wires them, against the watch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleControlTest {

    /** ReqSyncTime's payload for 2024-03-15 10:20:30 +08 (protocol-examples.md). */
    static final byte[] SYNC_TIME = {(byte) 0xE8, 0x07, 0x03, 0x0F, 0x05, 0x0A, 0x14, 0x1E, 0x01, (byte) 0xE0, 0x01,
            0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * EventBus calls onEvent by its name and parameter type while the object is registered. seen
     * keeps every posted state in posting order, repeats included, so the tests can compare whole
     * sequences.
     */
    public static class States {
        public final List<Integer> seen = new ArrayList<Integer>();

        public void onEvent(EventBleConnStateChange event) {
            seen.add(event.getConnState());
        }
    }

    WatchStandIn watch;
    BleControl control;
    BleTransfer transfer;
    /**
     * Replies are stored as the raw, still-encoded frames. request() clones one before decoding
     * it.
     */
    ProtocolLayerTest.Listener listener = new ProtocolLayerTest.Listener();
    States states = new States();

    @Before
    public void setUp() throws Exception {
        // Clearing comes before getInstance, or getInstance could return a control left over from
        // an earlier test and still tied to that test's watch.
        resetBleControl();
        watch = WatchStandIn.install(RuntimeEnvironment.getApplication());
        control = BleControl.getInstance(RuntimeEnvironment.getApplication());
        transfer = new BleTransfer(control, listener);
        EventBus.getDefault().register(states);
    }

    @After
    public void tearDown() throws Exception {
        transfer.release();
        EventBus.getDefault().unregister(states);
        resetBleControl();
    }

    /**
     * Sets the static field "instance" to null by reflection. This fails with NoSuchFieldException
     * if that field is renamed.
     */
    static void resetBleControl() throws Exception {
        Field instance = BleControl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Sends a framed request and returns the watch's reply frame, decoded. */
    byte[] request(int cmd, byte[] payload) {
        // The reply count is taken before sending, so the new reply is read by index. The assert
        // after idling demands exactly one new frame. The clone keeps the listener's stored frame
        // encoded, because decode works in place from offset 4 and leaves the four header bytes as
        // they are.
        int replies = listener.replies.size();
        assertTrue(transfer.send(ProtocolUtils.addHeaderAndCmd((short) cmd, payload)));
        ShadowLooper.idleMainLooper();
        assertEquals(replies + 1, listener.replies.size());
        byte[] frame = listener.replies.get(replies).clone();
        ProtocolUtils.decode(frame, 4);
        return frame;
    }

    @Test
    public void connectsAndGetsRepliesFromTheWatch() {
        // The list must match exactly, so a missing, extra or repeated state fails the test.
        assertTrue(control.connect(WatchStandIn.DEFAULT_ADDRESS));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(EventBleConnStateChange.STATE_CONNECTING, EventBleConnStateChange.STATE_CONNECTED,
                EventBleConnStateChange.STATE_CONNECTED_AND_OPENING_NOTIFY,
                EventBleConnStateChange.STATE_CONNECTED_AND_READY), states.seen);

        byte[] bind = request(12, new ReqBindDevice(123, "bob", null).nextPocker());
        assertEquals(62, ProtocolUtils.getCmdId(bind));
        assertArrayEquals(new byte[]{0}, ProtocolUtils.removeDataHeadAndCmd(bind));
        assertEquals("bob", watch.getBoundUserName());

        // This runs after the bind on purpose: bytes 2 to 5 of the 32-byte reply must hold the
        // user id that was just bound.
        byte[] sync = request(11, SYNC_TIME); // 2 packets out, 3 back
        assertEquals(61, ProtocolUtils.getCmdId(sync));
        byte[] body = ProtocolUtils.removeDataHeadAndCmd(sync);
        assertEquals(32, body.length);
        assertEquals(0, body[0]);
        assertEquals(123, BytesUtils.readInt(body, 2)); // id_user: the user just bound
        assertEquals("MW-1234", new String(body, 6, 7));
        assertEquals(2024, watch.getClock().get(java.util.Calendar.YEAR));

        // There is one transfer success per request. The watch recorded two ACKs from the phone,
        // both 0.
        assertEquals(2, listener.successes);
        assertTrue(listener.exceptions.isEmpty());
        assertEquals(Arrays.asList(0, 0), watch.getPhoneAcks());
    }

    @Test
    public void aFailedNotifyEnableIsRetriedAndTheLinkBecomesReady() throws Exception {
        // The looper is not idled here, so no GATT callback has run yet. That lets the wrapper be
        // installed before the first descriptor write reports.
        control.connect(WatchStandIn.DEFAULT_ADDRESS);
        Field gattField = BleControl.class.getDeclaredField("mBluetoothGatt");
        gattField.setAccessible(true);
        ShadowBluetoothGatt gatt = shadowOf((BluetoothGatt) gattField.get(control));
        final BluetoothGattCallback watchSide = gatt.getGattCallback();
        // Only these three callbacks are forwarded. Any other callback the shadow delivers reaches
        // BluetoothGattCallback's empty defaults.
        gatt.setGattCallback(new BluetoothGattCallback() { // the first descriptor write fails
            boolean failed;

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                watchSide.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                watchSide.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                // fail is true on the first call only. Every later descriptor write passes its
                // real status through.
                boolean fail = !failed;
                failed = true;
                watchSide.onDescriptorWrite(g, d, fail ? BluetoothGatt.GATT_FAILURE : status);
            }
        });
        ShadowLooper.idleMainLooper();
        // Reaching the ready state despite the failed first write shows that the control wrote the
        // descriptor again.
        assertEquals(EventBleConnStateChange.STATE_CONNECTED_AND_READY, control.getConnectionState());
    }

    @Test
    public void connectingToAnotherWatchClosesTheFirstLink() {
        control.connect(WatchStandIn.DEFAULT_ADDRESS);
        ShadowLooper.idleMainLooper();
        WatchStandIn other = WatchStandIn.install(RuntimeEnvironment.getApplication(), "MW-5678", "11:22:33:44:55:66", true);
        assertTrue(control.connect(other.getAddress()));
        ShadowLooper.idleMainLooper();
        // The first watch drops out only after the switch. The state must stay ready, and the bind
        // must reach the second watch, not the first.
        watch.setInRange(false); // the first watch goes away afterwards
        ShadowLooper.idleMainLooper();
        assertEquals(EventBleConnStateChange.STATE_CONNECTED_AND_READY, control.getConnectionState());
        request(12, new ReqBindDevice(123, "bob", null).nextPocker());
        assertEquals("bob", other.getBoundUserName());
    }

    @Test
    public void terminateConnectionEndsDisconnected() {
        control.connect(WatchStandIn.DEFAULT_ADDRESS);
        ShadowLooper.idleMainLooper();
        assertTrue(watch.isLinked());

        // After terminating, the last state posted is disconnected, the watch sees no link, and
        // send refuses data.
        control.terminateConnection();
        ShadowLooper.idleMainLooper();
        assertEquals(EventBleConnStateChange.STATE_DISCONNECTED, control.getConnectionState());
        assertEquals(EventBleConnStateChange.STATE_DISCONNECTED, (int) states.seen.get(states.seen.size() - 1));
        assertFalse(watch.isLinked());
        assertFalse(control.send(new byte[]{1}));
    }
}
