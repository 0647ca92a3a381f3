/*
 * Shows a camera preview with a moving scan line and accepts a decoded QR text, keeping the part
 * after the last '?' as the watch name. A name that starts with "MW" is checked with the server,
 * and then a Bluetooth scan looks for a device with that name. When the device is found, the
 * activity connects to it by MAC address, syncs the time, binds the device on the server and then
 * binds it on the watch. The steps share curName, curMacAddres, mRetryCount, isWaiting and
 * bindIsTimeOut, and each step is retried once before an error dialog is shown that finishes the
 * activity. onCreate drops any current BLE connection and changes the connection mode; onDestroy
 * reverses both and reconnects to the stored device id.
 */
package com.tallalix.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.helper.BleHelper;
import com.api.nble.helper.IBleConnListener;
import com.api.nble.ptow.ReqBindDevice;
import com.api.nble.service.IResponse;
import com.api.nble.util.BleScanerHelper;
import com.api.nble.wtop.RspBindDevice;
import com.api.nble.wtop.RspSyncTime;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.activity.BaseActivity;
import com.valdatec.watch.app.activity.NeedOpenNotifyActivity;
import com.valdatec.watch.app.activity.NotifyResultActivity;
import com.valdatec.watch.app.activity.ShowErWeiMaActivity;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.network.FromResponse;
import com.valdatec.watch.app.network.NetCode;
import com.valdatec.watch.app.network.entity.RspBaseEntity;
import com.valdatec.watch.app.network.entity.RstBindDevice;
import com.valdatec.watch.app.utils.GpsUtil;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.NetUtils;
import com.valdatec.watch.app.utils.SecurityUtils;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.app.view.AlertDialogFragment;
import com.tallalix.zxing.camera.CameraManager;
import com.tallalix.zxing.utils.CaptureActivityHandler;
import com.tallalix.zxing.utils.InactivityTimer;
import com.google.zxing.Result;
import com.tbruyelle.rxpermissions.RxPermissions;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import rx.functions.Action1;

/**
 * 扫描手表二维码，校验后通过蓝牙查找、连接并绑定手表。
 */
public final class CaptureActivity extends BaseActivity implements
		SurfaceHolder.Callback, IBleConnListener {

	private static final String TAG = CaptureActivity.class.getSimpleName();

	/**
	 * Created again in every onResume, because onPause closes its driver; initCamera opens it.
	 */
	private CameraManager cameraManager;
	/**
	 * Built in initCamera once the camera is open, and set back to null in onPause and at the
	 * start of onResume, so it is null whenever the camera is closed.
	 */
	private CaptureActivityHandler handler;
	private InactivityTimer inactivityTimer;

	private SurfaceView scanPreview = null;
	private RelativeLayout scanContainer;
	private RelativeLayout scanCropView;
	private ImageView scanLine;

	/**
	 * Scan-box area in camera-resolution pixels; set by initCrop and returned by getCropRect, and
	 * null until the camera has been initialised once.
	 */
	private Rect mCropRect = null;
	/**
	 * Tells onResume whether the surface still exists, so the camera can start at once; otherwise
	 * it starts in surfaceCreated. Cleared in surfaceDestroyed.
	 */
	private boolean isHasSurface = false;
	/**
	 * True from an accepted "MW" code until dismissLoadingDialog, so initCamera does not restart
	 * the preview (and decoding) while the server or watch is still answering.
	 */
	private boolean isWaiting = false;

	/**
	 * Returns null before the camera is initialised and after onPause, so callers must allow for
	 * null.
	 */
	public Handler getHandler() {
		return handler;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	/**
	 * Moves the scan line down to 0.9 of its own height over 2000 ms, restarting forever;
	 * handleDecode cancels it and dismissLoadingDialog starts it again.
	 */
	private TranslateAnimation animation;

	// 扫描二维码
	private String curName = "";
	// 过滤出显示字段
	private final String FILTER_PREFIX = "\\?";

	/**
	 * Holds the most recent failure under the single key "ErrorCode"; each failure path overwrites
	 * the earlier value.
	 */
	Map<String, String> map = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the user lines up the code.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_capture);

		scanPreview = (SurfaceView) findViewById(R.id.capture_preview);
		scanContainer = (RelativeLayout) findViewById(R.id.capture_container);
		scanCropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
		scanLine = (ImageView) findViewById(R.id.capture_scan_line);

		findViewById(R.id.showErWeiMa).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getBaseContext(),
								ShowErWeiMaActivity.class));
					}
				});

		inactivityTimer = new InactivityTimer(this);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.9f);
		animation.setDuration(2000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		scanLine.startAnimation(animation);

		// 统一不回连
		BleHelper.getInstance().disConnect();
		// Must stay paired with onDestroy, which calls changeConnMode(false) and reconnects to the
		// stored device id.
		BleHelper.getInstance().changeConnMode(true);

		// Needed so that onEventMainThread receives EventBleConnStateChange; onDestroy unregisters
		// it.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraManager = new CameraManager(getApplication());
		// Forces initCamera to build a new decode handler for the new CameraManager.
		handler = null;

		if (isHasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(scanPreview.getHolder());
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			scanPreview.getHolder().addCallback(this);
		}

		inactivityTimer.onResume();
	}

	@Override
	protected void onPause() {
		// The decode handler is stopped and dropped before the camera driver is closed, so no
		// decode work still uses the camera when it shuts.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		inactivityTimer.onPause();
		cameraManager.closeDriver();
		// The callback is removed only when onResume added it, that is, when no surface existed.
		if (!isHasSurface) {
			scanPreview.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removes the connection listener that scanDevice registers once a device is found.
		BleHelper.getInstance().unRegisteBleConnStateChange(this);
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		BleHelper.getInstance().changeConnMode(false);
		// Passes the id saved by a successful watch bind; if no bind succeeded, this is whatever
		// id was stored before.
		BleHelper.getInstance().connect(SharedPrefHelper.getDId(), true);

		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A null holder is only logged here; initCamera then throws IllegalStateException for it.
		if (holder == null) {
			Logger.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// Guards against initialising twice when the surface is reported again while the flag is
		// still set.
		if (!isHasSurface) {
			isHasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isHasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * Freezes the screen (stops autofocus and the scan line) and starts the check for one decoded
	 * code. Every path ends either in dismissLoadingDialog, which resumes scanning, or in a dialog
	 * that finishes the activity.
	 */
	public void handleDecode(Result result, Bundle bundle) {
		inactivityTimer.onActivity();
		cameraManager.stopAutoFocus();
		Logger.e(TAG, "返回识别结果=" + result.getText());
		animation.cancel();
		curName = result.getText();
		// The pattern is a regex, so "\\?" splits on a literal '?'; the text after the last '?' is
		// kept. For "x?a=1?MW123" that is "MW123"; text with no '?' is kept whole. A trailing '?'
		// yields a split with no empty tail, so the part before it is used instead. Text of only
		// '?' splits into nothing and is kept as an empty name.
		String[] currStr = curName.split(FILTER_PREFIX);
		Logger.i(TAG, "length=" + currStr.length);
		curName = currStr.length > 0 ? currStr[currStr.length - 1] : "";
		Logger.i(TAG, "curName=" + curName);
		// Only names that start with "MW", in any letter case, go on to the check; "mw01" passes,
		// but "" and "AB01" show the invalid-code dialog.
		if (!TextUtils.isEmpty(curName)
				&& curName.toUpperCase().startsWith("MW")) {

			// isWaiting stops initCamera from restarting the preview if the activity is paused and
			// resumed while the request is still pending.
			showLoadingDialog();
			isWaiting = true;

			Logger.i(TAG, "==handleDecode=" + curName);
			Logger.i(TAG, "等待服务器验证");
			// 检测网络连接状态
			if (NetUtils.isConnected()) {
				logMsg("NetUtils.isConnected ");
				// A network error records a code, shows a toast and calls dismissLoadingDialog,
				// which restarts the preview so the user can scan again.
				FromHttp.getInstance().checkDeviceAvailable(curName,
						new FromResponse<RspBaseEntity<String>>() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Logger.i(TAG, "等待服务器验证 onErrorResponse="
										+ error.toString());
								map.put("ErrorCode", "Pop_Error_Code_1302");
								toastMsg(R.string.toast_error_net_1302);
								dismissLoadingDialog();
							}

							@Override
							public void onResponse(RspBaseEntity<String> response) {
								logMsg("checkDeviceAvailable-onResponse");
								if (response.getCode() == NetCode.NC_SUCCESS
										.getCode()) {
									Logger.i(TAG, "等待服务器验证 onResponse=设备存在");

									// 检测手机蓝牙是否打开
									if (BleHelper.getInstance().isBleEnable()) {
										// The counters are created or zeroed on each successful
										// check, so every accepted code gets a fresh single retry
										// for each stage.
										if (mRetryCount == null) {
											mRetryCount = new RetryCount();
										} else {
											mRetryCount.resetCount();
										}
										scanDevice(curName);
									} else {
										// Request code 1 comes back in onActivityResult: RESULT_OK
										// starts scanDevice(curName), and any other result shows a
										// toast and finishes.
										BleHelper
												.askUserOpenBle(
														CaptureActivity.this, 1);
									}
								} else {
									// A code other than success shows a dialog whose confirm
									// button finishes the activity.
									showErrorValidDialog(getString(R.string.dialog_error_qr_code));// 弹出错误提示框
									Logger.i(TAG,
											"等待服务器验证 onResponse=手表二维码无效");
								}

							}
						});
			} else {
				logMsg("无网络");
				map.put("ErrorCode", "Pop_Error_Code_1301");
				toastMsg(R.string.toast_error_net_1301);// 弹出错误提示框
				dismissLoadingDialog();
			}
		} else {
			logMsg(getString(R.string.dialog_scan_right_code));
			showErrorValidDialog(getString(R.string.dialog_scan_right_code));// 弹出错误提示框
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the Bluetooth-enable request from handleDecode. For GPS_REQUEST the result
		// code makes no difference: both branches check the location state again, continue to
		// checkPermission if location is on, and otherwise show a toast and finish.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				scanDevice(curName);
				break;
			case GpsUtil.REQUEST_CODE_GPS:
				logMsg("GpsUtil.REQUEST_CODE_GPS");
				if(GpsUtil.isLocationOpen(getApplicationContext())){
					logMsg("GpsUtil.REQUEST_CODE_GPS checkPermission");
					checkPermission();
				}else {
					logMsg("GpsUtil.REQUEST_CODE_GPS mContext checkPermission");
					Toast.makeText(mContext, R.string.com_not_open_gps, Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			}
		} else {
			logMsg("onActivityResult GpsUtil.RESULT_Failed");
			if (requestCode == 1) {
				toastMsg(R.string.toast_error_refuse_ble);
				finish();
			} else if (requestCode == GpsUtil.REQUEST_CODE_GPS) {
				if(GpsUtil.isLocationOpen(getApplicationContext())){
					logMsg("GpsUtil.REQUEST_CODE_GPS checkPermission");
					checkPermission();
				}else {
					logMsg("GpsUtil.REQUEST_CODE_GPS mContext checkPermission");
					Toast.makeText(mContext, R.string.com_not_open_gps, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}

	/**
	 * Set from every scan callback, found or not, and used by every reconnect in the connect, sync
	 * and bind retry paths.
	 */
	private String curMacAddres = "";

	/**
	 * 扫描设备
	 * 
	 * @param deviceName
	 */
	private void scanDevice(final String deviceName) {
		// Scans for the exact device name, passing 15000 as the scan limit. A miss starts one more
		// scan, so there are at most two scans per accepted code. Example: first miss, scanCount 0
		// < 1, so the count becomes 1 and the scan runs again; second miss, 1 < 1 is false, so the
		// permission and location checks follow.
		Logger.i(TAG, "scanDevice =" + deviceName);
		BleScanerHelper.getInstance().scanFor(deviceName, 15000,
				new BleScanerHelper.IScanerResult() {

					@Override
					public void onScanerBack(boolean isFound,
											 String macAddress) {
						curMacAddres = macAddress;
						if (isFound) {
							Logger.i(TAG, "scanDevice 找到设备了 " + deviceName);
							try {
								// Any exception from registering is only printed; the connect call
								// still goes ahead.
								BleHelper.getInstance()
										.registeBleConnStateChange(
												CaptureActivity.this);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							// 以地址方式连接
							BleHelper.getInstance().connectWithMacAddress(
									curMacAddres, false);
						} else {
							Logger.i(TAG, "scanDevice 未找到设备 " + deviceName);
							// mRetryCount can still be null here if the scan started through
							// onActivityResult or checkPermission after Bluetooth had been off, so
							// it is created on demand.
							retryCountNew();
							if (mRetryCount.needRetryScan()) {
								mRetryCount.scanCount++;
								scanDevice(deviceName);
								Logger.i(TAG, "scanDevice 再次扫描");
							} else {
								logMsg("检测GPS和位置权限");
								// Below API 23 this condition is false, so checkGps runs and, with
								// its own API check false, shows the same 1401 dialog.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
										&& ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
										&& GpsUtil.isLocationOpen(getApplicationContext())) {
									map.put("ErrorCode", "Pop_Error_Code_1401");
									showErrorScanDialog(getString(R.string.dialog_error_no_ble_1401));
									Logger.i(TAG,
											"scanDevice 没有找到手表的蓝牙信号，错误码1401");
								} else {
									checkGps();
								}
							}
						}
					}

				});

	}

	/**
	 * On API 23 and later with location off, shows a dialog that cannot be cancelled; its confirm
	 * button opens the system location settings under REQUEST_CODE_GPS, whose result
	 * onActivityResult handles. In every other case it shows the 1401 "device not found" dialog,
	 * which finishes the activity.
	 */
	private void checkGps() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !GpsUtil.isLocationOpen(getApplicationContext())) {
			final AlertDialogFragment alertDialogFragment = AlertDialogFragment
					.newInstance(getString(R.string.com_tips), getString(R.string.com_gps_tips),
							getString(R.string.label_confirm), getString(R.string.label_cancel));
			alertDialogFragment.setCancelable(false);
			alertDialogFragment.setOnConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logMsg("GpsUtil.onClick checkPermission");
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, GpsUtil.REQUEST_CODE_GPS);
					alertDialogFragment.dismiss();
				}
			});
			alertDialogFragment.show(getFragmentManager(), "gpsOpen");
		} else {
			showErrorScanDialog(getString(R.string.dialog_error_no_ble_1401));

			Logger.i(TAG,
					"scanDevice 没有找到手表的蓝牙信号，错误码1401");
		}
	}

	/**
	 * Asks for coarse location only if it is not already granted. A denial shows a toast and
	 * finishes; a grant, or a permission already held, scans again for curName with whatever retry
	 * count is left.
	 */
	private void checkPermission() {
		// 搜索蓝牙需要位置权限
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			RxPermissions.getInstance(mContext).request(Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(new Action1<Boolean>() {
				@Override
				public void call(Boolean granted) {
					if (!granted) {
						Logger.i(TAG, "没有写权限不能下载");
						Toast.makeText(mContext, R.string.com_not_have_location_permission, Toast.LENGTH_SHORT).show();
						finish();
					} else {
						// 已有位置权限，继续扫描
						scanDevice(curName);
					}
				}
			});

		}else {
			// 已有位置权限，继续扫描
			scanDevice(curName);

		}
	}

	/**
	 * One counter per stage: scan, connect, time sync and watch bind. Each needRetry method allows
	 * exactly one retry (count < 1), and callers raise the count before retrying, so each stage
	 * runs at most twice per accepted code.
	 */
	class RetryCount {
		// 4个环节， 扫描， 连接， 同步时间， 绑定
		int scanCount = 0;
		int bleConnectCount = 0;
		int syncTimeCount = 0;
		int bleBindCount = 0;

		void resetCount() {
			scanCount = 0;
			bleConnectCount = 0;
			syncTimeCount = 0;
			bleBindCount = 0;
		}

		boolean needRetryScan() {
			return scanCount < 1;
		}

		boolean needRetryBleConnect() {
			return bleConnectCount < 1;
		}

		boolean needRetrySyncTime() {
			return syncTimeCount < 1;
		}

		boolean needRetryBleBind() {
			return bleBindCount < 1;
		}

	}

	private RetryCount mRetryCount;

	// 设备超时时间
	private boolean bindIsTimeOut = false;

	/**
	 * Clears isWaiting, asks the decode handler to restart the preview after 100 ms (nothing is
	 * sent if the handler is null) and restarts the scan line, so the screen is ready for another
	 * code.
	 */
	@Override
	public void dismissLoadingDialog() {
		logMsg("dismissLoadingDialog");
		super.dismissLoadingDialog();
		isWaiting = false;
		restartPreviewAfterDelay(100);
		animation.start();
	}

	private AlertDialogFragment alertDialogFragment;

	/**
	 * Posts to the UI thread because callers run inside network and BLE callbacks. It drops the
	 * BLE connection before showing the dialog, and both buttons dismiss the loading state and
	 * finish. The dialog is kept in a field so that the confirm listener can dismiss it.
	 */
	private void showErrorScanDialog(final String error) {
		runOnUiThread((new Runnable() {
			public void run() {
				BleHelper.getInstance().disConnect();

				alertDialogFragment = AlertDialogFragment.newInstance(
						getString(R.string.dialog_error_pair_fail), error, "");
				alertDialogFragment.setCancelBtnShow(false);
				alertDialogFragment.setOnConfirmListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialogFragment.dismiss();
						dismissLoadingDialog();
						finish();
					}
				});
				alertDialogFragment.setOnCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissLoadingDialog();
						finish();
					}
				});
				if (!alertDialogFragment.isAdded())
					alertDialogFragment.show(getFragmentManager(), "dilog");
			}
		}));
	}

	/**
	 * Puts the number into the erweima_invalid string; confirming dismisses the loading state,
	 * then the dialog, then finishes.
	 */
	private void showErrorValidDialog(final int error) {
		runOnUiThread((new Runnable() {
			public void run() {
				final AlertDialogFragment alertDialogFragment = AlertDialogFragment
						.newInstance(getString(R.string.erweima_invalid, "" + error));
				alertDialogFragment.setCancelBtnShow(false);
				alertDialogFragment.setOnConfirmListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						dismissLoadingDialog();
						alertDialogFragment.dismiss();
						finish();
					}
				});
				if (!alertDialogFragment.isAdded())
					alertDialogFragment.show(getFragmentManager(), "dilog");
			}
		}));

	}

	/**
	 * Same as the int overload, but shows the given text unchanged.
	 */
	private void showErrorValidDialog(final String error) {
		runOnUiThread((new Runnable() {
			public void run() {
				final AlertDialogFragment alertDialogFragment = AlertDialogFragment
						.newInstance(error);
				alertDialogFragment.setCancelBtnShow(false);
				alertDialogFragment.setOnConfirmListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						dismissLoadingDialog();
						alertDialogFragment.dismiss();
						finish();
					}
				});
				if (!alertDialogFragment.isAdded())
					alertDialogFragment.show(getFragmentManager(), "dilog");
			}
		}));

	}

	@Override
	public void onEventMainThread(EventBleConnStateChange event) {
		Logger.d(TAG, "onEventMainThread: connState=" + event.getConnState());
		// A real connection starts the sync-and-bind chain. This also happens after each reconnect
		// that the sync and bind retries start, so those retries run the whole chain again.
		if (EventBleConnStateChange.isRealyConnected(event.getConnState())) {
			onBLeConnected();
		} else if (EventBleConnStateChange.isDisconnected(event.getConnState())) {
			Logger.d(TAG, "onEventMainThread: 连接断开了");
			retryCountNew();
			// One disconnect gets one reconnect by MAC; a second disconnect unregisters the
			// listener and shows the 1501 dialog.
			if (mRetryCount.needRetryBleConnect()) {
				mRetryCount.bleConnectCount++;
				BleHelper.getInstance().connectWithMacAddress(curMacAddres,
						false);
			} else {
				// 代表扫码之后 连接异常 代表看到了蓝牙名字 但是无法连接
				BleHelper.getInstance().unRegisteBleConnStateChange(this);
				map.put("ErrorCode", "Pop_Error_Code_1501");
				showErrorScanDialog(getString(R.string.dialog_error_no_ble_1501));
				Logger.d(TAG, "scanDevice 错误码1501");
			}

		}
	}

	// 连接成功后：同步时间，绑定到服务器，再绑定到手表
	private void onBLeConnected() {
		Logger.d(TAG, "==onBLeConnected==");
		// Status 0 continues to the server bind; any other status, or an exception, disconnects
		// and reconnects once. The next connected event then calls this method again.
		BleHelper.getInstance().syncTime(new IResponse<RspSyncTime>() {

			@Override
			public void onResponse(RspSyncTime rsp) {
				if (rsp.getStatus() == 0) {
					Logger.d(TAG, "syncTime success");

					// 写数据到服务器
					if (NetUtils.isConnected()) {
						Logger.d(TAG, "同步配对的手表信息到服务器");
						// Binds the scanned name on the server before anything is written to the
						// watch, so a server failure leaves the watch untouched.
						FromHttp.getInstance().bindDevice(curName,
								new FromResponse<RspBaseEntity<RstBindDevice>>() {

									@Override
									public void onErrorResponse(VolleyError error) {
										logMsg("服务器bindDevice-onErrorResponse");
										Logger.d(TAG,
												"服务器bindDevice-onErrorResponse="
														+ error);
										map.put("ErrorCode",
												"Pop_Error_Code_1702");
										// The toast plus dismissLoadingDialog leaves the user on
										// the scanner, not on a finishing dialog.
										toastMsg(R.string.toast_error_net_1702);
										dismissLoadingDialog();
									}

									@Override
									public void onResponse(
											RspBaseEntity<RstBindDevice> response) {
										if (response.getCode() == NetCode.NC_SUCCESS
												.getCode()) {
											logMsg("绑定设备到服务器成功");
											Logger.d(TAG,
													"服务器bindDevice-onResponse success");
											// 绑定服务器成功后 写入 绑定蓝牙
											Logger.d(TAG, "ble bindDevice");

											// 设定6秒超时
											final Runnable r = new Runnable() {

												@Override
												public void run() {
													bindIsTimeOut = true;

													BleHelper.getInstance()
															.disConnect();
													// 弹出超时窗口
													showErrorScanDialog(getString(R.string.dialog_bind_overtime));
													Logger.d(TAG,
															"ble bindDevice time out");
												}
											};
											// Posted on the decode handler, which is non-null only
											// while the activity is resumed; both watch callbacks
											// remove it before acting.
											handler.postDelayed(r, 6 * 1000);
											// The watch receives the stored user id and user name.
											BleHelper
													.getInstance()
													.bindDevice(
															new ReqBindDevice(
																	SharedPrefHelper
																			.getUId(),
																	SharedPrefHelper
																			.getUName(),
																	new IResponse<RspBindDevice>() {

																		@Override
																		public void onResponse(
																				RspBindDevice rsp) {
																			if (bindIsTimeOut) {
																				return;
																			}
																			// Removed before the status check so that neither
																			// the success path nor a retry can be cut short by
																			// the timeout.
																			handler.removeCallbacks(r);
																			if (rsp.getStatus() == 0) {
																				Logger.d(
																						TAG,
																						"ble bindDevice onResponse success");
																				// 启动流程到一定步骤的时候，必须记录缓存，以便下次启动的
																				SharedPrefHelper
																						.saveDId(curName);

																				SecurityUtils
																						.cleanLocalWatchData();

																				// 以后都是回连模式
																				BleHelper
																						.getInstance()
																						.changeConnMode(
																								false);
																				// 连接设备
																				BleHelper
																						.getInstance()
																						.connect(
																								curName,
																								true);
																				// 根据通知权限跳转
																				if (BleHelper
																						.isNotificationAccessable(getBaseContext())) {
																					startActivity(new Intent(
																							getBaseContext(),
																							NotifyResultActivity.class));
																					overridePendingTransition(
																							R.anim.anim_dialog_enter,
																							R.anim.animate_old_aphla_out);
																				} else {
																					startActivity(new Intent(
																							getBaseContext(),
																							NeedOpenNotifyActivity.class));
																					overridePendingTransition(
																							R.anim.anim_dialog_enter,
																							R.anim.animate_old_aphla_out);
																				}
																			} else {
																				Logger.d(
																						TAG,
																						"ble bindDevice onResponse stauts="
																								+ rsp.getStatus());
																				// The retry disconnects and then reconnects by MAC;
																				// the connected event runs onBLeConnected again,
																				// repeating the time sync and server bind before a
																				// second watch bind.
																				retryCountNew();
																				if (mRetryCount
																						.needRetryBleBind()) {// 重启蓝牙
																					mRetryCount.bleBindCount++;
																					Logger.d(TAG,
																							"断开蓝牙并再次连接");
																					BleHelper
																							.getInstance()
																							.disConnect();
																					BleHelper
																							.getInstance()
																							.connectWithMacAddress(
																									curMacAddres,
																									false);
																				} else {
																					dismissLoadingDialog();
																					Logger.d(
																							TAG,
																							"错误码1805");
																					map.put("ErrorCode",
																							"Pop_Error_Code_1805");
																					showErrorScanDialog(getString(R.string.dialog_error_1805));
																				}
																			}
																		}

																		@Override
																		public void onException(
																				int errorCode) {
																			if (bindIsTimeOut) {
																				return;
																			}
																			handler.removeCallbacks(r);
																			Logger.d(
																					TAG,
																					"ble bindDevice onException="
																							+ errorCode);

																			retryCountNew();

																			if (mRetryCount
																					.needRetryBleBind()) {
																				mRetryCount.bleBindCount++;
																				Logger.d(TAG,
																						"断开蓝牙并再次连接");
																				BleHelper
																						.getInstance()
																						.disConnect();
																				BleHelper
																						.getInstance()
																						.connectWithMacAddress(
																								curMacAddres,
																								false);
																			} else {
																				dismissLoadingDialog();
																				String toastStr = "";
																				// Maps the BLE error code to a message: 1 → 1801, 2
																				// → 1802, 3 → 1803, and any other value → 1802.
																				switch (errorCode) {
																				case 1:
																					map.put("ErrorCode",
																							"Pop_Error_Code_1801");
																					toastStr = getString(R.string.dialog_error_1801);
																					break;
																				case 2:
																					map.put("ErrorCode",
																							"Pop_Error_Code_1802");
																					toastStr = getString(R.string.dialog_error_1802);
																					break;
																				case 3:
																					map.put("ErrorCode",
																							"Pop_Error_Code_1803");
																					toastStr = getString(R.string.dialog_error_1803);
																					break;
																				default:
																					map.put("ErrorCode",
																							"Pop_Error_Code_1802");
																					toastStr = getString(R.string.dialog_error_1802);
																					break;
																				}
																				Logger.d(TAG,
																						toastStr);
																				showErrorScanDialog(toastStr);
																			}

																		}
																	}));

										} else {
											// The server answered with a code other than success;
											// this ends with a dialog that finishes, not a toast.
											Logger.d(TAG,
													"服务器bindDevice 出错 错误码1703");
											dismissLoadingDialog();
											map.put("ErrorCode",
													"Pop_Error_Code_1703");
											showErrorScanDialog(getString(R.string.dialog_error_1703));
										}
									}
								});

					} else {
						// Without a network, the toast and dismissLoadingDialog return the user to
						// scanning while the BLE connection stays open.
						map.put("ErrorCode", "Pop_Error_Code_1701");
						toastMsg(R.string.toast_error_net_1701);
						dismissLoadingDialog();
					}
				} else {
					retryCountNew();
					if (mRetryCount.needRetrySyncTime()) {// 重启蓝牙
						mRetryCount.syncTimeCount++;
						Logger.d(TAG, "断开蓝牙并再次连接");
						BleHelper.getInstance().disConnect();
						BleHelper.getInstance().connectWithMacAddress(curMacAddres,
								false);
					} else {
						dismissLoadingDialog();
						map.put("ErrorCode", "Pop_Error_Code_1605");
						showErrorScanDialog(getString(R.string.dialog_error_1605));
					}
				}
			}

			@Override
			public void onException(int errorCode) {
				// 连不上
				Logger.d(TAG, "syncTime onException=" + errorCode);
				retryCountNew();
				if (mRetryCount.needRetrySyncTime()) {// 重启蓝牙
					Logger.d(TAG, "断开蓝牙并再次连接");
					mRetryCount.syncTimeCount++;
					BleHelper.getInstance().disConnect();
					BleHelper.getInstance().connectWithMacAddress(curMacAddres,
							false);
				} else {
					dismissLoadingDialog();
					String toastStr = "";
					// Same mapping as the bind error: 1 → 1601, 2 → 1602, 3 → 1603, and any other
					// value → 1602.
					switch (errorCode) {
					case 1:
						map.put("ErrorCode", "Pop_Error_Code_1601");
						toastStr = getString(R.string.dialog_error_1601);
						break;
					case 2:
						map.put("ErrorCode", "Pop_Error_Code_1602");
						toastStr = getString(R.string.dialog_error_1602);
						break;
					case 3:
						map.put("ErrorCode", "Pop_Error_Code_1603");
						toastStr = getString(R.string.dialog_error_1603);
						break;
					default:
						map.put("ErrorCode", "Pop_Error_Code_1602");
						toastStr = getString(R.string.dialog_error_1602);
					}
					Logger.d(TAG, toastStr);
					showErrorScanDialog(toastStr);
				}
			}
		});
	}

	/**
	 * Unlike showErrorScanDialog, confirming here keeps the activity open (dismiss, resume
	 * scanning, disconnect); only the cancel button finishes.
	 */
	private void showErrorConnDialog() {
		runOnUiThread((new Runnable() {

			@Override
			public void run() {

				map.put("ErrorCode", "Pop_Error_Code_1501");
				final AlertDialogFragment alertDialogFragment = AlertDialogFragment
						.newInstance(getString(R.string.dialog_error_pair_fail),
								getString(R.string.dialog_error_no_ble_1501), "");
				alertDialogFragment.setOnConfirmListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialogFragment.dismiss();
						dismissLoadingDialog();
						BleHelper.getInstance().disConnect();
					}
				});
				alertDialogFragment.setOnCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissLoadingDialog();
						finish();
					}
				});
				alertDialogFragment.show(getFragmentManager(),
						"dilog");
			}
		}));
	}

	/**
	 * 相机初始化
	 * 
	 * @param surfaceHolder
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		// Throws for a null holder; the IllegalStateException is raised before the try, so the
		// error dialog does not catch it.
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// A surface callback that arrives late after the camera has opened is ignored, so the
		// driver is not opened twice.
		if (cameraManager.isOpen()) {
			Logger.d(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);

			if (handler == null) {
				handler = new CaptureActivityHandler(this, cameraManager,
						CaptureActivityHandler.QRCODE_MODE);
			}
			// Runs after openDriver because it reads the camera resolution. A RuntimeException it
			// throws, such as division by a zero container size, reaches the catch below.
			initCrop();
			if (!isWaiting) {// 当没在等待的时候才初始化
				restartPreviewAfterDelay(10);
			}
		} catch (IOException ioe) {
			Logger.d(TAG, ioe.toString());
			// Any open or setup failure shows a dialog whose confirm and cancel both finish the
			// activity.
			displayFrameworkBugMessageAndExit();
		} catch (RuntimeException e) {
			Logger.d(TAG, "Unexpected error initializing camera" + e);
			displayFrameworkBugMessageAndExit();
		}
	}

	/**
	 * 提示摄像头初始化失败并退出
	 */
	private void displayFrameworkBugMessageAndExit() {
		Logger.d(TAG, "摄像头初始化失败");
		// camera error
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_error_camera));
		builder.setMessage(getString(R.string.msg_error_camera));
		builder.setPositiveButton(getString(R.string.label_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.show();
	}

	/**
	 * Sends restart_preview to the decode handler after the delay; with no handler (camera not
	 * initialised, or paused) the call does nothing.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
	}

	public Rect getCropRect() {
		return mCropRect;
	}

	/**
	 * 初始化截取区域
	 */
	private void initCrop() {
		// Axes are swapped: the resolution's y is used as the width and its x as the height, so
		// 1920x1080 gives width 1080 and height 1920.
		int width = cameraManager.getCameraResolution().y;
		int height = cameraManager.getCameraResolution().x;
		int[] location = new int[2];
		scanCropView.getLocationInWindow(location);

		int cropLeft = location[0];
		Logger.i(TAG, "initCrop: " + getResources().getDimension(R.dimen.h_action_bar));
		// Makes the window-relative top of the scan box relative to the space below the status bar
		// and the h_action_bar dimension.
		int cropTop = (int) (location[1]-getStatusBarHeight() - getResources()
				.getDimension(R.dimen.h_action_bar));

		int cropWidth = scanCropView.getWidth();
		int cropHeight = scanCropView.getHeight();

		// 获取布局中扫描框的位置信息
		int captureContainerWidth = scanContainer.getWidth();
		int captureContainerHeight = scanContainer.getHeight();

		// 计算最终截取的矩形的左上角顶点x坐标
		int x = cropLeft * width / captureContainerWidth;
		// 计算最终截取的矩形的左上角顶点y坐标
		int y = cropTop * height / captureContainerHeight;

		// 计算最终截取的矩形的宽度
		int cropW = cropWidth * width / captureContainerWidth;
		// 计算最终截取的矩形的高度
		int cropH = cropHeight * height / captureContainerHeight;

		mCropRect = new Rect(x, y, x + cropW, y + cropH);
	}

	/***
	 * 获取状态栏高度
	 * **/
	private int getStatusBarHeight() {
		// Reads the resource id from the status_bar_height field of the platform's internal dimen
		// class by reflection and turns it into pixels; any failure returns 0, so only the
		// action-bar height is then subtracted.
		int result = 0;

		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object o = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(o).toString());
			result = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Every finish in this class, including those from the error dialogs, gets this exit
	 * transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.animate_old_aphla_in,
				R.anim.anim_dialog_out);
	}

	/**
	 * Creates the counters only if they are missing and never resets them; resetting happens only
	 * after a successful server check in handleDecode.
	 */
	private void retryCountNew() {
		if (mRetryCount == null) {
			mRetryCount = new RetryCount();
		}
	}

}
