/*
 * A message dialog fragment with a confirm and a cancel button. The factory methods place the
 * title, message and button labels in the arguments; onCreate copies them into fields, and
 * onCreateView binds them to the layout. Listeners and cancel-button visibility are plain fields,
 * so they must be set before the view is created. A button without a listener just dismisses the
 * dialog, which is shown at full screen width and cannot be cancelled by back or outside touch.
 */
package com.valdatec.watch.app.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valdatec.watch.app.R;

/**
 * 消息Dialog
 */

public class AlertDialogFragment extends DialogFragment {
    private static final String ARG_MSG = "msg";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CONFIRM_TITLE = "confirm_title";
    private static final String ARG_CANCEL_TITLE = "cancel_title";
    /**
     * When false, onCreateView hides the cancel button.
     */
    private boolean showCancelBtn=true;

    /**
     * No cancel label is stored, so the layout's own text stays on that button.
     */
    public static AlertDialogFragment newInstance(String title,String msg, String confirm_title) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MSG, msg);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONFIRM_TITLE, confirm_title);
        fragment.setArguments(args);
        return fragment;
    }

    public static AlertDialogFragment newInstance(String title,String msg, String confirm_title,String cancelTitle) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MSG, msg);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONFIRM_TITLE, confirm_title);
        args.putString(ARG_CANCEL_TITLE, cancelTitle);
        fragment.setArguments(args);
        return fragment;
    }
    public static AlertDialogFragment newInstance(String msg, String confirm_title) {
       // An empty title makes onCreateView hide the title view.
       return newInstance("", msg,confirm_title);

    }
    public static AlertDialogFragment newInstance(String msg) {
       // An empty confirm label keeps the layout's own button text.
       return newInstance("", msg,"");

    }
    /**
     * These are held only in fields, not in the arguments, so a fragment recreated from its
     * arguments falls back to the dismiss listeners.
     */
    private View.OnClickListener onConfirmListener;
    private View.OnClickListener onCancelListener;
    private String title;
    private String msg;
    private String confirmTitle;
    private String cancelTitle;
    /**
     * The framework recreates fragments through this empty constructor, so it must stay public and
     * parameterless.
     */
    public AlertDialogFragment(){

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE,R.style.MDialog);
       // Without arguments the fields keep whatever the setters assigned.
       if (getArguments()!=null){
            title=getArguments().getString(ARG_TITLE);
            msg=getArguments().getString(ARG_MSG);
            confirmTitle=  getArguments().getString(ARG_CONFIRM_TITLE);
            cancelTitle=  getArguments().getString(ARG_CANCEL_TITLE);
        }
    }

    @Override
    public void onStart() {
        if (getDialog()!=null){
            // Only the buttons can close the dialog. The width is changed before super.onStart,
            // which shows the dialog.
            getDialog().setCancelable(false) ;
            getDialog().getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels;
        }

        super.onStart();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().setWindowAnimations(R.style.mDialogAnim);
        View view =inflater.inflate(R.layout.fragment_alert_dialog, container, false);
        TextView tvInfo=(TextView)view.findViewById(R.id.tvInfo);
        tvInfo.setText(msg);
        TextView titleTv=(TextView)view.findViewById(R.id.title);
        if (TextUtils.isEmpty(title)) {
            titleTv.setVisibility(View.GONE);
        }else{
            titleTv.setText(title);
        }
        // Empty labels leave the layout's default button text.
        if (!TextUtils.isEmpty(confirmTitle))
        ((Button)view.findViewById(R.id.btnConfirm)).setText(confirmTitle);
        if (!TextUtils.isEmpty(cancelTitle))
            ((Button)view.findViewById(R.id.btnCancel)).setText(cancelTitle);

        // The default listener is stored in the field, so it is made only once and a listener set
        // earlier is kept.
        if (onConfirmListener==null)
            onConfirmListener=new View.OnClickListener() {
                @Override public void onClick(View view) {
                    AlertDialogFragment.this.dismiss();
                }
            };
        view.findViewById(R.id.btnConfirm).setOnClickListener(onConfirmListener);
        if (showCancelBtn){
            if (onCancelListener==null){
                onCancelListener=new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        AlertDialogFragment.this.dismiss();
                    }
                };
            }
            view.findViewById(R.id.btnCancel).setOnClickListener(onCancelListener);
        } else{
            view.findViewById(R.id.btnCancel).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Takes effect only if called before the view is created. The message goes into the
     * arguments too, which onCreate reads.
     */
    public void setMsg(String msg) {
        this.msg = msg;
        if (getArguments() != null)
            getArguments().putString(ARG_MSG, msg);
    }

    /**
     * This only takes effect before onCreateView binds the button.
     */
    public void setOnCancelListener(View.OnClickListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }
    /**
     * This must be called before onCreateView, which reads it once.
     */
    public void setCancelBtnShow(boolean showCancelBtn){
        this.showCancelBtn=showCancelBtn;
    }

    public void setOnConfirmListener(View.OnClickListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }


}
