/*
 * Lets the user edit one text value in a frameless dialog and reports the accepted text to an
 * optional OnValueSetListener. The starting value travels in the arguments. It is read in onCreate
 * and placed in the edit field in onViewCreated. Text longer than 24 bytes in the default encoding
 * is flagged while typing. On confirm it is refused and the dialog stays open.
 */
package com.valdatec.watch.app.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valdatec.watch.app.R;

public class EditTextDialog extends DialogFragment {

    /**
     * Argument key for the initial text passed to newInstance.
     */
    private static final String KEY_VALUE = "key_value";

    private String value;

    private OnValueSetListener valueSetListener;

    private EditText editText;
    private TextView textView;


    public static EditTextDialog newInstance(String value) {
        EditTextDialog dialog = new EditTextDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_VALUE, value);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_dialog_editext, container, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate, before the dialog itself is created, so the style applies to it.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MDialog);
        Bundle bundle = getArguments();
        if (bundle != null) {
            value = bundle.getString(KEY_VALUE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        textView = (TextView) view.findViewById(R.id.tvInfo);
        editText = (EditText) view.findViewById(R.id.text_flag);
        editText.setText(value);
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        view.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The limit counts bytes, not characters. With UTF-8, the Android default, eight
                // three-byte characters make 24 bytes and pass, while nine make 27 and are
                // refused.
                if (editText.getText().toString().getBytes().length > 24) {
                    textView.setText(getString(R.string.msg_more_character));
                    // Besides the inline message, a long toast repeats the warning.
                    Toast.makeText(getActivity(), getString(R.string.msg_more_character), Toast.LENGTH_LONG).show();
                    return;
                }
                // With no listener set, confirming only closes the dialog.
                if (valueSetListener != null) {
                    valueSetListener.onValueSet(editText.getText().toString());
                }
                EditTextDialog.this.dismiss();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The warning shows while the input is too long and goes once it fits again.
                if (s.toString().getBytes().length > 24) {
                    textView.setText(getString(R.string.msg_more_character));
                } else {
                    textView.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The field is read at each confirm click, so it may be set any time before then.
     */
    public void setValueSetListener(OnValueSetListener valueSetListener) {
        this.valueSetListener = valueSetListener;
    }

    public interface OnValueSetListener {
        /**
         * value 回调
         * @param value
         */
        void onValueSet(String value);

    }
}
