/*
 * Runs as a notification-listener service that forwards phone events to a paired watch over BLE,
 * and carries requests between the watch, this app and other apps. Calls come from the phone-state
 * receiver, missed calls and SMS from content observers, and app messages from posted
 * notifications or EventNotification events; all of them pass the per-package allow list in
 * FilterMsgEntityDao, are trimmed to NotifyToWatch.MAX_STRINGMSG_SIZE and are wrapped in
 * ReqPhoneNotify requests for the static BizManager. onStartCommand dispatches on the intent
 * action: data relays, link-id registration, sport and sleep sync, GPS, OS upgrade checks, APK
 * download and install, time sync and BLE restart. EventBus connection events drive the foreground
 * notification and the state reported to SDK apps. Everything later relies on objects created in
 * onCreate, and the nested MyContentProvider reads the same static bizManager.
 */
package com.api.nble.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.event.EventFindPhone;
import com.api.nble.event.EventNotification;
import com.api.nble.helper.ISrvCmd;
import com.api.nble.ptow.ReqPhoneNotify;
import com.api.nble.ptow.ReqSyncTime;
import com.api.nble.ptow.notify.GpsData;
import com.api.nble.ptow.notify.MusicData;
import com.api.nble.ptow.notify.NotifyToWatch;
import com.api.nble.ptow.notify.PhoneData;
import com.api.nble.ptow.notify.SbnMsgData;
import com.api.nble.ptow.notify.SmsData;
import com.api.nble.ptow.notify.SysNotifyToWatch;
import com.api.nble.ptow.notify.ThrdNotifyData;
import com.api.nble.ptow.watch_info.RspSleepWatchInfo;
import com.api.nble.ptow.watch_info.RspSportWatchInfo;
import com.api.nble.ptow.watch_info.SleepWatchInfoReq;
import com.api.nble.ptow.watch_info.SportWatchInfoReq;
import com.api.nble.ptow.watch_info.WatchInfoReq;
import com.api.nble.service.api_kit.Constants;
import com.api.nble.service.api_kit.EvThrdUserData;
import com.api.nble.service.api_kit.MbKitHelper;
import com.api.nble.service.transfer.BleControl;
import com.api.nble.util.AlarmTaskUtils;
import com.api.nble.util.BtLogger;
import com.api.nble.util.BytesReadHelper;
import com.api.nble.util.WosECode;
import com.api.nble.wtop.RspStatusEntity;
import com.api.nble.wtop.RspSyncTime;
import com.api.nble.wtop.notify.WSysReq;
import com.api.nble.wtop.notify.music.MusicControl;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.activity.AlertActivity;
import com.valdatec.watch.app.activity.MainActivity;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.DaySportDataBean;
import com.valdatec.watch.app.bean.db.FilterMsgEntity;
import com.valdatec.watch.app.bean.db.QQSleepEntity;
import com.valdatec.watch.app.bean.db.SleepDataBean;
import com.valdatec.watch.app.bean.db.WebSyncEntity;
import com.valdatec.watch.app.dao.FilterMsgEntityDao;
import com.valdatec.watch.app.dao.QQSleepEntityDao;
import com.valdatec.watch.app.dao.SleepDataDao;
import com.valdatec.watch.app.dao.SportDataDao;
import com.valdatec.watch.app.model.OnBaseCallBack;
import com.valdatec.watch.app.model.impl.WebSyncDataModelImpl;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.network.FromResponse;
import com.valdatec.watch.app.network.NetCode;
import com.valdatec.watch.app.network.entity.RspBaseEntity;
import com.valdatec.watch.app.network.entity.RstCheckUpgrade;
import com.valdatec.watch.app.network.entity.RstParshLinkId;
import com.valdatec.watch.app.network.entity.TempSportEntity;
import com.valdatec.watch.app.qqhealth.HealthBean;
import com.valdatec.watch.app.qqhealth.HealthSleepBean;
import com.valdatec.watch.app.qqhealth.HealthWalkBean;
import com.valdatec.watch.app.qqhealth.QQHealthUtil;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.valdatec.watch.app.utils.DateUtil;
import com.valdatec.watch.app.utils.DownLoadHelper;
import com.valdatec.watch.app.utils.DownLoadManager;
import com.valdatec.watch.app.utils.GpsUtil;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.NetUtils;
import com.valdatec.watch.app.utils.SecurityUtils;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.app.utils.Tshow;
import com.valdatec.watch.app.utils.VibrateUtil;
import com.valdatec.watch.app.utils.WatchConstant;
import com.valdatec.watch.app.utils.WebSysncUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class LocalBleService extends NotificationListenerService {

    /**
     * Intent actions handled by onStartCommand. ACTION_RESTART_SYSBLE drops the BLE link through
     * restartSysBle, ACTION_DOWLOAD_APK downloads and offers an APK, and ACTION_START_SYNTIME
     * sends a time sync, but only while connstate counts as really connected.
     */
    public static final String ACTION_RESTART_SYSBLE = "action_restart_sysble";
    public static final String ACTION_DOWLOAD_APK = "action_dowload_apk";
    public static final String ACTION_START_SYNTIME = "action_start_syntime";
    /**
     * Channel used by the foreground and download notifications on API 26 and later. onCreate
     * binds builder to this id and then createNotificationChannel registers it with minimum
     * importance.
     */
    public static final String CHANNEL_ID = "channel_1";
    public static final String CHANNEL_NAME = "channel_name_1";
    private final static String TAG = "LocalBleService";
    /**
     * Watch app id that onStartCommand routes to handleWos, which parses a command from msg_data.
     * Any other id has its payload relayed unchanged by handleThrdData.
     */
    private static final int APPID_WOS = 31489;
    /**
     * State for the two repeat filters: lastdata and lastlinkId (with lastwatchAppId) belong to
     * duplicatereceive, and pacmsg and pacname belong to duplicatemsg. Because these fields are
     * static, every service instance shares them, and they survive a service restart within the
     * same process.
     */
    private static String lastdata = "", lastlinkId = "", pacmsg = "", pacname = "";
    private static int lastwatchAppId;
    /**
     * Authority and match codes for the nested MyContentProvider. The path "state" maps to
     * WATCH_STATE and "firmware_version" maps to FIRMWARE_VERSION_STATE. The static block near the
     * end of the class fills matcher with them.
     */
    private static final String AUTHORITY = "com.getmaibu.android.provider";
    private static final int WATCH_STATE = 1;
    private static final int FIRMWARE_VERSION_STATE = 2;
    private static final UriMatcher matcher;
    /**
     * Created in onCreate and replaced on every later onCreate. Every request to the watch goes
     * through its sendReq. MyContentProvider and LocalBinder read it statically, and the provider
     * reports a null value as CS_NO_STARTED.
     */
    private static BizManager bizManager;
    /**
     * Millisecond times of the last item accepted by duplicatereceive (lastreceivetime) and by
     * duplicatemsg (lastsendtime).
     */
    private static long lastreceivetime, lastsendtime;
    /**
     * Counts location callbacks in the current round that gave no accurate reading. It also gates
     * action_sync_gps, which starts the client only while the counter is 0.
     */
    private static int num_gps_retry = 0;
    String[] HuaweiArray;
    private LocationClient mLocationClient;
    private LocationClientOption option;
    /**
     * Best inaccurate reading of the current GPS round, meaning the one with the smallest radius.
     * It is sent when the retry limit is reached and cleared after each send.
     */
    private BDLocation cacheLoaction = null;
    /**
     * Watch app ids whose last relay came back with ERR_APP_NOT_EXIST. handleThrdData rejects
     * these ids at once until a disconnect event clears the set.
     */
    private HashSet<Long> tempAppBlackList = new HashSet<>();
    /** Third-party data sent to the watch: when, and the watch's status (TestSportActivity lists them). */
    public static List<TempSportEntity> tempSportEntities = new CopyOnWriteArrayList<>();
    private MissedCallContentObserver missedCallContentObserver;
    private SMSContentObserver smsContentObserver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder ncBuilder;
    private Notification downloadNotify;
    /**
     * Helper for the health service. In onCreate, its openId, token and login expiry decide
     * whether the health sync alarm is scheduled, and the walk upload takes its token and openId.
     */
    public QQHealthUtil mQHealthUtil;
    /**
     * Handler created on the thread that constructs the service and handling no messages of its
     * own. It delivers the content-observer callbacks and runs the 15-second delayed alarm setup
     * from onCreate.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private String appVersion;
    /**
     * Last state received from EventBleConnStateChange. ACTION_START_SYNTIME reads it to decide
     * whether a time sync may be sent.
     */
    private int connstate;
    /**
     * Last percent reported by the download listener. A progress notification is reposted only
     * when the percent goes above this value, and the failure notification shows it in its title.
     */
    private int lastProgress = 0;
    private FilterMsgEntityDao filterMsgEntityDao;
    private QQSleepEntityDao qqSleepEntityDao;
    /**
     * Set by NEW_OUTGOING_CALL and cleared on IDLE. While it is set, the ringing, off-hook and
     * idle states of a call placed from this phone produce no watch event, and the ringer mode is
     * left alone.
     */
    private boolean isOutGoingCall = false;
    /**
     * Time of the last IDLE phone state. MissedCallContentObserver reports a missed call only when
     * its date is earlier than this value, then stores that date here so the same call-log row is
     * not reported twice.
     */
    private long phoneIdelTime = 0;
    private Notification.Builder builder;

    //记录上次手机状态，以便电话未接之后使用
    private int curRingModle = AudioManager.RINGER_MODE_NORMAL;

    /**
     * 监控调试手机状态
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "phoneStateReceiver=" + intent.getAction());
            // Everything in this receiver is skipped when the filter table does not allow the
            // phone package. In that case isOutGoingCall is not updated either.
            if (!isPkgAllowed("com.android.phone")) {
                Logger.d(TAG, "phoneStateReceiver ==notify=丢弃=是电话或者短信通知=");
                return;
            }

            // An outgoing call only sets the flag. The PHONE_STATE broadcasts that follow for that
            // call are then suppressed until its IDLE.
            if ("android.intent.action.NEW_OUTGOING_CALL".equals(intent.getAction())) {
                Logger.d(TAG, "拨打电话=" + intent.getStringExtra("android.intent.extra.PHONE_NUMBER"));
                isOutGoingCall = true;
                return;
            }

            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            Logger.d(TAG, "phone  " + state + "  number=" + number);

            // States arriving without an incoming number return here before IDLE is handled, so
            // the ringer mode is then left unchanged; an IDLE still ends an outgoing call.
            if (TextUtils.isEmpty(number)) {
                if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    isOutGoingCall = false;
                }
                return;
            }

            // Only a call that was not placed from this phone produces events. For example, an
            // incoming call that is answered and then hung up sends TYPE_COMING on RINGING,
            // TYPE_HAND_UP on OFFHOOK and TYPE_HAND_OFF on IDLE.
            PhoneData eventdata = null;
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                Logger.i(TAG, " phoneStateReceiver EXTRA_STATE_RINGING isOutGoingCall " + isOutGoingCall);
                if (!isOutGoingCall) {
                    SharedPrefHelper.setTestPhoneState(false);

                    // The ringer mode is saved when the phone starts ringing, so that the IDLE
                    // branch can put it back with setRingerMode when the call ends.
                    AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    //先记录当前声音模式
                    curRingModle = mAudioManager.getRingerMode();
                    Logger.i(TAG, "onReceive: mode=" + curRingModle);

                    //来电时间通知
                    eventdata = new PhoneData(PhoneData.TYPE_COMING);
                }
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                Logger.i(TAG, " phoneStateReceiver EXTRA_STATE_OFFHOOK isOutGoingCall " + isOutGoingCall);
                if (!isOutGoingCall) {
                    eventdata = new PhoneData(PhoneData.TYPE_HAND_UP);
                }
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                // Recorded on every IDLE that carries a number, whether or not the call was
                // outgoing. The missed-call observer compares call-log dates against this value.
                phoneIdelTime = System.currentTimeMillis();
                Logger.i(TAG, " phoneStateReceiver EXTRA_STATE_IDLE isOutGoingCall " + isOutGoingCall);
                if (!isOutGoingCall) {
                    //恢复声音
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    Logger.i(TAG, "onReceive: mode=" + audioManager.getRingerMode());
                    audioManager.setRingerMode(curRingModle);
                    //挂断电话
                    eventdata = new PhoneData(PhoneData.TYPE_HAND_OFF);
                }
                // Cleared after every IDLE so that the next RINGING is treated as an incoming call
                // again.
                isOutGoingCall = false;
            }
            // The event gets the raw number plus the name from getContactNameByAddr. That method
            // returns the number itself when no contact matches or READ_CONTACTS is not granted.
            if (eventdata != null) {
                eventdata.setPhone_value(number);
                eventdata.setName_value(getContactNameByAddr(LocalBleService.this, number));
                sendPhoneNotify(eventdata);
            }
        }
    };

    /**
     * 监控短信/时间变化/未接来电
     */
    BroadcastReceiver userNotifyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            Logger.i(TAG, "userNotifyReceiver action=" + action);
            if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
                //发送短信通知
                if (!isPkgAllowed("com.android.mms")) {
                    Logger.d(TAG, "已屏蔽同步 短消息" + intent.getAction());
                    return;
                }

                //获取短信
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // The "pdus" extra holds the parts of a message. Only the first PDU is
                    // decoded, so a long message arriving in several parts contributes only its
                    // first part.
                    Object[] pdusObj = (Object[]) bundle.get("pdus");
                    Logger.d(TAG, "pdusObj size=" + pdusObj.length);
                    if (pdusObj.length > 0) {
                        //获取短信内容
                        SmsMessage fromCurrentSMS = SmsMessage.createFromPdu((byte[]) pdusObj[0]);
						String bodymsg = fromCurrentSMS.getMessageBody();
						java.util.Date date = new java.util.Date(fromCurrentSMS.getTimestampMillis());
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateContent = simpleDateFormat.format(date);
						String fromAddress = fromCurrentSMS.getOriginatingAddress();
						Logger.i(TAG, getContactNameByAddr(LocalBleService.this, fromAddress));
						String name = getContactNameByAddr(LocalBleService.this, fromAddress);
                        // The name is the number itself when no contact matched, so a leading
                        // "+86" prefix is stripped from it before sending.
                        if (name.startsWith("+86"))
                            name = name.substring(3);
						Logger.i(TAG,"发送人："+name+"  短信内容："+
								bodymsg+"接受时间："+dateContent +" "+ fromCurrentSMS.getDisplayMessageBody());
						// SmsData receives the SMS timestamp converted by getTimeIntFromLong into
						// local-time seconds.
						SmsData eventdata = new SmsData(getTimeIntFromLong(fromCurrentSMS.getTimestampMillis()));
						//过长的字符串需要裁剪
                        if (name.length() + bodymsg.length() > NotifyToWatch.MAX_STRINGMSG_SIZE) {
                            int lenRemain = NotifyToWatch.MAX_STRINGMSG_SIZE - name.length();
                            if (lenRemain < 0) {
                                name = name.substring(0, 64) + "...";
                                bodymsg = "...";
                            } else {
                                lenRemain = lenRemain - 3;
                                if (lenRemain > 0) {
                                    bodymsg = bodymsg.substring(0, lenRemain) + "...";
                                }
                            }
                        }
                        eventdata.setFrom_value(name);
                        eventdata.setMsg_value(bodymsg);
                        sendPhoneNotify(eventdata);
                    }
                }
            } else if (action.equals("android.intent.action.TIME_SET") ||
                    action.equals("android.intent.action.TIMEZONE_CHANGED")) {
                //记录当前时间
                SharedPrefHelper.saveLastTimeCheckAppVersion(Calendar.getInstance().getTimeInMillis());
                //发送 请求时间同步
                ReqSyncTime req = new ReqSyncTime(
                        System.currentTimeMillis(), new IResponse<RspSyncTime>() {
                    @Override
                    public void onResponse(RspSyncTime rspData) {
                        Logger.i(TAG, "系统时间变化同步时间");
                    }

                    @Override
                    public void onException(int error) {

                    }
                });
                // The time change is stored in preferences and then pushed to the watch as a sync
                // to the current time. The reply is only logged, and errors are ignored.
                bizManager.sendReq(req);
            } else if (action.equals("com.android.phone.NotificationMgr.MissedCall_intent")) {
                // This broadcast is only logged. Missed calls reach the watch through
                // MissedCallContentObserver.
                Logger.d(TAG, "onReceive: 未接来电");
            }

        }
    };

    /**
     * Sets up everything the service uses later, in this order: the receivers, the content
     * observers, BizManager with the first connect to the stored device id, EventBus, the filter
     * table, delayed alarms, GPS, the music receiver and the foreground notification. Each
     * observer is registered only if its permission is already granted at this point, so granting
     * it later takes effect only at the next onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "========start==" + this.getClass().getSimpleName() + "=======" + this);
        HuaweiArray = getResources().getStringArray(R.array.Huawei);

        registerSMSandTimeReceiver();
        
        registPhoneStateReceiver();
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            missedCallContentObserver = new MissedCallContentObserver(mHandler);
            getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, false, missedCallContentObserver);
        }

        // 短信通知权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            smsContentObserver = new SMSContentObserver(mHandler);
            getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsContentObserver);
        }
        // Has to be set before createNotificationChannel below, which uses it.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); // 获取 Notification管理器

        // bizManager is static, so a new onCreate replaces the instance that the provider and
        // binders see. The connect call just below needs it.
        bizManager = new BizManager(MaibuWatchApplication.getContext());
        //启动蓝牙
        bizManager.connect(SharedPrefHelper.getDId(), true);
        //注册EventBus事件监听
        EventBus.getDefault().register(this);
        // Both DAOs must be set before initFilterData, which uses filterMsgEntityDao to seed the
        // table.
        filterMsgEntityDao = FilterMsgEntityDao.getInstance();
        qqSleepEntityDao = QQSleepEntityDao.getInstance();
        initFilterData();

        // The sport and sleep sync alarms are scheduled 15 000 ms after creation through mHandler,
        // not during onCreate itself.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlarmTaskUtils.startSyncSportData(getBaseContext());
                AlarmTaskUtils.startSyncSleepData(getBaseContext());
            }
        }, 15 * 1000);

        mQHealthUtil = QQHealthUtil.getInstance(this);
        // The health sync alarm is scheduled only when an openId and a token are stored and the
        // login expiry is still in the future.
        if (mQHealthUtil.getOpenId() != null
                && mQHealthUtil.getAccessToken() != null
                && mQHealthUtil.getLoginOuttime() > System.currentTimeMillis()) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlarmTaskUtils.startSyncSportData2QQ(getBaseContext());
                }
            }, 15 * 1000);
        }

        initGpsConfig();

        MusicControl.registerMusicChangeReceiver(this);
        // API 26 and later use Notification.Builder bound to CHANNEL_ID, and the channel is
        // created right after. Older releases use NotificationCompat.Builder. Only one of builder
        // and ncBuilder is set, and every notification path below branches on the same SDK check
        // to pick it.
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, CHANNEL_ID);
            createNotificationChannel();

        } else {
            ncBuilder = new NotificationCompat.Builder(this);
        }
        // Enters the foreground at once with the not-connected text. Connection events later
        // repost the same notification id 1 with new text.
        sendNotification(getString(R.string.notify_unconnected));

        // Each service creation with a stored device id raises the stored connection step counter
        // by one.
        if (!TextUtils.isEmpty(SharedPrefHelper.getDId())) {
            SharedPrefHelper.saveConnstep(SharedPrefHelper.getConnstep() + 1);
        }
    }

    /**
     * Registers CHANNEL_ID with IMPORTANCE_MIN. It must run only on API 26 and later, because
     * NotificationChannel does not exist below that, and only after notificationManager is set.
     */
    public void createNotificationChannel() {
// 创建NotificationChannel

        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);

// 注册通道

        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Rebuilds the ongoing status notification with the given text and posts it as id 1 through
     * startForeground; tapping it opens MainActivity. The builder is a long-lived field that the
     * download notifications (id 0) also change, so any attribute they set stays on it for the
     * next status post unless this method overrides it.
     */
    private void sendNotification(String text) {
        Logger.d(TAG, "========sendNotification=====" + text);
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle(getString(com.umeng.umzid.R.string.app_name))
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_MIN)
                    .setOngoing(true);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
            startForeground(1, builder.build());
        } else {
            ncBuilder.setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle(getString(com.umeng.umzid.R.string.app_name))
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setOngoing(true);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            ncBuilder.setContentIntent(pendingIntent);
            startForeground(1, ncBuilder.build());
        }

    }

    /**
     * 保存用户过滤消息
     * 先去数据库查询，如果已经存在，不做操作
     * 不存在，添加到数据库
     */
    private void initFilterData() {

        // Seeding runs only on an empty table, so stored user choices are never overwritten. If
        // the table holds any row at all, the whole scan is skipped.
        if (filterMsgEntityDao.getCount() > 0) {
            return;
        } else {
            // onPreExecute runs on the thread that calls execute and inserts rows for the phone
            // and SMS packages. doInBackground runs the package scan, and onPostExecute writes one
            // row per installed app.
            new AsyncTask() {

                private List<ApplicationInfo> listAppcations;
                private PackageManager pm;

                @Override
                protected void onPreExecute() {
                    pm = LocalBleService.this.getPackageManager();
                    filterMsgEntityDao.insert(new FilterMsgEntity("com.android.phone", 0));
                    filterMsgEntityDao.insert(new FilterMsgEntity("com.android.mms", 0));
                    super.onPreExecute();
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    listAppcations = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
                    Collections.sort(listAppcations, new ApplicationInfo.DisplayNameComparator(pm));
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    for (ApplicationInfo app : listAppcations) {
                        // Apps without FLAG_SYSTEM are stored with 0. System apps, except the
                        // phone and SMS packages already inserted in onPreExecute, are stored with
                        // 1. isAllowPushMsg decides what each stored value means when a message
                        // arrives.
                        if ((app.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                            filterMsgEntityDao.insert(new FilterMsgEntity(app.packageName, 0));
                        }
                        if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            if (!FilterMsgEntity.isPhoneOrMMS(app.packageName)) {
                                filterMsgEntityDao.insert(new FilterMsgEntity(app.packageName, 1));
                            }
                        }
                    }
                    super.onPostExecute(o);
                }
            }.execute("");
        }

    }

    /**
     * Configures the location client for high-accuracy GPS readings in gcj02 coordinates, with
     * address data, at one reading per 60 000 ms while it is started. The registered listener
     * collects readings until one is good enough or the retry limit is hit, sends it to the watch
     * and stops the client. Only action_sync_gps starts the client.
     */
    private void initGpsConfig() {
        num_gps_retry = 0;
        mLocationClient = new LocationClient(getBaseContext());
        option = new LocationClientOption();//定位参数设置
        Logger.i(TAG, "initGpsConfig:");
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //可选，设置定位模式，默认高精度
        //LocationMode.Hight_Accuracy：高精度；
        //LocationMode. Battery_Saving：低功耗；
        //LocationMode. Device_Sensors：仅使用设备；
        option.setCoorType("gcj02");
        //可选，设置返回经纬度坐标类型，默认gcj02
        //gcj02：国测局坐标；
        //bd09ll：百度经纬度坐标；
        //bd09：百度墨卡托坐标；
        //海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
        option.setOpenGps(true);
        option.setScanSpan(60 * 1000);
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDAbstractLocationListener() {


            @Override
            public void onReceiveLocation(BDLocation location) {
                Logger.i("testGetGps", "onReceiveLocation retry=" + num_gps_retry + "   " + location.getLatitude() + "   " + location.getLongitude() + " Altitude=" + (int) location.getAltitude()
                        + " getRadius=" + location.getRadius());
                // A reading counts only with at least 4 satellites. A radius of 10 or less is
                // accepted at once. A worse reading is cached if its radius beats the cached one,
                // and the round goes on. Each unaccepted callback raises num_gps_retry; on the
                // 11th the counter resets and the cached reading, if any, is sent. Example: 11
                // readings with radii 30, 25, 40 and so on send the 25 reading, about ten minutes
                // after the start at the 60 s span.
                if (location != null && location.getSatelliteNumber() >= 4) {
                    if (location.getRadius() <= 10) {
                        num_gps_retry = 0;
                        cacheLoaction = location;
                    } else {
                        Logger.i(TAG, "onReceiveLocation: GPS 精度不够");
                        num_gps_retry++;
                        if (cacheLoaction == null) {
                            cacheLoaction = location;
                        } else {
                            if (location.getRadius() < cacheLoaction.getRadius()) {
                                cacheLoaction = location;
                            }
                        }
                        if (num_gps_retry <= 10) return;
                        num_gps_retry = 0;
                    }
                } else {
                    num_gps_retry++;
                    if (num_gps_retry <= 10) return;
                    num_gps_retry = 0;
                }

                // Reached with an accurate reading or after the retry limit. If nothing was
                // cached, for instance because every reading had too few satellites, the round
                // ends without sending.
                if (cacheLoaction == null) {
                    Logger.i(TAG, "onReceiveLocation: 10次请求精度无效 不发送");
                    mLocationClient.stop();
                } else {
                    // result[0] is the latitude and result[1] the longitude, as the log line below
                    // shows. GpsData receives them as strings in the opposite order, result[1]
                    // first.
                    float[] result = GpsUtil.gcj02Decrypt(cacheLoaction.getLatitude(), cacheLoaction.getLongitude());
                    BtLogger.i(TAG, "onReceiveLocation===" + result[0] + "   " + result[1]);//纬度、经度
                    GpsData gpsData = new GpsData("" + result[1], "" + result[0]);
                    gpsData.setAltitude((int) cacheLoaction.getAltitude());
                    // The horizontal accuracy is the radius narrowed to short. The vertical
                    // accuracy is always sent as 0.
                    gpsData.setH_accuracy((short) cacheLoaction.getRadius());
                    gpsData.setV_accuracy((short) 0);
                    ReqPhoneNotify req = new ReqPhoneNotify(gpsData, WatchConstant.APPID_OS, new IResponse<RspStatusEntity>() {
                        @Override
                        public void onResponse(RspStatusEntity rspData) {
                            Logger.i("TAG", "syncGPS 手机通知响应 status=" + rspData.getStatus());
                        }

                        @Override
                        public void onException(int error) {
                            Logger.i("TAG", "syncGPS 手机通知响应 error=" + error);
                        }
                    });
                    bizManager.sendReq(req);
                    // This log line reads the location of the current callback, which can be a
                    // different reading from the cached one that was just sent.
                    Logger.i(TAG, "onReceiveLocation: Latitude=" + location.getLatitude() + " Longitude=" + location.getLongitude() + " Altitude=" + (int) location.getAltitude()
                            + " H_accuracy=" + location.getRadius() + " V_accuracy=0");
                    // num_gps_retry is 0 on every path that reaches this point. Clearing the cache
                    // and stopping the client therefore lets the next action_sync_gps start a
                    // fresh round.
                    cacheLoaction = null;
                    mLocationClient.stop();
                }
            }
        });
    }

    /**
     * 注册电话来电消息监听：
     * 来电接听，挂断发送通知
     */
    private void registPhoneStateReceiver() {
        //注册接受系统广播
        IntentFilter filter = new IntentFilter();
        //拨出电话
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        //状态有变化的时候的通知
        filter.addAction("android.intent.action.PHONE_STATE");
        // Stays registered for the lifetime of the service; onDestroy unregisters it.
        registerReceiver(phoneStateReceiver, filter);
    }

    /**
     * Dispatches on the intent action. Every exit returns super.onStartCommand, so the restart
     * mode is always the parent's. A null intent, which the system can deliver when it restarts
     * the service, returns early with no other work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(TAG, "--onStartCommand--" + this);
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Data from another app bound for a watch app. It needs a non-empty uuid_linkid and an
        // appid_watch other than -1; the app id is read as a long and narrowed to int.
        if ("com.maibu.action.app.SEND".equals(intent.getAction())) {
            //处理第三方app的数据信息发送到手表
            //处理ws app的数据请求到手表
            String linkIdKey = intent.getStringExtra("uuid_linkid");
            int watchAppId = (int) intent.getLongExtra("appid_watch", -1);
            if (TextUtils.isEmpty(linkIdKey) || watchAppId == -1) {
                return super.onStartCommand(intent, flags, startId);
            }

            // For APPID_WOS, msg_data holds a command that handleWos parses. Every other id has
            // its bytes relayed unchanged by handleThrdData.
            if (APPID_WOS == watchAppId) {
                handleWos(linkIdKey, intent.getByteArrayExtra("msg_data"));
                return super.onStartCommand(intent, flags, startId);
            }
            handleThrdData(watchAppId, linkIdKey, intent.getByteArrayExtra("msg_data"));
        } else if ("com.maibu.action.app.INTENT_APP_REGISTE_UUID".equals(intent.getAction())) {
            //处理应用的绑定
            final String linkId = intent.getStringExtra("uuid_linkid");
            final String watchId = intent.getStringExtra("uuid_watchid");
            final String pkgName = intent.getStringExtra("packetname_form");
            // The result goes back to the package that asked, through sendParsedIdToApp. The code
            // is -1 with the server's app id on success, -3 when the server answers with any other
            // code, and -2 on a network error or when there is no connection; the app id is 0 in
            // the failure cases.
            Logger.i(TAG, "onStartCommand: REGISTE_UUID linkId=" + linkId + " watchId=" + watchId + " pkgName=" + pkgName);
            //向服务器请求解析linkId
            if (NetUtils.isConnected()) {
                FromHttp.getInstance().parseLinkID(linkId, watchId, new FromResponse<RspBaseEntity<RstParshLinkId>>() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Logger.d(TAG, " REGISTE_UUID onErrorResponse: " + e.toString());
                        MbKitHelper.sendParsedIdToApp(LocalBleService.this.getBaseContext(),
                                -2, linkId, watchId, 0, pkgName);
                    }

                    @Override
                    public void onResponse(RspBaseEntity<RstParshLinkId> response) {
                        if (response.getCode() == NetCode.NC_SUCCESS.getCode()) {
                            //返回解析后的appId
                            Logger.i(TAG, " REGISTE_UUID onResponse: success");
                            MbKitHelper.sendParsedIdToApp(LocalBleService.this.getBaseContext(),
                                    -1, linkId, watchId, response.getData().getAppid(), pkgName);
                        } else {
                            Logger.d(TAG, " REGISTE_UUID onResponse: failed code=" + response.getCode());
                            MbKitHelper.sendParsedIdToApp(LocalBleService.this.getBaseContext(),
                                    -3, linkId, watchId, 0, pkgName);
                        }
                    }
                });
            } else {
                Logger.d(TAG, "onStartCommand: REGISTE_UUID net error");
                MbKitHelper.sendParsedIdToApp(this,
                        -2, linkId, watchId, 0, pkgName);
            }
        } else if ("action_sync_sportdata".equals(intent.getAction())) {
            Logger.i(TAG, "onStartCommand: ACTION_SYNC_SPORTDATA 定时同步运动数据 " + "time=" + System.currentTimeMillis());
            // While MaibuWatchApplication.isIntallApp is set, the watch is not queried. The upload
            // of stored sport rows after this if/else still runs.
            if(MaibuWatchApplication.isIntallApp){
                Logger.i(TAG, "正在安装app。。。");
            }else {
                // 定时同步运动数据
            SportWatchInfoReq req = new SportWatchInfoReq("fb98ab91", new Date(),
                    9,
                    new IResponse<RspSportWatchInfo>() {
                        @Override
                        public void onResponse(RspSportWatchInfo rspData) {
                            ArrayList<RspSportWatchInfo.SportData> sportData = rspData.getSportDataList();
							Logger.d(TAG, "sportData onResponse- " + rspData);

							if (sportData == null || sportData.size() < 1) {
                                Logger.d(TAG, "onResponse: [weixin_sport]定时同步运动 数据异常");
                                return;
                            }

							Logger.d(TAG, "sportData s --> " + sportData.toString());

							List<DaySportDataBean> daySportDataBeans = new ArrayList<>();


							DaySportDataBean daySportDataBean;
							for (RspSportWatchInfo.SportData sd : sportData) {
								daySportDataBean = new DaySportDataBean();
								daySportDataBean.setFragmentTime((int) (sd.getDate() / 1000));
								daySportDataBean.setCalories(sd.getCalorie());
								daySportDataBean.setDistances(sd.getDistance() * 10);
								daySportDataBean.setSteps(sd.getStep());
								daySportDataBeans.add(daySportDataBean);
							}
							//更新数据到数据库
							SportDataDao.getInstance().updateDaySportData(daySportDataBeans);
							Logger.d(TAG, "onResponse: [weixin_sport]定时同步运动 提交到服务器 " + daySportDataBeans.toString());


							// Only the first entry goes to the sport upload endpoint, and only
							// when its step count is not negative. A success answer records the
							// upload time.
							if (sportData.get(0).getStep() < 0)
								return;

                            FromHttp.getInstance().uploadSportData(sportData.get(0).getStep(), sportData.get(0).getDate(), new FromResponse<RspBaseEntity<String>>() {
                                @Override
                                public void onErrorResponse(VolleyError e) {
                                    Logger.d(TAG, "onErrorResponse: 定时同步运动 网络异常" + e);
                                }

                                @Override
                                public void onResponse(RspBaseEntity<String> response) {
                                    if (response.getCode() == NetCode.NC_SUCCESS.getCode()) {
                                        Logger.i(TAG, "onResponse: [weixin_sport]定时同步运动 成功");
                                        SharedPrefHelper.saveLastUploadSport(System.currentTimeMillis());
                                    } else {
                                        Logger.d(TAG, "onResponse: [weixin_sport] 定时同步运动 失败=" + response.getMsg());
                                    }
                                }
                            });
                        }

                        @Override
                        public void onException(int error) {
							Logger.d(TAG, "onException: [weixin_sport] 定时同步运动 从手表读取数据异常 error=" + error);
						}
					});
			bizManager.sendReq(req);
			}

			// This part does not depend on the watch request above. Rows between the last web
			// sport sync time and now are read from the local table and posted. On success, now
			// becomes the new sync mark, so the next run starts where this one ended.
			long lastSync = SharedPrefHelper.getWebSportSyncTime();
					Date past = new Date(lastSync);
			Date now = new Date();

			List<DaySportDataBean> daySportDataBeanList = com.valdatec.watch.app.dao.SportDataDao.getInstance()
					.getDaySportList(past, now);

			//上传至服务器
			WebSyncDataModelImpl webSyncDataModel = new WebSyncDataModelImpl(this);
			webSyncDataModel.syncDaySportData(SharedPrefHelper.getToken(), SharedPrefHelper.getDId(), daySportDataBeanList,
					new OnBaseCallBack<String>() {
						@Override
						public void onSuccess(String json) {
							Logger.i(TAG, "WebSyncDataModelImpl onResponse: 定时同步运动 成功 截止时间" + now.getTime());
							SharedPrefHelper.saveLastUploadSport(System.currentTimeMillis());
							SharedPrefHelper.saveWebSportSyncTime(now.getTime());
						}

						@Override
						public void onFailed(String msg) {
							Logger.d(TAG, "WebSyncDataModelImpl onResponse: 定时同步运动 失败=" + msg);
						}
					});
		} else if ("action_sync_sleep_data".equals(intent.getAction())) {
			Logger.i(TAG, "onStartCommand: ACTION_SYNC_SLEEP_DATA 定时同步睡眠数据 " + " time=" + System.currentTimeMillis());
			// intervalDays is 1 when no sleep upload was ever recorded (a stored 0). Otherwise it
			// is the number of days from the last upload to now; for example, an upload three days
			// ago gives 3 if getIntervalDays counts calendar days. It is passed to
			// SleepWatchInfoReq as the range.
			long lastUploadSleep = SharedPrefHelper.getLastUploadSleep();
					int intervalDays = lastUploadSleep == 0 ? 1 : DateUtil.getIntervalDays(new Date(lastUploadSleep), new Date());
			Logger.i(TAG, "lastUploadSleep " + lastUploadSleep + " intervalDays " + intervalDays);

			if(MaibuWatchApplication.isIntallApp){
				Logger.i(TAG, "正在安装app。。。");
            }else {
				bizManager.sendReq(new SleepWatchInfoReq("fb98ab91", new Date(),
						intervalDays,
						new IResponse<RspSleepWatchInfo>() {
							@Override
							public void onResponse(RspSleepWatchInfo rspData) {
								Logger.d(TAG, "onResponse: 从手表中获取的数据 response=" + rspData.toString());
								List<SleepDataBean> sleepDataBeanList = rspData.getDataList();
								if (sleepDataBeanList == null || sleepDataBeanList.size() == 0) {
									Logger.d(TAG, "onResponse: 从手表中获取的数据 数据异常");
									return;
		}
		// Every returned row is stored locally, but only the first row is turned into a
		// HealthSleepBean and uploaded to the health service.
		SleepDataDao.getInstance().insertAll(sleepDataBeanList);
		SleepDataBean bean = sleepDataBeanList.get(0);

		// The hex detail string is converted to bytes and formatted by WSysReq.dataToDetail, using
		// the row's start time.
		String detail = WSysReq.dataToDetail(SecurityUtils.hexStringToBytes(bean.getDetail()), bean.getStartTime());
		Logger.d(TAG, "onResponse: 从手表中获取的数据 detail " + detail);

		//上传睡眠数据到qq微信
		HealthSleepBean healthSleepBean = new HealthSleepBean(bean.getStartTime(), bean.getEndTime(),
				bean.getTotalTime(), bean.getLightTime(),
				bean.getDeepTime(), bean.getWakeTime(), detail, 11);
		healthSleepBean.setSleep_quality(bean.getSleepQuality());
		QQHealthUtil.getInstance(LocalBleService.this).uploadSleepData(healthSleepBean);
	}

	@Override
	public void onException(int error) {
		Logger.d(TAG, "onException: 定时同步睡眠异常 error=" + error);
	}
}));
}
			//上传至服务器
			long lastSleepTime = SharedPrefHelper.getWebSleepSyncTime();
					// As with sport, stored sleep rows since the last web sleep sync are posted
					// whatever the install flag and the watch reply. end1 becomes the new sync
					// mark on success.
					Date start1 = new Date(lastSleepTime);
			Date end1 = new Date();
			List<SleepDataBean> sleepDataBeanList = SleepDataDao.getInstance().getSleepList(start1, end1);
			new WebSyncDataModelImpl(this).syncSleepData(SharedPrefHelper.getToken(), SharedPrefHelper.getDId(), sleepDataBeanList, new OnBaseCallBack<String>() {
		@Override
		public void onSuccess(String json) {
			Logger.d(TAG, "onSuccess: 睡眠数据上传成功 " + json);
			SharedPrefHelper.saveLastUploadSleep(System.currentTimeMillis());
			SharedPrefHelper.saveWebSleepSyncTime(end1.getTime());
			Logger.d(TAG, "WebSyncDataModelImpl [weixin_sleep]:定时同步 睡眠数据上传 成功 截止时间" + end1.getTime());
		}

		@Override
		public void onFailed(String msg) {
			Logger.d(TAG, "onFailed: 睡眠数据上传异常 " + msg);
		}
	});
} else if ("action_sync_sportdata_qq".equals(intent.getAction())) {
			// Health-service branch. It first uploads the first stored QQSleepEntity if that
			// entity is not marked as uploaded. It then reads sport data from the watch with a
			// range of 0 and posts the first entry as a walk record.
			Logger.d(TAG, "[weixin_sport]:onStartCommand: 定时同步运动数据 time="
					+ System.currentTimeMillis());
					SportWatchInfoReq req;
					int flag;
					flag=0;

			//上传睡眠数据到qq微信
					List<QQSleepEntity> sleepEntityList = qqSleepEntityDao.loadAll();
			if (sleepEntityList.size() > 0) {
				Logger.d(TAG, "定时上传睡眠数据=" + sleepEntityList.get(0));
				try {
					// Only the first stored entity is looked at. A null field inside it, or a null
					// returned by its getters, surfaces as NullPointerException and is only
					// logged.
					if (sleepEntityList.get(0) != null) {
						if (!sleepEntityList.get(0).getIs_pload()) {
							QQHealthUtil.getInstance(LocalBleService.this).uploadSleepData(sleepEntityList.get(0).getHealthSleepBean());
						}
					}
				}catch (NullPointerException e){
					Logger.d(TAG, "上传睡眠数据异常 " + e);
				}
			} else {
				Logger.d(TAG, "上传睡眠数据为空！");
			}
			req = new SportWatchInfoReq("fb98ab91", new Date(),
					flag, new IResponse<RspSportWatchInfo>() {
				@Override
				public void onResponse(RspSportWatchInfo rspData) {

					ArrayList<RspSportWatchInfo.SportData> sportData = rspData.getSportDataList();
					if (sportData == null || sportData.size() < 1) {
						Logger.d(TAG, "onResponse: [weixin_sport] 定时同步运动 数据异常");
						return;
					}
					Logger.d(TAG, "[weixin_sport]:定时同步运动 提交到QQ健康");

					//上传走路微信计步数据
					Logger.i(TAG,"sportDataList.get(0).getDistance():"+sportData.get(0));
					// Zero or negative step counts are not uploaded. The walk record carries the
					// current time in seconds, the distance multiplied by 10, the steps, a 0, and
					// the calories.
					if(sportData.get(0).getStep()<=0){
						return;
					}
					HealthBean bean = new HealthBean(mQHealthUtil.getAccessToken(),
							"YOUR_QQ_APP_ID",
							mQHealthUtil.getOpenId(),
							QQHealthUtil.HEALTH_TYPE_WALK,
							new HealthWalkBean((int) (System.currentTimeMillis() / 1000),
									sportData.get(0).getDistance() * 10,
									sportData.get(0).getStep(),
									0, sportData.get(0).getCalorie()));
					QQHealthUtil.getInstance(LocalBleService.this).uploadHealthData(
							QQHealthUtil.HEALTH_TYPE_WALK, bean, new QQHealthUtil.OnCompleteLinener() {
								@Override
								public void onComplete(JSONObject jsonObject) {
									Logger.i(TAG, "jsonObject:" + jsonObject);
								}
							});
				}

				@Override
				public void onException(int error) {
					Logger.d(TAG, "onException: [weixin_sport] 定时同步运动 从手表读取数据异常 error=" + error);
				}
			});
			bizManager.sendReq(req);

		} else if ("action_os_refresh_push".equals(intent.getAction())) {//检查手表OS新版本
					// Sends the stored watch OS version to the server. If the answer succeeds and
					// has data, the version info is saved and the launcher badge is set to 1.
					// Network errors are ignored.
					FromHttp.getInstance().checkWOSUpgrade("" + SharedPrefHelper.getWatchOsVersion(), new FromResponse<RspBaseEntity<RstCheckUpgrade>>() {
		@Override
		public void onErrorResponse(VolleyError error) {

		}

		@Override
		public void onResponse(RspBaseEntity<RstCheckUpgrade> response) {
			Logger.i("handPushMsg", "checkWOSUpgrade--onResponse");
			if (response.getCode() == NetCode.NC_SUCCESS.getCode() && response.getData() != null) {
				Logger.i("handPushMsg", "onResponse: OS有新版本");
				SharedPrefHelper.saveWosVersionInfo(LocalBleService.this, response.getData());
				ShortcutBadger.applyCount(LocalBleService.this, 1);

			}
		}
	});

} else if ("action_sync_gps".equals(intent.getAction())) {
			Logger.i(TAG, "onStartCommand: 收到gps请求 curRetry=" + num_gps_retry + " " + mLocationClient.isStarted());
            // num_gps_retry is 0 both before the first reading and after every finished round, so
            // a request that arrives mid-round does not restart the client. For example, after 3
            // failed callbacks such a request is only logged.
            if (num_gps_retry == 0) {
                Logger.i(TAG, "onStartCommand: 开始GPS 请求");
                mLocationClient.start();
            }
} else if ("action_sync_web".equals(intent.getAction())) {
			// The parcelable WebSyncEntity describes a web request that WebSysncUtil runs with
			// bizManager. A missing extra is only logged.
			WebSyncEntity bean = intent.getParcelableExtra("key_sync_web");
			if (bean != null) {
				WebSysncUtil.startWebRequest(this, bizManager, bean);
			} else {
				Logger.d(TAG, "onStartCommand: WebSyncEntity is null");
			}
		} else if (ACTION_DOWLOAD_APK.equals(intent.getAction())) {
			Tshow.showShort(this, getString(R.string.apk_installing));
			// The stored install flag blocks a second download while one is running. The toast
			// above is shown either way.
			if (SharedPrefHelper.isInstall()) {
				return super.onStartCommand(intent, flags, startId);
			}
			appVersion = intent.getStringExtra("appVersion");
			// Download notifications use id 0, separate from the foreground status notification id
			// 1, so both can be shown at the same time.
			PendingIntent appIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
			// The flag is set before the network check; with no connection or no storage it is
			// cleared again, so a later download request can run.
			SharedPrefHelper.setInstall(true);
			// On API 26 and later, the foreground builder itself is reused here, so its title,
			// progress, icons and intent are overwritten on that shared builder.
			if (Build.VERSION.SDK_INT >= 26) {
				builder.setContentTitle(getString(R.string.ticker_download) + " v" + appVersion + " (" + 0 + "%)")
						.setProgress(100, 0, false)
						.setOngoing(true)
						.setSmallIcon(com.meiqia.meiqiasdk.R.drawable.mq_ic_download)
						.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon))
						.setContentIntent(appIntent)
						.setWhen(System.currentTimeMillis())
						.setTicker(getString(R.string.ticker_start_download));
				downloadNotify = builder.build();
				downloadNotify.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
				notificationManager.notify(0, downloadNotify);
			} else {
				ncBuilder.setContentTitle(getString(R.string.ticker_download) + " v" + appVersion + " (" + 0 + "%)")
						.setProgress(0, 0, false)
						.setOngoing(false)
						.setSmallIcon(com.meiqia.meiqiasdk.R.drawable.mq_ic_download)
						.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon))
						.setContentIntent(appIntent)
						.setWhen(System.currentTimeMillis())
						.setTicker(getString(R.string.ticker_start_download))  //收到消息显示的消息
						.setDefaults(Notification.DEFAULT_SOUND)
						.setPriority(Notification.PRIORITY_DEFAULT);
				downloadNotify = ncBuilder.build();
				downloadNotify.flags = Notification.FLAG_AUTO_CANCEL;
				notificationManager.notify(0, downloadNotify);
			}

			// 下载前先判断网络状态，没有网络就给用户提示
			if (!NetUtils.isConnected()) {
				SharedPrefHelper.setInstall(false);
				Toast.makeText(this, getString(R.string.toast_error_net), Toast.LENGTH_SHORT).show();
			} else {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Logger.i("downloadManager", "SD卡正常");
					// The file is saved as MaiBuWatch.apk in DownLoadManager.appsFolder.
					// onComplete rebuilds the path from MaibuWatchApplication.MaiBuWatch plus
					// "/apps", so both must name the same folder.
					DownLoadHelper.downloadFile(intent.getStringExtra("downloadUrl"), "MaiBuWatch.apk", DownLoadManager.appsFolder, new DownLoadHelper.DownloadListener() {
						@Override
						public void onScheduleChanged(int schedule) {
							// A notification is reposted only for a percent above lastProgress;
							// for example, reports of 5, 5 and 6 repost on the first 5 and on 6.
							// lastProgress is then stored for every report.
							if (schedule > lastProgress) {
								Notification notification;
								if (Build.VERSION.SDK_INT >= 26) {
									notification = builder.setContentTitle(LocalBleService.this
													.getString(R.string.ticker_downloading)
													+ " v" + appVersion + " (" + schedule
													+ "%)").setProgress(100, schedule, false)
											.setOngoing(true).setWhen(System.currentTimeMillis())
											.build();

									notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
									notificationManager.notify(0, notification);
								} else {
									notification = ncBuilder.setContentTitle(LocalBleService.this
													.getString(R.string.ticker_downloading)
													+ " v" + appVersion + " (" + schedule
													+ "%)").setProgress(100, schedule, false)
											.setOngoing(true).setWhen(System.currentTimeMillis())
											.build();

									notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
									notificationManager.notify(0, notification);
								}
							}
							lastProgress = schedule;
						}

						@Override
						public void onComplete() {
							SharedPrefHelper.setInstall(false);
							String appSavePath = MaibuWatchApplication.MaiBuWatch + "/apps";
							String appPath = appSavePath + "/MaiBuWatch.apk";
							Uri apkUri;
							File apkFile = new File(appPath);
							Logger.i(TAG, "path = " + apkFile.getPath() + "  exist = " + apkFile.exists());
							// Install is offered only when the archive names this app's package
							// and carries the same signatures. Otherwise the file is deleted and
							// onError(-1) shows the failure notification.
							if (!matchesInstalledSignature(apkFile)) {
								Logger.d(TAG, "apk package or signature mismatch");
								apkFile.delete();
								onError(-1);
								return;
							}
							Intent appInstallIntent = new Intent(Intent.ACTION_VIEW);
							appInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								apkUri = FileProvider.getUriForFile(LocalBleService.this, "com.valdatec.watch.app.fileprovider", apkFile);
								Logger.i(TAG, "apkUri path = " + apkUri);
								//授予临时读取权限
								appInstallIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								//设置安装程序的属性
								appInstallIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
							} else {
								Logger.i(TAG, "android7.0以下");
								appInstallIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
							}
							// The finished notification holds a PendingIntent for the same install
							// intent. The install screen is also opened at once by startActivity
							// at the end of this method.
							PendingIntent loadIntent = PendingIntent.getActivity(LocalBleService.this, 0, appInstallIntent, PendingIntent.FLAG_IMMUTABLE);

							Notification notification;
							if (Build.VERSION.SDK_INT >= 26) {
								notification = builder.setContentTitle(getString(com.umeng.umzid.R.string.app_name) + " v" + appVersion)
										.setWhen(System.currentTimeMillis())
										.setProgress(0, 0, false)
										.setOngoing(false)
										.setTicker(getString(R.string.ticker_downloaded))
										.setContentIntent(loadIntent)
										.setContentText(LocalBleService.this
												.getString(R.string.ticker_downloaded)).build();
								notification.flags = Notification.FLAG_AUTO_CANCEL;
								notificationManager.notify(0, notification);
							} else {
								notification = ncBuilder.setContentTitle(getString(com.umeng.umzid.R.string.app_name) + " v" + appVersion)
										.setWhen(System.currentTimeMillis())
										.setProgress(0, 0, false)
										.setOngoing(false)
										.setTicker(getString(R.string.ticker_downloaded))
										.setContentIntent(loadIntent)
										.setContentText(LocalBleService.this
												.getString(R.string.ticker_downloaded))
										.setDefaults(Notification.DEFAULT_SOUND)
										.setPriority(Notification.PRIORITY_HIGH).build();
								notification.flags = Notification.FLAG_AUTO_CANCEL;
								notificationManager.notify(0, notification);
							}
							//下载完成启动安装
							startActivity(appInstallIntent);
						}

						@Override
						public void onError(int value) {
							// Clears the install flag so that a later request can try again. The
							// title shows the last percent reached before the failure.
							SharedPrefHelper.setInstall(false);
							//下载失败
							Notification notification;
							if (Build.VERSION.SDK_INT >= 26) {
								notification = builder.setContentTitle(getString(com.umeng.umzid.R.string.app_name) + " v" + appVersion + " (" + lastProgress + "%)")
										.setWhen(System.currentTimeMillis())
										.setOngoing(false)
										.setProgress(0, 0, false)
										.setTicker(getString(R.string.ticker_download_fail))
										.setContentText(getString(R.string.ticker_download_fail))
										.build();
								notification.flags = Notification.FLAG_AUTO_CANCEL;
								notificationManager.notify(0, notification);
							} else {
								notification = ncBuilder.setContentTitle(getString(com.umeng.umzid.R.string.app_name) + " v" + appVersion + " (" + lastProgress + "%)")
										.setWhen(System.currentTimeMillis())
										.setOngoing(false)
										.setProgress(0, 0, false)
										.setTicker(getString(R.string.ticker_download_fail))
										.setDefaults(Notification.DEFAULT_SOUND)
										.setPriority(Notification.PRIORITY_HIGH)
										.setContentText(getString(R.string.ticker_download_fail)).build();
								notification.flags = Notification.FLAG_AUTO_CANCEL;
								notificationManager.notify(0, notification);
							}
						}
					});

				} else {
					// If external storage is not mounted, nothing is downloaded and the flag is
					// cleared again.
					SharedPrefHelper.setInstall(false);
					Toast.makeText(this, getString(R.string.msg_sd_error), Toast.LENGTH_SHORT).show();
				}

			}

			//重连蓝牙,同步时间
		} else if (ACTION_START_SYNTIME.equals(intent.getAction())) {
			// The sync is sent only while connstate counts as really connected. If the request
			// fails, restartSysBle drops the BLE link.
			if (EventBleConnStateChange.isRealyConnected(connstate)) {
				ReqSyncTime req = new ReqSyncTime(System.currentTimeMillis(), new IResponse<RspSyncTime>() {
					@Override
					public void onResponse(RspSyncTime rspData) {

						Logger.i("LocalBleService", "autoSyncTime: 自动同步时间response=" + rspData.getStatus());
					}

					@Override
					public void onException(int error) {
						restartSysBle(getApplication());

						Logger.i("LocalBleService", "autoSyncTime: 自动同步时间error=" + error);
					}
				});
				bizManager.sendReq(req);
			}
		} else if (ACTION_RESTART_SYSBLE.equals(intent.getAction())) {
			Logger.i("LocalBleService", "ACTION_RESTART_SYSBLE" + System.currentTimeMillis());
			restartSysBle(getApplication());
		} else if (NLService.INTENT_NOTIFICATION.equals(intent.getAction())) {
			// A notification handed on by NLService or MyAccessibilityService
			EventNotification event = new EventNotification();
			// CharSequence extras become Strings, and null stays null. A missing "when" extra
			// becomes 0, which onEventMainThread replaces with the current time. The event is
			// posted on EventBus, where this service's own EventNotification handler receives it.
			event.setPkg(Objects.toString(intent.getCharSequenceExtra("pkg"), null));
			event.setTickerText(Objects.toString(intent.getCharSequenceExtra("tickerText"), null));
			event.setWhen(intent.getLongExtra("when", 0));
			EventBus.getDefault().post(event);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns true only when the archive can be parsed, has at least one signature, names this
	 * app's package, and its signature array equals the installed app's array element by element
	 * in the same order. A failed lookup of the installed package gives false.
	 */
	private boolean matchesInstalledSignature(File apkFile) {
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo ownInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return ownInfo.signatures != null && Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The first byte is the command type, and only WatchInfoReq.TYPE_SPORT is handled. Its payload
	 * is read in order: a short date, then range, quantum and type bytes. These go to the watch as
	 * a SportWatchInfoReq tagged with linkId. For any other type byte nothing is sent and no ack
	 * is returned. The watch's raw reply is passed back to the app through sendWatchDataToApp.
	 */
	private void handleWos(String linkId, byte[] data) {
		//收到app发送的计步请求
		Logger.i(TAG, "收到app计步数据请求 linkId=" + linkId);
		BytesReadHelper bytesReadHelper = new BytesReadHelper(data);
		switch (bytesReadHelper.readByte()) {
		//app计步类型
		case WatchInfoReq.TYPE_SPORT:
			short datetime = bytesReadHelper.readShort();
			byte timeRange = bytesReadHelper.readByte();
			byte timeQuantum = bytesReadHelper.readByte();
			byte type = bytesReadHelper.readByte();
			bizManager.sendReq(new SportWatchInfoReq(linkId, datetime, timeRange, timeQuantum, type, new IResponse<RspSportWatchInfo>() {
				@Override
				public void onResponse(RspSportWatchInfo rspData) {
					Logger.i(TAG, "运动数据 phoneAppId=" + rspData.getPhone_linkId() + "onResponse=" + SecurityUtils.printHexString(rspData.getByteData()));
					MbKitHelper.sendWatchDataToApp(LocalBleService.this.getBaseContext(), rspData.getPhone_linkId(), rspData.getByteData());
				}

				@Override
				public void onException(int error) {
					Logger.i(TAG, "第三方app发送 onException=" + error);
					// Same error mapping as in handleThrdData. Invalid connection, send failure
					// and the two timeouts get their own ack codes, and any other error gives
					// ACK_EC_STATUS. The raw error code is passed along with the ack.
					Constants.CODE_SEND_ACK ackcode = Constants.CODE_SEND_ACK.ACK_EC_STATUS;
					switch (error) {
					case IResponse.EXP_INVALID_CONNETION:
						ackcode = Constants.CODE_SEND_ACK.ACK_EC_INVALID_CONNETION;
						break;
					case IResponse.EXP_TRANSFER_SEND:
						ackcode = Constants.CODE_SEND_ACK.ACK_EC_SEND;
						break;
					case IResponse.EXP_WAIT_DATA_TIMEOUT:
					case IResponse.EXP_QUEUE_TIMEOUT:
						ackcode = Constants.CODE_SEND_ACK.ACK_EC_TIMEOUT;
						break;
					}
					MbKitHelper.sendDataAckToApp(LocalBleService.this.getBaseContext(),
							linkId, ackcode, error);
				}
			}));
			break;
		}
	}

	/**
	 * Relays an app's payload to a watch app. It stops with an ACK_EC_STATUS ack and -1 when the
	 * app id is blacklisted, stops with no ack when no device is paired, and stops silently when
	 * the call is a repeat. A watch status of 0 acks success; ERR_APP_NOT_EXIST additionally
	 * blacklists the id until the next disconnect.
	 */
	private void handleThrdData(int appid, String linkid, byte[] data) {
		//检测当前app是否在临时黑名单中
		if (tempAppBlackList.contains((long) appid)) {
			Logger.i(TAG, "handleThrdData: app不存在 appid=" + appid);
			MbKitHelper.sendDataAckToApp(LocalBleService.this.getBaseContext(),
					linkid, Constants.CODE_SEND_ACK.ACK_EC_STATUS, -1);
			return;
		}
		//未绑定设备时不发送
		if (TextUtils.isEmpty(SharedPrefHelper.getDId())) {
			return;
		}

		// The repeat check compares the hex form of the bytes, so identical payloads count as
		// equal even though they are different arrays.
		if (duplicatereceive(appid, linkid, SecurityUtils.printHexString(data))) {
			return;
		}

		NotifyToWatch eventdata = new ThrdNotifyData(linkid, data);
		Logger.i(TAG, "====收到第三方请求数据 linkId=" + linkid + ";data=" + SecurityUtils.printHexString(data));
		ReqPhoneNotify req = new ReqPhoneNotify(eventdata, appid, new IResponse<RspStatusEntity>() {
			@Override
			public void onResponse(RspStatusEntity rspData) {
				Logger.i(TAG, "====第三方phoneAppId=" + linkid + "发送 statu=" + rspData.getStatus());
				// Each answer from the watch, successful or not, is appended with its time and
				// status.
				tempSportEntities.add(new TempSportEntity(System.currentTimeMillis(), rspData.getStatus()));
				if (rspData.getStatus() == 0) {
					MbKitHelper.sendDataAckToApp(LocalBleService.this.getBaseContext(),
							linkid, Constants.CODE_SEND_ACK.ACK_SEND_SUCCESS, rspData.getStatus());
				} else {
					//将该appid加入临时黑名单
					if (rspData.getStatus() == WosECode.ERR_APP_NOT_EXIST) {
						tempAppBlackList.add((long) appid);
					}
					MbKitHelper.sendDataAckToApp(LocalBleService.this.getBaseContext(),
							linkid, Constants.CODE_SEND_ACK.ACK_EC_STATUS, rspData.getStatus());
				}
			}

			@Override
			public void onException(int error) {
				Logger.i(TAG, "====第三方app发送 onException=" + error);
				Constants.CODE_SEND_ACK ackcode = Constants.CODE_SEND_ACK.ACK_EC_STATUS;
				switch (error) {
				case IResponse.EXP_INVALID_CONNETION:
					ackcode = Constants.CODE_SEND_ACK.ACK_EC_INVALID_CONNETION;
					break;
				case IResponse.EXP_TRANSFER_SEND:
					ackcode = Constants.CODE_SEND_ACK.ACK_EC_SEND;
					break;
				case IResponse.EXP_WAIT_DATA_TIMEOUT:
				case IResponse.EXP_QUEUE_TIMEOUT:
					ackcode = Constants.CODE_SEND_ACK.ACK_EC_TIMEOUT;
					break;
				}
				MbKitHelper.sendDataAckToApp(LocalBleService.this.getBaseContext(),
						linkid, ackcode, error);
			}
		});
		bizManager.sendReq(req);
	}

	// 综合判断是否属于重复发送
	private synchronized boolean duplicatereceive(int appid, String linkidkey, String data) {
		// A repeat means the same app id, link id and hex data as the previous call, arriving
		// within 60 ms. A repeat also refreshes the timestamp, so a burst with gaps under 60 ms
		// keeps being dropped. For example, calls at 0, 50 and 100 ms let only the first one
		// through.
		int temp = (int) (System.currentTimeMillis() - lastreceivetime);
		if (appid == lastwatchAppId
				&& linkidkey.equals(lastlinkId)
				&& data.equals(lastdata)
				&& temp < 60) {
			lastreceivetime = System.currentTimeMillis();
			return true;
		}
		lastwatchAppId = appid;
		lastlinkId = linkidkey;
		lastdata = data;
		lastreceivetime = System.currentTimeMillis();
		return false;
	}

	/**
	 * Notifications handed over via EventBus enter here. An empty package or empty ticker text is
	 * dropped, and a zero time becomes now, before the four-argument checkSbnAndSend runs.
	 */
	public void onEventMainThread(EventNotification event) {
		Logger.i(TAG, "====EventNotification " + event.toString());
		String pkgname = event.getPkg();
		String tickerText = event.getTickerText();
		Notification sbn = event.getNotification();
		long when = event.getWhen() == 0 ? System.currentTimeMillis() : event.getWhen();
		if (TextUtils.isEmpty(pkgname) || TextUtils.isEmpty(tickerText)) {
			return;
		}
		checkSbnAndSend(pkgname, tickerText, when, sbn);
	}

	/**
	 * Find-phone request from the watch. It is ignored while the ring is already playing.
	 * Otherwise the phone vibrates for 5 000 ms, plays the ring and opens AlertActivity;
	 * FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task.
	 */
	public void onEventMainThread(EventFindPhone event) {
		Logger.i(TAG, "====查找手机");
		if (VibrateUtil.isMediaPlayerPlaying()) {
			return;
		}
		VibrateUtil.vibrate(this, 5 * 1000);
		VibrateUtil.playRing(this);
		Intent activity = new Intent(this, AlertActivity.class);
		activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(activity);
	}

	/**
	 * Passes user data from the watch to the SDK app identified by the event's phone app id.
	 */
	public void onEventMainThread(EvThrdUserData event) {
		Logger.i(TAG, "====将用户数据分发到SDK");
		MbKitHelper.sendWatchDataToApp(this, event.getPhone_app_id_value(), event.getData());
	}

	/**
	 * 该事件属于主线程
	 */
	public void onEventMainThread(EventBleConnStateChange event) {
		// Stores the state for ACTION_START_SYNTIME and updates the foreground text. Connect and
		// disconnect are also reported to SDK apps; connecting only changes the text.
		connstate = event.getConnState();
		if (EventBleConnStateChange.isRealyConnected(event.getConnState())) {
			sendNotification(getString(R.string.notify_connected));
			MbKitHelper.sendBleConnStateToApp(this, true);

			//连接上之后 按需发送用户信息到手表
			SharedPreferences sharedPreferences0 = MaibuWatchApplication.getContext().getSharedPreferences("user_info", Context.MODE_PRIVATE);

			// User info is sent on connect only while the stored flag is false: sendUserInfo2Watch
			// sets it once the watch took the info, so a fresh install sends it too.
			if (!sharedPreferences0.getBoolean("key_user_info", false)) {
				SharedPrefHelper.sendUserInfo2Watch(sharedPreferences0.getString("p_age", ""), sharedPreferences0.getString("p_sex", ""),
						sharedPreferences0.getString("p_height", ""), sharedPreferences0.getString("p_weight", ""),
						sharedPreferences0.getString("p_step0", ""), sharedPreferences0.getString("p_step1", ""));
			}
		} else if (EventBleConnStateChange.isDisconnected(event.getConnState())) {
			sendNotification(getString(R.string.notify_unconnected));
			// A disconnect empties the app blacklist, so app ids that were missing on the watch
			// are tried again after the next connect.
			tempAppBlackList.clear();
			MbKitHelper.sendBleConnStateToApp(this, false);
		} else if (EventBleConnStateChange.isConnecting(event.getConnState())) {
			sendNotification(getString(R.string.notify_connecting));
		}
	}

	/**
	 * The system binds with SERVICE_INTERFACE to reach the notification listener, and that bind
	 * gets the parent's binder. Any other bind gets a LocalBinder that exposes bizManager as
	 * ISrvCmd. Both kinds of client are served by the same instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Logger.i(TAG, "========onBind==" + this.getClass().getSimpleName() + "=======intent" + intent);
		Logger.i(TAG, intent.getComponent().toString());
		if (intent != null && NotificationListenerService.SERVICE_INTERFACE.equals(intent.getAction())) {
			Logger.i(TAG, "bind to NotificationListenerService " + intent.getAction());
			return super.onBind(intent);
		}

		Logger.i(TAG, "bind to LocalBleService " + this);
		return new LocalBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.i(TAG, "========onUnbind=========intent" + intent);
		// When the system drops the listener binding, the component is disabled and enabled again,
		// which asks the system to bind the listener anew.
		if (intent != null && NotificationListenerService.SERVICE_INTERFACE.equals(intent.getAction())) {
			Logger.i(TAG, "onUnbind to NotificationListenerService/ " + intent.getAction());
			this.toggleNotificationListenerService();
		}


		return super.onUnbind(intent);
	}

	/**
	 * Disable must come before enable for the component state to actually change. DONT_KILL_APP
	 * keeps the process alive during both calls.
	 */
	private void toggleNotificationListenerService() {
		Logger.d(TAG, "toggleNotificationListenerService() called");

		// 先禁用再启用组件，触发通知监听服务重新绑定
		ComponentName mComponentName = new ComponentName(this, LocalBleService.class);
		PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(mComponentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(mComponentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

	}

	/**
	 * Reverses onCreate. Both receivers are always registered in onCreate, so their null checks
	 * pass. An observer is null, and skipped here, when its permission was missing at creation.
	 */
	@Override
	public void onDestroy() {
		Logger.i(TAG, "========onDestroy==" + this.getClass().getSimpleName() + "=======");
		Logger.i(TAG, "onDestroy to NotificationListenerService");
		//停止监控时间变化
		if (userNotifyReceiver != null) {
			unregisterReceiver(userNotifyReceiver);
		}

		//停止监控电话状态
		if (phoneStateReceiver != null) {
			unregisterReceiver(phoneStateReceiver);
		}

		if (getContentResolver() != null) {
			if (missedCallContentObserver != null) {
				getContentResolver().unregisterContentObserver(missedCallContentObserver);
			}

			if (smsContentObserver != null) {
				getContentResolver().unregisterContentObserver(smsContentObserver);
			}
		}
        bizManager.release();
        MusicControl.unRegisterMusicChangeReceiver(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
        // Every posted notification goes through the StatusBarNotification variant of
        // checkSbnAndSend. Removals are ignored.
        checkSbnAndSend(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    /**
     * 判断 指定应用的通知权限
     *
     * @param packageName 应用包名
     * @return true:已允许同步操作
     */
    private synchronized boolean isPkgAllowed(String packageName) {
        // Asks the filter table whether messages from this package may go to the watch. Callers
        // use it for app notifications and for the phone and SMS packages.
        return filterMsgEntityDao.isAllowPushMsg(packageName);
    }

	/**
	 * In the notification paths, the phone and SMS packages are dropped because calls and messages
	 * already reach the watch through the phone-state receiver and the content observers.
	 */
	private boolean isPhoneOrSms(String packageName) {
		return "com.android.phone".equals(packageName) || "com.android.mms".equals(packageName);
	}

	/**
	 * Reads the text values set on the notification's content view through reflection on
	 * RemoteViews.mActions, copying the list when it is a CopyOnWriteArrayList. The first two
	 * non-empty texts are taken as song and singer and sent as MusicData to APPID_MUSIC. Fewer
	 * than two texts, or a reflection error, returns false, and checkSbnAndSend then treats the
	 * notification like any other app message.
	 */
	private boolean testQQMusic(Notification notification) {
		RemoteViews contentView = notification.contentView;
		try {
			Class instanceType = RemoteViews.class;
			Field mActions = instanceType.getDeclaredField("mActions");
			mActions.setAccessible(true);
			ArrayList<Object> arrayList;
			if (mActions.get(contentView) instanceof CopyOnWriteArrayList) {
				CopyOnWriteArrayList<Object> mactions1 = (CopyOnWriteArrayList<Object>) mActions.get(contentView);
				arrayList = new ArrayList();
				for (int i = 0; i < mactions1.size(); i++) {
					arrayList.add(mactions1.get(i));
				}
			} else {
				arrayList = (ArrayList<Object>) mActions.get(contentView);
			}
			Logger.d(TAG, "arrayList.size() = " + arrayList.size());
			if (arrayList == null) {
				return false;
			}

			List<String> stringList = new ArrayList<>();
			for (int i = 0; i < arrayList.size(); i++) {
				Logger.d(TAG, "arrayList(" + i + ") = " + getValue(arrayList.get(i)));
				if (getValue(arrayList.get(i)) == null || getValue(arrayList.get(i)).length() == 0) {
					continue;
				}
				stringList.add(getValue(arrayList.get(i)));
			}
			// For example, action texts ["", A, B, ""] give the list [A, B], so the song is A and
			// the singer is B.
			if (stringList.size() < 2) {
				return false;
			}
			String name_song = stringList.get(0);
			String name_singer = stringList.get(1);
			Logger.d(TAG, "testQQMusic: name_song=" + name_song + "  name_singer=" + name_singer);
			SysNotifyToWatch eventdata = new MusicData(name_singer, name_song);
			ReqPhoneNotify req = new ReqPhoneNotify(eventdata, WatchConstant.APPID_MUSIC, new IResponse<RspStatusEntity>() {
				@Override
				public void onResponse(RspStatusEntity rspData) {
					if (rspData.getStatus() == RspStatusEntity.STATUS_SUCCESS) {
						Logger.i(TAG, "QQMusic onResponse:sucess ");
					} else {
						Logger.i(TAG, "QQMusic onResponse:status failed ");
					}
				}

				@Override
				public void onException(int error) {
					Logger.i(TAG, "QQMusic onException error=" + error);
				}
			});
			bizManager.sendReq(req);
			return true;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			Logger.i(TAG, "NoSuchFieldException" + e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Logger.i(TAG, "IllegalAccessException" + e);
		} catch (IllegalArgumentException e) {
			Logger.i(TAG, "IllegalArgumentException" + e);
			e.printStackTrace();
		} catch (NullPointerException e) {
			Logger.i(TAG, "NullPointerException" + e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same reflection read as testQQMusic, except that text equal to the literal label compared
	 * below is also skipped before song and singer are picked. A false result lets the
	 * notification go on to the general path.
	 */
	private boolean testKugouMusic(Notification notification) {
		RemoteViews contentView = notification.contentView;
		try {
			Class instanceType = RemoteViews.class;
			Field mActions = instanceType.getDeclaredField("mActions");
			mActions.setAccessible(true);
			ArrayList<Object> arrayList;
			if (mActions.get(contentView) instanceof CopyOnWriteArrayList) {
				CopyOnWriteArrayList<Object> mactions1 = (CopyOnWriteArrayList<Object>) mActions.get(contentView);
				arrayList = new ArrayList();
				for (int i = 0; i < mactions1.size(); i++) {
					arrayList.add(mactions1.get(i));
				}
			} else {
				arrayList = (ArrayList<Object>) mActions.get(contentView);
			}
			Logger.d(TAG, "arrayList.size() = " + arrayList.size());
			if (arrayList == null) {
				return false;
			}

			List<String> stringList = new ArrayList<>();
			for (int i = 0; i < arrayList.size(); i++) {
				Logger.d(TAG, "arrayList(" + i + ") = " + getValue(arrayList.get(i)));
				if (getValue(arrayList.get(i)) == null
						|| getValue(arrayList.get(i)).length() == 0
						|| "酷狗音乐".equals(getValue(arrayList.get(i)))) {
					continue;
				}
				stringList.add(getValue(arrayList.get(i)));
			}
			if (stringList.size() < 2) {
				return false;
			}
			String name_song = stringList.get(0);
			String name_singer = stringList.get(1);
			Logger.d(TAG, "testKugouMusic: name_song=" + name_song + "  name_singer=" + name_singer);
			SysNotifyToWatch eventdata = new MusicData(name_singer, name_song);
			ReqPhoneNotify req = new ReqPhoneNotify(eventdata, WatchConstant.APPID_MUSIC, new IResponse<RspStatusEntity>() {
				@Override
				public void onResponse(RspStatusEntity rspData) {
					if (rspData.getStatus() == RspStatusEntity.STATUS_SUCCESS) {
						Logger.i(TAG, "KuGouMusic onResponse:sucess ");
					} else {
						Logger.i(TAG, "KuGouMusic onResponse:status failed ");
					}
				}

				@Override
				public void onException(int error) {
					Logger.i(TAG, "KuGouMusic onException error=" + error);
				}
			});
			bizManager.sendReq(req);
			return true;
		} catch (NoSuchFieldException e) {
			Logger.i(TAG, "NoSuchFieldException" + e);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Logger.i(TAG, "IllegalAccessException" + e);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Logger.i(TAG, "IllegalArgumentException" + e);
			e.printStackTrace();
		} catch (NullPointerException e) {
			Logger.i(TAG, "NullPointerException" + e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Like testQQMusic, but it needs a ticker text. With fewer than 5 actions it returns true
	 * without sending when the ticker contains the phrase checked below, and false otherwise. With
	 * 5 or more actions it sends the first two non-empty texts. Both callers return after this
	 * call whatever it yields.
	 */
	private boolean testCloudMusic(Notification notification) {
        RemoteViews contentView = notification.contentView;
        try {
            Class instanceType = RemoteViews.class;
            Field mActions = instanceType.getDeclaredField("mActions");
            mActions.setAccessible(true);
            ArrayList<Object> arrayList;
            if (mActions.get(contentView) instanceof CopyOnWriteArrayList) {
                CopyOnWriteArrayList<Object> mactions1 = (CopyOnWriteArrayList<Object>) mActions.get(contentView);
                arrayList = new ArrayList<Object>();
				if (mactions1 != null) {
					for (int i = 0; i < mactions1.size(); i++) {
                        arrayList.add(mactions1.get(i));
                    }
				}
				} else {
					arrayList = (ArrayList<Object>) mActions.get(contentView);
				}

				if (notification.tickerText == null) {
					return false;
				}
				String msg = notification.tickerText.toString();
				Logger.d(TAG, "msg = " + msg + "msg.contains(正在播放) = " + msg.contains("正在播放"));
            if (arrayList != null && msg != null) {
                Logger.d(TAG, "arrayList.size() = " + arrayList.size());
					if(arrayList.size() < 5 && msg.contains("正在播放")){
						return true;
					}else if (arrayList.size() < 5) {
							return false;
						}
						List<String> stringList = new ArrayList<>();
						for (int i = 0; i < arrayList.size(); i++) {
							Logger.d(TAG, "arrayList(" + i + ") = " + getValue(arrayList.get(i)));
                    if (getValue(arrayList.get(i)) == null || getValue(arrayList.get(i)).length() == 0) {
                        continue;
                    }
                    stringList.add(getValue(arrayList.get(i)));
                }
                if (stringList.size() < 2) {
                    return false;
                }
                String name_song = stringList.get(0);
                String name_singer = stringList.get(1);
						Logger.d(TAG, "testCloudMusic: name_song=" + name_song + "  name_singer=" + name_singer);
						SysNotifyToWatch eventdata = new MusicData(name_singer, name_song);
						ReqPhoneNotify req = new ReqPhoneNotify(eventdata, WatchConstant.APPID_MUSIC, new IResponse<RspStatusEntity>() {
							@Override
							public void onResponse(RspStatusEntity rspData) {
								if (rspData.getStatus() == RspStatusEntity.STATUS_SUCCESS) {
									Logger.i(TAG, "KuGouMusic onResponse:sucess ");
								} else {
									Logger.i(TAG, "KuGouMusic onResponse:status failed ");
								}
							}

							@Override
							public void onException(int error) {
                        Logger.i(TAG, "KuGouMusic onException error=" + error);
                    }
                });
                bizManager.sendReq(req);
                return true;
			} else {
				return false;
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Same text extraction and send as testQQMusic. The StatusBarNotification variant of
	 * checkSbnAndSend returns after this call whatever its result.
	 */
	private boolean testMissevan(Notification notification) {
        RemoteViews contentView = notification.contentView;
        try {
            Class instanceType = RemoteViews.class;
            Field mActions = instanceType.getDeclaredField("mActions");
            mActions.setAccessible(true);
            ArrayList<Object> arrayList;
            if (mActions.get(contentView) instanceof CopyOnWriteArrayList) {
                CopyOnWriteArrayList<Object> mactions1 = (CopyOnWriteArrayList<Object>) mActions.get(contentView);
                arrayList = new ArrayList();
                for (int i = 0; i < mactions1.size(); i++) {
                    arrayList.add(mactions1.get(i));
                }
            } else {
                arrayList = (ArrayList<Object>) mActions.get(contentView);
            }
            Logger.d(TAG, "arrayList.size() = " + arrayList.size());
            if (arrayList == null) {
                return false;
            }

            List<String> stringList = new ArrayList<>();
            for (int i = 0; i < arrayList.size(); i++) {
                Logger.d(TAG, "arrayList(" + i + ") = " + getValue(arrayList.get(i)));
                if (getValue(arrayList.get(i)) == null || getValue(arrayList.get(i)).length() == 0) {
                    continue;
                }
                stringList.add(getValue(arrayList.get(i)));
            }
            if (stringList.size() < 2) {
                return false;
            }
            String name_song = stringList.get(0);
            String name_singer = stringList.get(1);
            Logger.d(TAG, "testMissevan: name_song=" + name_song + "  name_singer=" + name_singer);
            SysNotifyToWatch eventdata = new MusicData(name_singer, name_song);
            ReqPhoneNotify req = new ReqPhoneNotify(eventdata, WatchConstant.APPID_MUSIC, new IResponse<RspStatusEntity>() {
                @Override
                public void onResponse(RspStatusEntity rspData) {
                    if (rspData.getStatus() == RspStatusEntity.STATUS_SUCCESS) {
                        Logger.i(TAG, "Missevan onResponse:sucess ");
                    } else {
                        Logger.i(TAG, "Missevan onResponse:status failed ");
                    }
                }

                @Override
                public void onException(int error) {
                    Logger.i(TAG, "Missevan onException error=" + error);
                }
            });
            bizManager.sendReq(req);
            return true;
        } catch (NoSuchFieldException e) {
            Logger.i(TAG, "NoSuchFieldException" + e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Logger.i(TAG, "IllegalAccessException" + e);
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Logger.i(TAG, "IllegalArgumentException" + e);
            e.printStackTrace();
        } catch (NullPointerException e) {
            Logger.i(TAG, "NullPointerException" + e);
            e.printStackTrace();
        }
        return false;
    }

    static {

        // Static initialisation fills the shared UriMatcher when the class loads, before any query
        // can reach MyContentProvider.
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, "state", WATCH_STATE);
        matcher.addURI(AUTHORITY, "firmware_version", FIRMWARE_VERSION_STATE);
    }

	/**
	 * Read-only provider for two URIs from the static matcher; every write method throws. The
	 * state row is computed fresh on each query from the stored device id and the static
	 * bizManager.
	 */
	public static class MyContentProvider extends ContentProvider {

		@Override
		public boolean onCreate() {
			return false;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException("Not yet implemented");
		}

		@Override
		public String getType(Uri uri) {
			throw new UnsupportedOperationException("Not yet implemented");
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException("Not yet implemented");
		}

		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

			// Checks are made in this order: no paired device id, then service not started
			// (bizManager is null), then BLE off, then the live connection state. For example,
			// paired, running, BLE on and connecting gives CS_CONNECTING. A connection state that
			// matches none of the three checks keeps the initial CS_DISCONNECTED.
			switch (matcher.match(uri)) {
			case WATCH_STATE:
				MatrixCursor cursor = new MatrixCursor(new String[]{"state"});
				Constants.CONN_STATE state = Constants.CONN_STATE.CS_DISCONNECTED;
				if (TextUtils.isEmpty(SharedPrefHelper.getDId())) {
					state = Constants.CONN_STATE.CS_NO_PAIRED;
				} else if (bizManager == null) {
					state = Constants.CONN_STATE.CS_NO_STARTED;
				} else if (!bizManager.isBleEnable()) {
					state = Constants.CONN_STATE.CS_BLE_UNENABLE;
				} else {
					int connStatus = bizManager.getBleConnState();
					if (EventBleConnStateChange.isRealyConnected(connStatus)) {
						state = Constants.CONN_STATE.CS_CONNECTED;
					} else if (EventBleConnStateChange.isDisconnected(connStatus)) {
						if (bizManager.isBleEnable()) {
							state = Constants.CONN_STATE.CS_DISCONNECTED;
						} else {
							state = Constants.CONN_STATE.CS_BLE_UNENABLE;
						}
					} else if (EventBleConnStateChange.isConnecting(connStatus)) {
						state = Constants.CONN_STATE.CS_CONNECTING;
					}
				}
				Logger.i(TAG, "当前连接状态为：" + state);
				Object[] object = new Object[1];
				object[0] = state.toString();
				cursor.addRow(object);
				return cursor;
			case FIRMWARE_VERSION_STATE:
				MatrixCursor matrixCursor = new MatrixCursor(new String[]{"firmware_version"});
				Object[] os = new Object[1];
				// A one-row, one-column cursor holding the stored watch OS version as formatted by
				// SecurityUtils.getVersion.
				os[0] = SecurityUtils.getVersion(SharedPrefHelper.getWatchOsVersion());
				matrixCursor.addRow(os);
				return matrixCursor;
			}

			// Any URI the matcher does not know gets null.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

			throw new UnsupportedOperationException("Not yet implemented");
		}

	}

    public class LocalBinder extends Binder {
        /**
         * Gives bound clients the current static bizManager as their command interface. It can be
         * null only before the first onCreate.
         */
        public ISrvCmd getSrvCmd() {
            return bizManager;
        }
    }

    /**
     * Watches the call log, whose changes arrive on mHandler, and reports the newest unreported
     * missed call to the watch.
     */
    class MissedCallContentObserver extends ContentObserver {
        final String[] projects = {
                CallLog.Calls._ID, CallLog.Calls.NEW, CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME
        };

        public MissedCallContentObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger.d(TAG, "onChange: 通话数据库变化");
            if (!isPkgAllowed("com.android.phone")) {
                Logger.d(TAG, "onChange: 已频闭电话信息");
                return;
            }
            if (ContextCompat.checkSelfPermission(LocalBleService.this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                Logger.d(TAG, "没有读取来电权限");
                return;
            }
            // Selects rows marked NEW and of MISSED_TYPE, newest first. The "limit 1" appended to
            // the sort order keeps only one row.
            Cursor cursor = getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, projects, CallLog.Calls.NEW + " = ? AND " + CallLog.Calls.TYPE + " = ? ", new String[]{"1", Integer.toString(CallLog.Calls.MISSED_TYPE)}, "date desc limit 1");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    Logger.d(TAG, "未接来电 name=" + name + " number=" + number + " date=" + cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)) + " ID=" + cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID)) + " NEW=" + cursor.getString(cursor.getColumnIndex(CallLog.Calls.NEW)));
                    long data = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    Logger.d(TAG, "onChange: data="+data+" diff="+(System.currentTimeMillis() - data));
                    // A call is reported only if it is dated before the last IDLE. Its date is
                    // then stored in phoneIdelTime, so a later change for the same row does not
                    // report it again. For example, with IDLE at 1000 and a row dated 900, the
                    // call is reported and phoneIdelTime becomes 900; on the next change 900 < 900
                    // is false.
                    if (data < phoneIdelTime) {

                        String number1 = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                        String name1 = getContactNameByAddr(LocalBleService.this,number1);
                        Logger.d(TAG, "未接来电 name=" + name1 + " number=" + number1 + " date=" + cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)) + " ID=" + cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID)) + " NEW=" + cursor.getString(cursor.getColumnIndex(CallLog.Calls.NEW)));
                        PhoneData eventdata = new PhoneData(PhoneData.TYPE_MISS_CALL);
                        eventdata.setPhone_value(number1);
                        // Falls back to the number when the contact lookup gives an empty name.
                        eventdata.setName_value(TextUtils.isEmpty(name1) ? number1 : name1);
                        sendPhoneNotify(eventdata);
                    }
                    phoneIdelTime = data;
                }
                cursor.close();
            }
        }
    }

    class SMSContentObserver extends ContentObserver {
        /**
         * Id of the newest unread SMS already handled. It is -1 when no unread message was found
         * at start, so any unread message that appears later counts as new.
         */
        private long lastSmsId = -1;

        public SMSContentObserver(Handler h) {
            super(h);

            if (ContextCompat.checkSelfPermission(LocalBleService.this, Manifest.permission.READ_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.d(TAG, "没有读取短信权限");
                return;
            } else {
                Logger.d(TAG, "读取短信权限已开启");
            }

            //初始化给定读取 未读状态初始化
            Cursor cursor = getContentResolver().query(Uri.parse("content://sms"), null, null, null, "date desc limit 1");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getInt(cursor.getColumnIndex("read")) == 0) {
                        lastSmsId = cursor.getLong(cursor.getColumnIndex("_id"));
                    }
                }
                cursor.close();
            }
        }

        @Override
        public void onChange(boolean selfChange) {

            if (ContextCompat.checkSelfPermission(LocalBleService.this, Manifest.permission.READ_SMS)
                    != PackageManager.PERMISSION_GRANTED) {
                Logger.d(TAG, "没有读取短信权限");
                return;
            }
            // Reading new SMS here requires both READ_SMS and READ_CALL_LOG to be granted.
            if (ContextCompat.checkSelfPermission(LocalBleService.this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                Logger.d(TAG, "没有读取来电权限");
                return;
            }
            Logger.d(TAG, "onChange: 短信数据库变化 " + System.currentTimeMillis() + "  selfChange=" + selfChange);
            Cursor cursor = getContentResolver().query(Uri.parse("content://sms"), null, null, null, "date desc limit 1");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.getInt(cursor.getColumnIndex("read")) == 0) {
                        long current = cursor.getLong(cursor.getColumnIndex("_id"));

                        long dateLong = cursor.getLong(cursor.getColumnIndex("date"));
                        Logger.i(TAG, "onChange: sms date=" + dateLong);
                        // Only an unread newest message with an id above lastSmsId goes out. A
                        // blocked message still advances lastSmsId, so it is not sent later if the
                        // filter changes.
                        if (current > lastSmsId) {
                            Logger.d(TAG, "onChange: 未读短信 address=" + cursor.getString(cursor.getColumnIndex("address")) + " body=" + cursor.getString(cursor.getColumnIndex("body")) + "  read=" + cursor.getInt(cursor.getColumnIndex("read")) + " type=" + cursor.getInt(cursor.getColumnIndex("type")));

                            if (!isPkgAllowed("com.android.mms")) {
                                Logger.d(TAG, "已屏蔽同步 短消息");
                                lastSmsId = current;
                                // The cursor is closed before this early return because the close
                                // at the end of the loop is skipped.
                                cursor.close();
                                return;
                            }
                            String bodymsg = cursor.getString(cursor.getColumnIndex("body"));

                            java.util.Date date = new java.util.Date(dateLong);

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String dateContent = simpleDateFormat.format(date);

                            String fromAddress = cursor.getString(cursor.getColumnIndex("address"));
                            Logger.i(TAG, getContactNameByAddr(LocalBleService.this, fromAddress));

                            String nameContact = getContactNameByAddr(LocalBleService.this, fromAddress);
                            if (nameContact.startsWith("+86"))
                                nameContact = nameContact.substring(3);
                            // The trimming below uses the same cap and rules as the SMS_RECEIVED
                            // branch of userNotifyReceiver.
                            SmsData eventdata = new SmsData(getTimeIntFromLong(dateLong));

                            if (nameContact.length() + bodymsg.length() > NotifyToWatch.MAX_STRINGMSG_SIZE) {
                                int lenRemain = NotifyToWatch.MAX_STRINGMSG_SIZE - nameContact.length();
                                if (lenRemain < 0) {
                                    nameContact = nameContact.substring(0, 64) + "...";
                                    bodymsg = "...";
                                } else {
                                    lenRemain = lenRemain - 3;
                                    if (lenRemain > 0) {
                                        bodymsg = bodymsg.substring(0, lenRemain) + "...";
                                    }
                                }
                            }

                            eventdata.setFrom_value(nameContact);
                            eventdata.setMsg_value(bodymsg);
                            sendPhoneNotify(eventdata);
                            lastSmsId = current;
                        }
                    }
                }
                cursor.close();
            }
            super.onChange(selfChange);
        }
    }

	/**
	 * Reads texts from the expanded layout by reflection and picks one by position. With more than
	 * 59 actions it takes the seventh from the end; with 51 to 58 it takes the one at index 49.
	 * Any other count, exactly 59 included, and any reflection error give null.
	 */
	private String testWhatsapp(Notification notification) {
        RemoteViews contentView = notification.bigContentView; //下拉时看的view
        try {
            Class instanceType = RemoteViews.class;
            Field mActions = instanceType.getDeclaredField("mActions");
            mActions.setAccessible(true);
            ArrayList<Object> arrayList;
            if (mActions.get(contentView) instanceof CopyOnWriteArrayList) {
                CopyOnWriteArrayList<Object> mactions1 = (CopyOnWriteArrayList<Object>) mActions.get(contentView);
                arrayList = new ArrayList();
                for (int i = 0; i < mactions1.size(); i++) {
                    arrayList.add(mactions1.get(i));
                }
            } else {
                arrayList = (ArrayList<Object>) mActions.get(contentView);
            }
			Logger.d(TAG, "arrayList.size() = " + arrayList.size());

			for (int i = 0; i < arrayList.size(); i++) {
				Logger.d(TAG, "arrayList(" + i + ") = " + getValue(arrayList.get(i)));
			}

			if (arrayList.size() > 59) {
				return getValue(arrayList.get(arrayList.size() - 7));
			} else if (arrayList.size() < 59 && arrayList.size() > 50) {
				return getValue(arrayList.get(49));
			}
			} catch (NoSuchFieldException e) {
		            e.printStackTrace();
		        } catch (IllegalAccessException e) {
		            e.printStackTrace();
		        } catch (IllegalArgumentException e) {
		            e.printStackTrace();
		        } catch (NullPointerException e) {
		            e.printStackTrace();
		        }
        return null;
    }


    /**
     * Returns the stored value of a ReflectionAction whose methodName is "setText", and an empty
     * string for every other action. The text helpers use it to pick TextView texts out of
     * mActions.
     */
    private String getValue(Object item) throws NoSuchFieldException, IllegalAccessException {
        String value = "";
        Class clazz = item.getClass();
        if (clazz.getSimpleName().equals("ReflectionAction")) {
            Field methodName = clazz.getDeclaredField("methodName");
            methodName.setAccessible(true);
            if ("setText".equals(methodName.get(item))) {
                Field valueField = clazz.getDeclaredField("value");
                valueField.setAccessible(true);
                value = (String) valueField.get(item);
            }
        }
        return value;
    }


	/**
	 * Collects each non-empty setText value of the content view in action order. A reflection
	 * error stops the loop and returns the values collected up to that point.
	 */
	private String[] getSbnMessage(StatusBarNotification sbn) {
        List<String> result = new ArrayList<>();
        RemoteViews contentView = sbn.getNotification().contentView;
        try {
            Class instanceType = RemoteViews.class;
            Field mActions = instanceType.getDeclaredField("mActions");
            mActions.setAccessible(true);
            Object list = mActions.get(contentView);
            ArrayList<Object> arrayList = (ArrayList<Object>) list;
            for (Object item : arrayList) {
                Class clazz = item.getClass();
                if (clazz.getSimpleName().equals("ReflectionAction")) {
                    Field methodNameField = clazz.getDeclaredField("methodName");
                    methodNameField.setAccessible(true);
                    if ("setText".equals(methodNameField.get(item))) {
                        Field valueField = clazz.getDeclaredField("value");
                        valueField.setAccessible(true);
						String value = (String) valueField.get(item);
						if (!TextUtils.isEmpty(value)) {
							Logger.d(TAG, value);
							result.add(value);
						}
					}
				}
			}
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return result.toArray(new String[0]);
	}

	/**
	 * General path for posted notifications. The four music packages are tried first, and their
	 * song info is sent whatever the allow list says. Phone and SMS packages are then dropped. An
	 * allowed package's notification that is not ongoing and has a ticker text is checked for
	 * download notices and repeats, labelled with the app name, trimmed and sent as SbnMsgData.
	 */
	private synchronized void checkSbnAndSend(StatusBarNotification sbn) {

		Logger.d(TAG, "===========================notify==" + sbn.getPackageName() + "==" + sbn.toString()
				+ " --> Notification " + sbn.getNotification() + " id " + sbn.getId() + " describeContents " + sbn.describeContents()
				+ " Tag " + sbn.getTag() + " ");
		boolean allowpush = isPkgAllowed(sbn.getPackageName());
		Logger.d(TAG, "===========================notify==" + sbn.getPackageName() + "==" + allowpush);

		if ("com.tencent.qqmusic".equals(sbn.getPackageName())) {
			Logger.d(TAG, "sbn = " + sbn.toString());
				if (testQQMusic(sbn.getNotification())) {
					Logger.i(TAG, "=======================testQQMusic================");
					return;
				}
			}
			else if ("com.kugou.android".equals(sbn.getPackageName())) {
				if (testKugouMusic(sbn.getNotification())) {
					Logger.i(TAG, "=======================testKugouMusic================");
					return;
				}
			}else if ("com.netease.cloudmusic".equals(sbn.getPackageName())) {
			if(testCloudMusic(sbn.getNotification())){
				Logger.i(TAG, "=======================testCloudMusic================");
			}
			return;
		} else if ("cn.missevan".equals(sbn.getPackageName())) {
			if (testMissevan(sbn.getNotification())) {
				Logger.i(TAG, "=======================testMissevan================");
			}
			return;
        }

        Logger.i(TAG, "=======================isPhoneOrSms before================");
        if (isPhoneOrSms(sbn.getPackageName())) {
            Logger.d(TAG, "==notify=丢弃=是电话或者短信通知=");
            return;
        }

        if (allowpush) {
            Logger.i(TAG, "sbn.isOngoing:" + sbn.isOngoing());
            if (sbn.isOngoing()) {
                return;
            }
            Logger.i(TAG, "PackageName:" + sbn.getPackageName() + " tickerText=" + sbn.getNotification().tickerText);
            if (sbn.getNotification().tickerText == null) {
                return;
            }
            String msg = sbn.getNotification().tickerText.toString();

            //发送消息
            SbnMsgData eventdata = new SbnMsgData(sbn.getPostTime());
            if (filterOngoing(sbn.getPackageName(), msg)) {
                Logger.i(TAG, "sbn filterOngoing" + msg);
                return;
            }
            if (duplicatemsg(sbn.getPackageName(), msg)) {
                Logger.i(TAG, "sbn duplicatemsg" + msg);
                return;
            }
			// For this package the content-view texts are only logged; they do not change what is
			// sent.
			if("com.whatsapp".equals(sbn.getPackageName())){
				Class instanceType = RemoteViews.class;
				Field mActions = null;
				ArrayList<Object> arrayList;
				RemoteViews contentView = sbn.getNotification().contentView;
				try {
					mActions = instanceType.getDeclaredField("mActions");
					mActions.setAccessible(true);
					if (mActions.get(contentView) instanceof CopyOnWriteArrayList) {
						CopyOnWriteArrayList<Object> mactions1 = (CopyOnWriteArrayList<Object>) mActions.get(contentView);
						arrayList = new ArrayList();
						for (int i = 0; i < mactions1.size(); i++) {
							arrayList.add(mactions1.get(i));
						}
					} else {
						arrayList = (ArrayList<Object>) mActions.get(contentView);
					}
					Logger.d(TAG, "arrayList.size() = " + arrayList.size());
					for (int i = 0; i < arrayList.size(); i++) {
						Logger.d(TAG, "arrayList(" + i + ") = " + getValue(arrayList.get(i)));
					}
				} catch (NoSuchFieldException e) {
					Logger.i(TAG, "NoSuchFieldException" + e);
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					Logger.i(TAG, "IllegalAccessException" + e);
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					Logger.i(TAG, "IllegalArgumentException" + e);
					e.printStackTrace();
				}catch (NullPointerException e) {
					Logger.i(TAG, "NullPointerException" + e);
					e.printStackTrace();
				}
			}
            String title = "";
            try {
                // The title is the app's label. If the package cannot be found, the title stays
                // empty.
                title = getPackageManager().getPackageInfo(sbn.getPackageName(), 0).applicationInfo.loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
				Logger.i(TAG, "PackageManager.NameNotFoundException" + e.toString());
			}

			Logger.d(TAG, "title:" + title + ";msg:" + msg);
			// Same cap as for SMS, with one extra case: when the title alone is too long and the
			// message is empty, the title keeps 67 characters plus "...". For example, with a cap
			// of 100, a 120-character title and a 5-character message give 64 title characters
			// plus "..." and the message "...".
			if ((title.length() + msg.length()) > NotifyToWatch.MAX_STRINGMSG_SIZE) {
				int lenRemain = NotifyToWatch.MAX_STRINGMSG_SIZE - title.length();
				if (lenRemain < 0) {
					if (TextUtils.isEmpty(msg)) {
						title = title.substring(0, 67) + "...";
					} else {
						title = title.substring(0, 64) + "...";
						msg = "...";
					}
				} else {
					lenRemain = lenRemain - 3;
					if (lenRemain > 0) {
						msg = msg.substring(0, lenRemain) + "...";
					}
				}
			}

			// An empty message is replaced by a fixed notice text, so the watch never receives a
			// blank body.
			if (TextUtils.isEmpty(msg)) {
				// 则赋值为未知消息
				msg = "有新消息，注意查收";
			}
			Logger.i(TAG, "最终1发送的信息数据 title:" + title + " ; msg:" + ((msg == null) ? "Empty Data" : "有数据隐藏"));
			eventdata.setFrom_value(title);
			eventdata.setMsg_value(msg);
			Logger.i(TAG, "sendPhoneNotify " + title + " 消息内容隐藏");
			sendPhoneNotify(eventdata);
		}
	}

	/**
	 * 特殊应用消息过滤
	 */
	private boolean filterOngoing(String pacname, String pacmsg) {
		// Drops download-start notices from the one package compared here, and any app's text that
		// contains the downloading string resource.
		if (pacname.equals("com.youku.phone") && pacmsg.contains(getString(R.string.ticker_start_download))) {
			return true;
		}
		if (pacmsg.contains(getString(R.string.ticker_downloading2))) {
			return true;
		}
		return false;
	}

	// 综合判断是否属于重复发送
	private synchronized boolean duplicatemsg(String pacname, String pacmsg) {

		// The same package and the same text within 2000 ms count as a repeat. Unlike
		// duplicatereceive, a repeat does not refresh lastsendtime, so identical notices pass
		// again 2 s after the last accepted one. For example, sends at 0, 1500 and 2100 ms let 0
		// and 2100 through.
		int temp = (int) (System.currentTimeMillis() - lastsendtime);
		if (LocalBleService.pacname.equals(pacname)
				&& LocalBleService.pacmsg.equals(pacmsg)
				&& temp < 2000) {
			Logger.i(TAG, "=======================duplicatemsg==" + pacname + ";msg:" + pacmsg);
			return true;
		}
		lastsendtime = System.currentTimeMillis();
		LocalBleService.pacname = pacname;
		LocalBleService.pacmsg = pacmsg;
		return false;
	}

    /**
     * Variant for EventNotification that runs the same checks in the same order, but the text
     * comes from the event and the ongoing flag is not checked. Only three music packages are
     * tested here, so any other package goes on to the phone/SMS and allow checks.
     */
    private synchronized void checkSbnAndSend(String pacname, String message, long time, Notification sbn) {
        boolean allowpush = isPkgAllowed(pacname);
        Logger.d(TAG, "==checkSbnAndSend enter==" + pacname + "==" + allowpush);

        if("com.tencent.qqmusic".equals(pacname)){
            if(testQQMusic(sbn)){
                Logger.i(TAG, "==checkSbnAndSend com.tencent.qqmusic==");
                return;
            }
        }
			else if("com.kugou.android".equals(pacname)){
				if(testKugouMusic(sbn)){
					Logger.i(TAG, "==checkSbnAndSend com.kugou.android==");
                    return;
                }
            }
			else if("com.netease.cloudmusic".equals(pacname)){
				if(testCloudMusic(sbn)){
					Logger.i(TAG, "==com.netease.cloudmusic==");
			}
			return;
        }

			if (isPhoneOrSms(pacname)) {
				Logger.d(TAG, "==notify=丢弃=是电话或者短信通知=");
				return;
			}

			Logger.i(TAG, pacname + "==" + allowpush);
        if (allowpush) {
            Logger.i(TAG, "onNotificationPosted-");
            Logger.i(TAG, pacname);
            Logger.i(TAG, "tickerText=" + message);

            if (message == null) {
                return;
            }
            //发送消息
            SbnMsgData eventdata = new SbnMsgData(time);
            if (filterOngoing(pacname, message)) {
                Logger.i(TAG, "===notify=丢弃=filterOngoing=");
                return;
            }
            if (duplicatemsg(pacname, message)) {
                Logger.i(TAG, "===notify=丢弃=duplicatemsg=");
                return;
            }
            String title = "";
            try {
                title = getPackageManager().getPackageInfo(pacname, 0).applicationInfo.loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
			Logger.i(TAG, "title:" + title + ";msg:" + message);
			if ((title.length() + message.length()) > NotifyToWatch.MAX_STRINGMSG_SIZE) {
				int lenRemain = NotifyToWatch.MAX_STRINGMSG_SIZE - title.length();
				if (lenRemain < 0) {
					if (TextUtils.isEmpty(message)) {
						title = title.substring(0, 67) + "...";
					} else {
						title = title.substring(0, 64) + "...";
						message = "...";
					}
				} else {
					lenRemain = lenRemain - 3;
					if (lenRemain > 0) {
						message = message.substring(0, lenRemain) + "...";
					}
				}
			}

			if (TextUtils.isEmpty(message)) {
				// 则赋值为未知消息
				message = "有新消息，注意查收";
			}
			Logger.i(TAG, "最终2发送的信息数据 title:" + title + " ; msg:" + ((message == null) ? "Empty Data" : "有数据隐藏"));
			eventdata.setFrom_value(title);
			eventdata.setMsg_value(message);
			sendPhoneNotify(eventdata);
		}
	}


    private void registerSMSandTimeReceiver() {
        // The filter holds only the time-set and timezone-changed actions, both handled by
        // userNotifyReceiver.
        IntentFilter filter = new IntentFilter();
        //添加系统时间变化广播
        filter.addAction("android.intent.action.TIME_SET");
        filter.addAction("android.intent.action.TIMEZONE_CHANGED");
		registerReceiver(userNotifyReceiver, filter);

	}

	/**
	 * Sends a phone, SMS or app notice under the app id that the data object itself reports.
	 * Replies and errors are only logged, and nothing is resent.
	 */
	private void sendPhoneNotify(SysNotifyToWatch eventdata) {
		ReqPhoneNotify req = new ReqPhoneNotify(eventdata, eventdata.getAppId(), new IResponse<RspStatusEntity>() {
			@Override
			public void onResponse(RspStatusEntity rspData) {

				Logger.i(TAG, "用户应用响应 status=" + rspData.getStatus());
			}

			@Override
			public void onException(int error) {
				Logger.i(TAG, "用户应用响应 error=" + error);
			}
		});
		bizManager.sendReq(req);
	}


	/**
	 * 获取联系人名称
	 */
	public String getContactNameByAddr(Context context, String strAddress) {
		// Without READ_CONTACTS, the address itself is returned, just as when no contact matches,
		// so callers get the number back in place of a name.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			Logger.d(TAG, "没有读写权限");

			return strAddress;

		}
		// 地址编码
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(strAddress));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
				null, null, null);
		// The lookup goes by phone number, and only the first matching row's display name is used.
		// The cursor is closed on both paths.
		if (cursor != null && cursor.moveToFirst()) {
			String strLabel = cursor.getString(cursor
					.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			cursor.close();
			return strLabel;
		}
		if (cursor != null) {
			cursor.close();
		}
		return strAddress;

	}

    /**
     * long 类型的时间戳工具转换为 连接时间戳处理
     */
    private int getTimeIntFromLong(long input) {
        // Adds the default zone's raw offset (daylight saving not included) to the UTC
        // milliseconds and divides by 1000, giving local seconds as an int. For example, 1 000 000
        // ms with an offset of 28 800 000 ms gives 29 800.
        return (int) ((input + TimeZone.getDefault().getRawOffset()) / 1000);
    }

    /**
     * 断开蓝牙连接并通知连接状态变化
     *
     * @param context 上下文
     */
    synchronized private void restartSysBle(Context context) {
        //获取蓝牙管理器
        final BluetoothManager btManager = (BluetoothManager) MaibuWatchApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        btManager.getAdapter();
        // Ends the current link through BleControl first, then announces STATE_REQUEST_BLE_SWITCH
        // on EventBus. The method is synchronized, so two callers cannot interleave these steps.
        BleControl.getInstance(context).terminateConnection();
        EventBus.getDefault().post(new EventBleConnStateChange(EventBleConnStateChange.STATE_REQUEST_BLE_SWITCH));
    }
}
