/*
 * Tests BleTransfer without GATT: RecordingControl keeps what would be written, and the tests
 * post, on the default EventBus, the events BleControl would deliver (write completions,
 * notifications, ACK write completions and the watch's ACKs). Assertions then check the packets
 * written, the ACKs sent back and the callbacks on Listener. The last test checks the framing, CRC
 * and reply-entity helpers against fixed byte vectors. setUp creates a new control, listener and
 * transfer for each test, and tearDown releases the transfer.
 */
package com.api.nble.service.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.api.nble.ptow.ReqBindDevice;
import com.api.nble.util.CRC16Util;
import com.api.nble.util.ProtocolUtils;
import com.api.nble.wtop.RspBindDevice;
import com.api.nble.wtop.RspTempInstallEntity;
import com.valdatec.watch.app.utils.SecurityUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watch protocol layer: framing, packets, reassembly, ACKs and reply entities. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolLayerTest {

    /** ReqSyncTime 2024-03-15 10:20:30 +08 framed as cmd 11, and its two packets (protocol-examples.md). */
    static final byte[] SYNC_FRAME = hex("FB 01 19 00 6C 99 95 74 9D 91 9A 97 8E 80 4C 93 6C 93 6C 6C 6C 6C 6C 6C 00");
    /**
     * These are the exact packets the transfer must write for SYNC_FRAME. The first test compares
     * against them byte for byte, and the other tests replay them as notifications from the watch.
     */
    public static final byte[] PACKET_0 = hex("C0 02 19 00 AB BC 4B 11 FB 01 19 00 6C 99 95 74 9D 91 9A 97");
    static final byte[] PACKET_1 = hex("01 8E 80 4C 93 6C 93 6C 6C 6C 6C 6C 6C 00");

    /** Records what the transfer writes instead of writing it over GATT. */
    static class RecordingControl extends BleControl {
        final List<byte[]> written = new ArrayList<>();
        final List<byte[]> acks = new ArrayList<>();

        RecordingControl() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public boolean send(byte[] bytes) {
            written.add(bytes);
            return true;
        }

        @Override
        public boolean rspPocketAck(byte[] ack) {
            acks.add(ack);
            return true;
        }
    }

    /**
     * replies keeps the arrays as they arrive, so a caller that decodes one works on a clone.
     */
    static class Listener implements ITransferListener {
        final List<Integer> exceptions = new ArrayList<>();
        final List<byte[]> replies = new ArrayList<>();
        int successes;

        @Override
        public void onException(int code) {
            exceptions.add(code);
        }

        @Override
        public void onTransferSuccess() {
            successes++;
        }

        @Override
        public void onDataRsp(byte[] rsp) {
            replies.add(rsp);
        }
    }

    RecordingControl control;
    Listener listener;
    BleTransfer transfer;

    @Before
    public void setUp() {
        control = new RecordingControl();
        listener = new Listener();
        transfer = new BleTransfer(control, listener);
    }

    @After
    public void tearDown() {
        transfer.release();
    }

    /**
     * The frame's four header bytes are left unencoded. Decoding a clone from offset 4 must give
     * back command 12 and exactly the payload above.
     */
    @Test
    public void requestIsFramedSplitIntoPacketsAndAcknowledged() {
        byte[] payload = new ReqBindDevice(123, "bob", null).nextPocker();
        assertArrayEquals(hex("7B 00 00 00 03 62 6F 62 00"), payload);
        byte[] frame = ProtocolUtils.addHeaderAndCmd((short) 12, payload);
        assertArrayEquals(hex("FB 01 0F 00"), java.util.Arrays.copyOf(frame, 4));
        byte[] clear = frame.clone();
        ProtocolUtils.decode(clear, 4);
        assertEquals(12, ProtocolUtils.getCmdId(clear));
        assertArrayEquals(payload, ProtocolUtils.removeDataHeadAndCmd(clear));

        // send writes only the first packet. The second one goes out only when
        // EventCharacteristicDataWrite(true) reports that the first write finished; without that
        // post, written stays at one.
        assertTrue(transfer.send(SYNC_FRAME));
        assertEquals(1, control.written.size());
        EventBus.getDefault().post(new EventCharacteristicDataWrite(true));
        assertEquals(2, control.written.size());
        assertArrayEquals(PACKET_0, control.written.get(0));
        assertArrayEquals(PACKET_1, control.written.get(1));

        // Success is counted only when the watch's ACK arrives, not when the last packet is
        // written.
        EventBus.getDefault().post(new EventPocketACK(hex("C0 01 00")));
        assertEquals(1, listener.successes);
    }

    @Test
    public void replyPacketsAreReassembledAckedThenDelivered() {
        // The second PACKET_0 restarts reassembly. The unfinished frame from the first one is
        // discarded, not joined on, so exactly one ACK and one reply equal to SYNC_FRAME come out.
        EventBus.getDefault().post(new EventDataNotify(PACKET_0)); // a frame whose last packet is lost
        EventBus.getDefault().post(new EventDataNotify(PACKET_0));
        EventBus.getDefault().post(new EventDataNotify(PACKET_1));
        assertEquals(1, control.acks.size());
        assertArrayEquals(hex("C0 01 00"), control.acks.get(0));
        // The reply is held back until the phone's ACK write completes. The next post releases it.
        assertTrue(listener.replies.isEmpty()); // only once the ACK write completes
        EventBus.getDefault().post(new EventCharacteristicACKWrite(true));
        assertEquals(1, listener.replies.size());
        assertArrayEquals(SYNC_FRAME, listener.replies.get(0));
        byte[] clear = listener.replies.get(0).clone();
        ProtocolUtils.decode(clear, 4);
        assertEquals(11, ProtocolUtils.getCmdId(clear));
    }

    @Test
    public void badIndexCrcAndSizeAreRejected() {
        EventBus.getDefault().post(new EventDataNotify(PACKET_0));
        byte[] wrongIndex = PACKET_1.clone();
        // The continuation packet's first byte is set to 5 instead of the expected 1, so
        // reassembly rejects it by index.
        wrongIndex[0] = 5;
        EventBus.getDefault().post(new EventDataNotify(wrongIndex));
        assertArrayEquals(hex("C0 01 01"), control.acks.get(0));

        EventBus.getDefault().post(new EventDataNotify(PACKET_0));
        byte[] corrupt = PACKET_1.clone();
        // Flipping the lowest bit of one body byte leaves the length unchanged but breaks the
        // checksum.
        corrupt[5] ^= 0x01;
        EventBus.getDefault().post(new EventDataNotify(corrupt));
        assertArrayEquals(hex("C0 01 02"), control.acks.get(1));
        EventBus.getDefault().post(new EventCharacteristicACKWrite(true));

        EventBus.getDefault().post(new EventDataNotify(PACKET_0));
        // Three zero bytes are appended, so the packet is longer than the frame allows.
        byte[] tooLong = new byte[PACKET_1.length + 3];
        System.arraycopy(PACKET_1, 0, tooLong, 0, PACKET_1.length);
        EventBus.getDefault().post(new EventDataNotify(tooLong));
        assertArrayEquals(hex("C0 01 03"), control.acks.get(2));

        assertEquals(java.util.Arrays.asList(ITransferListener.EXP_POCKET_INDEX,
                ITransferListener.EXP_POCKET_CRC, ITransferListener.EXP_POCKET_SIZE), listener.exceptions);
        // None of the three rejected frames may reach onDataRsp.
        assertTrue(listener.replies.isEmpty());

        // the watch refusing our packets with a CRC error fails the transfer
        transfer.send(SYNC_FRAME);
        // The transfer passes an error ACK from the watch to the listener as the fourth exception.
        EventBus.getDefault().post(new EventPocketACK(hex("C0 01 02")));
        assertEquals(ITransferListener.EXP_POCKET_CRC, (int) listener.exceptions.get(3));
        // getCode returns -1 for this ACK instead of a listener code.
        assertEquals(-1, new EventPocketACK(hex("C0 00 00")).getCode());
    }

    @Test
    public void checksumsAndReplyEntitiesDecode() {
        // "123456789" is the usual CRC check string, so a changed polynomial or start value fails
        // here.
        assertEquals((short) 0x29B1, CRC16Util.crcCompute("123456789".getBytes(), 0, 9));
        byte[] frame = hex("FB 01 08 00 0B 00 01 02");
        // encode works in place from offset 4. The header bytes stay as written, which the
        // expected array shows.
        ProtocolUtils.encode(frame, 4);
        assertArrayEquals(hex("FB 01 08 00 6C 99 92 93"), frame);

        assertEquals(0, new RspBindDevice(hex("00")).getStatus());
        // The integers are read little-endian: F8 11 00 00 is 0x11F8, which is 4600.
        RspTempInstallEntity install = new RspTempInstallEntity(hex("00 04 63 00 00 00 F8 11 00 00 FC 08 00 00 B4 00"));
        assertEquals(4600, install.getTotal_size());
        assertEquals(2300, install.getRecv_size());
        assertEquals(180, install.getReq_size());
        // A hex string of odd length gives null. A mistyped literal passed to hex() would
        // therefore show up as a null array.
        assertNull(SecurityUtils.hexStringToBytes("ABC"));
    }

    static byte[] hex(String s) {
        return SecurityUtils.hexStringToBytes(s);
    }
}
