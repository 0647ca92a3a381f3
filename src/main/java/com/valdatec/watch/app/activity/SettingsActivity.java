package com.valdatec.watch.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.utils.DownLoadManager;
import com.valdatec.watch.app.utils.NetUtils;
import com.valdatec.watch.app.utils.SharedPrefHelper;
import com.valdatec.watch.app.view.FunctionFragment;
import com.valdatec.watch.app.view.PersonerInfoFragment;
import com.valdatec.watch.app.view.SettingsItemView;

/**
 * 设置
 * <p/>
 * The settings screen: a row opening the notification filter, a row for the watch system that
 * carries the new-version mark and then upgrades the watch OS, the personal profile and the function (music player) settings.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys stay private; callers go through jumpToMe.
     */
    private static final String EXTRA_IS_PAIRED = "isPaired";
    private static final String EXTRA_HAS_NEW_VERSION = "hasNewVersion";

    /**
     * Opens the settings for a result.
     *
     * @param isPaired      whether a watch is paired; the watch-system row shows only then
     * @param hasNewVersion whether the watch system has a newer version (the new-version mark)
     * @param requestCode   the caller's request code (MainActivity uses 3)
     */
    public static void jumpToMe(Activity activity, boolean isPaired, boolean hasNewVersion, int requestCode) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra(EXTRA_IS_PAIRED, isPaired);
        intent.putExtra(EXTRA_HAS_NEW_VERSION, hasNewVersion);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // BaseActivity has already enabled the up arrow; only its icon changes here.
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_titlebar_back);
        setTitle(R.string.title_settings);

        boolean isPaired = getIntent().getBooleanExtra(EXTRA_IS_PAIRED, false);
        boolean hasNewVersion = getIntent().getBooleanExtra(EXTRA_HAS_NEW_VERSION, false);

        findViewById(R.id.itemMsgFilter).setOnClickListener(this);
        SettingsItemView itemWatchOs = (SettingsItemView) findViewById(R.id.itemWatchOs);
        itemWatchOs.setVisibility(isPaired ? View.VISIBLE : View.GONE);
        // Without a new version the row gets no click listener, so tapping it does nothing.
        if (hasNewVersion) {
            itemWatchOs.setSummary(getString(R.string.label_new_version));
            itemWatchOs.setOnClickListener(this);
        }

        // After a recreation the fragment manager restores both fragments itself.
        if (savedInstanceState == null) {
            // Both containers are filled in one transaction, so they appear together.
            getFragmentManager().beginTransaction()
                    .replace(R.id.personalContainer, new PersonerInfoFragment())
                    .replace(R.id.functionContainer, new FunctionFragment())
                    .commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.itemMsgFilter:
                startActivity(new Intent(this, MsgFilterActivity.class));
                // Enter animation paired with the exit animation in that screen's finish().
                overridePendingTransition(R.anim.anim_dialog_enter, R.anim.animate_old_aphla_out);
                break;
            case R.id.itemWatchOs:
                // The OS upgrade as MainActivity's OS dialog starts it; RESULT_OK tells MainActivity (request 3) it succeeded.
                if (NetUtils.isConnected()) {
                    // The version to install is read from the stored watch-OS info, not from this
                    // screen's extras.
                    new DownLoadManager(this).downloadOs(SharedPrefHelper.getWosVersionInfo(getBaseContext()),
                            new DownLoadManager.OnInstallListener() {

                                @Override
                                public void onSuccess(int version) {
                                    // The result is only delivered when this screen finishes. A
                                    // failed install leaves it at the default, cancelled.
                                    setResult(RESULT_OK);
                                }

                                @Override
                                public void onFailed() {
                                }
                            });
                } else {
                    // Offline the download is not tried at all.
                    toastMsg(R.string.msg_error_net);
                }
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Exit animation matching the slide-in used by callers.
        overridePendingTransition(R.anim.animate_old_aphla_in, R.anim.anim_dialog_out);
    }
}
