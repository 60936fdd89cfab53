/*
 * Wheel view that marks the selected row with two thin line drawables instead of shadows and
 * recolours item text after every scroll. A scrolling listener, registered in each constructor,
 * calls checkColors when scrolling ends. checkColors walks the visible item views, painting the
 * one whose text equals the current item dark grey and the rest light grey. It acts only when the
 * adapter is an ArrayWheelTextAdapter.
 */
package com.dalmerio.wheel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dalmerio.wheel.adapter.ArrayWheelTextAdapter;

import kankan.wheel.R;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.WheelViewAdapter;

public class Android4StyleWheelView extends WheelView {

    private Drawable centerDrawable1;
    private Drawable centerDrawable2;

    public Android4StyleWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initColorChecking();
    }

    public Android4StyleWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColorChecking();
    }

    public Android4StyleWheelView(Context context) {
        super(context);
        initColorChecking();
    }

    private void initColorChecking() {
        addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                checkColors(wheel);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Checks text colors
     */
    public void checkColors(WheelView wheel) {
        // Only item views currently in the layout are visited; matching is by text, so any other
        // item with the same label is darkened too.
        int count = wheel.itemsLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            WheelViewAdapter viewAdapter = getViewAdapter();
            if (viewAdapter instanceof ArrayWheelTextAdapter) {
                ArrayWheelTextAdapter va = (ArrayWheelTextAdapter) viewAdapter;
                View itemView = wheel.itemsLayout.getChildAt(i);
                TextView tv = (TextView) itemView.findViewById(va.getTextViewId());
                if (va.getItemText(wheel.getCurrentItem()).equals(tv.getText())) {
                    tv.setTextColor(getContext().getResources().getColor(R.color.wheel_dark_grey));
                } else {
                    tv.setTextColor(getContext().getResources().getColor(R.color.wheel_light_grey));
                }
            }

        }
    }

    @Override
    protected void initResourcesIfNecessary() {
        // Both drawables come from the same resource but are loaded separately so each keeps its
        // own bounds in drawCenterRect.
        if (centerDrawable1 == null) {
            centerDrawable1 = getContext().getResources().getDrawable(R.drawable.wheel_val);
        }

        if (centerDrawable2 == null) {
            centerDrawable2 = getContext().getResources().getDrawable(R.drawable.wheel_val);
        }

        // The background is set on every call, not only when the drawables were missing.
        setBackgroundResource(R.drawable.wheel_bg);
    }


    @Override
    protected void drawShadows(Canvas canvas) {
    }

    @Override
    protected void drawCenterRect(Canvas canvas) {
        int center = getHeight() / 2;
        // Lines sit 1.2 half item heights from the centre; an item height of 50 gives (int)(25 *
        // 1.2) = 30. Each line is 2 pixels tall and inset 5 pixels from each side.
        int offset = (int) (getItemHeight() / 2 * 1.2);
        centerDrawable1.setBounds(5, center - offset, getWidth() - 5, center - offset + 2);
        centerDrawable1.draw(canvas);
        centerDrawable2.setBounds(5, center + offset - 2, getWidth() - 5, center + offset);
        centerDrawable2.draw(canvas);
    }

}
