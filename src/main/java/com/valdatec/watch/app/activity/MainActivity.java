/*
 * Runs the main screen of a Bluetooth watch companion app: on creation it re-toggles the
 * LocalBleService component, reconnects to the stored device id, handles an offline-install
 * intent, starts the background service and begins network checks for the phone app,
 * advertisements, the watch bootloader and the watch OS. Pairing is decided by whether a device id
 * is stored, and connection changes arrive through the registered BleHelper listener and the
 * onEventMainThread methods, each mapped by setState onto one text and two images. Two badges are
 * built from counters: the Settings badge from the app and OS version checks, and the pair-button
 * badge from a background database comparison followed by a server comparison. Network replies
 * write versions into SharedPrefHelper, and later checks such as checkOsFirstUpdate,
 * checkOsIsNewVersion and getWosNewVersionFromNet read them back.
 */
package com.valdatec.watch.app.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.api.nble.event.EventAutoSyncTime;
import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.helper.BleHelper;
import com.api.nble.helper.IBleConnListener;
import com.api.nble.helper.LocalSrvConnListener;
import com.api.nble.ptow.ReqInstallApp;
import com.api.nble.service.LocalBleService;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.BootloaderEntity;
import com.valdatec.watch.app.bean.db.RstUserAppInfo;
import com.valdatec.watch.app.bean.db.WatchAppInfo;
import com.valdatec.watch.app.dao.BootloaderEntityDao;
import com.valdatec.watch.app.dao.RstUserAppInfoDao;
import com.valdatec.watch.app.dao.WatchAppInfoDao;
import com.valdatec.watch.app.model.OnBaseCallBack;
import com.valdatec.watch.app.model.impl.WebSyncDataModelImpl;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.network.FromResponse;
import com.valdatec.watch.app.network.NetCode;
import com.valdatec.watch.app.network.entity.RspBaseEntity;
import com.valdatec.watch.app.network.entity.RstAdverInfo;
import com.valdatec.watch.app.network.entity.RstCheckUpgrade;
import com.valdatec.watch.app.network.entity.RstLocalNewAppInfo;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.valdatec.watch.app.utils.ActivityUtil;
import com.valdatec.watch.app.utils.AppInfoUtils;
import com.valdatec.watch.app.utils.DateUtil;
import com.valdatec.watch.app.utils.DownLoadManager;
import com.valdatec.watch.app.utils.GpsUtil;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.NetUtils;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.app.utils.TimeFormatUtil;
import com.valdatec.watch.app.utils.WatchConstant;
import com.valdatec.watch.app.view.AlertDialogFragment;
import com.valdatec.watch.app.view.ConnDialogFragment;
import com.valdatec.watch.app.view.OsUpdateDialogFragment;
import com.valdatec.watch.app.view.TestConnDialogFragment;
import com.valdatec.watch.app.wxapi.WXEntryActivity;
import com.tallalix.zxing.activity.CaptureActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity implements IBleConnListener, DownLoadManager.OnInstallListener {

    /**
     * Log tag used by every Logger and Log call in this class.
     */
    public static final String TAG = MainActivity.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Request codes for startActivityForResult and BleHelper.askUserOpenBle. onActivityResult
     * tells the returning screens apart by them, and it also matches the literal 3 and
     * GpsUtil.REQUEST_CODE_GPS.
     */
    protected static final int REQ_CODE_OPEN_BLE_PAIR_OR_MW = 1;
    protected static final int REQ_CODE_OPEN_BLE_TEST = 2;
    protected static final int TO_MY_WATCH = 4;
    public static final int REQ_CODE_UNKNOWN_APP_SOURCES = 5;

    /**
     * App id of the bootloader. It is the key in bootloaderArray and, turned into a string with
     * BOOT_APPID + "", the id passed to DownLoadManager.downloadApp.
     */
    public static final int BOOT_APPID = WatchConstant.APPID_BOOTLOADER;
    /**
     * Boolean extra read from getIntent() by checkOsFirstUpdate; when true and the bootloader is
     * current, the OS update dialog is offered.
     */
    protected static final String KEY_OS_UPGRADE = "os_upgrade";
    /**
     * Boolean extra checked in onNewIntent; when true the watch screen is opened on top of this
     * one.
     */
    public static final String ISFROMSHARE = "is_from_share";
    /**
     * Set only by jumpTomMe. onStart reads it from the current intent, together with isPaired, to
     * decide whether to prompt for notification access.
     */
    private static final String LOGIN_FLAG = "login_flag";

    /**
     * Values passed to setState; each picks a status text and image levels for imgState and
     * imageView.
     */
    private static final int STATE_UNPAIRED = 0;   //未配对时状态
    private static final int STATE_UNCONNECTED = 1;   //未连接时状态
    private static final int STATE_CONNECTING = 2;   //正在连接时状态
    private static final int STATE_CONNECTED = 3;   //已连接时状态

    /**
     * Singleton Bluetooth helper. It is used for the connection state, for reconnecting and for
     * registering this activity as the IBleConnListener.
     */
    private BleHelper bleSrvHelper;
    /**
     * Cached result of checkHasPairedWatch, refreshed in onCreate, onNewIntent and onStart. It
     * gates showUpdateNumber, checkConnStateAndRefreshView, the connection-state event handler and
     * checkOsIsNewVersion.
     */
    private boolean isPaired = false;

    //定义视图
    private Button btnPairOrMyWatch;
    private Button btnTest;
    private Button btnSettings;
    private TextView tvState;
    private ImageView imgState;
    private TextView imgPairNew;
    private TextView imgSettingsNew;
    private ImageView imageView;
    private Animation animation;
    private Handler handler = new Handler();
    /**
     * Set only when the server reports an app version code newer than the installed one.
     * downloadapk reads the download path and version from it, so downloadapk depends on
     * checkAppVersion having set it first.
     */
    private RstLocalNewAppInfo localNewAppInfo;
    /**
     * Number of watch apps whose record in the local user-app table has a higher version than the
     * version on the watch. Counted in WatchInfoAsynTask and reset to 0 by showUpdateNumber.
     */
    private int localUpdateNumber = 0;
    /**
     * Number of watch apps for which the server reports a higher version than the watch. Reset to
     * 0 in showUpdateNumber before the task runs.
     */
    private int networkUpdateNumber = 0;
    /**
     * Count shown on the Settings badge. checkAppAndOsVersion resets it to 0, then adds one for a
     * newer phone app and one for a newer watch OS, so the badge shows 0, 1 or 2.
     */
    private int setUpdateNumber = 0;
    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always exceed the 2000 ms window.
     */
    private long exitTime = 0L;
    private RstUserAppInfoDao userAppInfoDao;
    private WatchAppInfoDao watchAppInfoDao;
    private BootloaderEntityDao bootloaderEntityDao;
    /**
     * Maps the bootloader app id to its local version for the server query in
     * getWosNewVersionFromNet. It is created in onCreate so later event callbacks can put into it.
     */
    private SparseArray<Integer> bootloaderArray;
    /**
     * Maps each watch app id to the version installed on the watch. It is filled by
     * WatchInfoAsynTask and recreated on every showUpdateNumber call.
     */
    private SparseArray<Integer> bleAppInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // Must exist before an EventAutoSyncTime can reach getWosNewVersionFromNet, which puts
        // into this map without a null check.
        bootloaderArray = new SparseArray<>();
        SharedPrefHelper.changeInstallAppModle(false);
        this.bleSrvHelper = BleHelper.getInstance();

        toggleNotificationListenerService();
        // isPaired has to be set before showUpdateNumber below, which only starts the badge task
        // when paired, and before the checkAppVersion reply reaches checkOsIsNewVersion.
        this.isPaired = checkHasPairedWatch();   //本地判断

        checkAppVersion();    //更新数字角标  检查新版本

        // Looks up the views used by setState and the badge updates. checkAppVersion above only
        // sends a request, and its reply later reaches imgSettingsNew through updateSettingView.
        initView(); //初始化控件

        // Reconnects to the device id saved at pairing. The same call is repeated by
        // checkConnOrOpen when the service connects and by handleBtnTest after a disconnect.
        BleHelper.getInstance().connect(SharedPrefHelper.getDId(), true);    //主动重新连接

        // 如果离线状态启动的activity，检查是否是离线安装应用
        checkOffLineInstall(getIntent());
        // Registers this activity for connection changes. onStart registers again and onStop
        // unregisters.
        bleSrvHelper.registeBleConnStateChange(this);   //注册连接状态改变

        // Fetches the user's data from the server once. The synced flag is saved only on success,
        // so a failed sync is tried again on the next onCreate.
        getBindTimeAndSyncData();  //同步数据
        // The DAO fields must be assigned here, before showUpdateNumber starts WatchInfoAsynTask.
        // That task reads watchAppInfoDao and userAppInfoDao on a background thread.
        getAppListFromSql();   //数据库更新

        // 联网请求时，重置 updateNumber
        showUpdateNumber();     //手表应用更新数字角标
        // Opens the keep-connection page at most once. The connection step must be 2, the network
        // must be up and the shown flag must be unset, and that flag is saved right after the page
        // is started.
        if (SharedPrefHelper.getConnstep() == 2 && NetUtils.isConnected() && !SharedPrefHelper.isShowedKeepConn()) {
            Logger.i(TAG, " ============KeepConnectActivity============== ");
            Intent intent = new Intent(this, KeepConnectActivity.class);
            intent.putExtra("isClose", true);
            startActivity(intent);
            SharedPrefHelper.saveShowedKeepConn(true);
            overridePendingTransition(R.anim.anim_dialog_enter, R.anim.animate_old_aphla_out);
        }

        // Online, this asks the server for an advertisement and then calls showAdver. Offline,
        // nothing is requested and no stored advertisement is shown.
        getAdverInfo();   //获取广告信息

        // Starts the background service with the action string "action_start_syntime". Starting an
        // already-running service only delivers the new intent.
        Intent intent = new Intent(this, LocalBleService.class);  //启动后台服务
        intent.setAction("action_start_syntime");
        startService(intent);
        Logger.i(TAG, "!SharedPrefHelper.getIsFirst(this) = " + !SharedPrefHelper.getIsFirst());
        // Runs only while the first-launch flag is still set. setCancelFirst clears it just after,
        // so this block runs once per install (and again after SharedPrefHelper.reset).
        if (SharedPrefHelper.getIsFirst()) {
            // Two folders under external storage that are removed on first launch. delete returns
            // at once without the write permission, so before that permission is granted the
            // folders are left in place.
            String path = Environment.getExternalStorageDirectory() + File.separator + "log_maibu";
            String path1 = Environment.getExternalStorageDirectory() + File.separator + "maibu_file";

            File file = new File(path);
            File file1 = new File(path1);

            delete(file);
            delete(file1);
        }
        // Cleared on every onCreate, so the first-launch flag is false from the second launch on.
        SharedPrefHelper.setCancelFirst();   //是否为第一次登录
        // On Android 6.0 and later, offers to open location settings when location is off.
        checkGps(); //检查GPS
    }

    /**
     * Opens the system installer for the APK at the given path. The activity is started with
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private void installApk(String url) {
        Log.i(TAG, "installApk fileSavePath = " + url);
        File objectApk = new File(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(this, "com.valdatec.watch.app.fileprovider", objectApk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(objectApk);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Removes a file or a whole directory tree depth first. Children go before their directory
     * because File.delete fails on a non-empty directory. The permission check runs again at every
     * level of recursion, and a path that does not exist is skipped silently.
     */
    private void delete(File file) {

        // Without the storage permission nothing is walked, and the method returns at once.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.i(TAG,"没有读写权限");
            return;
        }
        if (file.exists()) {

            // Plain files are deleted. Directories are emptied recursively, then deleted.
            // listFiles can return null, for example when the directory cannot be read, so that
            // case is returned from.
            if (file.isFile()) {
                file.delete();
                return;
            } else if (file.isDirectory()) {

                File file2[] = file.listFiles();
                if (file2 == null) return;
                for (File i : file2) {

                    delete(i);

                }
                file.delete();
            }
        }
    }

    /**
     * 获取广告信息
     */
    public void getAdverInfo() {
        // Fetches the current advertisement when online. After a successful reply or an error,
        // showAdver decides from the stored advertisement whether to show one now.
        if (!NetUtils.isConnected()) {
            return;
        }
        FromHttp.getInstance().getAdverInfo(new FromResponse<RspBaseEntity<RstAdverInfo>>() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showAdver();
            }

            @Override
            public void onResponse(RspBaseEntity<RstAdverInfo> rstAdverInfoRspBaseEntity) {
                if (rstAdverInfoRspBaseEntity.getCode() == 0) {
                    RstAdverInfo rstAdverInfo = rstAdverInfoRspBaseEntity.getData();
                    if (rstAdverInfo != null) {
                        SharedPrefHelper.saveAdverInfo(rstAdverInfo);
                        // Resetting the last show time to 0 makes showAdver skip its interval
                        // check, so a newly received advertisement can appear at once.
                        SharedPrefHelper.saveLastShowAdver(0);
                        Logger.i(TAG, "发现新广告：" + SharedPrefHelper.getAdverInfo().getTitle());
                    }
                } else {
                    Logger.i(TAG, "stringRspBaseEntity.getCode()=" + rstAdverInfoRspBaseEntity.getCode());
                }
                showAdver();
            }
        });
    }

    /**
     * 启动的条件  1、时间范围  2、还没有进入过  3、已经启动过一次，发现已经超过展示的间隔时间
     */
    private void showAdver() {
        // Shows the stored advertisement only if it has never been shown, or its interval has
        // passed, and the current time is strictly between its start and end times. If a time
        // string fails to parse, the ParseException is caught and nothing is shown.
        RstAdverInfo rstAdverInfo = SharedPrefHelper.getAdverInfo();
        if (rstAdverInfo == null) {
            return;
        }
        long lastShowAdver = SharedPrefHelper.getLastShowAdver();
        // interval_time is compared in seconds, because the elapsed milliseconds are divided by
        // 1000. Example: interval 3600, last shown 30 minutes ago, gives 1800 <= 3600, so the
        // method returns.
        if (lastShowAdver != 0 && (System.currentTimeMillis() - lastShowAdver) / 1000 <= rstAdverInfo.getInterval_time()) {
            return;
        }
        try {
            if (System.currentTimeMillis() > TimeFormatUtil.time2millisecond(rstAdverInfo.getStart_time())
                    &&
                    System.currentTimeMillis() < TimeFormatUtil.time2millisecond(rstAdverInfo.getEnd_time())) {
                Logger.i(TAG, "广告给出");
                Intent intent = new Intent(this, AdverActivity.class);
                intent.putExtra("url", rstAdverInfo.getClick_url());
                startActivity(intent);
                this.overridePendingTransition(R.anim.anim_dialog_enter, R.anim.animate_old_aphla_out);
                // Records the show time, so calls within the next interval return early.
                SharedPrefHelper.saveLastShowAdver(System.currentTimeMillis());
            }

        } catch (ParseException e) {
            Logger.e(TAG, "时间格式异常");
            e.printStackTrace();
        }
    }

    /**
     * 检查OS是否第一次更新
     */
    private void checkOsFirstUpdate() {
        // Called from onNewIntent. A bootloader older than the server's version is handled first,
        // with an offer to download the bootloader app. Only when the bootloader is not behind
        // does the KEY_OS_UPGRADE extra lead to the OS update offer.
        Logger.i(TAG, "OS是否需要升级:" + getIntent().getBooleanExtra(KEY_OS_UPGRADE, false));
        // 本地存储的bootLoader版本号比服务器的低
        if (SharedPrefHelper.getBootloaderVersion() < SharedPrefHelper.getWebBootloaderVersion()) {
            final AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getString( R.string.dialog_phone_update), getString( R.string.dialog_please_update),
                    getString( R.string.label_update_now) , getString( R.string.label_cancel));
            dialogFragment.setCancelable(false);
            dialogFragment.setOnConfirmListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogFragment.dismiss();
                    DownLoadManager manager = new DownLoadManager(MainActivity.this);
                    manager.downloadApp(BOOT_APPID + "", new DownLoadManager.OnInstallListener() {
                        @Override
                        public void onSuccess(int appVersion) {
                            Logger.i(TAG, "appVersion:" + SharedPrefHelper.getWebBootloaderVersion());
                            Logger.d(TAG, "Bootloarder安装成功-appVersion：" + SharedPrefHelper.getWebBootloaderVersion());
                            // Setting this flag lets getWosNewVersionFromNet offer the OS update
                            // dialog, once the bootloader version has caught up with the server's.
                            SharedPrefHelper.saveShowOsUpgradeDialog(true);
                        }

                        @Override
                        public void onFailed() {
                            Logger.d(TAG, "Bootloarder安装失败");
                            Logger.i(TAG, "Bootloarder安装失败");
                            SharedPrefHelper.saveShowOsUpgradeDialog(false);
                        }
                    },  getString( R.string.label_sys_assist));
                }
            });
            dialogFragment.show(getFragmentManager(), "appUpdate");

        } else if (getIntent().getBooleanExtra(KEY_OS_UPGRADE, false)) {

            // Choosing later gives onSubmit(false), which does nothing, so the dialog can appear
            // again on the next intent carrying the extra.
            final OsUpdateDialogFragment fragment = OsUpdateDialogFragment.getInstance( getString( R.string.dialog_title_remind), getString( R.string.dialog_msg_os_update), getString( R.string.dialog_later_update),
                     getString( R.string.label_update_now));
            fragment.setCancelable(false);
            fragment.setOnSubmitLinener(new OsUpdateDialogFragment.OnSubmitLinener() {

                @Override
                public void onSubmit(boolean ok) {
                    if (ok) {
                        if (NetUtils.isConnected()) {
                            DownLoadManager dowLoadManager = new DownLoadManager(MainActivity.this);
                            // This activity is passed as the listener, so the result arrives in
                            // its own onSuccess and onFailed. The flag is cleared so
                            // getWosNewVersionFromNet does not offer the same update again.
                            dowLoadManager.downloadOs(SharedPrefHelper.getWosVersionInfo(getBaseContext()), MainActivity.this);
                            SharedPrefHelper.saveShowOsUpgradeDialog(false);
                        } else {
                            toastMsg(R.string.msg_error_net);
                        }
                    }
                }
            });
            fragment.show(getFragmentManager(), "os_update");
        }
    }

    @Override
    public void onSuccess(int appVersion) {
        if (appVersion != 0) {
            Logger.i(TAG, "升级成功");
            // 下载成功并且安装成功后、把 ShortcutBadger 的数字清空
            ShortcutBadger.removeCount(this);
            SharedPrefHelper.saveOsRefreshAlertState(false);
        }
    }

    /**
     * Starts this activity as the only one in a fresh task, and sets the login flag that onStart
     * checks before prompting for notification access.
     */
    public static void jumpTomMe(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(LOGIN_FLAG, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Runs the shell command mount and reads its output line by line. For each line containing the
     * marker text, the second space-separated field is taken as the mount point and kept if it is
     * a directory. Any exception is caught, and the paths collected so far are returned, possibly
     * none.
     */
    public List<String> getExtSDCardPath() {
        List<String> lResult = new ArrayList<>();

        try {
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec("mount");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("extSdCard")) {
                    String[] arr = line.split(" ");
                    // A marked line with fewer than two fields throws here, which ends the scan
                    // through the catch below.
                    String path = arr[1];
                    File file = new File(path);
                    if (file.isDirectory()) {
                        lResult.add(path);
                    }
                }
            }
            isr.close();
        } catch (Exception e) {
        }

        return lResult;
    }

    /**
     * 检查是否是离线安装应用
     *
     * @param intent
     * @return
     */
    private boolean checkOffLineInstall(final Intent intent) {
        // Returns true for every ACTION_VIEW intent as soon as the dialog is shown, whatever the
        // user chooses. onNewIntent uses that result to decide whether to replace the activity's
        // intent. The file is only installed after the user confirms.
        boolean isOffLineInstall = false;
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Logger.i(TAG, "checkOffLineInstall  action = " + intent.getAction() + "  DataString = " + intent.getDataString());
            Logger.i(TAG, "intent = " + intent.toString() + "  scheme = " + intent.getScheme());
            isOffLineInstall = true;
            final AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance( getString( R.string.dialog_title_risk),  getString( R.string.dialog_msg_risk),  getString( R.string.label_update_really));
            dialogFragment.setCancelable(false);
            dialogFragment.setOnConfirmListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogFragment.dismiss();
                    String path = "";
                    try {
                        Uri uri = intent.getData();
                        Logger.i(TAG, "getPath = " + uri.getPath());
                        String getPath = uri.getPath();
                        // Drops everything up to and including the first colon, then again up to
                        // the next colon. Where no colon is found, indexOf gives -1 and the cut
                        // starts at 0, so the text is kept. Example:
                        // "/document/primary:Download/a.bin" becomes "Download/a.bin", which is
                        // then joined to the external storage directory.
                        String str1 = getPath.substring(getPath.indexOf(":") + 1, getPath.length());
                        Logger.i(TAG, "str1 = " + str1);
                        String str2 = str1.substring(str1.indexOf(":") + 1, str1.length());
                        Logger.i(TAG, "str2 = " + str2);
                        path = Environment.getExternalStorageDirectory() + File.separator + str2;
                        Logger.i(TAG, "path = " + path);
                        // A missing data Uri or a bad path throws inside this try, which leads to
                        // the wrong-route toast below.
                        final File apkFile = new File(path);

                        DownLoadManager downLoadManager = new DownLoadManager(MainActivity.this);
                        downLoadManager.installApp(apkFile.getAbsolutePath(), new DownLoadManager.OnInstallListener() {

                            @Override
                            public void onSuccess(int appVersion) {
                                Logger.i(TAG, "--onSuccess--");
                                // 更新本地数据库
                                try {
                                    // After a successful install the package header is read again
                                    // to record the app in the user-app table, which
                                    // WatchInfoAsynTask later compares against the watch. The
                                    // watch OS id is not recorded.
                                    ReqInstallApp installApp = new ReqInstallApp(apkFile);
                                    ReqInstallApp.AppInfo appInfo = installApp.getAppInfo();
                                    if (appInfo.getApp_id() == WatchConstant.APPID_OS) // app_id 为 0xA00 时不写入数据库
                                        return;

                                    RstUserAppInfoDao userAppInfoDao = RstUserAppInfoDao.getInstance();
                                    RstUserAppInfo userAppInfo = new RstUserAppInfo(appInfo.getApp_id(),
                                            appInfo.getApp_type(), appInfo.getApp_version());
                                    userAppInfo.setAppname(appInfo.getApp_name());
                                    userAppInfoDao.save(userAppInfo);   //修改数据库
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailed() {
                                Logger.i(TAG, "--onFailed--");
                            }
                        });
                    } catch (Exception e) {
                        Logger.e(TAG, "s =    path = " + path);
                        toastMsg( R.string.toast_error_route);
                        e.printStackTrace();
                    }

                }
            });
            dialogFragment.show(getFragmentManager(), "offInstallHint");
        }
        return isOffLineInstall;
    }

    @Override
    protected void onNewIntent(Intent intent) { //原来activity已经存在了，所以会将此activity带回到前台，此时不执行onCreate，执行里面的方法
        // Runs instead of onCreate when this activity is already running and is brought back to
        // the front.
        super.onNewIntent(intent);
        Logger.i(TAG, "onNewIntent");
        if (intent.getBooleanExtra(ISFROMSHARE, false)) {
            // A share flow can bring this screen forward only to open the watch screen on top of
            // it.
            startActivity(new Intent(this, MWatchActivty.class));
        }
        this.isPaired = checkHasPairedWatch();
        // The new intent becomes getIntent() only when it is not an offline install. So
        // checkOsFirstUpdate below reads KEY_OS_UPGRADE from the previous intent after an
        // ACTION_VIEW.
        if (!checkOffLineInstall(intent)) {
            setIntent(intent);
        }
        checkOsFirstUpdate();
    }

    @Override
    protected void onStart() {
        // The notification prompt needs the login flag on the current intent, a paired watch and
        // missing notification access. Because getIntent() stays the same, the check repeats on
        // every onStart while that intent is current.
        super.onStart();
        this.isPaired = checkHasPairedWatch();

        // 第一次登录后 去开启通知权限
        boolean showGoNeedOpenNotifi = false;

        if (getIntent() != null && getIntent().getBooleanExtra(LOGIN_FLAG, false) && isPaired) {
            // 登录后 检查是否已经授权 如果没有授权
            if (!BleHelper.isNotificationAccessable(this)) {
                showGoNeedOpenNotifi = true;
            }
        }

        if (showGoNeedOpenNotifi) {
            // Posting through a view delays the prompt by 1000 ms on the UI thread.
            tvState.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, NeedOpenNotifyActivity.class);
                    intent.putExtra("reopen", true);
                    startActivity(intent);
                    MainActivity.this.overridePendingTransition(R.anim.anim_dialog_enter, R.anim.animate_old_aphla_out);
                }
            }, 1000);
        }

        // Pairs with the unregister in onStop, so connection callbacks only arrive while the
        // screen is started.
        bleSrvHelper.registeBleConnStateChange(this);
        // An unpaired watch also sets STATE_UNPAIRED. A paired watch leaves the connection display
        // to onResume and the listener callbacks.
        refreshViewByPairState(isPaired);
    }

    @Override
    protected void onStop() {
        bleSrvHelper.unRegisteBleConnStateChange(this);
        super.onStop();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen becomes visible, the connection display is refreshed and the
        // Settings badge is counted again.
        checkConnStateAndRefreshView(); //检查手表连接状态
        checkAppAndOsVersion();     //检查版本

        Logger.d(TAG, " onResume ");
    }

    /**
     * 检查app版本、OS版本。
     */
    public void checkAppAndOsVersion() {
        // The counter is rebuilt from zero. Example: installed code 20, stored latest 21, and a
        // newer watch OS give a Settings badge of 2.
        setUpdateNumber = 0;
        if (AppInfoUtils.getVersionCode(this) < SharedPrefHelper.getLastCheckAppVersion()) {
            setUpdateNumber++;
        }
        checkOsIsNewVersion();
        updateSettingView();
    }

    /**
     * 联网获取应用列表，和最新版本比对
     */
    public void showUpdateNumber() {
        // Counters and the id map are reset before the task refills them. When unpaired, no task
        // runs and imgPairNew keeps its current state.
        localUpdateNumber = 0;
        networkUpdateNumber = 0;
        bleAppInfos = new SparseArray<>();
        if (isPaired) {
            new WatchInfoAsynTask().execute();
        }
    }

    /**
     * Only fetches the DAO singletons. The database is read later in WatchInfoAsynTask.
     */
    private void getAppListFromSql() {
        userAppInfoDao = RstUserAppInfoDao.getInstance();
        watchAppInfoDao = WatchAppInfoDao.getInstance();
        bootloaderEntityDao = BootloaderEntityDao.getInstance();
    }

    @Override
    protected void onDestroy() {
        Logger.e(TAG, "============麦步手表关闭==============");
        super.onDestroy();
    }


    /**
     * 根据连接状态刷新view
     */
    private void checkConnStateAndRefreshView() {
        // An unpaired watch keeps the state set by refreshViewByPairState.
        if (!isPaired) return;
        Logger.d(TAG, "checkConnStateAndRefreshView  state=" + bleSrvHelper.getBleConnState());
        if (EventBleConnStateChange.isRealyConnected(bleSrvHelper.getBleConnState())) {
            setState(STATE_CONNECTED);  //设置连接状态
            // A connected watch also recounts the Settings badge.
            checkAppAndOsVersion();     //检查
        } else if (EventBleConnStateChange.isDisconnected(bleSrvHelper.getBleConnState())) {
            setState(STATE_UNCONNECTED); //连接失败
        } else {
            setState(STATE_CONNECTING);  //正在连接
        }
    }

    /**
     * 设置手表连接状态（未连接、正在连接、已连接）下的显示
     */
    private synchronized void setState(final int state) {    //判断手表连接状态
        Logger.d(TAG, "setState=" + state);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (state) {
                    case STATE_UNPAIRED:
                        tvState.setText( R.string.label_need_pair); //设置状态字
                        imgState.setImageLevel(1);
                        break;
                    case STATE_UNCONNECTED:
                        tvState.setText( R.string.label_disconnected);
                        // Stops the rotation started in STATE_CONNECTING; STATE_CONNECTED does the
                        // same.
                        imageView.clearAnimation();              //清除方法的动画
                        imageView.setImageLevel(3);
                        imgState.setImageLevel(2);
                        break;
                    case STATE_CONNECTING:  //正在连接
                        tvState.setText( R.string.label_connecting);
                        imageView.setImageLevel(2);
                        imageView.startAnimation(animation); //开始动画
                        imgState.setImageLevel(1);
                        break;
                    case STATE_CONNECTED:
                        tvState.setText( R.string.label_connected);
                        imageView.clearAnimation();              //清除方法的动画
                        imageView.setImageLevel(1);
                        imgState.setImageLevel(3);
                        break;
                }
            }
        });
    }

    /*初始化控件*/
    private void initView() {

        btnPairOrMyWatch = (Button) findViewById(R.id.btnPair);
        btnTest = (Button) findViewById(R.id.btnTest);
        btnSettings = (Button) findViewById(R.id.btnSettings);
        tvState = (TextView) findViewById(R.id.tvState);
        imgState = (ImageView) findViewById(R.id.imgState);
        imgPairNew = (TextView) findViewById(R.id.imgPairNew);
        imgSettingsNew = (TextView) findViewById(R.id.imgSettingsNew);

        // Draws the Settings badge above its button.
        imgSettingsNew.bringToFront();

        imageView = (ImageView) findViewById(R.id.imageView);
        // Loaded once and reused by setState for every connecting state. The linear interpolator
        // keeps the rotation speed constant.
        this.animation = AnimationUtils.loadAnimation(this, R.anim.anim_conn_rotate);   //为连接状态图片加动画
        animation.setInterpolator(new LinearInterpolator());  //设置动画插入器

    }

    private boolean checkHasPairedWatch() {
        // A null or empty device id both count as unpaired.
        return !TextUtils.isEmpty(SharedPrefHelper.getDId());
    }

    /**
     * 按钮点击处理
     *
     * @param v
     */
    public void btnClick(View v) {
        // Dispatches on the clicked view id. Any other id is ignored.
        switch (v.getId()) {
            case R.id.btnPair:   //配对
                handleBtnPair();  //处理手表配对
                break;
            case R.id.btnTest:  //连接
                handleBtnTest();
                break;
            case R.id.btnSettings:
                handleBtnSettings();
                break;
            default:
                break;
        }
    }

    /**
     * 切换组件启用状态，主要是为了重新启动通知服务
     */
    private void toggleNotificationListenerService() {
        // Disabling and then re-enabling the LocalBleService component forces a state change,
        // which enabling alone would not cause when it is already enabled. DONT_KILL_APP keeps the
        // app process running during the toggle.
        ComponentName name = new ComponentName(this, LocalBleService.class);   //服务
        PackageManager packageManager = getPackageManager();
        packageManager.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    }

    /**
     * 处理配对事件
     */
    private void handleBtnPair() {
        // Without a login, the login screen is opened and this activity finishes. The same guard
        // appears in handleBtnSettings.
        if (!SharedPrefHelper.getLoginState()) {
            this.startActivity(new Intent(this.getBaseContext(), WXEntryActivity.class));
            this.overridePendingTransition(R.anim.anim_dialog_enter, R.anim.animate_old_aphla_out);
            finish();
            return;
        }
        // Paired: opens the watch screen. Unpaired: opens the QR scanner if the camera permission
        // is already granted, otherwise asks the user to grant it in the app settings.
        if (isPaired) {
            jump2MWatch();
        } else {
            // 6.0以上系统，需要在运行时申请权限
            int camerPermitionGran = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (camerPermitionGran == PackageManager.PERMISSION_GRANTED) {// 有扫描权限时
                jump2CaptureScaner();
            } else {
                logMsg("第一次配对");
                showDialog();
            }
        }
    }


    /**
     * 设置手表事件
     */
    private void handleBtnSettings() {
        if (!SharedPrefHelper.getLoginState()) {
            this.startActivity(new Intent(this.getBaseContext(), WXEntryActivity.class));
            this.overridePendingTransition(R.anim.anim_dialog_enter, R.anim.animate_old_aphla_out);
            finish();
            return;
        }
        // This check also adds to setUpdateNumber and may set the launcher badge as a side effect,
        // without calling updateSettingView. The counter is rebuilt on the next
        // checkAppAndOsVersion.
        boolean hasNewVersion = checkOsIsNewVersion();

        SettingsActivity.jumpToMe(this, isPaired, hasNewVersion, 3);
        this.overridePendingTransition(R.anim.anim_dialog_enter, R.anim.animate_old_aphla_out);
    }

    /**
     * 处理测试蓝牙连接事件
     */
    private void handleBtnTest() {
        // 先检查手机蓝牙是否开启
        if (!bleSrvHelper.isBleEnable()) {
            // The result comes back with REQ_CODE_OPEN_BLE_TEST. A refusal shows a toast in
            // onActivityResult.
            BleHelper.askUserOpenBle(this, REQ_CODE_OPEN_BLE_TEST);
        } else {
            final int bleConnState = bleSrvHelper.getBleConnState(); //状态码
            if (EventBleConnStateChange.isRealyConnected(bleConnState)) {   //已经连接成功
                TestConnDialogFragment fragment = new TestConnDialogFragment();
                fragment.show(getFragmentManager(), "test");
            } else if (EventBleConnStateChange.isDisconnected(bleConnState)) {  //断开连接
                String dId = SharedPrefHelper.getDId();
                // After a disconnect, reconnects and shows the connecting state. The dialog polls
                // onCheck, which reruns this method once connected so the test dialog appears, and
                // returns true.
                BleHelper.getInstance().connect(dId, true);
                setState(STATE_CONNECTING);
                ConnDialogFragment connDialog = ConnDialogFragment.newInstance("");
                connDialog.setCheckListener(new ConnDialogFragment.OnCheckListener() {
                    @Override
                    public boolean onCheck() {
                        if (EventBleConnStateChange.isRealyConnected(bleSrvHelper.getBleConnState())) {  //连接完成后重新处理测试
                            handleBtnTest();
                            return true;
                        }
                        return false;
                    }
                });
                connDialog.show(getFragmentManager(), "conn");
            }
            //正在连接时,不作任何操作.
        }
    }

    private void showDialog() {
        // The dialog cannot be cancelled, so the user must pick yes, which opens the app settings
        // page, or no.
        new AlertDialog.Builder(this)
                .setMessage("配对需要打开相机权限，是否去设置？")
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goToAppSetting();
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    // 跳转到当前应用的设置界面
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package-scheme Uri with this app's name opens this app's own details page in system
        // settings.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * 显示扫码界面
     */
    private void jump2CaptureScaner() {
        startActivity(new Intent(this, CaptureActivity.class));
        overridePendingTransition(R.anim.anim_dialog_enter, R.anim.animate_old_aphla_out);
    }

    /**
     * 手表界面
     */
    private void jump2MWatch() {
        // TO_MY_WATCH makes a RESULT_OK return recount the pair-button badge in onActivityResult.
        startActivityForResult(new Intent(this, MWatchActivty.class), TO_MY_WATCH);
        overridePendingTransition(R.anim.anim_dialog_enter, R.anim.animate_old_aphla_out);
    }

    /**
     * 根据配对状态刷新view
     *
     * @param isPaired
     */
    private void refreshViewByPairState(boolean isPaired) {
        // Keeps the field in step with the value the views are drawn from.
        this.isPaired = isPaired;
        if (isPaired) {
            btnPairOrMyWatch.setText(R.string.label_my_watch); //我的手表
            btnTest.setVisibility(View.VISIBLE);  //显示连接按钮
        } else {
            btnPairOrMyWatch.setText(R.string.label_pair);  //显示配对
            btnTest.setVisibility(View.GONE);   //隐藏连接
            setState(STATE_UNPAIRED);
        }
    }

    /**
     * 检查设备的GPS是否开启
     */
    private void checkGps() {
        // On Android 6.0 and later, when location is off, a dialog sends the user to location
        // settings. The result is checked in onActivityResult under GpsUtil.REQUEST_CODE_GPS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //只检查6.0之后
            if (!GpsUtil.isLocationOpen(getApplicationContext())) {
                final AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance( getString(  R.string.com_tips),  getString( R.string.com_gps_tips),  getString( R.string.label_confirm),  getString( R.string.label_cancel));
                dialogFragment.setCancelable(false);
                dialogFragment.setOnConfirmListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogFragment.dismiss();
                        //跳到GPS设置界面
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, GpsUtil.REQUEST_CODE_GPS);
                    }
                });
                dialogFragment.show(getFragmentManager(), "gpsOpen");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // Successful results, and every result from the location settings, are switched on below.
        // Other refusals only matter for the two Bluetooth codes. The unknown-sources code is
        // checked afterwards, whatever the result code.
        Logger.i(TAG, "requestCode = " + requestCode + "  resultCode = " + resultCode);
        // The location settings screen (100) returns without RESULT_OK, so its check runs on any result.
        if (resultCode == RESULT_OK || requestCode == GpsUtil.REQUEST_CODE_GPS) {
            switch (requestCode) {
                // Request code 3 is only logged.
                case 3:  //固件升级
                    Logger.d(TAG, "onActivityResult OS 升级成功 刷新界面");
                    break;
                case TO_MY_WATCH:
                    showUpdateNumber();
                    break;
                case GpsUtil.REQUEST_CODE_GPS:
                    //检查GPS是否真的打开了
                    if (GpsUtil.isLocationOpen(getApplicationContext())) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                        }

                    } else {
                        finish();
                    }
                    break;
            }
        } else {
            if (requestCode == REQ_CODE_OPEN_BLE_TEST || requestCode == REQ_CODE_OPEN_BLE_PAIR_OR_MW) {
                toastMsg( R.string.msg_refuse_open_ble);
            }
        }
        // On Android 8.0 and later, returning from the unknown-sources screen with install
        // permission now granted starts the download. That download uses the localNewAppInfo saved
        // by checkAppVersion.
        if (requestCode == REQ_CODE_UNKNOWN_APP_SOURCES) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)//8.0的手机   未知的来源权限
                if (getPackageManager().canRequestPackageInstalls()) {
                    downloadapk();
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onEventMainThread(EventBleConnStateChange evConnState) {

        Logger.d(TAG, "==EvConnState==" + evConnState.getConnState());

        if (isPaired) {
            if (EventBleConnStateChange.isRealyConnected(evConnState.getConnState())) {  //连接成功
                setState(STATE_CONNECTED);

            } else if (EventBleConnStateChange.isDisconnected(evConnState.getConnState())) { //断开连接
                setState(STATE_UNCONNECTED);

            } else {
                setState(STATE_CONNECTING);
            }
        }
        // The Bluetooth-switch dialog is shown at most once at a time across the app. The
        // application-wide flag is set when the dialog is shown and cleared only by its confirm
        // button.
        if (evConnState.getConnState() == EventBleConnStateChange.STATE_REQUEST_BLE_SWITCH && !MaibuWatchApplication.isShowTipsDialog) {
            final AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance( getString( R.string.ble_tips_title),
                    getString( R.string.ble_tips_contect),
                    "");
            dialogFragment.setCancelBtnShow(false);
            dialogFragment.setOnConfirmListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogFragment.dismiss();
                    MaibuWatchApplication.isShowTipsDialog = false;
                }
            });
            dialogFragment.show(getFragmentManager(), "ble_request_switch");
            MaibuWatchApplication.isShowTipsDialog = true;
        }

    }

    /**
     * A time-sync event triggers the bootloader and OS version check, which only runs while the
     * watch is connected.
     */
    public void onEventMainThread(EventAutoSyncTime event) {
        checkWOsVersion();
    }

    //服务连接
    public void onEventMainThread(LocalSrvConnListener srvConnListener) {
        // Once the local service reports it is connected, Bluetooth is checked and the watch
        // reconnected.
        Logger.d(TAG, "srvConnListener.isConnected() = " + srvConnListener.isConnected());
        if (srvConnListener.isConnected()) {
            checkConnOrOpen();
        }
    }

    /**
     * 检查手机连接，没有开蓝牙则打开
     */
    private void checkConnOrOpen() {
        // With Bluetooth on, the display is refreshed and a reconnect is started. With Bluetooth
        // off, the user is asked to turn it on with REQ_CODE_OPEN_BLE_PAIR_OR_MW, and a refusal
        // shows a toast.
        if (BleHelper.getInstance().isBleEnable()) {
            // 检查是否蓝牙连接好了  1、正在连接还未连接好  2、已经连接成功
            checkConnStateAndRefreshView();
            BleHelper.getInstance().connect(SharedPrefHelper.getDId(), true);   //重新连接
        } else {
            BleHelper.askUserOpenBle(this, REQ_CODE_OPEN_BLE_PAIR_OR_MW);   //请求用户开启
        }
    }

    /**
     * APP版本查询
     */
    private void checkAppVersion() {
        // Runs only when online and at most once per 24 hours. isTimeUpdtaAfter saves the check
        // time before the request is sent, so a failed request also waits a day.
        if (!NetUtils.isConnected()) return;
        if (!isTimeUpdtaAfter())
            return;
        FromHttp.getInstance().checkAppVersion(new FromResponse<RspBaseEntity<RstLocalNewAppInfo>>() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.d(TAG, "FromResponse<RspBaseEntity<RstLocalNewAppInfo>>===onErrorResponse==volleyError=" + volleyError);
            }

            @Override
            public void onResponse(final RspBaseEntity<RstLocalNewAppInfo> result) {

                dismissLoadingDialog();
                Logger.d(TAG, "FromResponse<RspBaseEntity<RstLocalNewAppInfo>>===onResponse==");

                // 检查升级应用返回结果
                if (result.getCode() == NetCode.NC_SUCCESS.getCode()) {
                    // On a success code the badge is recounted whether or not a newer version
                    // exists. Only a newer version code saves the version, keeps the info for
                    // downloadapk and offers the update.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            RstLocalNewAppInfo appInfo = result.getData();
                            if (appInfo.getUsAppCode() > AppInfoUtils.getVersionCode(MainActivity.this)) {
                                SharedPrefHelper.saveLastCheckAppVersion(appInfo.getUsAppCode());    //存储最新的appVersion
                                localNewAppInfo = appInfo;    //供下载使用
                                final AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getString(R.string.dialog_title_remind),
                                        appInfo.getUsAppDesc(), getString(R.string.label_update_now), getString(R.string.label_later));

                                dialogFragment.setOnConfirmListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialogFragment.dismiss();
                                        // On Android 8.0 and later, without permission to install
                                        // packages, the user is first sent to the unknown-sources
                                        // screen. The return there is handled in onActivityResult,
                                        // which starts the download.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                                            final AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(getString(R.string.open_unknow_app_sources),
                                                    getString(R.string.label_confirm));
                                            dialogFragment.setOnConfirmListener(new View.OnClickListener() {    //询问是否给权限

                                                @Override
                                                public void onClick(View v) {
                                                    dialogFragment.dismiss();
                                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                                        startActivityForResult(intent, REQ_CODE_UNKNOWN_APP_SOURCES);  //跳转回来重新下载
                                                    }
                                                }
                                            });

                                            dialogFragment.show(getFragmentManager(), "getPermission");
                                        } else {
                                            downloadapk();      //下载并安装新版本应用
                                        }
                                    }
                                });
                                dialogFragment.show(getFragmentManager(), "appUpdate");
                            }
                            checkAppAndOsVersion();
                        }
                    });

                }
            }
        });
    }

    /**
     * 下载并安装新版本应用
     */
    private void downloadapk() {
        // On Wi-Fi the service starts downloading with the URL and version from localNewAppInfo.
        // On other networks the user confirms first, and the same intent is built.
        if (NetUtils.netIsWifi()) {    //如果是wifi环境
            Intent appDownintent = new Intent("action_dowload_apk");  //启动服务下载安装
            appDownintent.putExtra("downloadUrl", localNewAppInfo.getUsAppPath());
            appDownintent.putExtra("appVersion", localNewAppInfo.getUsAppVersion());
            appDownintent.setClass(getApplicationContext(), LocalBleService.class);
            getApplicationContext().startService(appDownintent);
        } else {    //移动网络需要提示用户
            final AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(null, getString(R.string.dialog_no_wifi_download),
                    getString(R.string.label_continue), getString(R.string.label_cancel));
            dialogFragment.setOnConfirmListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialogFragment.dismiss();
                    Intent appDownintent = new Intent("action_dowload_apk");
                    appDownintent.putExtra("downloadUrl", localNewAppInfo.getUsAppPath());
                    appDownintent.putExtra("appVersion", localNewAppInfo.getUsAppVersion());
                    appDownintent.setClass(getApplicationContext(), LocalBleService.class);
                    getApplicationContext().startService(appDownintent);
                }
            });
            dialogFragment.show(getFragmentManager(), "update");
        }
    }

    /**
     * 查询app更新时间
     *
     * @return
     */
    private boolean isTimeUpdtaAfter() {
        // Returns true and saves the current time only when 24 hours have passed. Example: never
        // checked gives a last time of 0, so true. Checked 10 hours ago gives 36,000,000 <
        // 86,400,000 ms, so false and nothing is saved.
        long lastTimeCheckTime = SharedPrefHelper.getLastTimeCheckAppVersion(); // check时间
        Calendar c = Calendar.getInstance();
        long nowTimeCheckTime = c.getTimeInMillis();
        long betaweenTime = nowTimeCheckTime - lastTimeCheckTime;
        if (betaweenTime >= 24 * 60 * 60 * 1000) {
            SharedPrefHelper.saveLastTimeCheckAppVersion(c.getTimeInMillis());
            return true;
        } else {
            return false;
        }
    }

    private void cleanCalendar(Calendar c) {
        // Sets hour, minute and second to zero; milliseconds are left as they were.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
    }

    /**
     * OS版本检查
     */
    private void checkWOsVersion() {
        // Only a connected watch leads to the server queries.
        if (EventBleConnStateChange.isRealyConnected(bleSrvHelper.getBleConnState())) {
            // 手表已连接时，检查是否有需要升级的版本
            getWosNewVersionFromNet();
        }
    }

    /**
     * 检查手表BOOTLOADER升级 from web
     */
    private void getWosNewVersionFromNet() {

        // Sends the local bootloader version under the bootloader id. Only when the reply has a
        // success code does the OS check start and the server's bootloader entry get stored.
        bootloaderArray.put(BOOT_APPID, SharedPrefHelper.getBootloaderVersion());
        Logger.d(TAG, "检查手表BOOTLOADER升级 from web");
        if (NetUtils.isConnected()) {
            FromHttp.getInstance().getAppInfo(bootloaderArray, new FromResponse<RspBaseEntity<ArrayList<RstUserAppInfo>>>() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }

                @Override
                public void onResponse(RspBaseEntity<ArrayList<RstUserAppInfo>> rspBaseEntity) {
                    Logger.i(TAG, "requestBootloader Code=" + rspBaseEntity.getCode() + ",msg=" + rspBaseEntity.getMsg());
                    if (rspBaseEntity.getCode() != NetCode.NC_SUCCESS.getCode()) {
                        return;
                    }
                    // 检查手表OS是否可以升级
                    FromHttp.getInstance().checkWOSUpgrade(SharedPrefHelper.getWatchOsVersion() + "", new FromResponse<RspBaseEntity<RstCheckUpgrade>>() {

                        // 手表 OS 升级
                        @Override
                        public void onResponse(RspBaseEntity<RstCheckUpgrade> result) {
                            Logger.i(TAG, "requestOS Code=" + result.getCode() + ",msg=" + result.getMsg());
                            if (result.getCode() != NetCode.NC_SUCCESS.getCode()) {
                                return;
                            }
                            if (result.getData() != null) {
                                Logger.d(TAG, "检查手表OS升级 有新版本");
                                // Saved OS info is what checkOsIsNewVersion and downloadOs read,
                                // so checkAppAndOsVersion runs right after saving it.
                                SharedPrefHelper.saveWosVersionInfo(getBaseContext(), result.getData());     //保存到本地版本
                                checkAppAndOsVersion();     //检查新版本


                                // Bootloader 已是最新且需要提示时，展示OS升级提示框
                                if (SharedPrefHelper.getBootloaderVersion() >= SharedPrefHelper.getWebBootloaderVersion()
                                        && SharedPrefHelper.getShowOsUpgradeDialog()) {
                                    SharedPrefHelper.saveShowOsUpgradeDialog(false);
                                    final OsUpdateDialogFragment fragment = OsUpdateDialogFragment.getInstance(getString(R.string.dialog_title_remind),
                                            getString(R.string.dialog_msg_os_update), getString( R.string.dialog_later_update),
                                            getString(R.string.label_update_now));
                                    fragment.setCancelable(false);
                                    fragment.setOnSubmitLinener(new OsUpdateDialogFragment.OnSubmitLinener() {

                                        @Override
                                        public void onSubmit(boolean ok) {
                                            if (ok) {
                                                if (NetUtils.isConnected()) {
                                                    DownLoadManager dowLoadManager = new DownLoadManager(MainActivity.this);
                                                    dowLoadManager.downloadOs(SharedPrefHelper.getWosVersionInfo(getBaseContext()),
                                                            MainActivity.this);
                                                    SharedPrefHelper.saveShowOsUpgradeDialog(false);
                                                } else {
                                                    toastMsg(R.string.msg_error_net);
                                                }
                                            }
                                        }
                                    });
                                    fragment.show(getFragmentManager(), "os_update");
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }
                    });
                    if (rspBaseEntity != null && rspBaseEntity.getData() != null && rspBaseEntity.getData().size() > 0) {
                        RstUserAppInfo bootloader = rspBaseEntity.getData().get(0);
                        // deleteAll before insert keeps a single bootloader row, taken from the
                        // first entry of the reply.
                        bootloaderEntityDao.deleteAll();
                        bootloaderEntityDao.insert(new BootloaderEntity(bootloader));

                        SharedPrefHelper.saveWebBootloaderVersion(bootloader.getAppversion());
                        Logger.i(TAG, " 检查手表OS升级 from web ");
                    }
                }
            });
        }
    }


    /**
     * 更新“设置”处的数字角标
     */
    private void updateSettingView() {
        // Posted to the UI thread because callers include network and dialog callbacks. A count of
        // 0 hides the badge.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (setUpdateNumber > 0) {
                    imgSettingsNew.setVisibility(View.VISIBLE);
                    imgSettingsNew.setText("" + setUpdateNumber);
                } else {
                    imgSettingsNew.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * 检查OS是否是新版本
     */
    private boolean checkOsIsNewVersion() {
        // Without saved OS info the latest version stays 0, so the result is false. A watch
        // version of 0 also gives false. Example: paired, watch 5, latest 6 gives true, one more
        // Settings count, and a launcher badge of 1.
        int wosVersion = SharedPrefHelper.getWatchOsVersion();
        RstCheckUpgrade osInfo = SharedPrefHelper.getWosVersionInfo(getBaseContext());
        int latestVersion = 0;
        if (osInfo != null) {
            latestVersion = osInfo.getVersion();
        }
        if (isPaired && latestVersion > wosVersion && wosVersion > 0) {
            setUpdateNumber++;
            ShortcutBadger.applyCount(MainActivity.this, 1);  //更新桌面图标数字角标
            return true;
        } else {
            return false;
        }
    }


    /**
     * 如果有网络且未同步过数据，则同步数据
     */
    private void getBindTimeAndSyncData() {
        //未同步数据
        if (NetUtils.isConnected() && !SharedPrefHelper.isSyncData()) {
            syncSportFromNet();  //同步数据
        }
    }


    /**
     * 同步数据
     */
    private void syncSportFromNet() {
        Logger.d(TAG, " syncSportFromNet");
        //同步数据
        String basetime = SharedPrefHelper.getUserBindTime();
        Date date = new Date();
        String token = SharedPrefHelper.getToken();
        new WebSyncDataModelImpl(this).syncAllDataFromWeb(token,
                DateUtil.str2Date(basetime, "yyyy-MM-dd HH:mm:ss"),
                date,
                new OnBaseCallBack<String>() {

                    @Override
                    public void onSuccess(String s) {
                        SharedPrefHelper.saveIsSyncData(true);
                    }

                    @Override
                    public void onFailed(String s) {
                    }
                });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按下的是返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            // A second back press within 2000 ms exits. Example: press at t, then at t + 1.5 s,
            // exits; a second press at t + 2.5 s shows the toast again and restarts the window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), R.string.com_press_twice_exit, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                // ActivityUtil.AppExit is called before this activity finishes.
                ActivityUtil.AppExit();
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected boolean hideActionBar() {
        // Tells BaseActivity to hide the action bar on this screen.
        return true;
    }

    @Override
    public void onFailed() {

    }

    /**
     * Counts watch apps with updates: first against the local user-app table in the background,
     * then against the server on the UI thread. The server count replaces the local count on the
     * pair-button badge. The counters and bleAppInfos are reset by showUpdateNumber before each
     * run.
     */
    class WatchInfoAsynTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread. For each app on the watch, its id and version are recorded,
            // and only the first user-app record with that id is compared.
            List<WatchAppInfo> watchAppInfos = watchAppInfoDao.getAll();   //获取手表里面的应用信息
            for (WatchAppInfo watchAppInfo : watchAppInfos) {
                bleAppInfos.put(watchAppInfo.getAppid(), watchAppInfo.getAppversion());     //获取手表里版本和id号
                List<RstUserAppInfo> userAppInfos = userAppInfoDao.getListById(watchAppInfo.getAppid());
                if (userAppInfos.size() > 0) {
                    if (userAppInfos.get(0).getAppversion() > watchAppInfo.getAppversion()) {
                        localUpdateNumber++;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // 如果本地版本对比出来有需要升级的应用
            if (localUpdateNumber > 0) {
                imgPairNew.setVisibility(View.VISIBLE);
                imgPairNew.setText("" + localUpdateNumber);
            } else {
                imgPairNew.setVisibility(View.GONE);
            }
            if (!NetUtils.isConnected()) {
                return;
            }
            if (bleAppInfos.size() == 0)
                return;
            // 取联网版本对比
            FromHttp.getInstance().getAppInfo(bleAppInfos, new FromResponse<RspBaseEntity<ArrayList<RstUserAppInfo>>>() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Logger.d(TAG, volleyError.toString());
                }

                @Override
                public void onResponse(RspBaseEntity<ArrayList<RstUserAppInfo>> rspBaseEntity) {
                    if (rspBaseEntity != null && rspBaseEntity.getData() != null) {
                        // A reply with a different number of entries than the apps sent is
                        // ignored, and the local badge stays. Example: 3 apps sent, 3 returned,
                        // one with a higher version gives a badge of 1.
                        if (bleAppInfos.size() != rspBaseEntity.getData().size())
                            return;
                        for (RstUserAppInfo userAppInfo : rspBaseEntity.getData()) {
                            long appId = userAppInfo.getAppid();
                            if (userAppInfo.getAppversion() > bleAppInfos.get((int) appId)) {
                                networkUpdateNumber++;
                            }
                        }
                        if (networkUpdateNumber > 0) {
                            imgPairNew.setVisibility(View.VISIBLE);
                            imgPairNew.setText("" + networkUpdateNumber);
                        } else {
                            imgPairNew.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }
}
