/*
 * Shows a full-width, bottom-anchored dialog with two buttons. Each button sends a fixed test
 * notification to the watch through BleHelper.sendSysNotify: an SMS or an incoming call. The reply
 * comes back through an IResponse callback. Status 0 counts as success and any other status as
 * failure, while an exception makes restartSysBle ask LocalBleService to restart system Bluetooth.
 * Every outcome is reported through toastMsg, which switches to the UI thread and drops the
 * message once the fragment has left its activity.
 */
package com.valdatec.watch.app.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.api.nble.helper.BleHelper;
import com.api.nble.ptow.ReqPhoneNotify;
import com.api.nble.ptow.notify.GpsData;
import com.api.nble.ptow.notify.PhoneData;
import com.api.nble.ptow.notify.SmsData;
import com.api.nble.service.IResponse;
import com.api.nble.service.LocalBleService;
import com.api.nble.wtop.RspStatusEntity;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.utils.GpsUtil;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.app.utils.WatchConstant;

/**
 * 测试与手表连接（短信、来电通知）的dialog
 */
public class TestConnDialogFragment extends DialogFragment {
    private final static String TAG = "TestConnDialogFragment";
    static {
        // Runs once when the class is initialised. If the native library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("SleepJni");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无边框样式
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MDialog);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // requestFeature must run before the dialog's content is set. DialogFragment sets that
        // content only after onCreateView returns, so this call belongs here and not in onStart.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setWindowAnimations(R.style.mDialogAnim);

        View view = inflater.inflate(R.layout.l_test_conn_dialog_f, container, false);

        findView(view);
        return view;
    }

    private void findView(View view) {
        // 测试短信
        view.findViewById(R.id.btnTestMsg).setOnClickListener(onClickListener);
        // 测试电话
        view.findViewById(R.id.btnTestPhone).setOnClickListener(onClickListener);
    }

    /**
     * One listener serves both buttons, switching on the view id. The sender name and text come
     * from string resources through getActivity(), so a click must arrive while the fragment is
     * attached.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnTestMsg: {
                    SmsData data = new SmsData(System.currentTimeMillis());
                    data.setFrom_value(getActivity().getString(R.string.maibu_team));
                    data.setMsg_value(getActivity().getString(R.string.maibu_test_msg));

                    BleHelper.getInstance().sendSysNotify(data, new IResponse<RspStatusEntity>() {
                        @Override
                        public void onResponse(RspStatusEntity rspStatusEntity) {
                            // Status 0 means the watch accepted the notification; every other
                            // value gives the failure toast.
                            if (rspStatusEntity.getStatus() == 0) {
                                toastMsg(MaibuWatchApplication.getContext().getString(R.string.label_test_msg_success));
                            } else {
                                toastMsg(MaibuWatchApplication.getContext().getString(R.string.label_test_msg_fail));
                            }
                        }

                        @Override
                        public void onException(int i) {
                            // Bluetooth is asked to restart before the user is told; restartSysBle
                            // itself returns early when the fragment is detached.
                            restartSysBle();
                            toastMsg(MaibuWatchApplication.getContext().getString(R.string.label_test_msg_abnormal));
                        }
                    });
                }
                break;
                case R.id.btnTestPhone: {
                    PhoneData data = new PhoneData((byte) 0x00);
                    data.setName_value(getActivity().getString(R.string.maibu_team));
                    data.setPhone_value(getActivity().getString(R.string.test_msg_phone_num));

                    BleHelper.getInstance().sendSysNotify(data, new IResponse<RspStatusEntity>() {
                        @Override
                        public void onResponse(RspStatusEntity rspStatusEntity) {
                            if (rspStatusEntity.getStatus() == 0) {
                                // Only a successful call test records the tested state through
                                // SharedPrefHelper; failures and exceptions leave the stored flag
                                // as it was.
                                SharedPrefHelper.setTestPhoneState(true);
                                toastMsg(MaibuWatchApplication.getContext().getString(R.string.label_test_phone_success));
                            } else {
                                toastMsg(MaibuWatchApplication.getContext().getString(R.string.label_test_phone_fail));
                            }
                        }

                        @Override
                        public void onException(int i) {
                            restartSysBle();
                            toastMsg(MaibuWatchApplication.getContext().getString(R.string.label_test_phone_abnormal));
                        }
                    });
                }
                break;
            }
        }
    };

    /**
     * Asks the location client for fixes on the main looper, converts each fix and sends it to the
     * watch as a GpsData notification wrapped in ReqPhoneNotify. The scan span requests a fix
     * every 1000 ms, but the listener stops the client inside its first callback, so one fix is
     * sent.
     */
    private void testGetGps() {


        Logger.i(TAG, "--testGetGps=获取GPS定位信息");
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final LocationClient mLocationClient = new LocationClient(getActivity());
                LocationClientOption option = new LocationClientOption();
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
                option.setCoorType("gcj02");//可选，默认gcj02，设置返回的定位结果坐标系，
                int span = 1000;
                option.setScanSpan(span);//可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
                option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
                option.setOpenGps(true);//可选，默认false,设置是否使用gps
                mLocationClient.setLocOption(option);
                mLocationClient.registerLocationListener(new BDAbstractLocationListener() {
                    @Override
                    public void onReceiveLocation(final BDLocation bdLocation) {
                        Logger.i(TAG, "onReceiveLocation" + bdLocation.getLatitude() + "   " + bdLocation.getLongitude() + " Altitude=" + (int) bdLocation.getAltitude() + " getRadius=" + bdLocation.getRadius() );
                        //这边解密方法转换坐标
                        float[] result = GpsUtil.gcj02Decrypt(bdLocation.getLatitude(), bdLocation.getLongitude());
                        Logger.i(TAG, "onReceiveLocation===" + result[0] + "   " + result[1] );
                        // The two converted values go into GpsData as strings in reverse array
                        // order, result[1] first and result[0] second.
                        GpsData data = new GpsData(result[1] + "", result[0] + "");
                        data.setAltitude(1212);

                        // The float radius is cast to short, which drops the fraction: 35.7
                        // becomes 35.
                        data.setH_accuracy((short) bdLocation.getRadius());
                        data.setV_accuracy((short) 0);
                        // Replies to this request are only logged. Nothing is retried or shown to
                        // the user.
                        ReqPhoneNotify rpn = new ReqPhoneNotify(data, WatchConstant.APPID_OS,new IResponse<RspStatusEntity>() {
                            @Override
                            public void onResponse(RspStatusEntity rspStatusEntity) {
                                Logger.i("TAG", "手机通知响应 status=" + rspStatusEntity.getStatus());
                            }

                            @Override
                            public void onException(int i) {
                                Logger.i("TAG", "手机通知响应 error=" + i);
                            }
                        });
                        BleHelper.getInstance().post(rpn);

                        // The toast is posted back through the same main-looper handler and is
                        // skipped if the fragment has been detached by the time it runs.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "Latitude=" + bdLocation.getLatitude() + " Longitude=" + bdLocation.getLongitude() + " Altitude=" + (int) bdLocation.getAltitude() + " H_accuracy=" + bdLocation.getRadius() + " V_accuracy=0", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        mLocationClient.stop();
                    }
                });
                mLocationClient.start();
            }
        });


    }

    //测试短信内容转载unicode 字符
    public String unicode2String(String str) {
        // Splits on a literal backslash followed by u, then parses each piece after the first as
        // one hexadecimal code unit; any text before the first escape is dropped. For two escapes
        // with the digits 0041 and 0042, the split gives an empty first piece, "0041" and "0042",
        // and the result is "AB". Input with no escape yields an empty string, and a piece holding
        // non-hex characters makes Integer.parseInt throw NumberFormatException.
        StringBuffer string = new StringBuffer();
        String[] hex = str.split("\\\\u");
        for (int i = 1; i < hex.length; i++) {
            // 转换出每一个代码点
            int data = Integer.parseInt(hex[i], 16);
            // 追加成string
            string.append((char) data);
        }
        return string.toString();
    }

    /**
     * Sends LocalBleService a start intent with action action_restart_sysble; what happens next is
     * up to the service. Both the intent and startService need an activity, so nothing is done
     * when the fragment is detached.
     */
    private void restartSysBle() {

        if (getActivity() == null) {
            return;
        }

        // 让蓝牙服务重启系统蓝牙
        Intent it = new Intent(getActivity(), LocalBleService.class);
        it.setAction("action_restart_sysble");
        getActivity().startService(it);
    }

    @Override
    public void onStart() {
        // 屏幕的宽度
        getDialog().getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels;
        // dialog 显示在屏幕底部
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        // super.onStart() is what shows the dialog. The width, set in place on the attributes
        // object, and the bottom gravity therefore have to be applied before this call.
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void toastMsg(String msg) {
        // The activity is captured once, so the posted runnable never calls getActivity() again,
        // and a detached fragment simply drops the message. runOnUiThread lets the BLE response
        // callbacks call this from any thread.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
