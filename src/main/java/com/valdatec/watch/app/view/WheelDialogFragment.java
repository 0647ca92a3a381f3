/*
 * Shows a non-cancelable single-wheel picker over the integers from start to end, with an optional
 * unit label. setScopeInfo supplies the range, unit and starting index before the view is built.
 * onSaveInstanceState stores the same four values, so a recreated dialog rebuilds the same wheel.
 * Confirm returns the chosen text plus unit, and the selected index, through the target fragment's
 * onActivityResult with RESULT_OK.
 */
package com.valdatec.watch.app.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.view.wheelview.WheelView;
import com.valdatec.watch.app.view.wheelview.adapters.NumericWheelAdapter;

/**
 * widget滚轮选择的dialog
 */
public class WheelDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView tvUnit;
    private Button btnCancel;
    private Button btnConfirm;
    private WheelView wheelView;
    private NumericWheelAdapter numericWheelAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无边框样式
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MDialog);
        // After a recreation the range comes back from the saved state, not from setScopeInfo.
        if (savedInstanceState != null) {
            setScopeInfo(savedInstanceState.getInt("start"), savedInstanceState.getInt("end"),
                    savedInstanceState.getString("unit"), savedInstanceState.getInt("defaultPosition"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate. A null unit is stored and restored
        // as null.
        outState.putInt("start", start);
        outState.putInt("end", end);
        outState.putString("unit", unit);
        outState.putInt("defaultPosition", defaultPosition);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_wheel_dialog_fragment, null, false);

        // Back presses and outside taps cannot close the dialog; only Cancel and Confirm do.
        setCancelable(false);
        wheelView = (WheelView) view.findViewById(R.id.wheel);
        tvUnit = (TextView) view.findViewById(R.id.textView15);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);
        if (unit != null) {
            tvUnit.setText(unit);
        }
        configWheelView(wheelView);
        numericWheelAdapter = new NumericWheelAdapter(getActivity(), start, end);
        numericWheelAdapter.setItemResource(R.layout.layout_textview);
        wheelView.setViewAdapter(numericWheelAdapter);
        // defaultPosition is an index into the adapter's items, the same kind of value returned as
        // currentItem on Confirm.
        wheelView.setCurrentItem(defaultPosition);

        return view;
    }


    private void configWheelView(WheelView wheelView) {
        // 设置可见条目数量
        wheelView.setVisibleItems(4);
        wheelView.setWheelBackground(R.drawable.wheel_bg_holo);
        wheelView.setWheelForeground(R.drawable.wheel_val_holo);
        wheelView.setShadowColor(0xCCF8F8F8, 0x66F8F8F8, 0x00F8F8F8);
    }

    private int start = 0;
    private int end = 0;
    private String unit;
    private int defaultPosition;

    /**
     * Only stores the values, which onCreateView reads, so this must run before the dialog is
     * shown. When saved state exists, onCreate calls this again and replaces them.
     */
    public void setScopeInfo(int start, int end, String unit, int defaulPosition) {
        this.start = start;
        this.end = end;
        this.unit = unit;
        this.defaultPosition = defaulPosition;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel: {
                dismiss();
            }
            break;

            case R.id.btnConfirm: {
                String str = (String) numericWheelAdapter.getItemText(wheelView.getCurrentItem());
                Intent intent = new Intent();
                // A null unit appends nothing.
                intent.putExtra("data", unit == null ? str : str + unit);
                intent.putExtra("currentItem", wheelView.getCurrentItem());

                // The caller must have set a target fragment. The result is delivered
                // synchronously, before dismiss() runs.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                dismiss();
            }
            break;
        }
    }

}
