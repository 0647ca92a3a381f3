package com.valdatec.watch.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valdatec.watch.app.R;

/**
 * Last step of a pairing: tells the user the watch is paired and goes back to MainActivity,
 * which (being singleTask) drops the scanner screens above it and shows the paired state.
 */
public class NotifyResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_result);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMain();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back takes the same way as the button, so the scanner screens cannot be returned to.
        goMain();
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finished after starting MainActivity, so this screen does not stay on the stack.
        finish();
        overridePendingTransition(R.anim.animate_old_aphla_in, R.anim.anim_dialog_out);
    }
}
