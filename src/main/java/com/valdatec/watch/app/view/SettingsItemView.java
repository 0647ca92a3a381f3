/*
 * A settings row layout that inflates a title and a summary into itself, taking their starting
 * text from the title and summary XML attributes. The constructor stores the text;
 * onFinishInflate, which runs when the row is inflated from XML, finds the text views, styles them
 * and applies it.
 */
package com.valdatec.watch.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdatec.watch.app.R;

public class SettingsItemView extends RelativeLayout {


    private TextView tvTitle;
    private TextView tvSummary;
    private String title;
    private String summary;


    public SettingsItemView(Context context) {
        this(context, null);
    }

    public SettingsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Adds the row's children to this view so that onFinishInflate can find them.
        inflate(context, R.layout.l_list_item, this);

        // get the custom values
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsItemView);

        // Attributes that are not set read as null, and the row then keeps the layout's own text.
        title = a.getString(R.styleable.SettingsItemView_title);
        summary = a.getString(R.styleable.SettingsItemView_summary);

        // Recycling is required after reading; the values read before this stay valid.
        a.recycle();


        // set the min height
        float minHeight = 48; //dip
        // Turns 48 dp into pixels for this screen, so at a density of 2.0 the minimum height is 96
        // px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minHeight, context.getResources().getDisplayMetrics());

        this.setMinimumHeight(px);
    }

    /**
     * Only runs for rows created from XML; for a row built in code the text views stay null and
     * setSummary only stores its text.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tvTitle = (TextView) this.findViewById(R.id.title);

        float titleSize = 16; //sp
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        // Title and summary share a size of 16 sp and differ only in colour.
        tvTitle.setTextColor(Color.parseColor("#333333"));

        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }


        tvSummary = (TextView) this.findViewById(R.id.summary);

        float summarySize = 16; //sp
        tvSummary.setTextSize(TypedValue.COMPLEX_UNIT_SP, summarySize);
        tvSummary.setTextColor(Color.parseColor("#aaaaaa"));

        if (!TextUtils.isEmpty(summary)) {
            tvSummary.setText(summary);
        }


        // The background is a selector, which gives the row a visual pressed state.
        this.setBackgroundResource(R.drawable.selector_msg_filter_item);
    }

    /**
     * The text is always stored, and it reaches the screen only if the summary view has already
     * been found.
     */
    public void setSummary(String str) {
        this.summary = str;

        if (tvSummary != null) {
            tvSummary.setText(str);
        }
    }




}
