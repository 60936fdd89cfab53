/*
 * A PairView that reports clicks to an optional listener and sends delete-icon clicks to the
 * remove action. It shows an open-indicator drawable at the end of the value text only while the
 * value is empty. Wrapping is on by default when the layout omits pv_wrap.
 */
package com.valmelia.booking.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

public class ClickablePairView extends PairView {
	private OnPairClickListener onPairClickListener;

	public ClickablePairView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void configureComponents(Context context, AttributeSet attrs){
		super.configureComponents(context, attrs);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v == deleteIcon)
					callRemove(v);
				else if(onPairClickListener != null)
					onPairClickListener.onPairClick(ClickablePairView.this);
			}
		});
		
		// Reads the same PairView styleable as the parent; recycle must follow so the TypedArray
		// is released.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PairView);
		setWrap(typedArray.getBoolean(R.styleable.PairView_pv_wrap, true));
		typedArray.recycle();
	}
	
	public void setOnPairClickListener(OnPairClickListener onPairClickListener) {
		this.onPairClickListener = onPairClickListener;
	}
	
	@Override
	protected int getLayout() {
		return R.layout.v_pair;
	}
	
	public static interface OnPairClickListener{
		void onPairClick(View sender);
	}
	
	@Override
	public void setValue(CharSequence value) {
		super.setValue(value);
		
		// The end drawable comes from the theme attribute pairViewOpenIconDrawable; passing 0 in
		// all four positions clears it once the value has text.
		if(StringUtilities.isNullOrEmpty(value))
			valView.setCompoundDrawablesWithIntrinsicBounds(0, 0, Utilities.getResourceIdByAttrId(getContext(), R.attr.pairViewOpenIconDrawable), 0);
		else
			valView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}
}
