/*
 * Shows a connection-error dialog that asks an outside OnCheckListener whether the link is up.
 * Five seconds after the view is built, it checks once. On success it closes; otherwise it shows
 * the message panel. The confirm button checks again, and on failure shows the waiting panel for
 * ten seconds before reConnect switches the wording to a retry prompt. One main-thread Handler
 * carries both delays, and onDismiss clears it so no delayed step reaches a closed dialog.
 * setCheckListener has to be called before the dialog is shown, since both checks call the
 * listener without a null test.
 */
package com.valdatec.watch.app.view;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valdatec.watch.app.R;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class ConnDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";

    private String title;
    private TextView tvSummary;
    private Button btnCancel;
    private Button btnConn;
    private OnCheckListener checkListener;
    private TextView tvTitle;
    private View layoutMsg;
    private View layoutWaiting;
    /**
     * Identifies the delayed message queued after a failed confirm; handleMessage reacts to no
     * other value.
     */
    private static final int MSG_WAITING = 0x01;
    private Handler mHandler;

    public static ConnDialogFragment newInstance(String title) {
        ConnDialogFragment fragment = new ConnDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform title bar is dropped; the layout's own title view is used instead.
        setStyle(STYLE_NO_TITLE, R.style.MDialog);
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            // An empty or missing title is left as is so onCreateView can hide the title view;
            // otherwise it is filled into the connection-error label.
            if (!TextUtils.isEmpty(title)) {
                title = getString(R.string.label_conn_error, title);
            }
        }
        // Created while onCreate runs on the main thread, so its messages and runnables run there
        // and may touch the views.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_WAITING) {
                    layoutMsg.setVisibility(View.VISIBLE);
                    layoutWaiting.setVisibility(View.GONE);
                    reConnect();
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onStart() {
        if (getDialog() != null){
            // The window's layout width is set to the full display width before super.onStart
            // shows the dialog.
            getDialog().getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels ;
        }
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getDialog().getWindow().setWindowAnimations(R.style.mDialogAnim);
        View view = inflater.inflate(R.layout.fragment_conn_dialog, container, false);
        tvTitle = (TextView) view.findViewById(R.id.title);
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
        tvSummary = (TextView) view.findViewById(R.id.tvInfo);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnConn = (Button) view.findViewById(R.id.btnConfirm);
        layoutMsg = view.findViewById(R.id.layoutMsg);
        layoutWaiting = view.findViewById(R.id.layoutWaiting);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnConn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkListener.onCheck()) {
                    //连接成功
                    dismiss();
                } else {
                    layoutMsg.setVisibility(View.GONE);
                    layoutWaiting.setVisibility(View.VISIBLE);
                    // After ten seconds handleMessage restores the message panel and calls
                    // reConnect; pressing again in between queues another such message.
                    mHandler.sendEmptyMessageDelayed(MSG_WAITING, 10 * 1000);
                }
            }
        });
        // The first check runs once, five seconds after the view is built, without any tap.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (checkListener.onCheck()) {
                    //连接成功
                    dismiss();
                } else {
                    layoutMsg.setVisibility(View.VISIBLE);
                    layoutWaiting.setVisibility(View.GONE);
                }
            }
        }, 5000);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Passing null removes every pending message and runnable on this handler, both the
        // five-second check and any ten-second wait.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Hides the title and changes the summary and button to the reconnect texts; the views must
     * already be inflated.
     */
    public void reConnect() {
        tvTitle.setVisibility(View.GONE);
        tvSummary.setText(R.string.label_unconn_2);
        btnConn.setText(R.string.label_reconn);
    }

    public void setCheckListener(OnCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * onCheck returns true when the connection is up; both callers run it on the main thread.
     */
    public interface OnCheckListener {

        boolean onCheck();
    }


}
