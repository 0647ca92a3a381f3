/*
 * Shows a non-cancelable single-wheel picker over the strings in data, with one unit label beside
 * it. setScopeInfo must supply data, unit and the starting index before the view is created.
 * Confirm returns only the chosen text with the unit appended, as the "data" extra, through the
 * target fragment's onActivityResult; Cancel just dismisses.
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
import com.valdatec.watch.app.view.wheelview.adapters.ArrayWheelAdapter;

/**
 * widget滚轮选择的dialog
 */
public class WheelDialog3Fragment extends DialogFragment implements View.OnClickListener {

    private TextView tvUnit, tv_submit;
    private Button btnCancel;
    private Button btnConfirm;
    private WheelView wheelView;
    private ArrayWheelAdapter<String> arrayWheelAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无边框样式
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MDialog);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_wheel_dialog_fragment, null, false);

        // Only the Cancel and Confirm buttons close the dialog, since back presses and outside
        // taps are disabled.
        setCancelable(false);
        wheelView = (WheelView) view.findViewById(R.id.wheel);
        tvUnit = (TextView) view.findViewById(R.id.textView15);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);
        // A null unit leaves the label with whatever text the layout gives it.
        if (unit != null) {
            tvUnit.setText(unit);
        }
        configWheelView(wheelView);
        arrayWheelAdapter = new ArrayWheelAdapter<String>(getActivity(), data);
        arrayWheelAdapter.setItemResource(R.layout.layout_textview);
        wheelView.setViewAdapter(arrayWheelAdapter);
        wheelView.setCurrentItem(defaultPosition);

        return view;
    }


    /**
     * Shows two visible rows, half of what the other wheel dialogs in this package use.
     */
    private void configWheelView(WheelView wheelView) {
        // 设置可见条目数量
        wheelView.setVisibleItems(2);
        wheelView.setWheelBackground(R.drawable.wheel_bg_holo);
        wheelView.setWheelForeground(R.drawable.wheel_val_holo);
        wheelView.setShadowColor(0xCCF8F8F8, 0x00F8F8F8, 0x00F8F8F8);
    }


    private String unit;
    private int defaultPosition;
    private String[] data;

    /**
     * Values are read only in onCreateView, so calling this after the view exists changes nothing
     * on screen. defaulPosition is an index into data.
     */
    public void setScopeInfo(String[] data, String unit, int defaulPosition) {
        this.data = data;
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
                String str = (String) arrayWheelAdapter.getItemText(wheelView.getCurrentItem());
                Intent intent = new Intent();
                intent.putExtra("data", str + unit);
                // Only text is returned, no index, and a target fragment must have been set before
                // Confirm is pressed.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                dismiss();
            }
            break;
        }
    }

}
