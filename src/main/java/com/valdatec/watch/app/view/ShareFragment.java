/*
 * Bottom-style dialog with two share targets. Each row's click calls the matching method on the
 * listener the caller registered, if there is one, then dismisses the dialog.
 */
package com.valdatec.watch.app.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdatec.watch.app.R;

public class ShareFragment extends DialogFragment implements View.OnClickListener {


    /**
     * Callbacks run on the main thread, before the dialog is dismissed.
     */
    public interface OnShareLinener {
        void onShareFrend();

        void onShareFrendCircle();
    }

    /**
     * May be null; the dialog still closes when a row is tapped.
     */
    private OnShareLinener onShareLinener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set in onCreate, before the dialog is built, for the no-title style and the
        // theme to apply.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MDialog);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window animation can only be set here because getDialog() already exists by
        // onCreateView.
        getDialog().getWindow().setWindowAnimations(R.style.mDialogAnim);

        View view = inflater.inflate(R.layout.fragment_share_dialog, container, false);
        view.findViewById(R.id.ll_share_frend).setOnClickListener(this);
        view.findViewById(R.id.ll_share_frend_circle).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ll_share_frend:
                if (onShareLinener != null) {
                    onShareLinener.onShareFrend();
                }
                // Dismisses whether or not a listener is set, so a tap always closes the dialog.
                dismiss();
                break;
            case R.id.ll_share_frend_circle:
                if (onShareLinener != null) {
                    onShareLinener.onShareFrendCircle();
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * The listener is held only in a field and not in the arguments, so a dialog recreated by the
     * system has none until it is set again.
     */
    public void setOnShareLinener(OnShareLinener onShareLinener) {
        this.onShareLinener = onShareLinener;
    }
}
