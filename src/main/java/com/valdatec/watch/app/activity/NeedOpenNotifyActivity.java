package com.valdatec.watch.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.api.nble.helper.BleHelper;
import com.valdatec.watch.app.R;

/**
 * Asks the user to give the app notification access, which the watch needs to show calls and
 * messages. CaptureActivity opens it right after a pairing; then, once access is given or the
 * user skips, the pairing result screen follows. MainActivity opens it with the "reopen" extra
 * after a login; then it only closes.
 */
public class NeedOpenNotifyActivity extends BaseActivity {

    /**
     * Only used to match the settings screen's result in onActivityResult.
     */
    private static final int REQ_CODE_NOTIFY_ACCESS = 1;

    private boolean reopen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_open_notify);
        // Without the extra the screen runs as part of a pairing.
        reopen = getIntent().getBooleanExtra("reopen", false);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system settings; the user comes back through onActivityResult.
                BleHelper.askUserNotifyAccess(NeedOpenNotifyActivity.this, REQ_CODE_NOTIFY_ACCESS);
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goOn();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen gives no result code worth reading, so the access itself is checked.
        if (requestCode == REQ_CODE_NOTIFY_ACCESS && BleHelper.isNotificationAccessable(this)) {
            // If access is still not given the screen stays open, so the user can try again or
            // skip.
            goOn();
        }
    }

    private void goOn() {
        // After a login nothing follows; after a pairing the result screen comes next.
        if (!reopen) {
            startActivity(new Intent(this, NotifyResultActivity.class));
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.animate_old_aphla_in, R.anim.anim_dialog_out);
    }
}
