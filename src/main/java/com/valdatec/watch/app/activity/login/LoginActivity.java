/*
 * Lets the user enter a phone number and request a login code for it. btnClick checks that the
 * field is not empty and that the network is up, then asks FromHttp for a code while a loading
 * dialog shows. On a success code it opens LoginVerificationActivity with the number; otherwise it
 * marks the field as invalid. Editing the field clears that invalid state again. When started with
 * the QQ login extra set, the screen is titled for binding a phone instead.
 */
package com.valdatec.watch.app.activity.login;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.activity.BaseActivity;
import com.valdatec.watch.app.network.FromHttp;
import com.valdatec.watch.app.network.FromResponse;
import com.valdatec.watch.app.network.NetCode;
import com.valdatec.watch.app.network.entity.RspBaseEntity;
import com.valdatec.watch.app.qqhealth.QQHealthUtil;
import com.valdatec.watch.app.utils.Logger;
import com.valdatec.watch.app.utils.NetUtils;

public class LoginActivity extends BaseActivity {

    private static final String patternString = "^(1[3-9])\\d{9}$";

    private EditText etPhone;
    private TextView tvInfo;
    private TextView tvHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Shows a close icon instead of the usual back arrow on the action bar's home button.
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_titlebar_close);

        etPhone = (EditText) findViewById(R.id.etPhone);
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvHint = (TextView) findViewById(R.id.tvHint);

        // Only the title changes in QQ login mode; the code-request flow below stays the same.
        boolean bIsQQLogin = getIntent().getBooleanExtra(QQHealthUtil.IS_QQ_LOGIN, false);
        if(bIsQQLogin){
            getSupportActionBar().setTitle(getString(R.string.label_bind_phone));
        }

        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke undoes the error marks that btnClick sets: it clears the message
                // and restores the hint colour and the normal field background.
                tvInfo.setText("");
                tvHint.setTextColor(getResources().getColor(R.color.bg_action_bar));
                etPhone.setBackgroundResource(R.drawable.bg_edittext_edit);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onResume() {
        logMsg("onResume");

        // One second after each resume, focuses the phone field and opens the soft keyboard for
        // it.
        etPhone.postDelayed(new Runnable() {
            @Override
            public void run() {
                etPhone.requestFocus();
                InputMethodManager imm = (InputMethodManager)etPhone.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etPhone, 0);
            }
        }, 1000);

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Click handler for the submit button; phone is final so that the response callback can pass
     * it on.
     */
    public void btnClick(View view) {
        final String phone = etPhone.getText().toString();

        boolean bPhoneVaild = checkPhoneNum(phone);
        if (bPhoneVaild) {
            if (NetUtils.isConnected()) {
                showLoadingDialog();
                // Both callbacks dismiss the loading dialog, so it closes whether the request
                // fails or returns.
                FromHttp.getInstance().getLoginCode(phone, new FromResponse<RspBaseEntity<String>>() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Logger.i("LoginActivity", "volleyError = " + volleyError);
                        dismissLoadingDialog();
                        logE(volleyError.getMessage());
                        toastMsg(R.string.msg_retry_net);
                    }

                    @Override
                    public void onResponse(RspBaseEntity<String> rspPhoneCode) {
                        dismissLoadingDialog();

                        // Any code other than success is shown as a bad phone number, and the code
                        // and server message are logged.
                        if (rspPhoneCode.getCode() == NetCode.NC_SUCCESS.getCode()) {
                            LoginVerificationActivity.jump2Me(getBaseContext(), phone);
                        } else {
                            tvInfo.setText(R.string.label_error_phone_number);
                            etPhone.setBackgroundResource(R.drawable.bg_edittext_error);
                            tvHint.setTextColor(getResources().getColor(R.color.tv_invalid));
                            logE(rspPhoneCode.getCode() + "  " + rspPhoneCode.getMsg());
                        }
                    }
                });
            } else {
                toastMsg(R.string.msg_error_net);
            }
        } else {
            // Empty input gets the same error marks as a server rejection, and no request is sent.
            tvInfo.setText(R.string.label_error_phone_number);
            etPhone.setBackgroundResource(R.drawable.bg_edittext_error);
            tvHint.setTextColor(getResources().getColor(R.color.tv_invalid));
        }
    }

    /**
     * Treats any non-empty text as valid: "abc" passes, and only an empty field is rejected.
     */
    private boolean checkPhoneNum(String phone) {
        return !TextUtils.isEmpty(phone);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu exists but holds nothing.
        return true;
    }
}
