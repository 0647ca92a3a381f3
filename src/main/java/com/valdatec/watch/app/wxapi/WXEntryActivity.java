/*
 * Works as the screen for choosing how to log in and as the activity that receives WeChat SDK
 * callbacks, which onResp handles for both auth and share responses. On first launch a privacy
 * dialog must be accepted before the permission chain (location, storage, camera) runs and log4j
 * file logging is set up; later launches start the chain at once. QQ login goes through the
 * Tencent SDK, whose result reaches the listener kept in mBaseUiListener by way of
 * onActivityResult, and then moves on to LoginActivity. WeChat login sends an auth request;
 * FromHttp trades the returned code for a session, which is stored in SharedPrefHelper before
 * MainActivity opens.
 */
package com.valdatec.watch.app.wxapi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.api.nble.util.AlarmTaskUtils;
import com.baidu.mobstat.StatService;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.activity.BaseActivity;
import com.valdatec.watch.app.activity.MainActivity;
import com.valdatec.watch.app.activity.WebViewActivity;
import com.valdatec.watch.app.activity.login.LoginActivity;
import com.valdatec.watch.app.application.MaibuWatchApplication;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.network.FromResponse;
import com.valdatec.watch.app.network.NetCode;
import com.valdatec.watch.app.network.entity.RspBaseEntity;
import com.valdatec.watch.app.network.entity.RstLogin;
import com.valdatec.watch.app.qqhealth.BaseUiListener;
import com.valdatec.watch.app.qqhealth.QQHealthUtil;
import com.valdatec.watch.app.qqhealth.QQLoginBean;
import com.valdatec.watch.app.utils.AppInfoUtils;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.app.view.AlertDialogFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    /**
     * App id passed to WXAPIFactory.createWXAPI in onCreate; responses are routed back to this
     * activity through that api instance.
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Opened in WebViewActivity by the first clickable span of the first-launch privacy dialog.
     */
    public static final String URL_PRIVACY_POLICY = "http://app.example/privacy_policy.html";
    public static final String URL_USER_AGREEMENT = "http://app.example/damai_protocol.html";

    private static final String TAG = WXEntryActivity.class.getSimpleName();
    /**
     * Created in onCreate and needed again in onNewIntent and btnWeixin, so onCreate must run
     * before either of them.
     */
    private IWXAPI api;

    private Tencent mTencent;
    /**
     * Kept as a field, not a local, because onActivityResult must hand the same listener to
     * Tencent.onActivityResultData. It stays null until btnQq has started a login.
     */
    private BaseUiListener mBaseUiListener;
    /**
     * Permission scope string passed to mTencent.login.
     */
    private final String SCOPE = "all";

    private QQHealthUtil mQQLoginUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_choose);
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        // Handing the launch intent to the SDK lets onResp run when WeChat starts this activity to
        // deliver an auth or share result.
        api.handleIntent(getIntent(), this);
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        mQQLoginUtil = QQHealthUtil.getInstance(this);
        // On first run the permission chain waits until the user taps agree in the privacy dialog,
        // which then calls checkPermissionLocation itself.
        if (SharedPrefHelper.getIsFirst()){
            startDialog();
        }else {
            checkPermissionLocation();
        }
        Log.i(TAG, "------0000000000000000------");
    }

    /**
     * First link of a chain: location, then storage, then camera, then file logging. Each step
     * runs only once the previous one is granted, or after its permission result comes back. Below
     * API 23 the permissions are granted at install, so file logging is configured at once.
     */
    private void checkPermissionLocation(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 tells onRequestPermissionsResult to go on to the storage step.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                // Permission is already granted.
                checkPermissionStorage();
            }
        } else {
            // Below API 23 the storage and camera steps are skipped, because they only act on API
            // 23 and up.
            initFileLog();
        }
    }

    private void checkPermissionStorage(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Only WRITE_EXTERNAL_STORAGE is checked, but both storage permissions are asked
                // for under request code 2, which leads on to the camera step.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            } else {
                // Permission is already granted.
                checkPermissionCamera();
            }
        }
    }

    private void checkPermissionCamera(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 3 is the last link; once its result arrives, initFileLog runs.
            if (ContextCompat.checkSelfPermission(MaibuWatchApplication.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA}, 3);
            } else {
                // Permission is already granted.
                initFileLog();
            }
        }
    }

    private void initFileLog() {
        Log.i(TAG, "------initFileLog()------");
        // From API 29 on the write-permission check is bypassed, so logging is set up even if
        // storage access was denied. On older versions a denial means no file logging at all.
        if (ContextCompat.checkSelfPermission(MaibuWatchApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Without mounted external storage the configurator is never set up, and log4j keeps
            // its earlier configuration.
            if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
                final LogConfigurator logConfigurator = new LogConfigurator();
                // The log file path is the application's log directory plus its file name, joined
                // with no separator added here.
                logConfigurator.setFileName(MaibuWatchApplication.getLogFilePath()+MaibuWatchApplication.getLogFileName());
                logConfigurator.setRootLevel(Level.ALL);
                logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
                logConfigurator.setUseFileAppender(true);
                logConfigurator.setUseLogCatAppender(false);
                // Files roll over at 1 MiB (1048576 bytes) with up to 5 backups kept. Immediate
                // flush writes every event to disk straight away, and logcat output is turned off
                // for this configuration.
                logConfigurator.setMaxFileSize(1024 * 1024L);
                logConfigurator.setMaxBackupSize(5);
                logConfigurator.setImmediateFlush(true);
                logConfigurator.configure();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The chain moves on whatever grantResults holds, so denying one permission does not stop
        // the later requests.
        if (requestCode == 1) {
            checkPermissionStorage();
        }
        if (requestCode == 2) {
            checkPermissionCamera();
        }
        if (requestCode == 3) {
            initFileLog();
        }
    }

    public void btnQq(View v) {
        doLogin();
    }

    private void doLogin() {
        mBaseUiListener = new BaseUiListener(this) {
            @Override
            protected void doComplete(JSONObject values) {
                // The login result JSON is mapped onto QQLoginBean; a ret other than 0 means
                // failure, and nothing is stored in that case.
                QQLoginBean bean = new Gson().fromJson(values.toString(), new TypeToken<QQLoginBean>() {
                }.getType());
                if (bean.getRet() != 0) {
                    Toast.makeText(WXEntryActivity.this, getString(R.string.label_login_fail), Toast.LENGTH_SHORT).show();
                } else {
                    mTencent.setOpenId(bean.getOpenid());
                    // The Tencent SDK takes the expiry as a string of seconds, so the number is
                    // joined to an empty string.
                    mTencent.setAccessToken(bean.getAccess_token(), "" + bean.getExpires_in());
                    // The stored expiry is an absolute time in milliseconds. For example, an
                    // expires_in of 7776000 seconds adds 7776000000 ms to the current time. That
                    // sum is beyond int range, which is why the long literal 1000L is used.
                    mQQLoginUtil.setQQLoginData(bean.getOpenid(), bean.getAccess_token(), System.currentTimeMillis() + bean.getExpires_in() * 1000L);
                    Intent intent = new Intent(WXEntryActivity.this, LoginActivity.class);
                    // The flag tells LoginActivity that the QQ credentials were just saved by
                    // mQQLoginUtil.
                    intent.putExtra(QQHealthUtil.IS_QQ_LOGIN, true);
                    startActivity(intent);
                }
            }
        };
        mTencent.login(this, SCOPE, mBaseUiListener);
    }

    public void getUserInfo(String pk) {
        // Uses the token set on mTencent by a successful doLogin, so this only makes sense after
        // that.
        UserInfo info = new UserInfo(this, mTencent.getQQToken());
        info.getUserInfo(new BaseUiListener(this){
            @Override
            protected void doComplete(JSONObject values) {
                super.doComplete(values);
                try {
                    // Only the nickname field is read. A missing field throws JSONException, which
                    // is printed, and nothing is stored.
                    String nickName = values.getString("nickname");
                    mQQLoginUtil.setUserNickname(nickName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void btnWeixin(View v) {
        if (!AppInfoUtils.isAppInstalled(WXEntryActivity.this, "com.tencent.mm")) {
            // The toast is shown centred with a 50 px vertical offset. Execution goes on to build
            // and send the request either way.
            Toast toast = Toast.makeText(getApplicationContext(), "请先安装微信应用", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 50);
            toast.show();
        }
        SendAuth.Req req = new SendAuth.Req();
        // The scope asks for user-info access, and the state string comes back with the response
        // so the request can be matched.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_maibu";
        api.sendReq(req);
        Logger.i(TAG, "------通过微信登录------");
    }

    public void btnLoginPhone(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof SendAuth.Resp){
            SendAuth.Resp authResp = (SendAuth.Resp)baseResp;
            // Any error code other than ERR_OK, such as the user cancelling, shows the error
            // dialog and stops before a network call.
            if (authResp.errCode != BaseResp.ErrCode.ERR_OK) {
                showWeixinLoginError(getString(R.string.msg_login_error_1));
                return;
            }
            final String code = authResp.code;
            Logger.i(TAG, "==onResp: code received");
            // The loading dialog covers the network exchange and is dismissed in both callbacks
            // before any other UI is shown.
            showLoadingDialog();
            FromHttp.getInstance().weixinLogin(code, new FromResponse<RspBaseEntity<RstLogin>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissLoadingDialog();
                    showWeixinLoginError(getString(R.string.msg_login_error_3));
                }

                @Override
                public void onResponse(RspBaseEntity<RstLogin> response) {
                    dismissLoadingDialog();
                    // Only NC_SUCCESS counts as a login. Every other server code is logged,
                    // reported as a StatService event and shown in the dialog.
                    if (response.getCode() == NetCode.NC_SUCCESS.getCode()) {
                        Log.i(TAG, "onResponse: weixinLogin success");
                        // 登录成功
                        SharedPrefHelper.saveLoginSuccess();
                        SharedPrefHelper.setIsWeixinLogin(true);
                        // 开启同步
                        AlarmTaskUtils.startSyncSportData(getBaseContext());

                        RstLogin rstLogin = response.getData();
                        SharedPrefHelper.saveToken(rstLogin.getToken());
                        SharedPrefHelper.saveDId(rstLogin.getDid());
                        logMsg("did=" + rstLogin.getDid() + " uname=" + rstLogin.getUname());
                        SharedPrefHelper.saveUId(rstLogin.getUid());
                        rstLogin.setUname(rstLogin.getUname());
                        SharedPrefHelper.saveUName(rstLogin.getUname());
                        // Finishing removes this login screen from the back stack once the main
                        // screen has been opened.
                        MainActivity.jumpTomMe(getBaseContext());
                        overridePendingTransition(R.anim.animate_old_aphla_in, R.anim.anim_dialog_out);
                        finish();
                    } else {
                        logE(response.getCode() + "  " + response.getMsg());
                        StatService.onEvent(getBaseContext(), "login_weixin_web_error", "eventLabel", response.getCode());
                        showWeixinLoginError(getString(R.string.msg_login_error_2, response.getCode() + ""));
                    }
                }
            });
        }
        // After a share, MainActivity is opened with ISFROMSHARE set whether or not the share
        // succeeded; only the success toast depends on errCode being 0.
        if (baseResp instanceof SendMessageToWX.Resp) {
            if (baseResp.errCode == 0)
                Toast.makeText(this, getString(R.string.label_share_success), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.ISFROMSHARE, true);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent. handleIntent then sends the new
        // response to onResp while the activity is already running.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * 弹出登录失败对话框
     *
     * @param content 对话框内容
     */
    private void showWeixinLoginError(String content) {
        final AlertDialogFragment dialogFragment = AlertDialogFragment
                .newInstance(getString(R.string.msg_login_error_weixin),
                        content, "");
        // The dialog has only a confirm button, and confirming just dismisses it so the user stays
        // on this screen.
        dialogFragment.setCancelBtnShow(false);
        dialogFragment.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogFragment.dismiss();
            }
        });
        dialogFragment.show(getFragmentManager(), "weixinerror");
    }

    public void btnBuy(View v) {
        // ACTION_VIEW lets the system pick an app to open the shop page, outside this app.
        Uri uri = Uri.parse("http://shop.example/");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the QQ login result to mBaseUiListener, which was set by doLogin. The superclass
        // method is not called here.
        Tencent.onActivityResultData(requestCode, resultCode, data, mBaseUiListener);
    }


    private void startDialog(){
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window content is replaced. Being non-cancelable, it
        // cannot be closed with back or an outside touch, so the user must pick one of the two
        // buttons.
        alertDialog.show();
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();
        if (window != null){
            window.setContentView(R.layout.dialog_privacy_policy);
            window.setGravity(Gravity.CENTER);
            TextView text = window.findViewById(R.id.tv_content);
            TextView tvCancle = window.findViewById(R.id.tv_cancel);
            TextView tvAgree = window.findViewById(R.id.tv_agree);
            String content="        感谢您对我们的支持！我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的APP前，请务必审慎阅读《隐私政策》和《用户协议》内的所有条款，尤其是：\n" +
                    "       1. 我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款。\n" +
                    "       2. 约定我们的限制责任、免责条款。\n" +
                    "       3. 其他以颜色或加粗进行标识的重要条款。\n" +
                    "       如您对以上协议有任何疑问，可通过人工客服或发邮件至dev@app.example与我们联系。\n" +
                    "       您点击“同意”的行为即表示您已阅读完毕，并同意以上协议的全部内容。点击“同意”，开始使用我们的产品和服务!\n";

            SpannableStringBuilder spannableString=new SpannableStringBuilder();
            spannableString.append(content);

            // 《隐私政策》链接
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent browserIntent = new Intent(WXEntryActivity.this, WebViewActivity.class);
                    browserIntent.putExtra(WebViewActivity.EXTRA_URL, URL_PRIVACY_POLICY);
                    startActivity(browserIntent);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    super.updateDrawState(paint);
                    //设置文字颜色
                    paint.setColor(getResources().getColor(R.color.green));
                    //去掉下划线
                    paint.setUnderlineText(false);
                }
            };
            // The span covers characters 69 up to (not including) 75 of content. Editing the text
            // in front of or inside that part means these offsets must be updated, and the same
            // goes for the second span below.
            spannableString.setSpan(clickableSpan,69,75, 0);
            ClickableSpan userPro = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent browserIntent = new Intent(WXEntryActivity.this, WebViewActivity.class);
                    browserIntent.putExtra(WebViewActivity.EXTRA_URL, URL_USER_AGREEMENT);
                    startActivity(browserIntent);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    super.updateDrawState(paint);
                    //设置文字颜色
                    paint.setColor(getResources().getColor(R.color.green));
                    //去掉下划线
                    paint.setUnderlineText(false);
                }
            };

            spannableString.setSpan(userPro,76,82,0);
            // Clicks on a ClickableSpan only reach onClick when the TextView has
            // LinkMovementMethod.
            text.setMovementMethod(LinkMovementMethod.getInstance());//支持事件
            text.setText(spannableString, TextView.BufferType.SPANNABLE);
            tvCancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.cancel();
                    // Declining ends the whole app process, so the app cannot be used without
                    // agreeing.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            tvAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records consent, then starts the permission chain that onCreate skipped on
                    // first run, and only then closes the dialog.
                    SharedPrefHelper.setGreedPolicy();
                    Logger.i(TAG,"------111 isGreedPolicy------:"+SharedPrefHelper.getIsGreedPolicy());
                    checkPermissionLocation();
                    alertDialog.cancel();
                }
            });
        }
    }
}
