/*
 * Splash screen that runs setup before the next screen opens. It quits when the device has no BLE
 * support. Otherwise it starts the push service if it is not yet bound, then points the in-app
 * message manager at either the main screen or the login entry screen, depending on the saved
 * login state.
 */
package com.valdatec.watch.app.activity;

import android.widget.Toast;

import com.api.nble.helper.BleHelper;
import com.baidu.android.pushservice.PushManager;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.push.PushUtils;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.umeng.message.inapp.InAppMessageManager;
import com.umeng.message.inapp.UmengSplashMessageActivity;

public class FirstActivity extends UmengSplashMessageActivity {
  private static final String TAG = "FirstActivity";
  public static final int REQUEST_CODE_PERMISSON = 1;

  @Override public boolean onCustomPretreatment() {
    // Without BLE the splash ends here: true tells the splash not to open the next screen.
    if (!BleHelper.checkSystemBleSupport(this)) {
      Toast.makeText(this, getString(R.string.toast_error_ble4), Toast.LENGTH_SHORT).show();
      finish();
      return true;
    }

    // 启动百度推送服务
    Logger.i(TAG, "开启百度推送服务");

    // Checking the binding first keeps the push service from being started again on every launch.
    if (!PushUtils.hasBind(this)) {
      Logger.i(TAG, "百度推送服务未绑定");
      PushManager.startWork(getApplicationContext(),
          0,
          PushUtils.getMetaValue(this, "api_key"));
    }
    // Push: 以上代码用于设置后台Push服务工作方式。
    Logger.i(TAG, "百度推送服务开启完成");

    final InAppMessageManager instance = InAppMessageManager.getInstance(this);
    instance.setInAppMsgDebugMode(false);
    if (SharedPrefHelper.getLoginState()) {
      Logger.i(TAG,"waitScreen 登陆成功");
    /* 已登录的情况下，设置首页Activity */
      instance.setMainActivityPath("com.valdatec.watch.app.activity.MainActivity");
    } else {
      Logger.i(TAG,"waitScreen 没有登陆");
      instance.setMainActivityPath("com.valdatec.watch.app.wxapi.WXEntryActivity");
      // The custom transition is applied only on the logged-out branch.
      overridePendingTransition(R.anim.anim_dialog_enter, R.anim.animate_old_aphla_out);
    }
    // The return value comes from the parent class, which then handles the rest of the splash.
    return super.onCustomPretreatment();
  }
}
