/*
 * Shows install or uninstall progress in a plain Dialog built around the install layout, for
 * callers that work without a fragment. The constructor inflates the layout, binds the views and
 * sets the starting texts. setProgress then updates the shown percent. dismiss closes the dialog
 * only while it is showing.
 */
package com.valdatec.watch.app.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdatec.watch.app.R;

/**
 * 安装/卸载应用进度弹框
 */
public class InstallAppDialog {
    private static final String ARG_ACTION = "arg_aciton";
    private static final String ARG_IS_UN = "arg_is_un";

    private String action;
    private boolean isUninstall;

    /**
     * -1 means no progress value is stored.
     */
    private float progress = -1;
    private Context mContext;
    private TextView tvInfo;
    private TextView tvProgress;
    private ProgressBar progressBar;
    private LinearLayout layoutProgress;
    private Dialog dialog;

    public InstallAppDialog(Context context, String action, boolean isUninstall) {
        this.action = action;
        this.isUninstall = isUninstall;
        mContext = context;
        dialog = new Dialog(context, R.style.MDialog);
        View rootView = LayoutInflater.from(context).inflate(R.layout.l_dialog_install_app, null, false);
        dialog.setContentView(rootView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        tvProgress = (TextView) rootView.findViewById(R.id.tvProgress);
        tvInfo = (TextView) rootView.findViewById(R.id.tvInfo);
        layoutProgress = (LinearLayout) rootView.findViewById(R.id.layoutProgress);
        // An uninstall shows only its label and cannot be cancelled; an install starts with the
        // progress panel at "0" and the action filled into the install label.
        if (isUninstall) {
            tvInfo.setText(R.string.label_uninstalling);
        } else {
            tvProgress.setText("0");
            progressBar.setVisibility(View.GONE);
            layoutProgress.setVisibility(View.VISIBLE);
            tvInfo.setText(mContext.getString(R.string.label_install_app, action));
        }
        if (progress > -1) {
            setProgress(progress);
        }
        if (isUninstall) {
            dialog.setCancelable(false);
        }
        dialog.getWindow().getAttributes().width = mContext.getResources().getDisplayMetrics().widthPixels;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void setProgress(float progress) {
        if (tvProgress != null) {
            // A report of 0 switches to the progress panel and stops the user from cancelling
            // mid-install.
            if (progress == 0) {
                progressBar.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);
                if (dialog != null) {
                    dialog.setCancelable(false);
                }
                tvInfo.setText(mContext.getString(R.string.label_install_app, action));
            }
            //进度按97%缩放后加3
            tvProgress.setText("" + (int) (progress * 0.97 + 3.0));
        } else {
            // Reached only if the layout has no progress text view; the value is then kept in the
            // field.
            this.progress = progress;
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public Dialog getDialog() {
        return dialog;
    }
}
