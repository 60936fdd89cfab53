/*
 * Wheel adapter that inflates the given item layout and fills its text view with the item text. It
 * colours that text dark grey when it equals the highlighted item and light grey otherwise.
 */
package com.dalmerio.wheel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.R;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class ArrayWheelTextAdapter extends ArrayWheelAdapter {

    private final int itemResource;
    private final int textViewId;
    /**
     * Compared with equals against each item's displayed text; null leaves every item light grey.
     */
    private String itemToHighlight;

    public ArrayWheelTextAdapter(Context context, int itemResource, int textViewId, String[] items) {
        super(context, items);
        this.itemResource = itemResource;
        this.textViewId = textViewId;
    }

    public int getTextViewId() {
        return textViewId;
    }

    public void setItemToHighlight(String itemToHighlight) {
        this.itemToHighlight = itemToHighlight;
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // A recycled view is reused as it is; a view is inflated only when none was passed and the
        // index is in range.
        if (index >= 0 && index < getItemsCount() && cachedView == null) {
            cachedView = inflater.inflate(itemResource, parent, false);
        }
        TextView tv = (TextView) cachedView.findViewById(textViewId);
        tv.setText(getItemText(index));
        if (itemToHighlight != null && itemToHighlight.equals(tv.getText())) {
            tv.setTextColor(context.getResources().getColor(R.color.wheel_dark_grey));
        } else {
            tv.setTextColor(context.getResources().getColor(R.color.wheel_light_grey));
        }
        return cachedView;
    }
}
