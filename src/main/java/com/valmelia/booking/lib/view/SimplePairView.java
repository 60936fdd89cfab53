/*
 * A PairView whose layout comes from the theme attribute simplePairViewLayout. Key and value sit
 * in a wrapper next to a divider that the spv_showDivider attribute can hide, and the row has no
 * minimum height.
 */
package com.valmelia.booking.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.utils.Utilities;

public class SimplePairView extends PairView {
	/**
	 * Has no initializer on purpose: it is assigned during the superclass constructor, and an
	 * initializer would run afterwards and overwrite it.
	 */
	private View divider;

	public SimplePairView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initializeComponents() {
		// Expects root child 0 to be a LinearLayout holding key and value, and root child 1 to be
		// the divider.
		parent = (ViewGroup) getChildAt(0);
		LinearLayout wrapper = (LinearLayout) parent.getChildAt(0);
		keyView = (TextView) wrapper.getChildAt(0);
		valView = (TextView) wrapper.getChildAt(1);
		divider = parent.getChildAt(1);
	}
	
	@Override
	protected void configureComponents(Context context, AttributeSet attrs) {
		super.configureComponents(context, attrs);
		
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.SimplePairView);
		
		// The divider shows by default. It is read after super, so the base attributes are already
		// applied.
		boolean dividerEnabled = attributes.getBoolean(R.styleable.SimplePairView_spv_showDivider, true);
		divider.setVisibility(dividerEnabled ? VISIBLE : GONE);
		
		attributes.recycle();
	}
	
	@Override
	protected int getLayout() {
		return Utilities.getResourceIdByAttrId(getContext(),
				R.attr.simplePairViewLayout);
	}
	
	@Override
	protected int calcMinHeight() {
		// Zero drops the preferred item height minimum, so the row is only as tall as its content.
		return 0;
	}
}
