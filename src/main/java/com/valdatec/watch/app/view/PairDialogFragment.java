/*
 * Dialog for pairing progress that shows a message and, on request, Retry and Cancel buttons. Each
 * setter can be called before the dialog's view exists: the value is kept in a field, and
 * onCreateView applies all stored values once it has found the widgets.
 */
package com.valdatec.watch.app.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valdatec.watch.app.R;

public class PairDialogFragment extends DialogFragment {

    private TextView tvInfo;
    private Button btnCancel;
    private Button btnRetry;

    private String msg;
    private View.OnClickListener onRetryListener;
    private View.OnClickListener onCancelListener;
    /**
     * Starts false, so the buttons stay hidden unless setActionVisible(true) is called.
     */
    private boolean isActionVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 不显示标题栏
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


        View view = inflater.inflate(R.layout.l_pair_dialog_f, container, false);
        tvInfo = (TextView) view.findViewById(R.id.tvInfo);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnRetry = (Button) view.findViewById(R.id.btnRetry);

        btnCancel.setOnClickListener(onCancelListener);
        btnRetry.setOnClickListener(onRetryListener);
        tvInfo.setText(msg);

        // Routes the stored flag through the same method so the button visibility is set in one
        // place.
        setActionVisible(isActionVisible);

        return view;
    }


    /**
     * Once the view exists the text goes straight to the TextView and the field keeps its earlier
     * value.
     */
    public void setMessage(String msg) {
        if (tvInfo == null) {
            this.msg = msg;
        } else {
            tvInfo.setText(msg);
        }
    }


    /**
     * Before the buttons exist only the flag is stored; afterwards it changes the buttons and
     * leaves the flag as it was.
     */
    public void setActionVisible(boolean isVisible) {
        if (btnRetry==null||btnCancel==null)
            this.isActionVisible=isVisible;
        else {
            if (isVisible) {
                btnRetry.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the dialog keeps the buttons' space and does not
                // change size when they appear.
                btnRetry.setVisibility(View.INVISIBLE);
                btnCancel.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The listener is always stored, and set on the button once it exists, so a later recreated
     * view gets the latest one.
     */
    public void setOnRetryListener(View.OnClickListener onRetryListener) {
        if (btnRetry!=null)
            btnRetry.setOnClickListener(onRetryListener);
        this.onRetryListener= onRetryListener;
    }
    public void setOnCancelListener(View.OnClickListener onCancelListener) {
        if (btnCancel!=null)
            btnCancel.setOnClickListener(onCancelListener);
        this.onCancelListener= onCancelListener;
    }
}
