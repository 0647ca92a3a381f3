package com.api.nble.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.ptow.BasePtoWEntity;
import com.api.nble.ptow.ReqGetAppList;
import com.api.nble.ptow.ReqPhoneNotify;
import com.api.nble.ptow.notify.NotifyToWatch;
import com.api.nble.ptow.notify.PhoneData;
import com.api.nble.ptow.notify.SmsData;
import com.api.nble.ptow.notify.ThrdNotifyData;
import com.api.nble.service.LocalBleServiceTest.Reply;
import com.api.nble.service.transfer.BleControl;
import com.api.nble.service.transfer.EventDataNotify;
import com.api.nble.service.transfer.EventPocketACK;
import com.api.nble.service.transfer.ProtocolLayerTest;
import com.api.nble.stubs.watch.WatchStandIn;
import com.api.nble.wtop.RspGetAppList;
import com.api.nble.wtop.RspStatusEntity;
import com.valdatec.watch.app.TestEnv;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The rules under the watch jobs: the reconnect schedule, the request queue, its timeouts and packet errors. */
@RunWith(RobolectricTestRunner.class)
public class BizManagerTest {

    /** When (on the looper's clock) each connection attempt started. */
    public static class Attempts {
        /**
         * One entry per STATE_CONNECTING event, in the order they were posted; it stays empty when
         * no attempt starts.
         */
        final List<Long> at = new ArrayList<Long>();

        public void onEvent(EventBleConnStateChange event) {
            if (event.getConnState() == EventBleConnStateChange.STATE_CONNECTING) {
                at.add(SystemClock.uptimeMillis());
            }
        }
    }

    WatchStandIn watch;
    BizManager biz;

    @Before
    public void setUp() {
        TestEnv.reset();
        watch = WatchStandIn.install(RuntimeEnvironment.getApplication());
        // A new manager for each test; tearDown releases it unless the test has already released
        // it and set the field to null.
        biz = new BizManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (biz != null) {
            biz.release();
        }
    }

    void connect() throws InterruptedException {
        biz.connectWithMacAddress(WatchStandIn.DEFAULT_ADDRESS, true);
        waitReady();
    }

    void waitReady() throws InterruptedException {
        // Advances the looper clock one second at a time, at most 120 times (two simulated
        // minutes), so a link that never becomes ready still returns and fails on the caller's own
        // assertion.
        for (int i = 0; i < 120 && biz.getBleConnState() != EventBleConnStateChange.STATE_CONNECTED_AND_READY; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        LocalBleServiceTest.idle();
    }

    static ReqPhoneNotify notify(NotifyToWatch data, Reply<RspStatusEntity> reply) {
        return new ReqPhoneNotify(data, 0, reply);
    }

    static SmsData sms(String text) {
        SmsData sms = new SmsData(0);
        sms.setFrom_value("Bob");
        sms.setMsg_value(text);
        return sms;
    }

    static Reply<RspStatusEntity> reply() {
        return new Reply<RspStatusEntity>() {
        };
    }

    /** A request of a command the watch acknowledges but does not answer. */
    static BasePtoWEntity silent(Reply<RspStatusEntity> reply) {
        // The frame carries a single payload byte, so the request can end only by its timeout or
        // by an error.
        return new BasePtoWEntity((short) 99, (short) 149, reply) {
            @Override
            protected byte[] getNextPocker() {
                return new byte[]{1};
            }
        };
    }

    @Test
    public void retriesFastThenEveryMinuteThenEveryFiveMinutesUntilTheUserDisconnects() {
        Attempts attempts = new Attempts();
        EventBus.getDefault().register(attempts);
        watch.setInRange(false); // each attempt fails after 30 s
        biz.connectWithMacAddress(WatchStandIn.DEFAULT_ADDRESS, true);
        // Eighty simulated minutes leave room for the 24 fast gaps, the 30 one-minute ones and at
        // least one five-minute gap checked below.
        ShadowLooper.idleMainLooper(80, TimeUnit.MINUTES);
        List<Long> at = attempts.at;
        for (int i = 1; i < 25; i++) { // 30 s, then 3 to 30 s
            long gap = at.get(i) - at.get(i - 1);
            assertTrue("gap " + i + ": " + gap, gap >= 33000 && gap <= 60000);
        }
        for (int i = 25; i < 55; i++) {
            // Each gap is the 30 s the failed attempt takes plus a fixed 60 s pause: 30000 + 60000
            // = 90000.
            assertEquals(90000, at.get(i) - at.get(i - 1));
        }
        // From this gap the pause is five minutes: 30000 + 300000 = 330000.
        assertEquals(330000, at.get(55) - at.get(54));

        // After disConnect no attempt may start during 30 more minutes, which is longer than any
        // gap above.
        biz.disConnect();
        int tried = at.size();
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        assertEquals(tried, at.size());
        EventBus.getDefault().unregister(attempts);
    }

    @Test
    public void releaseDropsAnAttemptStillWaiting() {
        Attempts attempts = new Attempts();
        EventBus.getDefault().register(attempts);
        biz.connectWithMacAddress(WatchStandIn.DEFAULT_ADDRESS, true); // the first attempt waits 3 s
        // release comes before the first attempt's 3 s pause ends. The field is nulled so tearDown
        // does not release again.
        biz.release();
        biz = null;
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(attempts.at.isEmpty());
        EventBus.getDefault().unregister(attempts);
    }

    @Test
    public void aWatchPairedByItsAddressReconnectsAfterBluetoothWasSwitchedOffAndOn() throws Exception {
        connect();
        // Turning Bluetooth off drops the link at once. When it is back on, the same paired
        // address reconnects without a new connect call.
        bluetooth(false);
        assertEquals(EventBleConnStateChange.STATE_DISCONNECTED, biz.getBleConnState());
        bluetooth(true);
        waitReady();
        assertEquals(EventBleConnStateChange.STATE_CONNECTED_AND_READY, biz.getBleConnState());
    }

    /** Switches the phone's Bluetooth, and the system tells the apps. */
    static void bluetooth(boolean on) throws InterruptedException {
        // Changes the adapter's state and also broadcasts the new state with only EXTRA_STATE set,
        // then idles so receivers and other threads act before the caller asserts.
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (on) {
            adapter.enable();
        } else {
            adapter.disable();
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        LocalBleServiceTest.idle();
    }

    @Test
    public void urgentRequestsGoFirstAndFailAtOnceWithoutALink() throws Exception {
        connect();
        Reply<RspStatusEntity> first = reply();
        biz.sendReq(notify(sms("first"), first)); // goes out at once
        // These three queue while the first sms is going out. The order asserted below puts the
        // call, then the third-party app data, ahead of the sms queued before them.
        biz.sendReq(notify(sms("second"), reply()));
        biz.sendReq(notify(new ThrdNotifyData("link-1", "third-party"), reply()));
        PhoneData call = new PhoneData(PhoneData.TYPE_COMING);
        call.setPhone_value("10086");
        biz.sendReq(notify(call, reply()));
        LocalBleServiceTest.idle();
        List<WatchStandIn.Shown> shown = watch.getShown();
        assertEquals("first", shown.get(0).text);
        assertEquals("call", shown.get(1).kind);
        assertEquals("app", shown.get(2).kind);
        assertEquals("second", shown.get(3).text);

        watch.setInRange(false);
        LocalBleServiceTest.idle();
        Reply<RspStatusEntity> urgent = reply();
        // Without a link the urgent call notification is refused on the spot: sendReq returns
        // false and the reply already holds EXP_INVALID_CONNETION, with no idling in between.
        assertFalse(biz.sendReq(notify(call, urgent)));
        assertEquals(IResponse.EXP_INVALID_CONNETION, (int) urgent.error);
        Reply<RspStatusEntity> normal = reply();
        // An sms is still accepted. It waits in the queue and goes out with status 0 once the link
        // is ready again.
        assertTrue(biz.sendReq(notify(sms("waits"), normal)));
        watch.setInRange(true);
        waitReady();
        assertEquals(0, normal.got.getStatus());
        assertEquals("waits", watch.getShown().get(watch.getShown().size() - 1).text);
    }

    @Test
    public void anUnansweredRequestFailsAfterEightSecondsAndTheNextGoesOut() throws Exception {
        connect();
        Reply<RspStatusEntity> silent = reply();
        biz.sendReq(silent(silent));
        Reply<RspGetAppList> next = new Reply<RspGetAppList>() {
        };
        biz.sendReq(new ReqGetAppList(next));
        LocalBleServiceTest.idle();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        // At seven seconds neither request has an outcome, so the silent one still holds the queue
        // and the next has not been sent.
        assertNull(silent.error);
        assertNull(next.got);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LocalBleServiceTest.idle();
        assertEquals(IResponse.EXP_TRANSFER_SEND, (int) silent.error); // every failure reaches the request as 2
        // One more second reaches eight: the silent request fails, then the queued request goes
        // out and is answered, and the link stays up.
        assertEquals(0, next.got.getStatus());
        assertTrue(watch.isLinked());
    }

    @Test
    public void aRequestFailedByAGarbledReplyLeavesNoTimerForTheNext() throws Exception {
        connect();
        Reply<RspStatusEntity> first = reply();
        biz.sendReq(silent(first));
        LocalBleServiceTest.idle(); // acknowledged: its reply is awaited for 8 s
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // the watch's next frame arrives with its second packet out of order
        EventBus.getDefault().post(new EventDataNotify(ProtocolLayerTest.PACKET_0));
        EventBus.getDefault().post(new EventDataNotify(new byte[]{5, 1}));
        // The out-of-order packet fails the awaited request at once, four seconds before its 8 s
        // would run out.
        assertEquals(IResponse.EXP_TRANSFER_SEND, (int) first.error);

        Reply<RspStatusEntity> second = reply();
        biz.sendReq(silent(second));
        LocalBleServiceTest.idle();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // past the first request's 8 s
        // Nine seconds after the first request was sent, its timer would have fired by now; the
        // second fails only at its own 5 + 3 = 8 s.
        assertNull(second.error);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(IResponse.EXP_TRANSFER_SEND, (int) second.error);
    }

    @Test
    public void aPacketTheWatchRefusesFailsItsRequestAndTheLinkCarriesOn() throws Exception {
        connect();
        Reply<RspGetAppList> refused = new Reply<RspGetAppList>() {
        };
        biz.sendReq(new ReqGetAppList(refused));
        // the watch answers C0 01 02: the packets' CRC did not match
        EventBus.getDefault().post(new EventPocketACK(new byte[]{(byte) 0xC0, 1, 2}));
        // The refusal fails the request straight away, without waiting for a timeout.
        assertEquals(IResponse.EXP_TRANSFER_SEND, (int) refused.error);
        LocalBleServiceTest.idle();

        Reply<RspGetAppList> again = new Reply<RspGetAppList>() {
        };
        biz.sendReq(new ReqGetAppList(again));
        LocalBleServiceTest.idle();
        // A fresh request on the same link is answered, and the connection state stays ready.
        assertEquals(0, again.got.getStatus());
        assertEquals(EventBleConnStateChange.STATE_CONNECTED_AND_READY,
                BleControl.getInstance(RuntimeEnvironment.getApplication()).getConnectionState());
    }
}
