package com.valdatec.watch.app.activity;

import android.os.Bundle;
import android.view.View;

import com.valdatec.watch.app.R;

/**
 * Help page of the scanner: tells where the watch shows the QR code to scan.
 */
public class ShowErWeiMaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_er_wei_ma);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only closes the page; nothing is passed back.
                finish();
            }
        });
    }
}
