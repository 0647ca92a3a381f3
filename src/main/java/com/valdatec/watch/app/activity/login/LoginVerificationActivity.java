/*
 * Second login step: the user types the code sent to the phone number passed in by jump2Me, and
 * the screen exchanges it for a session. On a success code it stores the login flag, token and ids
 * through SharedPrefHelper and opens MainActivity. A wrong-code reply marks the field as invalid.
 * A 30-second countdown, started in onCreate and restarted after each successful re-request, keeps
 * the re-request button disabled and shows the seconds left on it. The timer is shared by the
 * click handler, its own callbacks and onDestroy, which cancels it.
 */
package com.valdatec.watch.app.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.activity.BaseActivity;
import com.valdatec.watch.app.activity.MainActivity;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.network.FromResponse;
import com.valdatec.watch.app.network.NetCode;
import com.valdatec.watch.app.network.entity.RspBaseEntity;
import com.valdatec.watch.app.network.entity.RstLogin;
import com.valdatec.watch.app.utils.NetUtils;
import com.valdatec.watch.app.utils.SharedPrefHelper;

public class LoginVerificationActivity extends BaseActivity {

    /**
     * Drives the re-request button's label and enabled state; created once in initTimer and reused
     * by every restart.
     */
    private CountDownTimer countDownTimer;

    private Button btnReGet;
    private EditText etCode;
    private TextView tvInfo;
    private TextView tvHint0;
    private TextView tvHint1;
    private TextView tvHint2;
    /**
     * Number the code was sent to; read from the "phone" extra and sent again on both login and
     * re-request.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_verification);

        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_titlebar_back);

        phone = getIntent().getStringExtra("phone");

        initView();
        // Order matters here: initView must run first because the timer callbacks write to
        // btnReGet, and initTimer must run before start or countDownTimer is still null.
        initTimer();
        countDownTimer.start();
    }

    @Override
    protected void onResume() {
        // One second after each resume, focuses the code field and opens the soft keyboard.
        etCode.postDelayed(new Runnable() {
            @Override
            public void run() {
                etCode.requestFocus();
                InputMethodManager imm = (InputMethodManager)etCode.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etCode, 0);
            }
        }, 1000);
        super.onResume();
    }

    /**
     * Starts this screen with the number under the "phone" extra that onCreate reads back.
     */
    public static void jump2Me(Context context, String phoneNum) {
        Intent goIntent = new Intent(context, LoginVerificationActivity.class);
        goIntent.putExtra("phone", phoneNum);

        // NEW_TASK is needed because callers may pass a non-Activity context, such as
        // LoginActivity's getBaseContext().
        goIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(goIntent);
    }

    private void initTimer() {
        // Thirty seconds in one-second ticks. Integer division truncates the remaining time, so
        // 29500 ms left shows "(29)" after the label.
        countDownTimer = new CountDownTimer(30 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.i("LoginVerificationActivity", "倒计时=" + millisUntilFinished);
                btnReGet.setText(getString(R.string.label_reget_verification) + "(" + millisUntilFinished / 1000 + ")");
            }

            @Override
            public void onFinish() {
                // At the end the plain label returns and the button becomes clickable again.
                btnReGet.setText(R.string.label_reget_verification);
                btnReGet.setEnabled(true);
            }
        };
    }

    private void initView() {

        btnReGet = (Button) findViewById(R.id.btnReGet);
        // Stays disabled until the first countdown finishes.
        btnReGet.setEnabled(false);

        etCode = (EditText) findViewById(R.id.etCode);
        tvInfo = (TextView) findViewById(R.id.tvInfo);

        tvHint0 = (TextView) findViewById(R.id.tvHint0);
        tvHint1 = (TextView) findViewById(R.id.tvHint1);
        // Shows the number the code was sent to.
        tvHint1.setText(phone);
        tvHint2 = (TextView) findViewById(R.id.tvHint2);

        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit clears the error message and restores the two hint colours and the
                // normal field background set by a failed attempt.
                tvInfo.setText("");
                tvHint0.setTextColor(getResources().getColor(R.color.bg_action_bar));
                tvHint2.setTextColor(getResources().getColor(R.color.bg_action_bar));
                etCode.setBackgroundResource(R.drawable.bg_edittext_edit);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shared click handler for the confirm and re-request buttons, chosen by view id.
     */
    public void btnClick(final View view) {
        switch (view.getId()) {
            case R.id.btnOk:
                String verificationCode = etCode.getText().toString();
                // Only emptiness is checked locally; the server decides whether the code is right.
                boolean bCodeValid = !TextUtils.isEmpty(verificationCode);
                if (bCodeValid) {
                    if (NetUtils.isConnected()) {
                        showLoadingDialog();
                        FromHttp.getInstance().login(phone, verificationCode, new FromResponse<RspBaseEntity<RstLogin>>() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                dismissLoadingDialog();
                                logE(volleyError.getMessage());
                                toastMsg(R.string.msg_retry_net);
                            }

                            @Override
                            public void onResponse(RspBaseEntity<RstLogin> rspLogin) {
                                dismissLoadingDialog();

                                if (rspLogin.getCode() == NetCode.NC_SUCCESS.getCode()) {
                                    // Stops the countdown so its ticks no longer touch the button
                                    // once login has succeeded.
                                    countDownTimer.cancel();
                                    SharedPrefHelper.saveLoginSuccess();

                                    RstLogin data = rspLogin.getData();
                                    // Token, device id, user id and name from the response are
                                    // each saved separately.
                                    SharedPrefHelper.saveToken(data.getToken());
                                    SharedPrefHelper.saveDId(data.getDid());
                                    logMsg("did="+data.getDid());
                                    SharedPrefHelper.saveUId(data.getUid());
                                    // With no user name in the reply, the phone number is stored
                                    // as the name.
                                    if(TextUtils.isEmpty(data.getUname())){
                                        data.setUname(phone);
                                    }
                                    SharedPrefHelper.saveUName(data.getUname());

                                    MainActivity.jumpTomMe(getBaseContext());
                                    // Sets the transition animation for the switch to
                                    // MainActivity.
                                    overridePendingTransition(R.anim.animate_old_aphla_in, R.anim.anim_dialog_out);
                                } else if (rspLogin.getCode() == NetCode.NC_ERROR_LOGIN_CODE.getCode()) {
                                    tvInfo.setText(R.string.lable_error_vefication_code);
                                    etCode.setBackgroundResource(R.drawable.bg_edittext_error);
                                    tvHint0.setTextColor(getResources().getColor(R.color.tv_invalid));
                                    tvHint2.setTextColor(getResources().getColor(R.color.tv_invalid));
                                } else {
                                    // Any other code is logged, and the server's message is shown
                                    // as a toast.
                                    logE(rspLogin.getCode() + "  " + rspLogin.getMsg());
                                    toastMsg(rspLogin.getMsg());
                                }
                            }
                        });
                    } else {
                        toastMsg(R.string.msg_error_net);
                    }
                } else {
                    tvInfo.setText(R.string.lable_error_vefication_code);
                    etCode.setBackgroundResource(R.drawable.bg_edittext_error);
                    tvHint0.setTextColor(getResources().getColor(R.color.tv_invalid));
                    tvHint2.setTextColor(getResources().getColor(R.color.tv_invalid));
                }
                break;
            // Requests a fresh code for the same number.
            case R.id.btnReGet:
                if (NetUtils.isConnected()) {
                    showLoadingDialog();

                    FromHttp.getInstance().getLoginCode(phone, new FromResponse<RspBaseEntity<String>>() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            dismissLoadingDialog();
                            logE(volleyError.getMessage());
                            toastMsg(R.string.msg_retry_net);
                        }

                        @Override
                        public void onResponse(RspBaseEntity<String> response) {
                            dismissLoadingDialog();
                            if (response.getCode() == NetCode.NC_SUCCESS.getCode()) {
                                // Only a successful reply restarts the countdown and disables the
                                // button; view here is the re-request button itself. A failed
                                // request leaves it enabled so the user can try again.
                                countDownTimer.start();
                                view.setEnabled(false);
                            } else {
                                logE(response.getCode() + "  " + response.getMsg());
                                toastMsg(response.getMsg());
                            }
                        }
                    });
                } else {
                    toastMsg(R.string.msg_error_net);
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        logMsg("onDestroy");
        // Null-checked so that destroy does not fail if the timer was never created; cancelling
        // stops its ticks from updating views after the screen is gone.
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
