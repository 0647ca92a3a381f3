// Stands in for the watch (a device, not rebuilt): a small in-memory watch that answers the phone's
// requests (com.api.nble.ptow) with the replies the app parses (com.api.nble.wtop, ptow/watch_info)
// and sends requests of its own. For tests and the start command only.
package com.api.nble.stubs.watch;

import android.content.Context;

import com.api.nble.util.BytesReadHelper;
import com.api.nble.util.BytesUtils;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.util.CRC16Util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

/**
 * A watch over Robolectric's Bluetooth shadows. {@link #install(Context)} makes it a bonded LE device
 * of the (enabled) adapter; BleControl.connect(address) then reaches STATE_CONNECTED_AND_READY.
 * Each request frame is answered with the reply command its request class declares (cmd + 50),
 * built from the request and the watch's state below, after the packet ACK. Uninstall (22) and the
 * phone's own answers (14 keep-alive, 111 to a watch request) get no reply, as the phone expects none.
 * <p>
 * Everything reaches the phone through the main looper: idle it (ShadowLooper.idleMainLooper()).
 * A frame identical to the one before it is held back until 60 ms of wall-clock time have passed
 * (BleTransfer drops it otherwise), so idling may then take that long.
 */
public class WatchStandIn implements WatchLink.FrameListener {
    public static final String DEFAULT_NAME = "MW-1234";
    public static final String DEFAULT_ADDRESS = "AA:BB:CC:DD:EE:FF";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final byte TYPE_SPORT = 0x32;
    private static final byte TYPE_SLEEP = 0x34;
    /** System packages: the watch applies them (time sync then reports their versions) instead of listing them. */
    private static final int APPID_BOOTLOADER = 257;
    private static final int APPID_OS = 2560;

    /** What the time-sync reply reports; a test may change them. */
    public byte deviceType = 1;
    public int sdVersion = 0x0201;
    public int osVersion = 0x0110;
    public byte battery = 85;
    /** Bytes the watch asks for in each install round. */
    public short installChunk = 180;
    /** When set, the data of the next install round after the first is lost, and the watch asks for it again. */
    public boolean loseInstallChunk;

    /** An app on the watch. */
    public static class App {
        public final int id;
        public final int type;
        public final int version;
        public final String name;

        public App(int id, int type, int version, String name) {
            this.id = id;
            this.type = type;
            this.version = version;
            this.name = name;
        }
    }

    /** A phone notification the watch showed (ReqPhoneNotify). */
    public static class Shown {
        public final int appId;
        /** sms, push, call, music, gps, camera, custom, app (third party), cloud */
        public final String kind;
        /** call type (PhoneData.TYPE_*), camera status or music progress; 0 otherwise */
        public final int code;
        public final String title;
        public final String text;

        Shown(int appId, String kind, int code, String title, String text) {
            this.appId = appId;
            this.kind = kind;
            this.code = code;
            this.title = title;
            this.text = text;
        }
    }

    /** A request frame as the watch received it: command and payload, decoded. */
    public static class Frame {
        public final short cmd;
        public final byte[] payload;

        Frame(short cmd, byte[] payload) {
            this.cmd = cmd;
            this.payload = payload;
        }
    }

    private static class DayRecord {
        final int day; // yyyymmdd
        final byte[] bytes;

        DayRecord(int day, byte[] bytes) {
            this.day = day;
            this.bytes = bytes;
        }
    }

    private final WatchLink link;
    private final String name;
    private int boundUserId;
    private String boundUserName;
    private Calendar clock;
    private int language;
    private final List<App> apps = new ArrayList<App>();
    private final Map<Integer, String> appConfigs = new HashMap<Integer, String>();
    private int installAppId;
    private int installTotal;
    private ByteArrayOutputStream installed;
    private byte[] lastInstalled;
    private final List<Shown> shown = new ArrayList<Shown>();
    private final List<byte[]> sysConfigs = new ArrayList<byte[]>();
    private final List<byte[]> sysControls = new ArrayList<byte[]>();
    private final List<DayRecord> sport = new ArrayList<DayRecord>();
    private final List<DayRecord> sleep = new ArrayList<DayRecord>();
    private final Map<Integer, byte[]> files = new HashMap<Integer, byte[]>();
    private final List<Frame> requests = new ArrayList<Frame>();

    private WatchStandIn(Context context, String name, String address, boolean bonded) {
        this.name = name;
        link = new WatchLink(context, name, address, bonded, this);
    }

    /** MW-1234 at AA:BB:CC:DD:EE:FF, bonded; the adapter is switched on. */
    public static WatchStandIn install(Context context) {
        return install(context, DEFAULT_NAME, DEFAULT_ADDRESS, true);
    }

    /** Unbonded, the phone only finds it by scanning: see {@link #announce()}. */
    public static WatchStandIn install(Context context, String name, String address, boolean bonded) {
        return new WatchStandIn(context, name, address, bonded);
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return link.device.getAddress();
    }

    /** Advertises once to the deprecated startLeScan callbacks; returns how many saw it. */
    public int announce() {
        return link.announce(-50);
    }

    /** Out of range the link drops and the phone cannot connect; back in range it can again. */
    public void setInRange(boolean inRange) {
        link.setInRange(inRange);
    }

    public boolean isLinked() {
        return link.isLinked();
    }

    // ---- state a test reads or fills ----

    public int getBoundUserId() {
        return boundUserId;
    }

    public String getBoundUserName() {
        return boundUserName;
    }

    /** The watch's clock as the last time sync set it (in the phone's raw offset), or null. */
    public Calendar getClock() {
        return clock;
    }

    public int getLanguage() {
        return language;
    }

    public List<App> getApps() {
        return apps;
    }

    /** Adds it, or replaces the one with that id (its config stays). */
    public void addApp(int id, int type, int version, String appName) {
        dropApp(id);
        apps.add(new App(id, type, version, appName));
    }

    /** The package data (from byte 50 of the file) of the last install the watch completed. */
    public byte[] getLastInstalled() {
        return lastInstalled;
    }

    public String getAppConfig(int appId) {
        return appConfigs.get(appId);
    }

    public List<Shown> getShown() {
        return shown;
    }

    /** Payloads of ReqUpdateSysConfig (35) and ReqSysControl (15), in order. */
    public List<byte[]> getSysConfigs() {
        return sysConfigs;
    }

    public List<byte[]> getSysControls() {
        return sysControls;
    }

    /** Every request the phone sent, decoded, in order. */
    public List<Frame> getRequests() {
        return requests;
    }

    /** Codes of the phone's C0 01 xx ACKs of what the watch sent. */
    public List<Integer> getPhoneAcks() {
        return link.phoneAcks;
    }

    /** One day of sport, as RspSportWatchInfo reads it (22 bytes). */
    public void addSportDay(int year, int month, int day, int steps, int floor, int distance, int calorie,
                            int activity) {
        BytesWriteHelper w = new BytesWriteHelper();
        w.write((short) year);
        w.write((byte) month);
        w.write((byte) day);
        w.write(steps);
        w.write((short) floor);
        w.write(distance);
        w.write(calorie);
        w.write(activity);
        sport.add(new DayRecord(year * 10000 + month * 100 + day, w.toBytes()));
    }

    /**
     * One sleep, as RspSleepWatchInfo reads it (18 bytes + detail); times in epoch seconds. It counts
     * for the local day of its end, as SleepDataBean.getDay does.
     */
    public void addSleep(int startTime, int endTime, int total, int deep, int light, int wake, int quality,
                         byte[] detail) {
        BytesWriteHelper w = new BytesWriteHelper();
        w.write(startTime);
        w.write(endTime);
        w.write((short) total);
        w.write((short) deep);
        w.write((short) light);
        w.write((short) wake);
        w.write((byte) quality);
        w.write((byte) detail.length);
        w.write(detail);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(endTime * 1000L);
        sleep.add(new DayRecord(dayOf(c), w.toBytes()));
    }

    /** A file LogWatchInfoReq can read (1 log, 2 sensor). */
    public void putFile(int fileId, byte[] content) {
        files.put(fileId, content);
    }

    // ---- requests of the watch (cmd 161, wtop/notify/ReqFromWatch) and keep-alive (64) ----

    /** Object 1, WSysReq: app_type and its custom bytes. */
    public boolean sendSystemRequest(int appId, int appType, byte[] custom) {
        BytesWriteHelper w = watchRequest(appId, 1);
        w.write((byte) appType);
        w.write(custom);
        return send((short) 161, w.toBytes());
    }

    /** Object 2, WUserReq: link id and up to 255 data bytes. */
    public boolean sendUserRequest(int appId, String linkId, byte[] data) {
        BytesWriteHelper w = watchRequest(appId, 2);
        w.write(linkId);
        w.write((byte) data.length);
        w.write(data);
        return send((short) 161, w.toBytes());
    }

    /** Object 3, WCloudReq: data type, sync time, filter and url. */
    public boolean sendCloudRequest(int appId, int dataType, int syncTime, String filter, String url) {
        BytesWriteHelper w = watchRequest(appId, 3);
        w.write((byte) dataType);
        w.write(syncTime);
        w.write(filter);
        w.write(url);
        return send((short) 161, w.toBytes());
    }

    public boolean sendKeepAlive() {
        return send((short) 64, new byte[0]);
    }

    /** Any frame; false while there is no link or the phone has not enabled notifications. */
    public boolean send(short cmd, byte[] payload) {
        return link.sendFrame(cmd, payload);
    }

    private static BytesWriteHelper watchRequest(int appId, int requestObject) {
        BytesWriteHelper w = new BytesWriteHelper();
        w.write((byte) 4);
        w.write(appId);
        w.write((byte) requestObject);
        return w;
    }

    // ---- replies ----

    @Override
    public void onFrame(short cmd, byte[] payload) {
        requests.add(new Frame(cmd, payload));
        BytesReadHelper in = new BytesReadHelper(payload);
        byte[] reply;
        try {
            switch (cmd) {
                case 11:
                    reply = syncTime(in);
                    break;
                case 12: // ReqBindDevice: user id, name, 0
                    boundUserId = in.readInt();
                    boundUserName = string(in);
                    reply = status(0);
                    break;
                case 13: // ReqUnBindDevice: user id
                    int userId = in.readInt();
                    reply = status(userId == boundUserId ? 0 : 1);
                    if (userId == boundUserId) {
                        boundUserId = 0;
                        boundUserName = null;
                    }
                    break;
                case 15:
                    sysControls.add(payload);
                    reply = status(0);
                    break;
                case 35:
                    sysConfigs.add(payload);
                    reply = status(0);
                    break;
                case 21:
                    reply = appList();
                    break;
                case 22: // ReqUninstallApp: count, then 04 <id> each; the phone waits for no reply
                    int count = in.readByte() & 0xFF;
                    for (int i = 0; i < count; i++) {
                        in.readByte();
                        int id = in.readInt();
                        dropApp(id);
                        appConfigs.remove(id);
                    }
                    reply = null;
                    break;
                case 23:
                    reply = install(in);
                    break;
                case 24:
                    reply = readFile(in);
                    break;
                case 0x21: // ReqUpdateAppConfig: 04 <id> <u16 len> json
                    in.readByte();
                    int appId = in.readInt();
                    String config = in.readString(in.readShort() & 0xFFFF);
                    if (hasApp(appId)) {
                        appConfigs.put(appId, config);
                    }
                    reply = status(hasApp(appId) ? 0 : 1);
                    break;
                case 0x22: // ReqReadAppConfig: <i32 4> <id>
                    in.readInt();
                    reply = readConfig(in.readInt());
                    break;
                case 121:
                    reply = phoneNotify(in);
                    break;
                case 131:
                    reply = watchInfo(in);
                    break;
                default: // 14 RspKeepAlive, 111 RspToWatchReq, unknown commands
                    reply = null;
            }
        } catch (IndexOutOfBoundsException e) {
            reply = status(1); // a request shorter than its layout
        }
        if (reply != null) {
            // every rspCmd the ptow request classes declare is their reqCmd + 50
            send((short) (cmd + 50), reply);
        }
    }

    /** ReqSyncTime: year u16, month, day, weekday, h, m, s, 1, raw offset (min) u16, language, 7 x 0. */
    private byte[] syncTime(BytesReadHelper in) {
        int year = in.readShort();
        int month = in.readByte();
        int day = in.readByte();
        in.readByte();
        int hour = in.readByte();
        int minute = in.readByte();
        int second = in.readByte();
        in.readByte();
        int offsetMinutes = in.readShort();
        language = in.readByte();
        clock = Calendar.getInstance(new SimpleTimeZone(offsetMinutes * 60 * 1000, "watch"));
        clock.clear();
        clock.set(year, month - 1, day, hour, minute, second);
        // RspSyncTime: status, device_type, id_user, id_device[14], u16, sd_version u16, os_version,
        // has_onset, need_upgrade, need_cfg, power
        BytesWriteHelper w = new BytesWriteHelper();
        w.write((byte) 0);
        w.write(deviceType);
        w.write(boundUserId);
        w.write(BytesWriteHelper.fomortStringFixedSize(name, 14));
        w.write((short) 0);
        w.write((short) sdVersion);
        w.write(osVersion);
        w.write((byte) 0);
        w.write((byte) 0);
        w.write((byte) 0);
        w.write(battery);
        return w.toBytes();
    }

    /** RspGetAppList: status, count, then app_type u8, app id, version per app. */
    private byte[] appList() {
        BytesWriteHelper w = new BytesWriteHelper();
        w.write((byte) 0);
        w.write((byte) apps.size());
        for (App app : apps) {
            w.write((byte) app.type);
            w.write(app.id);
            w.write(app.version);
        }
        return w.toBytes();
    }

    /**
     * ReqInstallApp round: 04 <app id> <total> <recv> <req u16> <data>. The data is the package from
     * byte 50 on, so app id, version, name and type sit at 0, 8, 12 and 31 of it. Answers
     * RspTempInstallEntity: status, 04, app id, total, received, next size (0 when complete). A bootloader
     * (257) or OS (2560) package sets the sd or OS version instead of joining the app list.
     */
    private byte[] install(BytesReadHelper in) {
        in.readByte();
        int appId = in.readInt();
        int total = in.readInt();
        int recv = in.readInt();
        in.readShort();
        byte[] data = in.readToEnd();
        if (recv == 0) {
            installAppId = appId;
            installTotal = total;
            installed = new ByteArrayOutputStream();
        }
        if (appId == 0 || installed == null || appId != installAppId || total != installTotal
                || recv != installed.size()) {
            installed = null;
            return status(1);
        }
        if (loseInstallChunk && recv > 0) {
            loseInstallChunk = false;
        } else {
            installed.write(data, 0, Math.min(data.length, total - installed.size()));
        }
        int received = installed.size();
        if (received == total) {
            byte[] pkg = installed.toByteArray();
            installed = null;
            lastInstalled = pkg;
            if (pkg.length >= 32 && appId == APPID_BOOTLOADER) {
                sdVersion = BytesUtils.readInt(pkg, 8);
            } else if (pkg.length >= 32 && appId == APPID_OS) {
                osVersion = BytesUtils.readInt(pkg, 8);
            } else if (pkg.length >= 32) {
                addApp(appId, pkg[31], BytesUtils.readInt(pkg, 8), new String(pkg, 12, 15, UTF8).trim());
            } else {
                addApp(appId, 0, 0, "");
            }
        }
        BytesWriteHelper w = new BytesWriteHelper();
        w.write((byte) 0);
        w.write((byte) 4);
        w.write(appId);
        w.write(total);
        w.write(received);
        w.write((short) Math.min(installChunk, total - received));
        return w.toBytes();
    }

    /** RspAppConfig: status, u16 length, json; status 1 for an app the watch does not have. */
    private byte[] readConfig(int appId) {
        if (!hasApp(appId)) {
            return status(1);
        }
        String config = appConfigs.get(appId);
        byte[] json = config == null ? new byte[0] : config.getBytes(UTF8);
        BytesWriteHelper w = new BytesWriteHelper();
        w.write((byte) 0);
        w.write((short) json.length);
        w.write(json);
        return w.toBytes();
    }

    /**
     * LogWatchInfoReq: file id, offset, size. RspLogWatchInfo: status, 0, file CRC, id, total, offset, u16 size, data.
     * Size 0 (the only size the app sends: FactoryTestActivity's file 4) reads the rest of the file.
     */
    private byte[] readFile(BytesReadHelper in) {
        int fileId = in.readInt();
        int offset = in.readInt();
        int size = in.readInt();
        byte[] file = files.get(fileId);
        if (file == null || offset < 0) {
            return status(1);
        }
        int length = Math.max(0, Math.min(size == 0 ? file.length : size, file.length - offset));
        BytesWriteHelper w = new BytesWriteHelper();
        w.write((byte) 0);
        w.write((byte) 0);
        w.write(CRC16Util.crcCompute(file, 0, file.length));
        w.write(fileId);
        w.write(file.length);
        w.write(offset);
        w.write((short) length);
        for (int i = 0; i < length; i++) {
            w.write(file[offset + i]);
        }
        return w.toBytes();
    }

    /** ReqPhoneNotify: 04 <app id> then the NotifyToWatch bytes (ptow/notify). */
    private byte[] phoneNotify(BytesReadHelper in) {
        in.readByte();
        int appId = in.readInt();
        int initObject = in.readByte();
        String kind;
        int code = 0;
        String title = "";
        String text = "";
        if (initObject == 1) { // SysNotifyToWatch: app_type, then its fields
            int appType = in.readByte();
            switch (appType) {
                case 1:
                    kind = "camera";
                    code = in.readByte();
                    break;
                case 2:
                    kind = "music";
                    code = in.readByte();
                    text = string(in); // singer
                    title = string(in); // song
                    string(in); // album
                    break;
                case 3:
                    kind = "gps";
                    title = new String(in.readbytes(16), UTF8).trim(); // longitude
                    text = new String(in.readbytes(16), UTF8).trim(); // latitude
                    break;
                case 4:
                    kind = "call";
                    code = in.readByte();
                    title = string(in); // name
                    text = string(in); // number
                    string(in); // location
                    break;
                case 5:
                case 6:
                    kind = appType == 5 ? "sms" : "push";
                    in.readInt(); // local time in seconds
                    title = string(in);
                    text = string(in);
                    break;
                case 0x50:
                    kind = "custom";
                    text = new String(in.readbytes(in.readByte() & 0xFF), UTF8);
                    break;
                default:
                    kind = "sys" + appType;
            }
        } else if (initObject == 2) { // ThrdNotifyData: link id, u16 length, data
            kind = "app";
            title = string(in);
            text = new String(in.readbytes(in.readShort() & 0xFFFF), UTF8);
        } else if (initObject == 3) { // CloudNotifyData: u16 length, data
            kind = "cloud";
            text = new String(in.readbytes(in.readShort() & 0xFFFF), UTF8);
        } else {
            return status(1);
        }
        shown.add(new Shown(appId, kind, code, title, text));
        return status(0);
    }

    /**
     * SportWatchInfoReq / SleepWatchInfoReq: link id, type, year u16, month, day, n: the day and the
     * n days before it. Reply: link id, status, type, u16 size, the records of those days; status 1
     * alone when it has none.
     */
    private byte[] watchInfo(BytesReadHelper in) {
        String linkId = string(in);
        byte type = in.readByte();
        BytesWriteHelper w = new BytesWriteHelper();
        w.write(linkId);
        if (type != TYPE_SPORT && type != TYPE_SLEEP) {
            w.write((byte) 1);
            return w.toBytes();
        }
        int year = in.readShort();
        int month = in.readByte();
        int day = in.readByte();
        int days = in.readByte() & 0xFF;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        int last = dayOf(c);
        c.add(Calendar.DATE, -days);
        int first = dayOf(c);
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (DayRecord record : type == TYPE_SPORT ? sport : sleep) {
            if (record.day >= first && record.day <= last) {
                records.write(record.bytes, 0, record.bytes.length);
            }
        }
        if (records.size() == 0) {
            w.write((byte) 1); // no data in that range
            return w.toBytes();
        }
        w.write((byte) 0);
        w.write(type);
        w.write((short) records.size());
        w.write(records.toByteArray());
        return w.toBytes();
    }

    private static int dayOf(Calendar c) {
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    private boolean hasApp(int id) {
        for (App app : apps) {
            if (app.id == id) {
                return true;
            }
        }
        return false;
    }

    private void dropApp(int id) {
        for (Iterator<App> it = apps.iterator(); it.hasNext(); ) {
            if (it.next().id == id) {
                it.remove();
            }
        }
    }

    /** A u8-length UTF-8 string, as BytesWriteHelper.write(String) writes it. */
    private static String string(BytesReadHelper in) {
        return new String(in.readbytes(in.readByte() & 0xFF), UTF8);
    }

    private static byte[] status(int status) {
        return new byte[]{(byte) status};
    }
}
