package com.valdatec.watch.app.view.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import androidx.core.content.ContextCompat;

import com.valdatec.watch.app.view.wheelview.adapters.WheelViewAdapter;

/**
 * Vertical wheel: the current item sits in the middle band, its neighbours above and below. A drag
 * or fling moves the items, and when the motion ends the wheel snaps to the item nearest the
 * middle, which becomes the current one.
 */
public class WheelView extends View {

    /** Item height used until the adapter gives a measurable item. */
    private static final int DEF_ITEM_HEIGHT_DP = 40;
    /** Duration of the snap to the middle, in ms. */
    private static final int SNAP_DURATION = 200;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = 5;
    /** Pixel offset of all items from their rest position; positive moves them down. */
    private int scrollOffset;
    /**
     * 0 means not yet measured. Only a measured value is cached; the 40 dp default is recomputed
     * until item 0 measures.
     */
    private int itemHeight;
    /** Item views by index, built on first use. */
    private SparseArray<View> itemViews = new SparseArray<View>();

    private Drawable centerDrawable;
    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;

    private Scroller scroller;
    private int lastScrollY;
    private float lastTouchY;
    private VelocityTracker velocityTracker;
    private int minFlingVelocity;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        // The cached views belong to the old adapter, so they are dropped and the height is
        // measured again.
        itemViews.clear();
        itemHeight = 0;
        currentItem = 0;
        scrollOffset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * An index out of range is clamped to the first or last item.
     */
    public void setCurrentItem(int index) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        scroller.forceFinished(true);
        // With 10 items, -3 becomes 0 and 15 becomes 9.
        currentItem = Math.max(0, Math.min(index, count - 1));
        scrollOffset = 0;
        invalidate();
    }

    /**
     * Number of item rows the wheel is high.
     */
    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /**
     * Drawable drawn over the middle band that marks the current item.
     */
    public void setWheelForeground(int resource) {
        centerDrawable = ContextCompat.getDrawable(getContext(), resource);
        invalidate();
    }

    /**
     * Colours of the fades over the top and bottom items, from the outer edge to the middle.
     */
    public void setShadowColor(int start, int middle, int end) {
        int[] colors = new int[]{start, middle, end};
        topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /**
     * Each index keeps one view until the adapter changes. Callers pass only indices from 0 to
     * count - 1.
     */
    private View getItemView(int index) {
        View view = itemViews.get(index);
        if (view == null) {
            view = viewAdapter.getItem(index, null, null);
            itemViews.put(index, view);
        }
        return view;
    }

    private int getItemHeight() {
        if (itemHeight == 0) {
            if (getItemsCount() > 0) {
                View view = getItemView(0);
                // Item 0 is measured unconstrained, and every item is taken to have its height.
                int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                view.measure(spec, spec);
                itemHeight = view.getMeasuredHeight();
            }
            if (itemHeight == 0) {
                return (int) (DEF_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
            }
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;
        // Every item is built and measured to find the widest one, so the cost grows with the item
        // count.
        for (int i = 0; i < getItemsCount(); i++) {
            View view = getItemView(i);
            view.measure(spec, spec);
            maxWidth = Math.max(maxWidth, view.getMeasuredWidth());
        }
        int width = maxWidth + getPaddingLeft() + getPaddingRight();
        // Five rows of 40 dp at density 2.0 give 5 × 80 = 400 px, plus padding.
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getItemHeight();
        int width = getWidth();
        // Top of the middle band; at 400 px high with 80 px items it is 160.
        int centerTop = (getHeight() - h) / 2;
        int itemWidth = width - getPaddingLeft() - getPaddingRight();
        int count = getItemsCount();
        // One extra row on each side, so an item sliding in during a scroll is already drawn. With
        // 5 visible rows, half is 3 and seven rows are drawn.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (index < 0 || index >= count) {
                continue;
            }
            View view = getItemView(index);
            view.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            view.layout(0, 0, itemWidth, h);
            canvas.save();
            // Row i is drawn i item heights from the middle band, shifted by the scroll offset.
            canvas.translate(getPaddingLeft(), centerTop + i * h + scrollOffset);
            view.draw(canvas);
            canvas.restore();
        }
        if (centerDrawable != null) {
            centerDrawable.setBounds(0, centerTop, width, centerTop + h);
            centerDrawable.draw(canvas);
        }
        // setShadowColor sets both shadows together, so one null check covers bottomShadow too.
        if (topShadow != null) {
            topShadow.setBounds(0, 0, width, centerTop);
            topShadow.draw(canvas);
            bottomShadow.setBounds(0, centerTop + h, width, getHeight());
            bottomShadow.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastTouchY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only whole pixels are moved. lastTouchY advances by the same amount, so the
                // fraction carries into the next move.
                int delta = (int) (event.getY() - lastTouchY);
                if (delta != 0) {
                    doScroll(delta);
                    lastTouchY += delta;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Pixels per second, the same unit as minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // A cancelled gesture never flings; it only snaps.
                if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
                    lastScrollY = 0;
                    // The fling starts at 0 with nearly unlimited bounds. computeScroll passes
                    // each change since lastScrollY to doScroll.
                    scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                    invalidate();
                } else {
                    snap();
                }
                break;
        }
        return true;
    }

    /**
     * Moves the items by delta pixels; whenever a neighbour comes nearer the middle than the
     * current item, it becomes the current item. The first and last items do not move past the
     * middle.
     *
     * @return true when the move was stopped at the first or last item
     */
    private boolean doScroll(int delta) {
        int h = getItemHeight();
        int count = getItemsCount();
        scrollOffset += delta;
        // With 80 px items, an offset of 50 is past 40, so the item above becomes current and the
        // offset turns to -30. The loop handles a move of several items at once.
        while (scrollOffset > h / 2 && currentItem > 0) {
            currentItem--;
            scrollOffset -= h;
        }
        while (scrollOffset < -h / 2 && currentItem < count - 1) {
            currentItem++;
            scrollOffset += h;
        }
        // At the first item a positive offset, or at the last a negative one, would move it past
        // the middle, so the offset returns to 0.
        boolean atEnd = (currentItem == 0 && scrollOffset > 0) || (currentItem == count - 1 && scrollOffset < 0);
        if (atEnd) {
            scrollOffset = 0;
        }
        invalidate();
        return atEnd;
    }

    /**
     * Scrolls the current item back to the middle.
     */
    private void snap() {
        if (scrollOffset != 0) {
            lastScrollY = 0;
            // The scroll runs to -scrollOffset, so its summed changes bring the offset back to 0:
            // an offset of 30 scrolls by -30.
            scroller.startScroll(0, 0, 0, -scrollOffset, SNAP_DURATION);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            // A fling stops once it reaches the first or last item.
            if (delta != 0 && doScroll(delta)) {
                scroller.forceFinished(true);
            }
            if (scroller.isFinished()) {
                // After a fling ends this starts the snap. With the offset already 0 it does
                // nothing, and computeScroll stops.
                snap();
            } else {
                invalidate();
            }
        }
    }
}
