/*
 * Shows install or uninstall progress as a DialogFragment that survives configuration changes
 * through setRetainInstance. The factory methods put the action text and an uninstall flag into
 * the arguments, and onCreate reads them back. Progress sent before the view exists is kept in a
 * field and applied in onViewCreated; later calls write straight to the views. An uninstall dialog
 * becomes non-cancelable in onStart, and an install dialog becomes non-cancelable on its progress
 * value of 0.
 */
package com.valdatec.watch.app.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdatec.watch.app.R;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link InstallAppFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InstallAppFragment extends DialogFragment {
    private static final String ARG_ACTION = "arg_aciton";
    private static final String ARG_IS_UN = "arg_is_un";

    private String action;
    private boolean isUninstall;

    /**
     * -1 means no progress has been received yet; setProgress stores values here while the views
     * are missing.
     */
    private float progress = -1;
    private TextView tvProgress;
    private ProgressBar progressBar;
    private TextView tvInfo;
    private LinearLayout layoutProgress;

    public InstallAppFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its fields, progress included, are kept when the activity is recreated,
        // while the views are rebuilt and rebound in onViewCreated.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MDialog);
        if (getArguments() != null) {
            action = getArguments().getString(ARG_ACTION);
            // Defaults to an install dialog when the flag is absent.
            isUninstall = getArguments().getBoolean(ARG_IS_UN, false);
        }
    }

    /**
     * 是安装应用弹框
     *
     * @param action
     * @return
     */
    public static InstallAppFragment newInstance(String action) {
        InstallAppFragment fragment = new InstallAppFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACTION, action);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 是否是卸载应用弹框
     *
     * @param action
     * @param isUninstall
     * @return
     */
    public static InstallAppFragment newInstance(String action, boolean isUninstall) {
        InstallAppFragment fragment = new InstallAppFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACTION, action);
        args.putBoolean(ARG_IS_UN, isUninstall);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setWindowAnimations(R.style.mDialogAnim);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.l_dialog_install_app, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        tvProgress = (TextView) view.findViewById(R.id.tvProgress);
        tvInfo = (TextView) view.findViewById(R.id.tvInfo);
        if (isUninstall) {
            tvInfo.setText(R.string.label_uninstalling);
        }
        layoutProgress = (LinearLayout) view.findViewById(R.id.layoutProgress);
        // Replays a value received before the views existed, so the dialog does not start blank.
        if (progress > -1) {
            setProgress(progress);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        if (getDialog() != null) {
            // Full display width, written before super.onStart shows the dialog.
            getDialog().getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels;
            if (isUninstall) {
                getDialog().setCancelable(false);
            }
        }
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // The retained instance gets a new dialog after a recreation; the old one's dismiss message
        // is cleared so that it does not close the fragment once it is shown again.
        if (getDialog() != null)
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public void setProgress(float progress) {
        if (tvProgress != null) {
            // A report of 0 switches to the percent panel, blocks cancelling and fills the action
            // into the install label.
            if (progress == 0) {
                progressBar.setVisibility(View.GONE);
                layoutProgress.setVisibility(View.VISIBLE);
                if (getDialog() != null) {
                    getDialog().setCancelable(false);
                }
                tvInfo.setText(getString(R.string.label_install_app, action));
            }
            // One decimal in the default locale, so 42.37 is shown as 42.4.
            tvProgress.setText(String.format("%.1f", progress));
        } else {
            // Kept until onViewCreated can show it.
            this.progress = progress;
        }
    }
}
