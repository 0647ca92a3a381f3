/*
 * Handles requests sent from the watch to the phone. A caller sets app_type and customData, then
 * calls action, which routes the request to camera, music, GPS, phone or custom-data handling.
 * Replies go back through the IWatchReqResponse callback; the GPS path and the city self-locate
 * path reply later, from a location callback on the main thread. Custom data starts with a byte
 * and a short key, and the key selects sleep processing, log display, city lookup or find-phone.
 * City lookups share a small SharedPreferences cache, which is written after a matched fix and
 * read back when a fix is rejected.
 */
package com.api.nble.wtop.notify;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.api.nble.event.EventFindPhone;
import com.api.nble.ptow.notify.GpsData;
import com.api.nble.ptow.notify.SysCustomData;
import com.api.nble.util.AlarmTaskUtils;
import com.api.nble.util.BtLogger;
import com.api.nble.util.BytesReadHelper;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.util.GpsCityInfo;
import com.api.nble.util.GpsToCity;
import com.api.nble.util.JniUtils;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.SleepDataBean;
import com.valdatec.watch.app.dao.SleepDataDao;
import com.valdatec.watch.app.qqhealth.HealthSleepBean;
import com.valdatec.watch.app.qqhealth.QQHealthUtil;
import com.valdatec.watch.app.utils.GpsUtil;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.SecurityUtils;
import com.valdatec.watch.app.utils.SharedPrefHelper;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;

public class WSysReq implements INotifyCmd {
    private static final String TAG = WSysReq.class.getSimpleName();
    private static boolean DEBUG = true;
    /**
     * Selects the handler in action: 0x01 camera, 0x02 music, 0x03 GPS, 0x04 phone, 0x50 custom
     * data; other values do nothing.
     */
    private byte app_type;
    /**
     * Copy of customData[0] that action takes for app types 0x01 to 0x04; the custom-data path
     * reads its own bytes instead.
     */
    private byte request_type;
    /**
     * Raw request payload from setCustomData; app types 0x01 to 0x04 need at least one byte here,
     * or the index read in action throws.
     */
    private byte[] customData;
    private Handler mHandler;
    /**
     * Set to true only when a GPS request is dispatched and never cleared, so needTask reports
     * whether this instance has handled one.
     */
    private boolean needTask = false;
    static {
        // Runs once when the class is initialized, so the native library is loaded before any
        // method of this class is called.
        System.loadLibrary("SleepJni");
    }

    /**
     * SharedPreferences file holding the last city matched from a location fix; cacheCityData
     * writes, and getGpsCityInfoByCache reads, the same four keys.
     */
    private static final String SP_NAME_CACHECITY = "sp_name_cachecity";

    @Override
    public void action(Context context) {
        // Delegates with a null response callback and a null request queue.
        action(context, null, null);
    }

    private void cameraAction(Context context, byte request_type) {
        // Only 0x01 opens the camera; 0x02 is logged with no further action, and other values are
        // ignored.
        switch (request_type) {
            case 0x01:
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Starting an activity from a context that is not an Activity requires a new task,
                // and the context passed here need not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                BtLogger.i(TAG, "--action-调用相机");
                break;
            case 0x02:
                BtLogger.i(TAG, "--action-调用相机--拍照");
                break;
        }
    }

    private void musicAction(Context context, byte request_type) {
        // Hands the request type to MusicNotify, which carries out the action.
        MusicNotify musicNotify = new MusicNotify(request_type);
        musicNotify.action(context);
    }

    public void gpsAction(final Context context, byte request_type, final IWatchReqResponse wreqResponse) {
        // Only request type 0x01 starts a location request; any other value returns without a
        // reply.
        switch (request_type) {
            case 0x01:
                BtLogger.i(TAG, "--action=获取GPS定位信息");
                // Posting to the main looper creates and starts the location client on the main
                // thread, whatever thread action was called on.
                Handler mHandler = new Handler(context.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // -----------location config ------------
                        LocationClient mLocationClient = new LocationClient(context);
                        LocationClientOption option = new LocationClientOption();
                        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 高精度定位模式
                        option.setCoorType("gcj02");// 坐标类型：国测局坐标
                        option.setScanSpan(1000);// 定位请求间隔，单位ms
                        option.setIsNeedAddress(false);// 不需要地址信息
                        option.setOpenGps(true);// 使用gps
                        mLocationClient.setLocOption(option);

                        BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {

                            @Override
                            public void onReceiveLocation(BDLocation arg0) {
                                BtLogger.i(TAG, "onReceiveLocation" + arg0.getLatitude() + "   "
                                        + arg0.getLongitude() + " arg0.getLocType() = " + arg0.getLocType());
                                // The raw fix is converted by GpsUtil.gcj02Decrypt before it is
                                // sent; the two log lines print both the raw pair and the
                                // converted pair.
                                float[] location = GpsUtil.gcj02Decrypt(arg0.getLatitude(), arg0.getLongitude());
                                BtLogger.i(TAG, "onReceiveLocation===" + location[0] + "   "
                                        + location[1]);

                                // Only GPS, offline and network fixes produce a reply; every other
                                // type, 63 included, is logged and dropped, so the watch gets no
                                // GPS data for that request.
                                switch (arg0.getLocType()) {
                                    case BDLocation.TypeGpsLocation:
                                    case BDLocation.TypeOffLineLocation:
                                    case BDLocation.TypeNetWorkLocation:
                                        // GpsData takes the converted values in reverse index
                                        // order, index 1 then index 0, each turned into a decimal
                                        // string by concatenation.
                                        GpsData gpsData = new GpsData("" + location[1],
                                                "" + location[0]);
                                        // Altitude is truncated to an int and the radius to a
                                        // short; vertical accuracy is always sent as 0.
                                        gpsData.setAltitude((int) arg0.getAltitude());
                                        gpsData.setH_accuracy((short) arg0.getRadius());
                                        gpsData.setV_accuracy((short) 0);

                                        BtLogger.i(TAG,
                                                " GPS请求结果:  Latitude=" + arg0.getLatitude()
                                                        + " Longitude=" + arg0.getLongitude());
                                        wreqResponse.onResponse(gpsData);
                                        break;
                                    case 63:
                                    default:
                                        BtLogger.i(TAG,
                                                " GPS请求结果=无效 丢弃:  Latitude=" + arg0.getLatitude()
                                                        + " Longitude=" + arg0.getLongitude());
                                        break;
                                }

                                // Stopping after the first callback, valid or not, ends the
                                // repeating 1000 ms scan, so each request yields at most one
                                // reply.
                                mLocationClient.stop();
                            }
                        };

                        mLocationClient.registerLocationListener(locationListener);
                        mLocationClient.start();
                    }
                });
                break;
        }

    }

    private void phoneAction(Context context, byte request_type) {

        // Request types: 0x01 silences the ringer, 0x02 is only logged, 0x03 ends the current
        // call; other values do nothing.
        switch (request_type) {
            case 0x01:
                BtLogger.i(TAG, "收到手表静音通知");
                // 静音闹铃
                BtLogger.i(TAG, "--action=静音" + Thread.currentThread());
                // When the test-phone flag is set, the ringer is left unchanged.
                if (SharedPrefHelper.getTestPhoneState()){
                    BtLogger.i(TAG, "测试电话，不做静音动作");
                    return;
                }
                AudioManager audio = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                int preRingerMode = audio.getRingerMode();
                BtLogger.i(TAG, "preRingerMode=" + preRingerMode);
                BtLogger.i(TAG, "preRingerMode !=AudioManager.RINGER_MODE_SILENT=" + (preRingerMode != AudioManager.RINGER_MODE_SILENT));
                // Switches to silent only when not already silent; the previous mode is logged but
                // not kept, so nothing here restores it.
                if (preRingerMode != AudioManager.RINGER_MODE_SILENT) {
                    audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    BtLogger.i(TAG, "静音后 phoneAction: mode=" + audio.getRingerMode());
                }
                break;
            case 0x02:

                BtLogger.i(TAG, "收到手表接听电话");
                break;
            case 0x03:
                BtLogger.i(TAG, "收到手表挂断电话");
                //检查打电话权限
                if (ContextCompat.checkSelfPermission(MaibuWatchApplication.getContext(), Manifest.permission.CALL_PHONE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    BtLogger.i(TAG, "打电话权限未授予");
                    return;
                }

                // Any exception here, such as a null service or a refused permission, is caught
                // and logged, so it never reaches the caller.
                try {
                    // ITelephony has no endCall on current Android; TelecomManager ends the call
                    ((android.telecom.TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
                    BtLogger.i(TAG, "收到手表endCall");
                } catch (Exception e) {
                    BtLogger.i(TAG, "TelephonyManager e = " + e);
                    e.printStackTrace();
                }
                break;
        }
    }


    /**
     * Key ids, read as the short that follows the first byte of custom data.
     */
    private static final short KEY_GET_CITY_BY_GPS = 0x01;
    private static final short KEY_SLEEP_DATA51 = 0x02;
    private static final short KEY_OS_LOG_DATA = 0x03;
    private static final short KEY_SLEEP_DATA52 = 0x04;
    private static final short KEY_FIND_PHONE = 0x0A;

    public static void handCustomData(final Context context, byte[] customData, final IWatchReqResponse wreqResponse) {
        // Custom data must exist, and its first byte, read unsigned, must be at least 1; otherwise
        // the request is logged and dropped with no reply.
        if (customData == null || customData.length < 1 || (customData[0] & 0xff) < 1) {
            BtLogger.e(TAG, "SysCustomReq handCustomData: " + "customData==null or 自定义数据长度小于1");
            return;
        }
        BytesReadHelper bytesReadHelper = new BytesReadHelper(customData);
        // The first byte was only checked above and is skipped here; the next two bytes give the
        // key.
        bytesReadHelper.readByte();
        short keyid = bytesReadHelper.readShort();
        switch (keyid) {
            case KEY_SLEEP_DATA51:
                Logger.d(TAG, "SysCustomReq KEY_SLEEP_DATA51");
                byte[] sleepData = bytesReadHelper.readToEnd();
                // The native call takes the length as a byte, so input is capped at 255 bytes;
                // lengths from 128 to 255 arrive there as negative bytes, for example 200 as -56.
                if (sleepData == null || sleepData.length > 0xFF) {
                    BtLogger.e(TAG, "SysCustomReq KEY_SLEEP_DATA51: sleepData长度无效");
                    break;
                }
                Logger.d(TAG, "sleepData=" + SecurityUtils.printHexString(sleepData));
                byte[] data = JniUtils.sleepDataHandle(sleepData, (byte) sleepData.length);
                Logger.d(TAG, "sleep - data=" + SecurityUtils.printHexString(data));
                // The reply is the key followed by the whole native result, and it is sent at the
                // end whether or not the result starts with 0x01.
                BytesWriteHelper writeHelper = new BytesWriteHelper();
                writeHelper.write(KEY_SLEEP_DATA51);
                writeHelper.write(data);
                // When the first result byte is 0x01, the remaining bytes are saved as hex text
                // and the result is parsed into a HealthSleepBean.
                if (data != null && data.length > 0 && data[0] == 0x01) {
                    if (data[0] == 0x01) {
                        byte[] storeData = new byte[data.length - 1];
                        System.arraycopy(data, 1, storeData, 0, storeData.length);
                        Logger.d(TAG, "SysCustomReq result: " + SecurityUtils.printHexString(storeData));
                        SharedPrefHelper.saveSleepDataOutput(SecurityUtils.printHexString(storeData));//算法出的结果本地保存
                        // getHealthSleepBean is given the full result, status byte included, not
                        // storeData.
                        HealthSleepBean healthSleepBean = JniUtils.getHealthSleepBean(data);
                        Logger.d(TAG, "SysCustomReq healthSleepBean: " + healthSleepBean);
                        //保存数据到数据库
                        SleepDataBean sleepDataBean = new SleepDataBean();
                        sleepDataBean.setDetail(healthSleepBean.getDetail());
                        // Narrowing casts: quality goes to a byte and each duration to a short, so
                        // values outside those ranges wrap.
                        sleepDataBean.setSleepQuality((byte) healthSleepBean.getSleep_quality());
                        sleepDataBean.setLightTime((short) healthSleepBean.getLight_sleep());
                        sleepDataBean.setDeepTime((short) healthSleepBean.getDeep_sleep());
                        sleepDataBean.setWakeTime((short) healthSleepBean.getAwake_time());
                        sleepDataBean.setStartTime(healthSleepBean.getStart_time());
                        sleepDataBean.setEndTime(healthSleepBean.getEnd_time());
                        sleepDataBean.setTotalTime((short) healthSleepBean.getTotal_time());
                        sleepDataBean.setDay(healthSleepBean.getEnd_time());//以结束的时间为当前时间插入数据库
                        Logger.d(TAG, "SysCustomReq sleepDataBean: " + sleepDataBean);
                        // A record with zero deep, light and wake time is neither stored nor
                        // uploaded, but the reply below is still sent.
                        if (sleepDataBean.getDeepTime() != 0 || sleepDataBean.getLightTime() != 0
                                || sleepDataBean.getWakeTime() != 0) {
                            SleepDataDao.getInstance().insert(sleepDataBean);

                            QQHealthUtil.getInstance(context).uploadSleepData(healthSleepBean);
                            //上传睡眠数据给服务器
                            AlarmTaskUtils.uploadSleepData(context);
                        }
                        Logger.d(TAG, "SysCustomReq 睡眠数据 StoreData=" + JniUtils.getStoreData());
                        Logger.d(TAG, "睡眠结果healthSleepBean=" + healthSleepBean.toString());
                    } else if (data[0] == 0x02) {
                        Logger.d(TAG, "SysCustomReq 睡眠数据 StoreData=" + JniUtils.getStoreData());
                    }
                }
                wreqResponse.onResponse(new SysCustomData(writeHelper.toBytes()));
                break;
            case KEY_SLEEP_DATA52:
                Logger.d(TAG, "SysCustomReq KEY_SLEEP_DATA52");
                // Fields are read in a fixed order: start and end time as ints, four shorts for
                // light, deep, awake and total time, one grade byte, then all remaining bytes as
                // the detail bitmap.
                int sleepstartTime = bytesReadHelper.readInt();//sleepstartTime
                int sleependTime = bytesReadHelper.readInt();//sleependTime
                short light_sleep = bytesReadHelper.readShort();//light_sleep
                short deep_sleep = bytesReadHelper.readShort();//deep_sleep
                short awake_time = bytesReadHelper.readShort();//awake_time
                short total_time = bytesReadHelper.readShort();//total_time
                byte grade = bytesReadHelper.readByte();//grade
                byte[] details = bytesReadHelper.readToEnd();//details
                // The acknowledgement (key, then status 1, then three reserved zero bytes) is sent
                // before the record is built, so the watch is answered even if the upload later
                // fails.
                writeHelper = new BytesWriteHelper();
                writeHelper.write(KEY_SLEEP_DATA52);
                writeHelper.write((byte) 1);
                writeHelper.write(new byte[]{(byte) 0, (byte) 0, (byte) 0});//预留3字节
                wreqResponse.onResponse(new SysCustomData(writeHelper.toBytes()));
                // The record is only uploaded; unlike KEY_SLEEP_DATA51, nothing is stored in the
                // local database here.
                String detail = dataToDetail(details, sleepstartTime); //返回Detail格式数据
                HealthSleepBean healthSleepBean = new HealthSleepBean(
                        sleepstartTime,
                        sleependTime,
                        total_time,
                        light_sleep,
                        deep_sleep,
                        awake_time,
                        detail, 11);
                healthSleepBean.setSleep_quality(grade);
                //进行上传
                QQHealthUtil.getInstance(context).uploadSleepData(healthSleepBean);
                break;
            case KEY_OS_LOG_DATA:
                // display picks how the remaining bytes are rendered; data_size is only logged and
                // does not bound the read, which takes everything left.
                byte display = bytesReadHelper.readByte();
                short data_size = bytesReadHelper.readShort();
                byte[] originalData = bytesReadHelper.readToEnd();
                Logger.i(TAG, "KEY_OS_LOG_DATA display=" + display + ";data_size=" + data_size);
                String logData = null;
                // 0 decodes the bytes as UTF-8 text, 1 as comma-separated unsigned decimals, and 2
                // as comma-separated output of parseByte2HexStr; any other value leaves logData
                // null.
                if (display == 0) {
                    try {
                        logData = new String(originalData, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (display == 1) {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < originalData.length; i++) {
                        // Masking with 0xff prints bytes unsigned, so {0x0A, 0xFF} becomes
                        // ",10,255" before the leading comma is removed.
                        buffer.append("," + (originalData[i] & 0xff));
                    }
                    // Removes the comma in front of the first value; with no log bytes the buffer
                    // is empty and this call throws.
                    buffer.deleteCharAt(0);
                    logData = buffer.toString();
                } else if (display == 2) {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < originalData.length; i++) {
                        buffer.append("," + SecurityUtils.parseByte2HexStr(new byte[]{originalData[i]}));
                    }
                    buffer.deleteCharAt(0);
                    logData = buffer.toString();
                }
                BtLogger.i(TAG, "logData=" + logData);
                // The watch always receives a single 0x00 byte for a log request; the text goes
                // only to BtLogger.
                wreqResponse.onResponse(new SysCustomData(new byte[]{0x00}));
                break;
            case KEY_GET_CITY_BY_GPS:
                // Two 16-byte string fields, jingdu first and weidu second; both blank after
                // trimming means the phone locates itself.
                String jingdu = bytesReadHelper.readString(16);
                String weidu = bytesReadHelper.readString(16);
                // 未提供经纬度时由客户端自行定位并匹配城市，定位失败则使用缓存中的城市
                BtLogger.i(TAG, "weidu--" + weidu);
                // Both fields must be blank to trigger a fix; if only one is blank, the pair still
                // goes to the direct lookup below.
                if (TextUtils.isEmpty(weidu.trim()) && TextUtils.isEmpty(jingdu.trim())) {
                    // As in gpsAction, the client is created and started on the main thread.
                    Handler mHandler = new Handler(context.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // -----------location config ------------
                            LocationClient mLocationClient = new LocationClient(context);
                            LocationClientOption option = new LocationClientOption();
                            option.setLocationMode(
                                    LocationClientOption.LocationMode.Hight_Accuracy);// 高精度定位模式
                            option.setCoorType("gcj02");// 坐标类型：国测局坐标
                            option.setScanSpan(1000);// 定位请求间隔，单位ms
                            option.setIsNeedAddress(false);// 不需要地址信息
                            option.setOpenGps(true);// 使用gps
                            mLocationClient.setLocOption(option);

                            BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {

                                @Override
                                public void onReceiveLocation(BDLocation arg0) {
                                    BtLogger.i(TAG, "城市："+ arg0.getAddrStr()+ "onReceiveLocation-2->" + arg0.getLatitude() + "   "
                                            + arg0.getLongitude() + " arg0.getLocType() = " + arg0.getLocType());
                                    switch (arg0.getLocType()) {
                                        case BDLocation.TypeGpsLocation:
                                        case BDLocation.TypeOffLineLocation:
                                        case BDLocation.TypeNetWorkLocation:
                                            //===========通过经度纬度查找最近的城市==gcj02坐标
                                            final GpsCityInfo theCity = GpsToCity.findTheCity(context, arg0.getLatitude(), arg0.getLongitude());
                                            // When no city matches, nothing is cached, no reply is
                                            // sent, and the cached city is not used in its place.
                                            if (theCity == null) {
                                                break;
                                            }
                                            BtLogger.i(TAG, "查找到定位到城市：" + theCity.getName() +
                                                    ";坐标=（" + theCity.getDiffJingdu() + "," + theCity.getDiffWeidu() + ")");
                                            //缓存起来
                                            cacheCityData(context, theCity);
                                            returnData(theCity, wreqResponse);
                                            break;
                                        case 63:
                                        default:
                                            BtLogger.i(TAG,
                                                    " GPS请求结果=无效 丢弃:  Latitude=" + arg0.getLatitude()
                                                            + " Longitude=" + arg0.getLongitude());
                                            //返回缓存中城市信息
                                            GpsCityInfo gpsCityInfoByCache = getGpsCityInfoByCache(context);
                                            BtLogger.i(TAG, "从缓存中获取城市："+gpsCityInfoByCache.getName()+";坐标=（"+
                                                    gpsCityInfoByCache.getDiffJingdu()+","+ gpsCityInfoByCache.getDiffWeidu()+")");
                                            returnData(gpsCityInfoByCache, wreqResponse);
                                            break;
                                    }

                                    // Stopped after the first callback, so the repeating scan
                                    // yields at most one reply.
                                    mLocationClient.stop();
                                }
                            };

                            mLocationClient.registerLocationListener(locationListener);
                            mLocationClient.start();
                        }
                    });
                } else {
                    //===========通过经度纬度查找最近的城市
                    GpsCityInfo theCity = GpsToCity.findTheCity(context, weidu, jingdu);
                    returnData(theCity, wreqResponse);
                }
                break;
            case KEY_FIND_PHONE:
                //找手机
                EventBus.getDefault().post(new EventFindPhone());
                break;
            // Unknown keys are ignored and get no reply.
            default:
                //未知指令
                break;
        }
    }

    /**
     * Each detail byte packs four 2-bit sleep states, read from the low bits up, and each slot
     * covers 300 units of startTime. The output lists a [time,state] pair for each change to a
     * nonzero state. Example: startTime 1000 with details {0x09} gives slots 1, 2, 0, 0 at times
     * 1000, 1300, 1600 and 1900, so the result is "[1300,2]"; the first slot only sets the
     * baseline, and the drop to 0 is not listed.
     */
    public static String dataToDetail(byte[] details, int startTime) {
        StringBuffer sb = new StringBuffer();
        byte stateLast = 0;
        // isFirst records whether a pair has been written yet, so every pair after the first is
        // preceded by a comma.
        boolean isFirst = false;
        for (int i = 0; i < details.length; i++) {
            byte data = details[i];
            //拆分detail,记录各状态变化时的开始时间与状态
            for (int j = 0; j < 4; j++) {//一个字节中有4组数据，每组2位 表示一个状态
                if (i == 0 && j == 0) {//第一组数据
                    stateLast = (byte) (data & 0x03);//以第一组状态为初始状态
                }
                byte now = (byte) (data & 0x03);//now
                // A change to state 0 updates stateLast without output, so a later nonzero state
                // is recorded even if it equals the state before the 0.
                if (now != stateLast) {//前一个记录的状态与现在的状态 不相同时记录
                    if (now != 0) {
                        if (!isFirst) {//第一次记录
                            sb.append("[" + startTime + "," + now + "]");
                            isFirst = true;
                        } else {
                            sb.append(",[" + startTime + "," + now + "]");
                        }
                    }
                    //状态为0时不记录
                    stateLast = now;
                }
                // The arithmetic shift copies the sign bit into the high bits, but each byte is
                // shifted at most three times, so the two low bits read each time are still
                // original bits.
                data = (byte) (data >> 2);
                // Advances 300 per 2-bit slot, so one byte spans 1200; an empty details array
                // returns an empty string.
                startTime += 5 * 60;
            }
        }
        return sb.toString();
    }

    /**
     * 返回城市信息
     */
    private static void returnData(GpsCityInfo theCity, IWatchReqResponse wreqResponse) {
        BtLogger.e(TAG, theCity + "---");
        // A null city sends nothing.
        if (theCity != null) {
            BtLogger.i(TAG, "handCustomData: theCity=" + theCity.toString());
            BytesWriteHelper writeHelper = new BytesWriteHelper();
            // Reply layout: the key, the city id cast to a short, the name and the NamePinYin
            // value each given a fixed size of 20 by fomortStringFixedSize, then the distance
            // difference truncated to an int.
            writeHelper.write(KEY_GET_CITY_BY_GPS);
            writeHelper.write((short) theCity.getId());
            writeHelper.write(BytesWriteHelper.fomortStringFixedSize(theCity.getName(), 20));
            writeHelper.write(BytesWriteHelper.fomortStringFixedSize(theCity.getNamePinYin(), 20));
            writeHelper.write((int) theCity.getDistanceDiff());
            wreqResponse.onResponse(new SysCustomData(writeHelper.toBytes()));
        }
    }

    public void setApp_type(byte app_type) {
        this.app_type = app_type;
    }

    public void setCustomData(byte[] customData) {
        this.customData = customData;
    }

    @Override
    public void action(Context context, IWatchReqResponse wreqResponse, RequestQueue mQueue) {
        // setApp_type and setCustomData must be called first; the request queue is not used.
        switch (app_type) {
            case 0x01:
                // For types 0x01 to 0x04 the request type is the first payload byte; 0x50 hands
                // over the whole payload, leading byte included.
                request_type = customData[0];
                cameraAction(context, request_type);
                break;
            case 0x02:
                request_type = customData[0];
                musicAction(context, request_type);
                break;
            case 0x03:
                // Set before dispatch, even when the request type turns out not to start a fix.
                needTask = true;
                request_type = customData[0];
                gpsAction(context, request_type, wreqResponse);
                break;
            case 0x04:
                request_type = customData[0];
                phoneAction(context, request_type);
                break;
            case 0x50:
                handCustomData(context, customData, wreqResponse);
                break;
            default:
                break;
        }
    }

    public boolean needTask() {
        return needTask;
    }

    /**
     * 缓存城市
     */
    private static void cacheCityData(Context context, GpsCityInfo theCity) {
        // commit writes synchronously on the calling thread, which here is the location callback;
        // the distance is truncated to an int to match the getInt read in getGpsCityInfoByCache.
        context.getSharedPreferences(SP_NAME_CACHECITY, Context.MODE_PRIVATE)
                .edit()
                .putInt("id", theCity.getId())
                .putString("name", theCity.getName())
                .putString("name_pinyin", theCity.getNamePinYin())
                .putInt("distance_diff", (int) theCity.getDistanceDiff())
                .commit();
    }

    /**
     * 返回缓存中的城市
     */
    private static GpsCityInfo getGpsCityInfoByCache(Context context) {
        // Builds a city from the cached keys, with id -1, empty names and distance 0 for any key
        // not yet written; it never returns null.
        GpsCityInfo theCity = new GpsCityInfo();
        final SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME_CACHECITY, Context.MODE_PRIVATE);
        theCity.setId(sharedPreferences.getInt("id",-1));
        theCity.setName(sharedPreferences.getString("name",""));
        theCity.setNamePinYin(sharedPreferences.getString("name_pinyin",""));
        theCity.setDistanceDiff(sharedPreferences.getInt("distance_diff",0));
        return theCity;

    }

    /**
     * 配置定位参数并开始定位
     */
    private static void getCurrentCity(LocationClient mLocationClient, BDLocationListener locationListener) {
        // Sets the mode, the coordinate type and a 1000 ms interval, but not the address or GPS
        // flags used in the inline setups, then registers the listener and starts; stopping the
        // client is left to the listener.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(
                LocationClientOption.LocationMode.Hight_Accuracy);// 高精度定位模式
        option.setCoorType("gcj02");// 坐标类型：国测局坐标
        option.setScanSpan(1000);// 定位请求间隔，单位ms
        mLocationClient.setLocOption(option);

        mLocationClient.registerLocationListener(locationListener);
        mLocationClient.start();
    }
}
