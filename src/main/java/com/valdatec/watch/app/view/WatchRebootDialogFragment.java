package com.valdatec.watch.app.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valdatec.watch.app.R;

/**
 * 手表重启提示: shown when the watch refuses an install because its memory is fragmented
 * (status 12). Confirming tells the listener to restart the watch; either button reports the
 * choice and dismisses.
 */
public class WatchRebootDialogFragment extends DialogFragment implements View.OnClickListener {

    public interface OnSubmitLinener {
        void onSubmit(boolean isSubmit);
    }

    /**
     * The text and listener are plain fields, so a recreated dialog keeps the layout's text and
     * its buttons only dismiss.
     */
    private String subText;
    private OnSubmitLinener onSubmitLinener;

    /**
     * Needed by the framework to recreate the fragment; subText and the listener are not restored.
     */
    public WatchRebootDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MDialog);
    }

    @Override
    public void onStart() {
        if (getDialog() != null) {
            // Back and outside touches do not close it, so only the two buttons can.
            getDialog().setCancelable(false);
            getDialog().getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels;
        }
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setWindowAnimations(R.style.mDialogAnim);
        View view = inflater.inflate(R.layout.fragment_watch_reboot_dialog, container, false);
        Button btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
        // The confirm button carries the caller's text, e.g. "Continue".
        if (!TextUtils.isEmpty(subText)) {
            btnConfirm.setText(subText);
        }
        btnConfirm.setOnClickListener(this);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the listener is told the choice.
        dismiss();
        if (onSubmitLinener != null) {
            // Only the confirm button reports true; cancel reports false.
            onSubmitLinener.onSubmit(v.getId() == R.id.btnConfirm);
        }
    }

    /**
     * Takes effect only if called before the view is created.
     */
    public void setSubText(String subText) {
        this.subText = subText;
    }

    public void setOnSubmitLinener(OnSubmitLinener onSubmitLinener) {
        this.onSubmitLinener = onSubmitLinener;
    }
}
