/*
 * Downloads watch-face, app and OS packages and installs them on the paired watch over Bluetooth,
 * showing one progress dialog per install. The public entry points first make sure Bluetooth is on
 * and connected. They then fetch a URL or a file, parse it into a ReqInstallApp, check the device
 * type, and run the insatllApp runnable. That runnable streams the package with
 * BleHelper.installApp and handles progress, a stall timeout and the watch's status reply. The
 * current install lives in instance fields (id, version, listener, file path, request), and a
 * shared-preference flag set by showInstallDialog makes downloadApp and downloadWatch refuse while
 * an install runs. dissmisInstallDialog, deleteFile and clearInstallCache undo that state at the
 * end.
 */
package com.valdatec.watch.app.utils;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.helper.BleHelper;
import com.api.nble.ptow.ReqInstallApp;
import com.api.nble.service.IResponse;
import com.api.nble.util.WosECode;
import com.api.nble.wtop.RspStatusEntity;
import com.baidu.mobstat.StatService;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.bean.db.RstUserAppInfo;
import com.valdatec.watch.app.bean.db.WatchAppInfo;
import com.valdatec.watch.app.dao.RstUserAppInfoDao;
import com.valdatec.watch.app.dao.WatchAppInfoDao;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.network.FromResponse;
import com.valdatec.watch.app.network.NetCode;
import com.valdatec.watch.app.network.entity.RspBaseEntity;
import com.valdatec.watch.app.network.entity.RstAddOrDropApp;
import com.valdatec.watch.app.network.entity.RstAppDownload;
import com.valdatec.watch.app.network.entity.RstCheckUpgrade;
import com.valdatec.watch.app.view.AlertDialogFragment;
import com.valdatec.watch.app.view.ConnDialogFragment;
import com.valdatec.watch.app.view.InstallAppDialog;
import com.valdatec.watch.app.view.WatchRebootDialogFragment;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.File;
import java.io.IOException;

import rx.functions.Action1;

public class DownLoadManager {
    private static final String TAG = DownLoadManager.class.getSimpleName();
    /**
     * Folder for downloaded apps and watch faces, under the application's root folder name;
     * startDownload names each file in it after appId with the .MAI extension.
     */
    public static final String appsFolder = MaibuWatchApplication.MaiBuWatch
            + File.separator + "apps";
    /**
     * Folder for downloaded OS images, chosen when startDownload receives isApp false, which only
     * downloadOs passes.
     */
    public static final String osFolder = MaibuWatchApplication.MaiBuWatch
            + File.separator + "os";

    private static final String pathType = "download";
    /**
     * Path of the package being installed; deleteFile and the mismatch alerts in checkDiviceType
     * read it, and clearInstallCache empties it after every install.
     */
    private String appFilePath;
    /**
     * Marker id used for OS downloads and as the initial appId, so an OS image is saved as os.MAI.
     */
    private static final String APPID_OS = "os";
    /**
     * Set by downloadApp and downloadOs, it names the downloaded file; insatllApp later overwrites
     * it with the package header's numeric id as text.
     */
    private String appId = APPID_OS;
    /**
     * Comes first from the server reply or the upgrade check, is then replaced by the header's
     * version in insatllApp, and is what onSuccess and updateDb receive.
     */
    private int appVersion;// 安装的版本号，安装成功后写入表中
    private String appName;
    /**
     * Package type read from the header in installFile(path, boolean) and stored by updateDb with
     * the app record.
     */
    private int appType;
    private Activity context;
    /**
     * When false, deleteFile returns at once; download completion sets it true, local installs set
     * it false.
     */
    private boolean needDeleteFile = true;
    /**
     * Parsed package of the current install; checkDiviceType and insatllApp both read it, so it
     * must be assigned before either runs.
     */
    private ReqInstallApp reqInstallApp;
    /**
     * Progress dialog of the current install; each showInstallDialog replaces it, and
     * dissmisInstallDialog dismisses it.
     */
    private InstallAppDialog installAppFragment;
    /**
     * The caller's callback. dissmisInstallDialog sets it to null, which is why failure paths call
     * onFailed before dismissing.
     */
    private OnInstallListener installListener;
    private DownloadManager downloadManager;
    /**
     * Id of the system download matched by downLoadReciever and removed from the DownloadManager
     * by deleteFile.
     */
    private long refrence;
    /**
     * Label of the current operation, shown as the progress dialog title and prefixed to error
     * toasts.
     */
    private String action;
    /**
     * downloadWatch sets it and downloadApp clears it; updateDb uses it to decide whether the user
     * app table is written in addition to the local one.
     */
    private boolean isSelfWatch = false;// 是否安装本人的手表

    /**
     * The Activity hosts every dialog, toast and UI-thread post, and supplies the system
     * DownloadManager used by deleteFile.
     */
    public DownLoadManager(Activity context) {
        this.context = context;
        downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * 从服务器获取下载地址
     *
     * @param appId
     *            要更新的app的id
     * @param installListener
     *            安装的回调函数
     * @param action
     *            要安装的app的名字
     */
    public void downloadApp(String appId, OnInstallListener installListener,
                            String action) {
        Logger.i(TAG, "===downloadApp===");
        Logger.i(TAG, "appId = " + appId + " installListener = " + installListener + " action = " + action);
        Logger.i(TAG, "表盘或应用安装 开始。。。");
        // A running install makes this call fail at once through onFailed, so a second flow cannot
        // overwrite the fields the first one still reads.
        if (SharedPrefHelper.isInstallApp()) {
            Logger.i(TAG, "installing... return downloadApp（）");
            if (installListener != null) {
                installListener.onFailed();
            }
            return;
        }
        Logger.i(TAG, "downloadApp appId=" + appId + "  " + action);
        this.appId = appId;
        this.installListener = installListener;
        this.action = action;
        // Installs started here are not recorded in the user app table by updateDb.
        isSelfWatch = false;
        // With Bluetooth off, the user is only asked to enable it and the call ends; no callback
        // fires, so the caller must start again.
        if (!BleHelper.getInstance().isBleEnable()) {
            BleHelper.askUserOpenBle(context, 1);
        } else if (!EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState())) {
            // A connection is started, and the dialog's onCheck fetches the URL only once the link
            // is really up, returning true then and false until then.
            BleHelper.getInstance().connect(SharedPrefHelper.getDId(), true);
            final ConnDialogFragment fragment = ConnDialogFragment
                    .newInstance(action);
            fragment.setCheckListener(new ConnDialogFragment.OnCheckListener() {
                @Override
                public boolean onCheck() {
                    if (EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState())) {
                        getDownloadUrl();
                        return true;
                    }
                    return false;
                }
            });
            fragment.show(context.getFragmentManager(), "conn");
        } else {
            getDownloadUrl();
        }
    }

    /**
     * 下载表盘
     */
    public void downloadWatch(final String url,
                              OnInstallListener installListener, String action) {
        Logger.d(TAG, "===downloadWatch===");
        Logger.d(TAG, "url = " + url + " installListener = " + installListener + " action = " + action);
        // Unlike downloadApp, a busy install returns here without calling onFailed.
        if (SharedPrefHelper.isInstallApp()) {
            Logger.i(TAG, "installing... return downloadApp（）");
            return;
        }
        Logger.i(TAG, "!NetUtils.isConnected() = " + !NetUtils.isConnected());
        if (!NetUtils.isConnected()) {
            toastMsg(R.string.msg_error_net);
            if (installListener != null) {
                installListener.onFailed();
            }

            return;
        }

        this.installListener = installListener;
        this.action = action;
        Logger.i(TAG, "installListener = " + this.installListener + " action = " + this.action);
        // The dialog, and with it the busy flag, comes up before the Bluetooth checks, so it is
        // already showing while the user is asked to enable Bluetooth or while the connection is
        // made.
        showInstallDialog();
        Logger.i(TAG, "蓝牙是否打开：" + BleHelper.getInstance().isBleEnable());

        if (!BleHelper.getInstance().isBleEnable()) {

            BleHelper.askUserOpenBle(context, 1);

        } else {
            Logger.i(TAG, "是否已经连接：" + EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState()));

            if (!EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState())) {
                BleHelper.getInstance().connect(SharedPrefHelper.getDId(), true);
                final ConnDialogFragment fragment = ConnDialogFragment
                        .newInstance(action);
                fragment.setCheckListener(new ConnDialogFragment.OnCheckListener() {
                    @Override
                    public boolean onCheck() {
                        if (EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState())) {
                            download(url, true);
                            // Marks the install as going to the user's own watch, so that updateDb
                            // also writes the user app table.
                            isSelfWatch = true;
                            return true;
                        }
                        return false;
                    }
                });
                fragment.show(context.getFragmentManager(), "conn");
            } else {
                Logger.i(TAG, "download");
                download(url, true);
                // Same marking as in the connect callback above.
                isSelfWatch = true;
            }
        }
    }

    /**
     * 根据APPId从服务器获取下载地址
     */
    private void getDownloadUrl() {
        Logger.i(TAG, "表盘或应用安装 开始下载。。。");
        // Checked before the dialog opens, so an offline failure leaves no dialog and no busy flag
        // behind.
        if (!NetUtils.isConnected()) {
            toastMsg(R.string.msg_error_net);
            if (installListener != null) {
                installListener.onFailed();
            }
            return;
        }
        // The dialog sets the busy flag before the request goes out, so a repeated downloadApp
        // call during the fetch is rejected.
        showInstallDialog();
        FromHttp.getInstance().getAppDownload(appId,
                new FromResponse<RspBaseEntity<RstAppDownload>>() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // A network error asks the user to retry, tells the caller, then closes
                        // the dialog, which also drops the listener.
                        Logger.d("MWactchFragment", e.toString());
                        toastMsg(R.string.msg_retry_net);
                        if (installListener != null) {
                            installListener.onFailed();
                        }
                        dissmisInstallDialog();
                    }

                    @Override
                    public void onResponse(RspBaseEntity<RstAppDownload> entity) {
                        // Only a success code carries data: the server's version is kept and the
                        // file URL goes to download with isApp true, so it lands in appsFolder.
                        if (entity.getCode() == NetCode.NC_SUCCESS.getCode()) {
                            appVersion = entity.getData().getAppversion();
                            download(entity.getData().getFile_url(), true);
                        } else {
                            // Any other code shows the server's message text and ends the flow.
                            toastMsg(entity.getMsg());
                            if (installListener != null) {
                                installListener.onFailed();
                            }
                            dissmisInstallDialog();
                        }
                    }
                });
    }

    /**
     * 网络安装
     */
    private void download(final String url, final boolean isApp) {
        // isApp is passed on unchanged and only decides the target folder in startDownload.
        Logger.d(TAG, "表盘或应用安装 网络安装表盘。。。download url=" + url);
        // Without write permission, the runtime request is made first. startDownload runs only if it
        // is granted, and a denial closes the dialog and reports failure.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            {
                RxPermissions.getInstance(context)
                        .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean isGranted) {
                                if (isGranted) {
                                    startDownload(url, isApp);
                                } else {
                                    Logger.d(TAG, "没有写权限不能下载");
                                    Toast.makeText(context,
                                            R.string.com_no_permission_to_write,
                                            Toast.LENGTH_SHORT).show();
                                    if (installListener != null) {
                                        installListener.onFailed();
                                    }
                                    dissmisInstallDialog();
                                }
                            }
                        });
            }
        } else {
            startDownload(url, isApp);
        }
    }

    /**
     * Synchronized, so overlapping calls on one instance run one after another.
     */
    private synchronized void startDownload(final String url, final boolean isApp) {
        Logger.d(TAG, "表盘或应用安装 下载q。。。");
        // Network is checked again here because the permission prompt can sit between the first
        // check and this point; this path closes the dialog without calling onFailed.
        if (!NetUtils.isConnected()) {
            Toast.makeText(context, context.getString(R.string.toast_error_net),
                    Toast.LENGTH_SHORT).show();
            dissmisInstallDialog();
            isSelfWatch = false;
            return;
        }
        // Downloads need mounted external storage; otherwise the user sees a toast and the dialog
        // closes.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Logger.i(TAG, "SD卡正常");
            // isApp selects the folder: apps and watch faces go to appsFolder, and OS images
            // (downloadOs passes false) go to osFolder.
            final String filePath = isApp ? appsFolder : osFolder;
            DownLoadHelper.DownloadListener downloadListener = new DownLoadHelper.DownloadListener() {
                @Override
                public void onScheduleChanged(int progress) {
                    // Download progress is only logged; the dialog's bar tracks the Bluetooth
                    // transfer alone.
                    Logger.i(TAG, "当前下载进度progress=" + progress);
                }

                @Override
                public void onComplete() {
                    Logger.i(TAG, "下载完成");
                    // The folder is created if absent, and the path is rebuilt the same way the
                    // download was named, e.g. appsFolder + separator + 123.MAI for appId 123.
                    File file = new File(filePath);
                    if (!file.exists())
                        file.mkdir();
                    appFilePath = filePath + File.separator + appId + ".MAI";
                    Logger.i(TAG, "appFilePath:=" + appFilePath);
                    // true makes the downloaded file eligible for deletion once the install ends,
                    // whatever the outcome.
                    installFile(appFilePath, true);
                }

                @Override
                public void onError(int errorCode) {
                    // onError arrives on the download's worker thread, which has no Looper, so the
                    // toast is posted to the UI thread. The caller is told before the dismissal
                    // clears its listener.
                    if (installListener != null) {
                        installListener.onFailed();
                    }
                    dissmisInstallDialog();
                    toastMsg(context.getString(R.string.msg_error_download) + "errorCode="
                            + errorCode
                            + "，" + context.getString(R.string.msg_try_later));

                    Logger.i(TAG, "下载出错errorCode=" + errorCode);

                }
            };
            // appId plus .MAI is the local file name, so an OS download (appId os) becomes os.MAI
            // in osFolder.
            DownLoadHelper.downloadFile(url, appId + ".MAI", filePath,
                    downloadListener);
        } else {
            // Without mounted storage the dialog closes; the dismissal drops the listener, so no
            // onFailed reaches the caller here.
            Toast.makeText(context, context.getString(R.string.msg_sd_error),
                    Toast.LENGTH_SHORT).show();
            dissmisInstallDialog();
            Logger.i(TAG, "SD卡异常");

        }
    }

    /**
     * 安装文件
     */
    public void installFile(String filePath, OnInstallListener installListener) {
        // Installs a file already on the device with the caller's listener. It checks the header,
        // sets the action label, opens a dialog if no dialog object exists yet, and then hands
        // over to installFile(path, false), so the caller's file is kept.
        this.installListener = installListener;
        try {
            reqInstallApp = new ReqInstallApp(new File(filePath));
        } catch (IOException e) {
            e.printStackTrace();
            // an unreadable file has no package to check or send
            if (installListener != null) {
                installListener.onFailed();
            }
            return;
        }
        ReqInstallApp.AppInfo info = reqInstallApp.getAppInfo();
        // A mismatch shows its own alert; the call then stops without calling onFailed.
        if (!checkDiviceType(info)) {
            return;
        }
        // OS packages get the system-file label; any other package gets the install label plus
        // face or app (type 1 counts as a face), except in English where the plain install label
        // is used.
        if (info.getApp_id() == WatchConstant.APPID_OS) {
            action = context.getString(R.string.label_add_sys_file);
        } else {
            if (SecurityUtils.isENLanguage(context)) {
                action = context.getString(R.string.label_action_install);
            } else {
                action = context.getString(R.string.label_action_install)
                        + (info.getApp_type() == 1?context.getString(R.string.label_face):context.getString(R.string.label_app));
            }
        }

        if (installAppFragment == null) {
            showInstallDialog();
        }
        // The file is parsed a second time there; false keeps the file after the install.
        installFile(filePath, false);
    }

    /**
     * 安装文件
     */
    public void installFile(String filePath, boolean needDeleteFile) {
        Logger.d(TAG, "表盘或应用安装 开始安装。。。");
        // Stored before parsing, so that the catch block's deleteFile follows the caller's choice.
        this.needDeleteFile = needDeleteFile;
        try {
            reqInstallApp = new ReqInstallApp(new File(filePath));
            ReqInstallApp.AppInfo info = reqInstallApp.getAppInfo();
            // The header's type is remembered for updateDb.
            appType = info.getApp_type();
            Logger.e(TAG, "appType = " + appType);
            if (!checkDiviceType(info)) {
                return;
            }
            // Validity is checked after the device type, so a mismatched file gets the model
            // alert, and an invalid one falls into the catch below just like a read error.
            if (!reqInstallApp.getAppInfo().isFileValid()) {
                throw new IOException("文件无效\n" + "error=1");
            }

            // This method is also reached from the download completion callback, so the transfer
            // is started through runOnUiThread because insatllApp touches the dialog.
            context.runOnUiThread(insatllApp);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.d(TAG, "下载exception =" + e.toString());
            toastMsg(action + e.toString());
            // Relies on a dialog created earlier by showInstallDialog.
            installAppFragment.dismiss();
            if (installListener != null) {
                installListener.onFailed();
            }
            // The failed file is removed when allowed, and the request and path are reset, so
            // nothing stale reaches a later install.
            deleteFile(filePath);
            clearInstallCache();
        }
    }

    /**
     * 下载OS文件
     */
    public void downloadOs(RstCheckUpgrade rstCheckUpgrade,
                           OnInstallListener installListener) {
        // OS upgrades skip both the busy check and the Bluetooth checks. appId becomes os so the
        // file is os.MAI in osFolder, and the upgrade version stands until insatllApp reads the
        // header's version.
        this.appId = APPID_OS;
        this.appVersion = rstCheckUpgrade.getVersion();// 代表os的版本号
        action = context.getString(R.string.label_update_os);
        this.installListener = installListener;
        showInstallDialog();
        download(rstCheckUpgrade.getFile(), false);
    }

    /**
     * 显示安装对话框
     */
    private void showInstallDialog() {
        // Each call builds a new dialog. The explicit flag set below and the dismiss listener keep
        // the busy flag in step with the dialog: it is set while the dialog is shown and cleared
        // on any dismissal, including a user cancel before insatllApp makes the dialog
        // non-cancelable.
        installAppFragment = new InstallAppDialog(context, action, false);
        installAppFragment.getDialog().show();
        installAppFragment
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SharedPrefHelper.changeInstallAppModle(false);

                    }
                });
        SharedPrefHelper.changeInstallAppModle(true);
    }

    /**
     * 取消安装进度框并置为空
     */
    private void dissmisInstallDialog() {
        // The flag is cleared even when no dialog exists. Clearing installListener here means
        // later failure paths in the same flow skip the callback. The install is over, so is its
        // watchdog: left pending, it would clear the flag of a newer install 30 s later.
        SharedPrefHelper.changeInstallAppModle(false);
        mHandler.removeCallbacks(timeoutRunnable);
        if (installAppFragment != null) {
            installAppFragment.dismiss();
            // The listener is dropped only when a dialog object exists.
            installListener = null;
        }

    }

    /**
     * 注册系统下载广播
     */
    private void registDownloadReciever() {
        // Listens for the system DownloadManager's completion broadcast; downLoadReciever
        // unregisters itself after the matching download.
        IntentFilter intentFilter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(downLoadReciever, intentFilter);
        Logger.d(TAG, "系统下载广播监听");
    }

    /**
     * 注销广播
     */
    private void unRegistDownloadReciever() {
        // Must follow a register call, because Android throws IllegalArgumentException when a
        // receiver that is not registered is unregistered.
        context.unregisterReceiver(downLoadReciever);
        Logger.d(TAG, "系统下载广播注销");
    }

    /**
     * 下载广播监听
     */
    private BroadcastReceiver downLoadReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i(TAG, "下载App成功");
            // The extra reads -1 when absent; only the broadcast whose id equals refrence is
            // handled, and other downloads pass through untouched.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == refrence) {
                unRegistDownloadReciever();
                Logger.d(TAG, "OS文件下载完成");

                // The receiver path reads from the app-specific downloads directory, not from
                // appsFolder or osFolder.
                appFilePath = context
                        .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        .getAbsolutePath() + "/" + appId + ".MAI";
                Logger.i(TAG, "appFilePath:=" + appFilePath);
                try {
                    // Same validity check as installFile, but without the device-type check.
                    reqInstallApp = new ReqInstallApp(new File(appFilePath));
                    if (reqInstallApp.getAppInfo().isFileValid()) {
                        DownLoadManager.this.context.runOnUiThread(insatllApp);
                    } else {
                        throw new IOException("文件无效\n" + "error=1");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    toastMsg(action + e.toString());
                    // Relies on a dialog already shown by an earlier showInstallDialog.
                    installAppFragment.dismiss();
                    if (installListener != null) {
                        installListener.onFailed();
                    }
                    deleteFile(appFilePath);
                    clearInstallCache();
                }
            }
        }
    };
    /**
     * Milliseconds without a progress change before the dialog is closed: 30 * 1000 = 30 s.
     */
    int TIMEOUT = 30 * 1000;
    /**
     * Last progress value reported by the watch, compared in onProgressUpdate to decide whether
     * pending timeouts are cleared.
     */
    float currentProcess;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread whichever thread posted it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Closes the dialog and clears the busy flag after a stalled transfer; the listener is
            // dropped without onFailed on this path.
            dissmisInstallDialog();
        }
    };

    /**
     * 安装app
     */
    protected Runnable insatllApp = new Runnable() {

        // Runs on the UI thread with reqInstallApp already parsed and a dialog showing. It resets
        // the bar, blocks cancelling so the busy flag stays set during the transfer, copies id,
        // version and name from the header, registers the response handler, and then hands the
        // request to BleHelper.
        @Override
        public void run() {
            Logger.i(TAG, "表盘或应用安装 insatllApp。。。");
            installAppFragment.setProgress(0);
            installAppFragment.getDialog().setCancelable(false);
            // The numeric header id replaces appId as text, which updateDb parses back to an int.
            appId = (reqInstallApp.getAppInfo().getApp_id() + "");
            appVersion = reqInstallApp.getAppInfo().getApp_version();
            appName = reqInstallApp.getAppInfo().getApp_name();
            Logger.i(TAG, "appId=" + appId + ";appVersion=" + appVersion + " appName " + appName);
            reqInstallApp
                    .setResponse(new IResponse<RspStatusEntity>() {
                        @Override
                        public void onException(int error) {
                            // Any transfer error, a dropped Bluetooth link included, ends the
                            // install; the disconnect case is only logged differently.
                            Logger.i(TAG, "表盘或应用安装进度：onException " + error + " thread="
                                    + Thread.currentThread());
                            try {
                                if (EventBleConnStateChange
                                        .isDisconnected(error)) {
                                    Logger.i(TAG, "蓝牙连接已断开");
                                }
                                final AlertDialogFragment alertDialogFragment = AlertDialogFragment
                                        .newInstance(
                                                context.getString(
                                                        R.string.label_conn_error,
                                                        action),
                                                context.getString(R.string.label_acition_error), "");
                                alertDialogFragment.setCancelBtnShow(false);
                                alertDialogFragment
                                        .setOnConfirmListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                alertDialogFragment.dismiss();

                                            }
                                        });
                                // commitAllowingStateLoss lets the alert be added even after the
                                // Activity saved its state, at the cost of losing it on restore.
                                context.getFragmentManager().beginTransaction()
                                        .add(alertDialogFragment, "exception")
                                        .commitAllowingStateLoss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs whether or not showing the error dialog threw, so the
                                // statistic, file cleanup and failure callback always happen. The
                                // dialog is dismissed last, as that clears installListener.
                                StatService.onEvent(context, "ble_installapp_exception", "eventLabel", 1);
                                deleteFile(appFilePath);
                                clearInstallCache();
                                if (installListener != null) {
                                    installListener.onFailed();
                                }
                                dissmisInstallDialog();
                            }
                        }

                        @Override
                        public void onProgressUpdate(final float progress) {
                            Logger.i(TAG, "表盘或应用安装进度：" + progress);
                            if (progress != currentProcess) {
                                mHandler.removeCallbacks(timeoutRunnable);
                            }
                            // Each update posts another timeout, while an unchanged value leaves
                            // earlier posts in place, so the earliest still fires 30 s after the
                            // value last changed. E.g. 0.4 at t=0 posts for t=30 s; 0.4 again at
                            // t=10 s adds t=40 s, but t=30 s still fires; 0.5 at t=20 s removes
                            // both and posts for t=50 s.
                            mHandler.postDelayed(timeoutRunnable, TIMEOUT);
                            currentProcess = progress;
                            // The bar is updated through runOnUiThread, as this callback's thread
                            // is not assumed to be the UI thread.
                            context.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    installAppFragment.setProgress(progress);
                                }
                            });
                            super.onProgressUpdate(progress);
                        }

                        @Override
                        public void onResponse(RspStatusEntity response) {
                            // 0 means success and 12 gets a reboot offer; any other value is shown
                            // with WosECode's hint text for that status.
                            byte status = response.getStatus();
                            Logger.i(TAG, "表盘或应用安装结果 status：" + status);

                            if (status == 0) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //如果是os
                                        if (reqInstallApp != null && reqInstallApp.getAppInfo() != null) {
                                            if (reqInstallApp.getAppInfo().getApp_id() == WatchConstant.APPID_OS) {
                                                Toast.makeText(
                                                        context,
                                                        context.getString(R.string.toast_send_updating),
                                                        Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(
                                                        context,
                                                        context.getString(R.string.toast_send_instilling),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        // Fills the bar for the success case; the common cleanup
                                        // below closes the dialog.
                                        installAppFragment.setProgress(100);

                                    }
                                });
                                // The caller hears of success with the header's version before the
                                // database is written. Statistics and the server sync follow only
                                // when updateDb returns true, which rules out OS installs and
                                // non-numeric ids.
                                if (installListener != null) {
                                    installListener.onSuccess(appVersion);
                                }
                                if (updateDb()) {
                                    StatService.onEvent(context, "ble_installapp_success", "eventLabel", 1);

                                    syncTOWeb(appId);
                                }
                            } else if (status == 12) {
                                // The caller is told before the dismissal clears its listener; the
                                // reboot dialog then lets the user send a system command to the
                                // watch.
                                if (installListener != null) {
                                    installListener.onFailed();
                                }
                                dissmisInstallDialog();

                                final WatchRebootDialogFragment fragment = new WatchRebootDialogFragment();
                                fragment.setSubText(context.getString(R.string.label_continue));
                                fragment.setOnSubmitLinener(new WatchRebootDialogFragment.OnSubmitLinener() {

                                    @Override
                                    public void onSubmit(boolean isSubmit) {
                                        if (isSubmit) {

                                            Toast.makeText(
                                                    context,
                                                    context.getString(R.string.toast_reset_instill),
                                                    Toast.LENGTH_LONG).show();

                                            // Sends the system control command; both its reply and
                                            // its error are only logged.
                                            BleHelper.getInstance().sysCmdControl(
                                                    new IResponse<RspStatusEntity>() {

                                                        @Override
                                                        public void onResponse(
                                                                RspStatusEntity response) {
                                                            Logger.d(TAG, "response.getStatus():" + response.getStatus());
                                                        }

                                                        @Override
                                                        public void onException(int error) {
                                                            Logger.d(TAG, "error:" + error);
                                                        }
                                                    });
                                        }
                                    }
                                });
                                context.getFragmentManager().beginTransaction().add(fragment, "failed12").commitAllowingStateLoss();

                            } else {
                                // Same order as status 12: callback, dismissal, then an alert
                                // whose message depends on the status, followed by a failure
                                // statistic.
                                if (installListener != null) {
                                    installListener.onFailed();
                                }
                                dissmisInstallDialog();

                                final AlertDialogFragment alertDialogFragment = AlertDialogFragment
                                        .newInstance(
                                                WosECode.getHintTitle(context),
                                                WosECode.getHintMsg(
                                                        context,
                                                        status), "");
                                alertDialogFragment.setCancelBtnShow(false);
                                alertDialogFragment
                                        .setOnConfirmListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                alertDialogFragment.dismiss();

                                            }

                                        });


                                context.getFragmentManager().beginTransaction()
                                        .add(alertDialogFragment, "failed")
                                        .commitAllowingStateLoss();
                                StatService.onEvent(context, "ble_installapp_failed", "eventLabel", 1);


                            }
                            // The failure branches have already dismissed; this repeat covers the
                            // success path, and any exception from it is swallowed so that the
                            // file cleanup still runs.
                            try {
                                dissmisInstallDialog();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The file is deleted only when needDeleteFile is true. Downloaded
                            // files are removed, while local installs through installLocalApp or
                            // installFile(path, listener) keep the user's file.
                            deleteFile(appFilePath);
                            clearInstallCache();
                        }
                    });
            BleHelper.getInstance().installApp(reqInstallApp);
        }
    };

    /**
     * Drops the parsed request and the path after each install ends, so the next flow always
     * starts from a fresh parse.
     */
    private void clearInstallCache() {
        reqInstallApp = null;
        appFilePath = "";
    }

    /**
     * 本地安装表盘
     */
    public void installApp(final String appFilePath,
                           final OnInstallListener installListeners) {
        // Offline install of a file the user supplied. It connects first when needed and continues
        // to installLocalApp only once the link is up; there is no busy check and no
        // Bluetooth-enabled check here.
        Logger.d(TAG, "-------------离线安装表盘-------------------");
        Logger.d(TAG, "appFilePath = " + appFilePath);
        if (!EventBleConnStateChange.isRealyConnected(BleHelper.getInstance()
                .getBleConnState())) {
            BleHelper.getInstance().connect(SharedPrefHelper.getDId(), true);
            final ConnDialogFragment fragment = ConnDialogFragment
                    .newInstance(action);
            fragment.setCheckListener(new ConnDialogFragment.OnCheckListener() {

                @Override
                public boolean onCheck() {
                    if (EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState())) {
                        installLocalApp(appFilePath, installListeners);
                        return true;
                    }
                    return false;
                }
            });
            fragment.show(context.getFragmentManager(), "conn");
        } else {
            installLocalApp(appFilePath, installListeners);
        }
    }

    private void installLocalApp(String path,
                                 OnInstallListener listener) {
        // In this flow deleteFile returns early, so the user's file stays on the device whatever
        // the outcome.
        needDeleteFile = false;
        appFilePath = path;
        Logger.d(TAG, "开始安装 installLocalApp");

        try {
            reqInstallApp = new ReqInstallApp(new File(path));
            // Validity comes before the device type here, the reverse of installFile, so a corrupt
            // file reaches the catch before any model alert.
            if (!reqInstallApp.getAppInfo().isFileValid()) {
                throw new IOException("文件无效");
            }
            Logger.d(TAG, "琥珀区信息" + reqInstallApp.getAppInfo());
            ReqInstallApp.AppInfo info = reqInstallApp.getAppInfo();
            if (!checkDiviceType(info)) {
                return;
            }

            if (info.getApp_id() == WatchConstant.APPID_OS) {
                action = context.getString(R.string.label_add_sys_file);
            } else {
                if (SecurityUtils.isENLanguage(context)) {
                    action = context.getString(R.string.label_action_install);
                } else {
                    action = context.getString(R.string.label_action_install)
                            + (info.getApp_type() == 1?context.getString(R.string.label_face):context.getString(R.string.label_app));
                }
            }
            Logger.d(TAG, "action" + action);
            // The listener is stored only after the checks pass, which is why the catch below
            // calls the parameter directly.
            installListener = listener;
            // The dialog opens only after the checks, so a model mismatch leaves no dialog and no
            // busy flag.
            showInstallDialog();
            context.runOnUiThread(insatllApp);

        } catch (IOException e) {
            e.printStackTrace();
            // a damaged header leaves the action unknown: it is an install
            toastMsg((action != null ? action : context.getString(R.string.label_action_install))
                    + context.getString(R.string.label_file_error));

            // No dialog exists yet when parsing fails on a first install.
            if (installAppFragment != null) {
                installAppFragment.dismiss();
            }
            if (listener != null) {
                listener.onFailed();
            }
            clearInstallCache();
        }
    }

    /**
     * 根据app类型判断蓝牙OS与手表硬件版是否匹配，普通手表不能安装编辑版APP，编辑版手表只能安装编辑版APP
     *
     * @param info 要安装的app信息
     * @return 是否匹配
     */
    private boolean checkDiviceType(ReqInstallApp.AppInfo info) {


        // OS and bootloader images compare the header's device type with the watch's stored type.
        // The header is read through reqInstallApp, which every caller has just set from the same
        // file as info.
        if (info.getApp_id() == WatchConstant.APPID_OS || info.getApp_id() == WatchConstant.APPID_BOOTLOADER) { //是升级os 或者 btld
            String string = "";
            if (info.getApp_id() == WatchConstant.APPID_OS) {
                string = context
                        .getString(R.string.label_os);
            } else {
                string = context.getString(R.string.label_sys_assist);
            }
            Logger.i(TAG, "OS或BTLD升级 APPID=" + info.getApp_id() + ",需要检查devicetype,APP_deviceType=" + reqInstallApp.getAppInfo().getDevice_type() + ",手表devicetype=" + SharedPrefHelper.getDeviceType());
            // Refused only when the types differ and at least one exceeds 100: app 101 against
            // watch 102 is refused, 5 against 7 passes, 101 against 101 passes.
            if (reqInstallApp.getAppInfo().getDevice_type() != SharedPrefHelper.getDeviceType() && (reqInstallApp.getAppInfo().getDevice_type() > 100 || SharedPrefHelper.getDeviceType() > 100)) {
                final AlertDialogFragment alertDialogFragment = AlertDialogFragment
                        .newInstance(
                                context
                                        .getString(R.string.label_install_fail),
                                context.getString(R.string.label_edition)
                                        + string + context
                                        .getString(R.string.msg_model_error),
                                "");
                alertDialogFragment.setCancelBtnShow(false);
                alertDialogFragment
                        .setOnConfirmListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                alertDialogFragment.dismiss();
                                // Confirming also closes the install dialog and deletes the file
                                // if needDeleteFile allows; the caller has already received false
                                // and returned.
                                if (installAppFragment != null) {
                                    installAppFragment.dismiss();
                                }
                                deleteFile(appFilePath);
                            }
                        });
                context.getFragmentManager().beginTransaction()
                        .add(alertDialogFragment, "mismatching")
                        .commitAllowingStateLoss();
                return false;
            } else {
                return true;
            }

        } else {
            //手表用APP
            int deviceType = SharedPrefHelper.getDeviceType();
            // For apps only the value 120 matters: a watch of type 120 accepts only apps of type
            // 120, and any other watch refuses them and accepts the rest. E.g. watch 120 with app
            // 5 is refused, watch 5 with app 120 is refused, watch 5 with app 7 passes.
            int deviceTypeApp = reqInstallApp.getAppInfo().getDevice_type();
            if (deviceType == 120) {
                if (deviceTypeApp == 120) {
                    // 编辑版手表只能安装编辑版APP。
                    // 版本匹配
                    return true;
                } else {
                    // 版本不匹配，无法安装。
                    final AlertDialogFragment alertDialogFragment = AlertDialogFragment
                            .newInstance(
                                    context
                                            .getString(R
                                                    .string.label_install_fail),
                                    context.getString(R.string.label_edition)
                                            + "APP"
                                            + context
                                            .getString(R.string.msg_model_error),
                                    "");
                    alertDialogFragment.setCancelBtnShow(false);
                    alertDialogFragment
                            .setOnConfirmListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    alertDialogFragment.dismiss();
                                    if (installAppFragment != null) {
                                        installAppFragment.dismiss();
                                    }
                                    deleteFile(appFilePath);

                                }
                            });
                    context.getFragmentManager().beginTransaction()
                            .add(alertDialogFragment, "mismatching")
                            .commitAllowingStateLoss();

                    return false;
                }

            } else {
                // 手表不是编辑版手表，只能判断appId是不是编辑版APP，如果是编辑版APP，不能安装
                if (deviceTypeApp == 120) {
                    final AlertDialogFragment alertDialogFragment = AlertDialogFragment
                            .newInstance(
                                    context
                                            .getString(R.string.label_install_fail),
                                    context.getString(R.string.label_edition)
                                            + "APP"
                                            + context
                                            .getString(R.string.msg_model_error),
                                    "");
                    alertDialogFragment.setCancelBtnShow(false);
                    alertDialogFragment
                            .setOnConfirmListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    alertDialogFragment.dismiss();
                                    if (installAppFragment != null) {
                                        installAppFragment.dismiss();
                                    }
                                    deleteFile(appFilePath);

                                }
                            });
                    context.getFragmentManager().beginTransaction()
                            .add(alertDialogFragment, "mismatching")
                            .commitAllowingStateLoss();

                    return false;
                } else {
                    return true;
                }
            }

        }
    }

    private void deleteFile(String filePath) {
        // With needDeleteFile false, both the system download entry and the file are kept.
        if (!needDeleteFile) {
            return;
        }
        Logger.i(TAG, "deleteFile: path" + filePath);
        // Removes the system DownloadManager entry with id refrence before deleting the file
        // itself.
        downloadManager.remove(refrence);
        File file = new File(filePath);
        // A missing file is skipped, and the delete result is only logged.
        if (file.exists()) {
            Logger.d(TAG, "删除 " + filePath);
            Logger.d(TAG, file.delete() + "");
        }

    }

    /**
     * 同步服务器安装的APP
     *
     * @param appId 安装的app的id
     */
    private void syncTOWeb(String appId) {
        // Offline syncs are skipped without a retry here.
        if (!NetUtils.isConnected()) {
            return;
        }

        Logger.d(TAG, "syncTOWeb " + appId);
        // Tells the server that the app is now installed; both outcomes are only logged, and the
        // local install counts as done either way.
        FromHttp.getInstance().addApp(appId,
                new FromResponse<RspBaseEntity<RstAddOrDropApp>>() {

                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Logger.d(TAG, "onErrorResponse " + e.toString());

                    }

                    @Override
                    public void onResponse(RspBaseEntity<RstAddOrDropApp> response) {
                        Logger.d(TAG, "onResponse " + response.toString());

                    }
                });

    }

    /**
     * Callback for one install. onSuccess receives the installed version when the watch answers
     * status 0; onFailed covers the failure paths that still hold a listener, which excludes those
     * that dismiss the dialog first, such as the timeout.
     */
    public interface OnInstallListener {
        void onSuccess(int version);

        void onFailed();
    }

    /**
     * 更新本地数据库表
     *
     * @return 是否已更新，os或appId无效时为false
     */
    private boolean updateDb() {
        Logger.i(TAG, "updateDb 更新本地蓝牙数据库 " + isSelfWatch);
        try {
            // By now appId holds the header's numeric id as text; a non-numeric value such as the
            // os default lands in the catch and returns false.
            int appidint = Integer.parseInt(appId);
            Logger.d(TAG, "appidint " + appidint);
            // OS installs are not stored, so the success path skips statistics and the server sync
            // for them.
            if (appidint == WatchConstant.APPID_OS) {
                return false;
            }
            // The bootloader version is saved, and then the app table is updated as for any other
            // id.
            if (appidint == WatchConstant.APPID_BOOTLOADER) {
                // 更新bootloader版本
                Logger.i(TAG, "bootloader本地版本：" + appVersion);
                SharedPrefHelper.saveBootloaderVersion(appVersion);

            }
            WatchAppInfoDao watchAppInfoDao = WatchAppInfoDao.getInstance();
            WatchAppInfo watchAppInfo = watchAppInfoDao
                    .getInfoByAppId(appidint);

            // A new id inserts a record with version and type; an existing one only gets its
            // version changed, so its stored type stays as first written.
            if (watchAppInfo == null) {
                watchAppInfo = new WatchAppInfo(appidint, appVersion, appType);
                // 写入本地数据库
                watchAppInfoDao.insert(watchAppInfo);
            } else {
                watchAppInfo.setAppversion(appVersion);
                watchAppInfoDao.update(watchAppInfo);
            }
            if (isSelfWatch) {
                // 如果是自己的表，则写入用户表，如果是其他用户的，只写入本地
                RstUserAppInfoDao rstUserAppInfoDao = RstUserAppInfoDao
                        .getInstance();
                RstUserAppInfo userAppInfo = new RstUserAppInfo(appidint, appType, appVersion, appName);
                // A positive insert result is only logged; a failed insert still lets updateDb
                // return true.
                boolean flag = rstUserAppInfoDao.insert(userAppInfo) > 0;
                Logger.d(TAG, "从DownloadMananger里面 insert=" + flag + " " + userAppInfo.toString());
                Logger.d(TAG, "afterinsert updataFragment " + rstUserAppInfoDao.getAll());

            }
            return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void toastMsg(final int resId) {
        // Posts to the UI thread so it can be called from network and Bluetooth callbacks;
        // runOnUiThread runs at once when already on that thread.
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void toastMsg(final String msg) {
        // Same as the resource overload, for text built at run time such as server messages or
        // exception text.
        context.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }
}
