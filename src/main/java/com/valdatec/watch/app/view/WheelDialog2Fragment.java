/*
 * Shows a non-cancelable two-wheel picker. The left wheel lists the integers from start0 to end0
 * and the right wheel lists the strings in data, each wheel with its own unit label. setScopeInfo
 * must fill these fields before the view is created, because onCreateView reads them once to build
 * the adapters and set the starting positions. On confirm the two item texts are joined into one
 * string and returned with both wheel indices, by calling the target fragment's onActivityResult
 * directly with RESULT_OK.
 */
package com.valdatec.watch.app.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.view.wheelview.WheelView;
import com.valdatec.watch.app.view.wheelview.adapters.ArrayWheelAdapter;
import com.valdatec.watch.app.view.wheelview.adapters.NumericWheelAdapter;

/**
 * widget滚轮选择的dialog
 */
public class WheelDialog2Fragment extends DialogFragment implements View.OnClickListener {

    private TextView tvUnit0, tvUnit1, tv_submit;
    private Button btnCancel;
    private Button btnConfirm;
    private WheelView wheelView0, wheelView1;
    private NumericWheelAdapter numericWheelAdapter;
    private ArrayWheelAdapter<String> arrayWheelAdapter;

    @Override
    public void onStart() {
        super.onStart();
        // Widens the dialog after super.onStart() to the screen width minus 40 dp. On a 1080 px
        // screen at density 3.0 that is 1080 - 120 = 960 px. setAttributes is what makes the
        // window pick up the new width.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams p = getDialog()
                .getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = (dm.widthPixels - dip2px(getActivity(), 40)); // 宽度为屏幕宽度减去40dp
        getDialog().getWindow().setAttributes(p); // 设置生效

    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before the int cast. For example,
     * 15 dp at density 1.5 is 22.5, plus 0.5 gives 23.0, so the result is 23.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 无边框样式
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MDialog);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_wheel_dialog2_fragment, null, false);

        // Back presses and outside taps no longer close the dialog; only the two buttons do.
        setCancelable(false);
        wheelView0 = (WheelView) view.findViewById(R.id.wheel0);
        wheelView1 = (WheelView) view.findViewById(R.id.wheel1);
        tvUnit0 = (TextView) view.findViewById(R.id.textView15);
        tvUnit0.setText(unit0);
        tvUnit1 = (TextView) view.findViewById(R.id.textView16);
        tvUnit1.setText(unit1);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);

        configWheelView(wheelView0);
        configWheelView(wheelView1);
        // The adapter is built from start0 and end0 as they are at this moment. defaultPosition0
        // is an index into that range, not a value.
        numericWheelAdapter = new NumericWheelAdapter(getActivity(), start0, end0);
        numericWheelAdapter.setItemResource(R.layout.layout_textview);
        wheelView0.setViewAdapter(numericWheelAdapter);
        wheelView0.setCurrentItem(defaultPosition0);
        arrayWheelAdapter = new ArrayWheelAdapter<String>(getActivity(), data);
        arrayWheelAdapter.setItemResource(R.layout.layout_textview);
        wheelView1.setViewAdapter(arrayWheelAdapter);
        wheelView1.setCurrentItem(defaultPosition1);

        return view;
    }


    private void configWheelView(WheelView wheelView) {
        // 设置可见条目数量
        wheelView.setVisibleItems(4);
        wheelView.setWheelBackground(R.drawable.wheel_bg_holo);
        wheelView.setWheelForeground(R.drawable.wheel_val_holo);
        wheelView.setShadowColor(0xCCF8F8F8, 0x66F8F8F8, 0x00F8F8F8);
    }

    private int start0 = 0;
    private int end0 = 0;
    private String unit0 = "";
    private String unit1 = "";
    private int defaultPosition0;
    private int defaultPosition1;
    private String[] data;

    /**
     * Only stores the values and has no effect on a view already created, so it must be called
     * before the dialog is shown. Both default positions are wheel indices.
     */
    public void setScopeInfo(int start, int end, String unit, int defaulPosition, String[] data, String unit1, int defaultPosition1) {
        this.start0 = start;
        this.end0 = end;
        this.unit0 = unit;
        this.defaultPosition0 = defaulPosition;
        this.data = data;
        this.unit1 = unit1;
        this.defaultPosition1 = defaultPosition1;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel: {
                dismiss();
            }
            break;

            case R.id.btnConfirm: {
                String str0 = (String) numericWheelAdapter.getItemText(wheelView0.getCurrentItem());
                String str1 = (String) arrayWheelAdapter.getItemText(wheelView1.getCurrentItem());
                Intent intent = new Intent();
                // The first character of the right-hand item is removed before joining: "65" + "0.5"
                // → "65" + ".5" + unit1. An empty item throws here.
                intent.putExtra("data", str0 + str1.substring(1) + unit1);
                intent.putExtra("currentItem0", wheelView0.getCurrentItem());
                intent.putExtra("currentItem1", wheelView1.getCurrentItem());
                // The caller must have set a target fragment, otherwise this call fails. The
                // result is delivered before dismiss() runs.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

               dismiss();
            }
            break;
        }
    }

}
