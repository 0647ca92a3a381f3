package com.valdatec.watch.app.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.utils.VibrateUtil;

/**
 * Find-phone screen. LocalBleService starts the ringtone and the vibration when the watch asks
 * for the phone and then opens this screen; its button (or leaving the screen) stops both.
 */
public class AlertActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown over the lock screen and with the screen switched on, so the phone can be found.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_alert);

        // The button only closes the screen; finish() below does the stopping.
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The stop button, the back key and the action bar arrow all end here.
     */
    @Override
    public void finish() {
        // Ring and vibration were started outside this screen, and this is the only place here
        // that ends them, so both stop before the screen goes.
        VibrateUtil.stopRing();
        VibrateUtil.cancleVibrate(this);
        super.finish();
    }
}
