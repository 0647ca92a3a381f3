/*
 * Shows a non-cancelable picker with two string wheels, data0 and data1, each with a unit label;
 * setScopeInfo configures them before the view is built. Unlike the other wheel dialogs it returns
 * no Intent. Confirm hands the two selected indices and the fragment's tag to the OnSubmitLinener
 * registered through setOnSubmitLinener, then dismisses. The tag, read from getTag() in
 * onCreateView, is the one given when the dialog was shown, so one listener can tell several such
 * dialogs apart.
 */
package com.valdatec.watch.app.view;

import android.app.DialogFragment;
import android.content.Context;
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

/**
 * widget滚轮选择的dialog
 */
public class WheelDialog4Fragment extends DialogFragment implements View.OnClickListener {

    private TextView tvUnit0, tvUnit1, tv_submit;
    private Button btnCancel;
    private Button btnConfirm;
    private WheelView wheelView0, wheelView1;
    private ArrayWheelAdapter<String> arrayWheelAdapter0;
    private ArrayWheelAdapter<String> arrayWheelAdapter1;
    private String tag;

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams p = getDialog()
                .getWindow().getAttributes(); // 获取对话框当前的参数值
        // Sets the width after super.onStart() to the screen width minus 40 dp, converted with
        // dip2px. For a 1440 px screen at density 4.0 that is 1440 - 160 = 1280 px.
        p.width = (dm.widthPixels - dip2px(getActivity(), 40)); // 宽度为屏幕宽度减去40dp
        getDialog().getWindow().setAttributes(p); // 设置生效

    }

    /**
     * Rounds dp times density to the nearest pixel by adding 0.5 before truncating. For example,
     * 15 dp at density 1.5 gives 22.5 + 0.5 = 23.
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
        View view = inflater.inflate(R.layout.layout_wheel_dialog4_fragment, null, false);
        // The tag is read here, when the view is built, so onSubmit reports the tag this dialog
        // was shown with.
        tag = getTag();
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

        arrayWheelAdapter0 = new ArrayWheelAdapter<String>(getActivity(), data0);
        arrayWheelAdapter0.setItemResource(R.layout.layout_textview);
        wheelView0.setViewAdapter(arrayWheelAdapter0);
        // defaultPosition0 and defaultPosition1 are indices into data0 and data1, applied once
        // when the view is built.
        wheelView0.setCurrentItem(defaultPosition0);
        arrayWheelAdapter1 = new ArrayWheelAdapter<String>(getActivity(), data1);
        arrayWheelAdapter1.setItemResource(R.layout.layout_textview);
        wheelView1.setViewAdapter(arrayWheelAdapter1);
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

    private String unit0 = "";
    private String unit1 = "";
    private int defaultPosition0;
    private int defaultPosition1;
    private String[] data0;
    private String[] data1;

    public void setScopeInfo(String[] data0, String unit0, int defaulPosition0, String[] data1, String unit1, int defaultPosition1) {
        this.data0 = data0;
        this.unit0 = unit0;
        this.defaultPosition0 = defaulPosition0;
        this.data1 = data1;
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
                // With no listener set the selection is discarded, but the dialog still closes.
                if(mOnSubmitLinener!=null){
                    mOnSubmitLinener.onSubmit(wheelView0.getCurrentItem(),wheelView1.getCurrentItem(),tag);
                }
                dismiss();
            }

            break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Holds the single receiver of the result. Each call to setOnSubmitLinener replaces the
     * previous receiver, and passing null turns delivery off.
     */
    private OnSubmitLinener mOnSubmitLinener;

    public void setOnSubmitLinener(OnSubmitLinener l){
        mOnSubmitLinener = l;
    }

    public interface OnSubmitLinener {
        /**
         * position0 and position1 are indices into data0 and data1, not the displayed strings; tag
         * is the fragment tag captured in onCreateView.
         */
        void onSubmit(int position0,int position1,String tag);
    }

}
