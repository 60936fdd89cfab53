/*
 * Base for a row that shows a key label and a value label, with an optional delete icon, built
 * from a layout supplied by a subclass. The constructor inflates getLayout into this view and sets
 * the minimum height. It then binds the child views in initializeComponents before applying XML
 * attributes in configureComponents, so the views exist before any setter runs. Only the value
 * text survives instance state, through SavedState. Clicking the delete icon hides it and reports
 * this row to the registered OnRemoveListener.
 */
package com.valmelia.booking.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.utils.Utilities;

public abstract class PairView extends LinearLayout {

	protected TextView keyView;
	protected TextView valView;
	protected boolean deletable;
	protected ImageView deleteIcon;
	protected ViewGroup parent;
	
	public interface OnRemoveListener {
		void onRemove(View v);
	}
	
	private OnRemoveListener onRemoveListener;
	
	public PairView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true makes the inflated root child 0 of this view, which
		// initializeComponents relies on.
		inflater.inflate(getLayout(), this, true);
		
		// These hooks run inside the superclass constructor, before any subclass field
		// initializers, so overrides must not depend on subclass fields.
		setMinimumHeight(calcMinHeight());
		
		initializeComponents();
		
		configureComponents(context, attrs);
	}
	
	abstract protected int getLayout();
	
	protected int calcMinHeight() {
		return (int) getContext().getResources().getDimension(R.dimen.preferredItemHeight);
	}
	
	protected void initializeComponents() {
		// The default layout expects child 0 to be a group whose first two children are the key
		// and value TextViews. Any other structure fails the casts here.
		parent = (ViewGroup) getChildAt(0);
		keyView = (TextView) parent.getChildAt(0);
		valView = (TextView) parent.getChildAt(1);
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
	  Parcelable superState = super.onSaveInstanceState();
	  SavedState savedState = new SavedState(superState);
	  // Only the value text is saved; the key, the deletable flag and wrapping come back from the
	  // XML attributes.
	  savedState.text = getValue();
	  return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
	  // The cast assumes the state came from this class's onSaveInstanceState.
	  SavedState ss = (SavedState) state;
	  super.onRestoreInstanceState(ss.getSuperState());
	  setValue(ss.text);
	}
	
	protected void configureComponents(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PairView);
		
		String key = attributes.getString(R.styleable.PairView_pv_key);
		setKey(key);
		
		String text = attributes.getString(R.styleable.PairView_pv_value);
		setValue(text);
		// Defaults to false, so no delete icon is created unless the attribute asks for one.
		setDeletable(attributes.getBoolean(R.styleable.PairView_pv_deletable, false));
		
		attributes.recycle();
	}
	
	protected void callRemove(View v) {
		// The row stays in place and only its icon is hidden. The listener receives this row
		// rather than the clicked icon and decides what to remove.
		if (deletable) {
			deleteIcon.setVisibility(GONE);
			if (onRemoveListener != null) {
				onRemoveListener.onRemove(this);
			}
		}
	}

	public void setKey(String key) {
		keyView.setText(key);
	}
	
	public void setValue(int stringRes) {
		setValue(getResources().getString(stringRes));
	}
	
	public void setValue(CharSequence text) {
		valView.setText(text);
	}
	
	public String getValue() {
		return valView.getText().toString();
	}

	public void setWrap(boolean wrap) {
		// true clips the value to one line ending in an ellipsis; false lets it span several
		// lines.
		if (wrap) {
			valView.setSingleLine(true);
			valView.setEllipsize(TextUtils.TruncateAt.END);
		} else {
			valView.setSingleLine(false);
			valView.setEllipsize(null);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Delegates to Utilities.enableDisableViewGroup instead of calling super.setEnabled.
		Utilities.enableDisableViewGroup(this, enabled);
	}
	
	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
		
		if (deletable) {
			// The icon is created once and reused, so later toggles only change its visibility. It
			// is added to the inflated root, centered vertically at the end.
			if (deleteIcon == null) {
				deleteIcon = new ImageView(getContext());
				deleteIcon.setImageResource(R.drawable.ic_remove);
				deleteIcon.setScaleType(ImageView.ScaleType.CENTER);
				LinearLayout.LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
				parent.addView(deleteIcon, lp);
				deleteIcon.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						callRemove(v);
					}
				});
			} 
			deleteIcon.setVisibility(VISIBLE);
		} else {
			if (deleteIcon != null) {
				deleteIcon.setVisibility(GONE);
			}
		}
	}

	public void setOnRemoveListener(OnRemoveListener listener) {
		onRemoveListener = listener;
	}
	
	protected static class SavedState extends ItemSavedState {
		/**
		 * CREATOR rebuilds the state through the Parcel constructor, which reads text in the same
		 * order writeToParcel writes it, after the superclass data.
		 */
		String text;

		protected SavedState(Parcelable superState) {
			super(superState);
		}
		
		protected SavedState(Parcel in) {
			super(in, null);
			text = in.readString();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(text);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
		      return new SavedState(in);
		    }

		    public SavedState[] newArray(int size) {
		      return new SavedState[size];
		    }
		};
	}
 }
