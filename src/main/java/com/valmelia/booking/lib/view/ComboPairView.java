/*
 * Labelled spinner row. It inflates a layout whose first child is a LinearLayout holding the key
 * TextView at index 0 and a Spinner at index 1. Spinner selections are forwarded to an optional
 * listener with this view's id and the selected position. The label comes from the PairView pv_key
 * attribute. setSelectPosition changes the selection without notifying, and setEnabled also
 * updates an adapter that supports enabling.
 */
package com.valmelia.booking.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.activities.CreateBookingActivity;
import com.valmelia.booking.lib.utils.Utilities;

public class ComboPairView extends LinearLayout {

	protected LinearLayout parent;
	protected TextView keyView;
	protected Spinner valView;
	private OnChangeSelectionListener selectionListener;

	public ComboPairView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the inflated layout as a child of this view, which is why getChildAt(0) finds
		// it below.
		inflater.inflate(getLayout(), this, true);

		setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.preferredItemHeight));
		// These casts depend on the child order of the layout from getLayout, so an override must
		// keep that structure.
		parent = (LinearLayout) getChildAt(0);
		keyView = (TextView) parent.getChildAt(0);
		valView = (Spinner) parent.getChildAt(1);
		valView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Passes the view id rather than a reference, so one listener can tell several
				// rows apart.
				if (selectionListener != null)
					selectionListener.onChangeSelection(getId(), position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Runs after the child views are found; because it is called from the constructor, an
		// override runs before the subclass's own field initializers.
		initialize(context, attrs);
	}

	protected void initialize(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PairView);
		String keyText = typedArray.getString(R.styleable.PairView_pv_key);

		keyView.setText(keyText);
		typedArray.recycle();
	}

	public void setKey(String key) {
		keyView.setText(key);
	}

	public void setAdapter(SpinnerAdapter adapter) {
		valView.setAdapter(adapter);
	}

	protected int getLayout() {
		return R.layout.v_combo_pair;
	}

	public SpinnerAdapter getAdapter() {
		return valView.getAdapter();
	}

	@SuppressWarnings("unused")
	public void setSelectPosition(int position) {
		// Detaches the listener around setSelection so a programmatic change does not report back,
		// then restores the previous listener.
		OnChangeSelectionListener previousListener = selectionListener;
		selectionListener = null;
		valView.setSelection(position);
		selectionListener = previousListener;
	}

	public void setSelectionListener(OnChangeSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	public static interface OnChangeSelectionListener {
		void onChangeSelection(int id, int position);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		Adapter adapter = getAdapter();
		// Only adapters implementing CreateBookingActivity.EnabledAdapter learn the new state; the
		// view group itself is then enabled or disabled through Utilities.
		if(adapter instanceof CreateBookingActivity.EnabledAdapter)
			((CreateBookingActivity.EnabledAdapter) adapter).setEnabled(enabled);
		
		Utilities.enableDisableViewGroup(this, enabled);
	}
}
