/*
 * Process-wide facade over the local BLE service. Creating the singleton starts and binds
 * LocalBleService, and the ISrvCmd handed back by the binder is kept for forwarding connection
 * commands and protocol requests. Each request method builds a request entity and passes it
 * through post into sendReq, which needs a live binding. Before onServiceConnected runs, and after
 * a disconnect or destroySrv, calls log an error and return a default. Binding and
 * connection-state changes reach listeners through the default EventBus, and static helpers check
 * BLE support and ask the user for Bluetooth and notification-listener access.
 */
package com.api.nble.helper;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.ptow.BasePtoWEntity;
import com.api.nble.ptow.ReqBindDevice;
import com.api.nble.ptow.ReqGetAppList;
import com.api.nble.ptow.ReqInstallApp;
import com.api.nble.ptow.ReqPhoneNotify;
import com.api.nble.ptow.ReqReadAppConfig;
import com.api.nble.ptow.ReqSyncTime;
import com.api.nble.ptow.ReqSysControl;
import com.api.nble.ptow.ReqUnBindDevice;
import com.api.nble.ptow.ReqUninstallApp;
import com.api.nble.ptow.ReqUpdateAppConfig;
import com.api.nble.ptow.ReqUpdateSysConfig;
import com.api.nble.ptow.notify.SysNotifyToWatch;
import com.api.nble.ptow.sys_config.SysAlarmData;
import com.api.nble.ptow.sys_config.SysNotiToggleData;
import com.api.nble.ptow.sys_config.SysPersonInfoData;
import com.api.nble.ptow.watch_info.LogWatchInfoReq;
import com.api.nble.ptow.watch_info.RspLogWatchInfo;
import com.api.nble.ptow.watch_info.RspSleepWatchInfo;
import com.api.nble.ptow.watch_info.RspSportWatchInfo;
import com.api.nble.ptow.watch_info.SleepWatchInfoReq;
import com.api.nble.ptow.watch_info.SportWatchInfoReq;
import com.api.nble.service.IResponse;
import com.api.nble.service.LocalBleService;
import com.api.nble.util.BtLogger;
import com.api.nble.util.BytesWriteHelper;
import com.api.nble.wtop.RspAppConfig;
import com.api.nble.wtop.RspGetAppList;
import com.api.nble.wtop.RspStatusEntity;
import com.api.nble.wtop.RspSyncTime;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.utils.LoggerUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * @功能描述: 蓝牙工具类, 对外暴露的接口
 * 
 */
public class BleHelper implements ISrvCmd {

    private static final String TAG = "BleHelper";
    /** 连接服务对象 */
    private ServiceConnection srvConn = new ServiceConnection() {
        // Runs on the main thread once binding succeeds; iSrvCmd is set before the event is
        // posted, so a subscriber reacting to LocalSrvConnListener(true) already finds the service
        // usable.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BtLogger.i(TAG, "onServiceConnected");
            LoggerUtils.debug(Logger.getLogger(this.getClass()), "onServiceConnected");
            // 服务连接上
            LocalBleService.LocalBinder localBinder = (LocalBleService.LocalBinder) iBinder;
            iSrvCmd = localBinder.getSrvCmd();
            // 通知服务已连接
            EventBus.getDefault().post(new LocalSrvConnListener(true));
        }

        // Android calls this when the service's process is lost, not on a normal unbind; with
        // BIND_AUTO_CREATE the binding can later come back through onServiceConnected.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BtLogger.i(TAG, "onServiceDisconnected");
            LoggerUtils.debug(Logger.getLogger(this.getClass()), "onServiceDisconnected");
            // 通知服务已断开
            EventBus.getDefault().post(new LocalSrvConnListener(false));
            // Cleared after the event is posted; from here every forwarding method falls back to
            // its unbound default.
            iSrvCmd = null;
        }
    };
    /** 蓝牙命令操作对象 */
    private ISrvCmd iSrvCmd;

    /**
     * Binding completes asynchronously, so iSrvCmd is still null when the constructor returns, and
     * the first calls may take the unbound branch.
     */
    private BleHelper() {
        startLocalService();
    }


    /**
     * Single shared instance, reset to null by destroySrv.
     */
    private static BleHelper bleHelper;

    /**
     * Synchronized so that concurrent first calls create the instance, and so start and bind the
     * service, only once.
     */
    public static synchronized BleHelper getInstance() {
        if (bleHelper == null) {
            bleHelper = new BleHelper();
        }
        return bleHelper;
    }

    /**
     * 启动蓝牙Service
     */
    private void startLocalService() {
        BtLogger.i(TAG, "--=BleHelper startLocalService: ");
        LoggerUtils.debug(Logger.getLogger(this.getClass()), "--=BleHelper startLocalService: ");
        // The application context keeps the binding independent of any single Activity's lifetime.
        Context context = MaibuWatchApplication.getContext();
        // 启动蓝牙连接服务
        Intent intent = new Intent(context, LocalBleService.class);
        // A started service is not destroyed when its last client unbinds, only once stopService
        // is called as well, as destroySrv does.
        context.startService(intent);
        // 绑定到服务
        context.bindService(intent, srvConn, Context.BIND_AUTO_CREATE);
        LoggerUtils.debug(Logger.getLogger(this.getClass()), "--=BleHelper startLocalService: " + "over");
        BtLogger.e(TAG, "brand = " + android.os.Build.BRAND);
    }

    /**
     * 与设备同步时间，使用当前时间
     *
     * @param iResponse
     */
    public void syncTime(IResponse<RspSyncTime> iResponse) {
        // Passes the current epoch milliseconds to the overload below.
        this.syncTime(System.currentTimeMillis(), iResponse);
    }

    /**
     * 与设备同步时间，使用自定义时间
     *
     * @param time
     * @param iResponse
     */
    public void syncTime(long time, IResponse<RspSyncTime> iResponse) {
        // time is expected in the same epoch-millisecond form as System.currentTimeMillis().
        this.post(new ReqSyncTime(time, iResponse));
    }

    /**
     * 与设备绑定
     *
     * @param reqBindDevice
     */
    public void bindDevice(ReqBindDevice reqBindDevice) {
        this.post(reqBindDevice);
    }

    /**
     * 与设备解绑 ， 发送解绑命令
     *
     * @param reqUnBindDevice
     */
    public void unBindDevice(ReqUnBindDevice reqUnBindDevice) {
        this.post(reqUnBindDevice);
    }

    /**
     * 安装APP，安装文件参数
     *
     * @param reqInstallApp
     */
    public void installApp(ReqInstallApp reqInstallApp) {
        this.post(reqInstallApp);
    }

    /**
     * 设备端安装指定文件
     *
     * @param installFile
     * @param iResponse
     */
    public void installApp(File installFile, IResponse<RspStatusEntity> iResponse) {

        try {
            // The ReqInstallApp constructor can throw IOException while handling the file, in
            // which case nothing is sent.
            this.post(new ReqInstallApp(installFile, iResponse));

        } catch (IOException e) {
            // 读取安装文件出错
            iResponse.onException(2);
            e.printStackTrace();
        }
    }

    /**
     * 设备上卸载APP
     *
     * @param iResponse
     * @param appId
     */
    public void unInstallApp(IResponse<RspStatusEntity> iResponse, int... appId) {
        // appId may hold one id or several; Arrays.toString logs them as a list such as [3, 7].
        BtLogger.d(TAG, "卸载APP unInstallApp " + Arrays.toString(appId));
        this.post(new ReqUninstallApp(iResponse, appId));
    }

    /**
     * 获取设备应用列表
     *
     * @param iResponse
     */
    public void getAppList(IResponse<RspGetAppList> iResponse) {
        this.post(new ReqGetAppList(iResponse));
    }

    /**
     * 更新应用配置信息
     *
     * @param appId
     * @param data
     * @param iResponse
     */
    public void updataAppConfig(int appId, String data, IResponse<RspStatusEntity> iResponse) {
        this.post(new ReqUpdateAppConfig(appId, data, iResponse));
    }

    /**
     * 获取设备打的某个应用配置信息
     *
     * @param appId
     * @param iResponse
     */
    public void readAppConfig(int appId, IResponse<RspAppConfig> iResponse) {
        this.post(new ReqReadAppConfig(appId, iResponse));
    }

    /**
     * 发送给设备的通知
     *
     * @param sysNotifyToWatch
     * @param iResponse
     */
    public void sendSysNotify(SysNotifyToWatch sysNotifyToWatch, IResponse<RspStatusEntity> iResponse) {

        // 传入通知所属APP的ID
        this.post(new ReqPhoneNotify(sysNotifyToWatch, sysNotifyToWatch.getAppId(), iResponse));
    }

    /**
     * 发送请求，传入请求体
     *
     * @param basePtoWEntity
     * @param <T>
     */
    public <T extends RspStatusEntity> void post(BasePtoWEntity basePtoWEntity) {
        // The boolean from sendReq is dropped, so a request made while unbound is only logged;
        // call sendReq directly to learn whether it was handed over.
        this.sendReq(basePtoWEntity);
    }

    /**
     * 检查蓝牙服务连接到了吗
     *
     * @return
     */
    public boolean checkSrvHasBind() {
        // True between onServiceConnected and either onServiceDisconnected or destroySrv; callers
        // can test this before sending.
        return iSrvCmd != null;
    }

    @Override
    public boolean sendReq(BasePtoWEntity ptoWEntity) {
        BtLogger.i(TAG, "--==用户--sendReq==--");
        // While unbound, the request is rejected with false rather than kept for later.
        if (iSrvCmd == null) {
            BtLogger.e(TAG, "服务未绑定");
            return false;
        }
        // Otherwise the service's own result is returned unchanged.
        return iSrvCmd.sendReq(ptoWEntity);
    }

    @Override
    public void connect(String userId, boolean isScanDevice) {
        LoggerUtils.debug(Logger.getLogger(this.getClass()), "--=BleHelper connect: ");
        // As in each forwarding method below, a missing binding makes the call a logged no-op.
        if (iSrvCmd == null) {
            BtLogger.e(TAG, "服务未绑定");
            LoggerUtils.debug(Logger.getLogger(this.getClass()), "服务未绑定" + "==return");
            return;
        }
        iSrvCmd.connect(userId, isScanDevice);
        LoggerUtils.debug(Logger.getLogger(this.getClass()), "iSrvCmd.connect(" + userId + ", " + (isScanDevice ? "true" : "false") + ")");
    }

    @Override
    public void disConnect() {

        if (iSrvCmd == null) {
            BtLogger.e(TAG, "服务未绑定");
            return;
        }
        iSrvCmd.disConnect();

    }

    @Override
    public boolean isBleEnable() {
        if (iSrvCmd == null) {
            BtLogger.e(TAG, "服务未绑定");
            return false;
        }
        return iSrvCmd.isBleEnable();
    }

    @Override
    public int getBleConnState() {
        if (iSrvCmd == null) {
            BtLogger.e(TAG, "服务未绑定");
            // Reports 0 (disconnected) while unbound, so EventBleConnStateChange.isDisconnected
            // returns true for it.
            return EventBleConnStateChange.STATE_DISCONNECTED;
        }
        return iSrvCmd.getBleConnState();
    }


    @Override
    public void changeConnMode(boolean needReceipt) {

        if (iSrvCmd == null) {
            BtLogger.e(TAG, "服务未绑定");
            return;
        }
        // needReceipt chooses whether receipt packets are expected, per the ISrvCmd contract.
        iSrvCmd.changeConnMode(needReceipt);

    }

    @Override
    public void connectWithMacAddress(String macId, boolean isScanMac) {
        if (iSrvCmd == null) {
            LoggerUtils.debug(Logger.getLogger(this.getClass()), "服务未绑定");
            BtLogger.e(TAG, "服务未绑定");
            return;
        }
        iSrvCmd.connectWithMacAddress(macId, isScanMac);

    }

    /**
     * 注册连接监听器
     *
     * @param iBleConnListener
     */
    public void registeBleConnStateChange(IBleConnListener iBleConnListener) {
        LoggerUtils.debug(Logger.getLogger(this.getClass()), "=============registeBleConnStateChange===============");
        // The check keeps the same listener from being registered twice, which EventBus rejects
        // with an exception; once registered, the listener's onEventMainThread receives each
        // posted EventBleConnStateChange on the main thread.
        if (!EventBus.getDefault().isRegistered(iBleConnListener)) {
            EventBus.getDefault().register(iBleConnListener);
        }
    }

    /**
     * 解除连接监听器
     *
     * @param iBleConnListener
     */
    public void unRegisteBleConnStateChange(IBleConnListener iBleConnListener) {
        // No isRegistered check here, so pair each call with an earlier registration.
        EventBus.getDefault().unregister(iBleConnListener);
    }


    /**
     * 判断应用所在的android手机是否支持蓝牙
     *
     * @return
     */
    public static boolean checkSystemBleSupport(Context context) {
        // Both checks must pass: the platform declares BLE support, and a Bluetooth adapter
        // exists.
        PackageManager packageManager = context.getPackageManager();

        // 检查系统是否支持BLE
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BtLogger.e(TAG, "--系统不支持BLE--");
            return false;
        }

        // 通过BluetoothManager获取BluetoothAdapter
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // 检查设备上是否有蓝牙
        if (bluetoothAdapter == null) {
            BtLogger.e(TAG, "--未找到BLE设备--");
            return false;
        }

        return true;
    }

    /**
     * 向用户询问打开蓝牙
     *
     * @param activity
     */
    public static void askUserOpenBle(Activity activity, int requestCode) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer comes back to the activity's onActivityResult with this requestCode;
        // the request is sent even if Bluetooth is already on.
        activity.startActivityForResult(enableBtIntent, requestCode);
    }


    /**
     * 判断是否包含通知使用权限
     *
     * @param context
     * @return
     */
    public static boolean isNotificationAccessable(Context context) {
        // The secure setting names the enabled notification listeners in one string;
        // TextUtils.isEmpty covers a null or empty value.
        String str = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        BtLogger.i(TAG, "--可访问通知的应用：" + str);
        // A plain substring match: with package a.b, a value containing a.b/a.b.Listener returns
        // true.
        return !TextUtils.isEmpty(str) && str.contains(context.getPackageName());
    }

    /**
     * 向用户询问通知使用权限
     *
     * @param activity
     */
    public static void askUserNotifyAccess(Activity activity, int requestCode) {
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 向用户询问通知使用权限
     *
     * @param fragment
     */
    public static void askUserNotifyAccess(Fragment fragment, int requestCode) {
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        // Same as the Activity overload, but the result is delivered to the fragment's
        // onActivityResult.
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 销毁蓝牙服务
     */
    public void destroySrv(Context context) {
        // 解除绑定
        context.getApplicationContext().unbindService(srvConn);
        // 停止蓝牙服务
        context.stopService(new Intent(context, LocalBleService.class));
        // An unbind brings no onServiceDisconnected, so the stopped service is forgotten here, and
        // the next getInstance() starts and binds it again.
        iSrvCmd = null;
        bleHelper = null;
    }

    /**
     * 获取运动数据的调用次数，用于交替请求类型
     */
    int sportCount = 0;

    /**
     * 获取运动数据
     */
    public void getSportData(final IResponse<RspSportWatchInfo> iResponse) throws ParseException {
        BtLogger.i(TAG, "===========");
        // Each request carries the current time.
        Date date = new Date();
        // Even counts send 9 and odd counts send 12: the first call sends 9, the second 12, the
        // third 9 again. After int overflow the count turns negative, and because a negative odd
        // value % 2 is -1, the alternation still holds.
        if (sportCount % 2 == 0)
            this.post(new SportWatchInfoReq("fb98ab91", date, 9, iResponse));
        else
            this.post(new SportWatchInfoReq("fb98ab91", date, 12, iResponse));

        // Incremented only after post returns, so a throwing constructor leaves the alternation
        // where it was.
        sportCount++;
    }

    public void testAlarmData(final IResponse<RspStatusEntity> iResponse) {
        BtLogger.i(TAG, "testAlarmData: ");
        // Uses a fixed alarm string, and its bytes go out as one system-config update.
        SysAlarmData alarmData = new SysAlarmData("5568161a");
        this.post(new ReqUpdateSysConfig(alarmData.getData(), iResponse));
    }

    /**
     * 设置闹钟
     *
     * @param sysAlarmDatas
     * @param iResponse
     */
    public void setAlarm(ArrayList<SysAlarmData> sysAlarmDatas, final IResponse<RspStatusEntity> iResponse) {
        // Null or empty input returns early without calling iResponse, so the caller gets no
        // reply.
        if (sysAlarmDatas == null || sysAlarmDatas.size() == 0) {
            BtLogger.e(TAG, "setAlarm: sysAlarmDatas==null or size=0");
            return;
        }
        BytesWriteHelper bytesWriteHelper = new BytesWriteHelper();
        // Each alarm's bytes are written in list order, so the payload follows the list's order.
        for (int i = 0; i < sysAlarmDatas.size(); i++) {
            byte[] data = sysAlarmDatas.get(i).getData();
            bytesWriteHelper.write(data);
        }
        // All alarms travel in a single ReqUpdateSysConfig, not one request each.
        this.post(new ReqUpdateSysConfig(bytesWriteHelper.toBytes(), iResponse));
    }


    /**
     * 设置通知开关
     */
    public void setNotiToggle(SysNotiToggleData t, final IResponse<RspStatusEntity> iResponse) {
        // A null toggle likewise returns without notifying iResponse.
        if (t == null) {
            return;
        }
        this.post(new ReqUpdateSysConfig(t.getData(), iResponse));
    }

    /**
     * 用户信息设置
     *
     * @param sysPersonInfoData
     * @param iResponse
     */
    public void updateSysUserConfig(SysPersonInfoData sysPersonInfoData, final IResponse<RspStatusEntity> iResponse) {
        // No null check, so sysPersonInfoData must be non-null.
        this.post(new ReqUpdateSysConfig(sysPersonInfoData.getData(), iResponse));
    }


    public void sysCmdControl(final IResponse<RspStatusEntity> iResponse) {
        // The payload is the single byte 1.
        this.post(new ReqSysControl(new byte[]{1}, iResponse));
    }

    /**
     * 发送睡眠数据获取指令
     */
    public void sendSleepTest(int sleepType) {
        LoggerUtils.debug(Logger.getLogger(this.getClass()), "---------------------sendSleep------------------------");
        // The request carries its own callback, which only logs, so the caller receives nothing;
        // sleepType is passed through as given.
        this.post(new SleepWatchInfoReq("fb98ab91", new Date(), sleepType, new IResponse<RspSleepWatchInfo>() {

            @Override
            public void onResponse(RspSleepWatchInfo response) {
                BtLogger.e(TAG, "onResponse: 从手表中获取的数据 response=" + response.toString());
                // this.getClass() here is the anonymous callback class, so the log category
                // differs from the helper's.
                LoggerUtils.debug(Logger.getLogger(this.getClass()), "response onResponse " + response.toString());

            }

            @Override
            public void onException(int errorCode) {
                LoggerUtils.debug(Logger.getLogger(this.getClass()), "response onException " + errorCode);

            }
        }));

    }

    /**
     * 读取日志文件
     */
    public void readWatchFile(int fileType, int startIndex, int endIndex, IResponse<RspLogWatchInfo> iResponse) {
        // fileType and the index range are passed on unchecked, exactly as given.
        this.post(new LogWatchInfoReq(fileType, startIndex, endIndex, iResponse));

    }

}
