/*
 * Stand-in for the kankan wheel widget library: a vertical wheel of items. It shows the items
 * around the current one in itemsLayout, the current one in the middle, and changes the current
 * item by a vertical touch drag (one item per item height dragged) or by setCurrentItem. Changing
 * listeners hear every change of the current item; scrolling listeners hear the start and the end
 * of each drag. Subclasses restyle it through initResourcesIfNecessary, drawShadows and
 * drawCenterRect.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;

    /**
     * Views of the items around the current one, top to bottom. It is not attached to the window:
     * the wheel measures, lays out and draws it itself.
     */
    public LinearLayout itemsLayout;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean cyclic;
    private int itemHeight;

    /**
     * Index of the item in the first row of itemsLayout, not wrapped: on a cyclic wheel it can lie
     * before 0.
     */
    private int firstItem;

    /**
     * How far a drag has moved the items down from their place; always less than an item height.
     */
    private int scrollingOffset;
    private boolean scrolling;
    private float lastTouchY;

    private Paint shadowPaint;
    private Paint centerPaint;

    private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
    private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initItemsLayout(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initItemsLayout(context);
    }

    public WheelView(Context context) {
        super(context);
        initItemsLayout(context);
    }

    private void initItemsLayout(Context context) {
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuildItems();
        requestLayout();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        itemHeight = 0;
        // Views made by the previous adapter are not handed to the new one.
        itemsLayout.removeAllViews();
        rebuildItems();
        requestLayout();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        rebuildItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * On a cyclic wheel an index out of range wraps around; other wheels ignore it. The wheel
     * moves at once, also when animated is true.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = wrap(index, count);
        }
        if (index != currentItem) {
            scrollingOffset = 0;
            changeCurrentItem(index);
        }
    }

    /**
     * Height of one item row; 0 until the items have been measured.
     */
    public int getItemHeight() {
        return itemHeight;
    }

    protected void initResourcesIfNecessary() {
        if (shadowPaint == null) {
            shadowPaint = new Paint();
            shadowPaint.setColor(0x40000000);
        }
        if (centerPaint == null) {
            centerPaint = new Paint();
            centerPaint.setColor(0xFF808080);
            centerPaint.setStyle(Paint.Style.STROKE);
            centerPaint.setStrokeWidth(2);
        }
    }

    /**
     * Darkens the rows above and below the current one.
     */
    protected void drawShadows(Canvas canvas) {
        int top = (getHeight() - getItemHeight()) / 2;
        canvas.drawRect(0, 0, getWidth(), top, shadowPaint);
        canvas.drawRect(0, getHeight() - top, getWidth(), getHeight(), shadowPaint);
    }

    /**
     * Frames the current item's row.
     */
    protected void drawCenterRect(Canvas canvas) {
        int top = (getHeight() - getItemHeight()) / 2;
        canvas.drawRect(1, top, getWidth() - 1, top + getItemHeight(), centerPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        initResourcesIfNecessary();
        layoutItems(widthMeasureSpec);
        setMeasuredDimension(resolveSize(itemsLayout.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(getItemHeight() * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutItems(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        initResourcesIfNecessary();
        if (itemsLayout.getChildCount() > 0) {
            canvas.save();
            // The current item's row sits in the middle, moved by the drag in progress.
            canvas.translate(0, (getHeight() - getItemHeight()) / 2 - (currentItem - firstItem) * getItemHeight() + scrollingOffset);
            itemsLayout.draw(canvas);
            canvas.restore();
            drawCenterRect(canvas);
        }
        drawShadows(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getItemsCount() == 0 || getItemHeight() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling) {
                    scrolling = true;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                int dy = (int) (event.getY() - lastTouchY);
                lastTouchY += dy;
                scrollBy(dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    // Settles on the item nearest the middle.
                    int height = getItemHeight();
                    if (scrollingOffset > height / 2) {
                        scrollBy(height - scrollingOffset);
                    } else if (scrollingOffset < -height / 2) {
                        scrollBy(-height - scrollingOffset);
                    }
                    scrollingOffset = 0;
                    scrolling = false;
                    invalidate();
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Moves the items down by dy pixels (up when negative). Each whole item height moved makes the
     * previous (next) item current; a wheel that does not wrap stops at its first and last items.
     */
    private void scrollBy(int dy) {
        int height = getItemHeight();
        int count = getItemsCount();
        int item = currentItem;
        scrollingOffset += dy;
        while (scrollingOffset >= height && (cyclic || item > 0)) {
            item--;
            scrollingOffset -= height;
        }
        while (scrollingOffset <= -height && (cyclic || item < count - 1)) {
            item++;
            scrollingOffset += height;
        }
        if (!cyclic && (item == 0 && scrollingOffset > 0 || item == count - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
        }
        item = wrap(item, count);
        if (item != currentItem) {
            changeCurrentItem(item);
        }
        invalidate();
    }

    private void changeCurrentItem(int index) {
        int oldItem = currentItem;
        currentItem = index;
        rebuildItems();
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, oldItem, index);
        }
    }

    private int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private static int wrap(int index, int count) {
        return (index % count + count) % count;
    }

    /**
     * Refills itemsLayout now, so it always shows the current item, and lays it out again once
     * the wheel has a width.
     */
    private void rebuildItems() {
        if (getWidth() > 0) {
            layoutItems(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY));
        } else {
            buildItems();
        }
        invalidate();
    }

    private void layoutItems(int widthMeasureSpec) {
        buildItems();
        itemsLayout.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemsLayout.layout(0, 0, itemsLayout.getMeasuredWidth(), itemsLayout.getMeasuredHeight());
        if (itemHeight == 0 && itemsLayout.getChildCount() > 0) {
            itemHeight = itemsLayout.getMeasuredHeight() / itemsLayout.getChildCount();
        }
    }

    /**
     * Fills itemsLayout with the items up to visibleItems / 2 + 1 rows from the current one, so a
     * drag of less than an item height shows no gap. Rows past either end stay out unless the
     * wheel is cyclic. The views of the previous fill are handed back to the adapter for reuse.
     */
    private void buildItems() {
        List<View> cachedViews = new ArrayList<View>();
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            cachedViews.add(itemsLayout.getChildAt(i));
        }
        itemsLayout.removeAllViews();
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int rows = visibleItems / 2 + 1;
        firstItem = cyclic ? currentItem - rows : Math.max(0, currentItem - rows);
        int lastItem = cyclic ? currentItem + rows : Math.min(count - 1, currentItem + rows);
        for (int i = firstItem; i <= lastItem; i++) {
            View cachedView = cachedViews.isEmpty() ? null : cachedViews.remove(0);
            itemsLayout.addView(viewAdapter.getItem(wrap(i, count), cachedView, itemsLayout));
        }
    }
}
