/*
 * Lets the user view and edit one watch app's JSON configuration over BLE. onCreate reads the app
 * id from the intent, wires the save button and then starts readConfig, which shows a loading
 * dialog and fills the edit box with the watch's reply. saveConfig checks that the edited text
 * parses as a JSON object before sending it back with updataAppConfig. Every BLE callback switches
 * to the UI thread with runOnUiThread before it touches the dialog, the views or a toast.
 */
package com.valdatec.watch.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.api.nble.helper.BleHelper;
import com.api.nble.service.IResponse;
import com.api.nble.wtop.RspAppConfig;
import com.api.nble.wtop.RspStatusEntity;
import com.valdatec.watch.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用设置: the configuration of one app on the watch, a JSON text. It is read from the watch when
 * the screen opens, can be edited, and is written back with the save button.
 */
public class TempAppSettingsActivity extends BaseActivity {

    /**
     * Key of the int extra that jumpToMe sets and onCreate reads.
     */
    private static final String EXTRA_APP_ID = "app_id";

    private int appId;
    private EditText etConfig;

    public static void jumpToMe(Activity activity, int appId) {
        Intent intent = new Intent(activity, TempAppSettingsActivity.class);
        intent.putExtra(EXTRA_APP_ID, appId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_app_settings);
        setTitle(R.string.label_app_settings);
        // Without the extra the id falls back to 0, and that 0 is used as the app id by both the
        // read and the save.
        appId = getIntent().getIntExtra(EXTRA_APP_ID, 0);
        etConfig = (EditText) findViewById(R.id.etConfig);
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConfig();
            }
        });
        // The read starts only after etConfig is bound, because the reply writes into it.
        readConfig();
    }

    private void readConfig() {
        logMsg("readAppConfig appId=" + appId);
        showLoadingDialog();
        // BLE replies arrive off the UI thread.
        BleHelper.getInstance().readAppConfig(appId, new IResponse<RspAppConfig>() {
            @Override
            public void onResponse(final RspAppConfig response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        // Status 0 is success; any other status leaves the edit box unchanged and
                        // only shows a toast.
                        if (response.getStatus() == 0) {
                            etConfig.setText(response.getDataJsonConfig());
                        } else {
                            toastMsg(R.string.toast_fail_read);
                        }
                    }
                });
            }

            @Override
            public void onException(int exp) {
                logE("readAppConfig exception " + exp);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        toastMsg(R.string.toast_fail_read);
                    }
                });
            }
        });
    }

    private void saveConfig() {
        // The text is trimmed, so surrounding whitespace is not sent; an empty box fails the JSON
        // check below.
        String config = etConfig.getText().toString().trim();
        // The watch app parses the text as a JSON object, so nothing else is sent.
        try {
            // The parsed object is thrown away; only the trimmed text is sent.
            new JSONObject(config);
        } catch (JSONException e) {
            etConfig.setError(getString(R.string.msg_invalid_json));
            // This returns before the dialog is shown, so invalid text never reaches the watch.
            return;
        }
        logMsg("updataAppConfig appId=" + appId + " " + config);
        showLoadingDialog();
        BleHelper.getInstance().updataAppConfig(appId, config, new IResponse<RspStatusEntity>() {
            @Override
            public void onResponse(final RspStatusEntity response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        if (response.getStatus() == 0) {
                            toastMsg(R.string.toast_saved);
                            // The screen closes only on status 0; a failure or an exception keeps
                            // it open with the edited text for another try.
                            finish();
                        } else {
                            toastMsg(R.string.label_acition_error);
                        }
                    }
                });
            }

            @Override
            public void onException(int exp) {
                logE("updataAppConfig exception " + exp);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        toastMsg(R.string.label_acition_error);
                    }
                });
            }
        });
    }
}
