package com.valdatec.watch.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.valdatec.watch.app.utils.Logger;

/**
 * Base of the app's screens: an action bar with a back arrow that closes the screen, a loading
 * dialog, and log and toast shortcuts tagged with the screen's class name.
 */
public class BaseActivity extends AppCompatActivity {

    protected Context mContext;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for subclasses and their inner classes, where "this" is not the activity.
        mContext = this;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (hideActionBar()) {
                actionBar.hide();
            } else {
                // Subclasses only change the indicator icon, so the arrow is enabled here.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Screens that draw their own title return true to have no action bar.
     */
    protected boolean hideActionBar() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back arrow enabled in onCreate arrives with this id.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a modal spinner; a second call while it is showing does nothing.
     */
    public void showLoadingDialog() {
        // A dialog shown while the screen is closing would attach to a window that is going away,
        // so nothing is shown then.
        if (isFinishing()) {
            return;
        }
        // One dialog is created on first use and reused. It cannot be cancelled by the user, so
        // only dismissLoadingDialog closes it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        // Does nothing if the dialog was never created or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void logMsg(String msg) {
        // String.valueOf turns a null message into "null".
        Logger.i(getClass().getSimpleName(), String.valueOf(msg));
    }

    /**
     * Callers pass exception messages, which may be null.
     */
    public void logE(String msg) {
        Logger.e(getClass().getSimpleName(), String.valueOf(msg));
    }

    /**
     * Network callbacks may call this off the UI thread, so the toast is posted to it.
     */
    public void toastMsg(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The application context keeps the toast from holding on to this screen.
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void toastMsg(int resId) {
        toastMsg(getString(resId));
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the window goes would leak it. The field is used directly
        // because subclasses (CaptureActivity) extend dismissLoadingDialog with more work.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
