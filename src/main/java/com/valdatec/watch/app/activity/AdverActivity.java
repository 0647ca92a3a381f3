/*
 * Loads the advert image from SharedPrefHelper and closes the screen in three ways: an image tap
 * when there is a link, the cancel button, or a timer on the Handler. All three go through
 * finish(), which adds the fade-out transition, and onDestroy drops any timer still pending.
 */
package com.valdatec.watch.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.network.entity.RstAdverInfo;
import com.valdatec.watch.app.utils.SharedPrefHelper;

/**
 * Full-screen advert that MainActivity opens while the stored advert is current: its image, a
 * skip button, and a tap on the image opens the advert link (the "url" extra) in
 * WebViewActivity. With a skip time from the server the advert closes by itself after that many
 * seconds.
 */
public class AdverActivity extends BaseActivity {

    private final Handler handler = new Handler();
    private final Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adver);

        // The link comes from the launching intent, not from the stored advert info; if it is
        // missing or empty, a tap on the image does nothing.
        final String url = getIntent().getStringExtra("url");
        RstAdverInfo adverInfo = SharedPrefHelper.getAdverInfo();

        ImageView imgAdver = (ImageView) findViewById(R.id.imgAdver);
        if (adverInfo != null && !TextUtils.isEmpty(adverInfo.getBg_image())) {
            Picasso.with(this).load(adverInfo.getBg_image()).into(imgAdver);
        }
        imgAdver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                Intent intent = new Intent(AdverActivity.this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.EXTRA_URL, url);
                startActivity(intent);
                // Closing here means that going back from WebViewActivity skips the advert.
                finish();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A skip time of zero or less sets no timer, so the advert stays until the user acts. For
        // example, 3 gives 3000 ms, and the long factor keeps the product out of int overflow.
        if (adverInfo != null && adverInfo.getSkip_time() > 0) {
            handler.postDelayed(closeRunnable, adverInfo.getSkip_time() * 1000L);
        }
    }

    @Override
    protected boolean hideActionBar() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removes the pending close, so it cannot run after the user has already left the screen.
        handler.removeCallbacks(closeRunnable);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Every way of closing passes through here, so each one gets the same exit animation.
        overridePendingTransition(R.anim.animate_old_aphla_in, R.anim.anim_dialog_out);
    }
}
