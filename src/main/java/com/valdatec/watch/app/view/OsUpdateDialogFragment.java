/*
 * Builds a watch OS update prompt whose texts travel in the fragment arguments, so a recreated
 * dialog keeps them, while the listener is a plain field set after creation and is null again
 * after a recreation. getInstance packs the four strings, and onCreateView reads them back: an
 * empty title hides its view, and an empty button label leaves the layout's text. Both buttons go
 * through submit.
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
 * Dialog that offers the watch OS update: a title, a message and two buttons. Either button
 * closes it and reports the choice through OnSubmitLinener (true for the update button).
 */
public class OsUpdateDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MSG = "msg";
    private static final String ARG_CANCEL_TITLE = "cancel_title";
    private static final String ARG_OK_TITLE = "ok_title";

    private OnSubmitLinener onSubmitLinener;

    /**
     * @param title      dialog title
     * @param msg        message
     * @param cancelText text of the button that declines (e.g. "later")
     * @param okText     text of the button that starts the update
     */
    public static OsUpdateDialogFragment getInstance(String title, String msg, String cancelText, String okText) {
        OsUpdateDialogFragment fragment = new OsUpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MSG, msg);
        args.putString(ARG_CANCEL_TITLE, cancelText);
        args.putString(ARG_OK_TITLE, okText);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An empty public constructor lets the platform recreate the fragment, with the arguments
     * carrying its state.
     */
    public OsUpdateDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog gets no title bar of its own, since the layout has its own title view.
        setStyle(STYLE_NO_TITLE, R.style.MDialog);
    }

    @Override
    public void onStart() {
        // Stretches the window to the full screen width before super.onStart shows the dialog; the
        // null check covers a fragment used without a dialog.
        if (getDialog() != null) {
            getDialog().getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels;
        }
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setWindowAnimations(R.style.mDialogAnim);
        View view = inflater.inflate(R.layout.fragment_os_update_dialog, container, false);
        // An empty bundle stands in when no arguments were set, so the layout's default texts
        // show.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        TextView tvTitle = (TextView) view.findViewById(R.id.title);
        String title = args.getString(ARG_TITLE);
        // A null or empty title removes the title view instead of leaving a blank line.
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }
        ((TextView) view.findViewById(R.id.tvInfo)).setText(args.getString(ARG_MSG));

        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        Button btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
        if (!TextUtils.isEmpty(args.getString(ARG_CANCEL_TITLE))) {
            btnCancel.setText(args.getString(ARG_CANCEL_TITLE));
        }
        if (!TextUtils.isEmpty(args.getString(ARG_OK_TITLE))) {
            btnConfirm.setText(args.getString(ARG_OK_TITLE));
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(false);
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(true);
            }
        });
        return view;
    }

    private void submit(boolean ok) {
        // Dismisses first, then reports; with no listener set, the choice is dropped.
        dismiss();
        if (onSubmitLinener != null) {
            onSubmitLinener.onSubmit(ok);
        }
    }

    /**
     * The listener is not saved with the fragment, so after a recreation it must be set again or
     * the buttons only dismiss.
     */
    public void setOnSubmitLinener(OnSubmitLinener onSubmitLinener) {
        this.onSubmitLinener = onSubmitLinener;
    }

    public interface OnSubmitLinener {
        void onSubmit(boolean ok);
    }
}
