/*
 * Builds an editable key/value row on top of PairView. XML attributes set its required flag, hint
 * and input type. A wrapping text watcher keeps the delete icon in step with the text and forwards
 * edits to at most one client watcher. setValue mutes that client watcher around programmatic text
 * changes, so only user edits reach it while the icon still updates.
 */
package com.valmelia.booking.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.utils.StringUtilities;

public class EditablePairView extends PairView {
	
	/**
	 * The single wrapper registered on the value view; setOnTextChangeListener replaces it rather
	 * than stacking another.
	 */
	private DecorableTextWatcher watcher;
	private boolean required;
	
	public EditablePairView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void configureComponents(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.EditablePairView);
		// required is read before the parent's configuration runs, so it is already set if that
		// configuration reaches the overridden setKey.
		required = a.getBoolean(R.styleable.EditablePairView_epv_required, false);
		
		super.configureComponents(context, attrs);
		
		String valText = a.getString(R.styleable.EditablePairView_epv_hint);
		if (!StringUtilities.isNullOrEmpty(valText)){
			valView.setHint(valText);
		}
		
		// Each recognised name maps to one InputType flag set; any other non-empty string leaves
		// the view's input type unchanged.
		String inputType = a.getString(R.styleable.EditablePairView_epv_inputType); 
		if (!StringUtilities.isNullOrEmpty(inputType)) {
			if ("number".equals(inputType)){
				valView.setInputType(InputType.TYPE_CLASS_NUMBER);
			}else if ("phone".equals(inputType)){
				valView.setInputType(InputType.TYPE_CLASS_PHONE);
			}else if ("password".equals(inputType)){
				valView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}else if ("n_password".equals(inputType)){
				valView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				// The numeric password variation exists only from Honeycomb on, so older devices
				// mask the digits through an explicit password transformation instead.
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
					valView.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}else if ("textCapSentences".equals(inputType)) {
				valView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			}else if ("textCapWords".equals(inputType)) {
				valView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);	
			}
		}
		
		// Recycled only after every attribute has been read; the TypedArray must not be used
		// afterwards.
		a.recycle();
		
		// Installed with no client watcher so the delete-icon toggling works even if no listener
		// is ever set.
		setOnTextChangeListener(new DecorableTextWatcher(null));
	}
	
	@Override
	protected int getLayout() {
		return R.layout.v_editable_pair;
	}
	
	/**
	 * Unregisters the previous wrapper before adding a new one around the given watcher (null
	 * allowed), so each edit reaches at most one client watcher.
	 */
	public void setOnTextChangeListener(TextWatcher textWatcher) {
		valView.removeTextChangedListener(watcher);
		
		watcher = new DecorableTextWatcher(textWatcher);
        valView.addTextChangedListener(watcher);
	}
	
	public void setOnFocusChangeListenerToValueView(View.OnFocusChangeListener listener) {
		valView.setOnFocusChangeListener(listener);
	}
	
	@Override
	public void setValue(CharSequence charSequence) {
		// watcher is still null until configureComponents reaches its last line, so text set
		// before then is not muted.
		if(watcher!=null){
			watcher.detachDecorator();
		}
		// While detached, the client watcher sees nothing from this setText, but afterTextChanged
		// still updates the delete icon.
		valView.setText(charSequence);
		if(watcher!=null){
			watcher.attachDecorator();
		}
	}
	
	public void setHint(int i){
		valView.setHint(i);
	}
	
	public void setHint(String hint){
		valView.setHint(hint);		
	}
	
	@Override
	public void setKey(String key) {
		// On a required row, for example, "Name" is shown as "Name*".
		super.setKey(required ? key + "*" : key);
	}
	
	public void setInputType(int inputType) {
		valView.setInputType(inputType);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Focusable-in-touch-mode also makes the view focusable; disabling drops focusability so
		// the field cannot take focus for typing.
		if (enabled) {
			valView.setFocusableInTouchMode(true);
		} else {
			valView.setFocusable(false);
		}
	}
	
	public void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(valView, 0);
		
	}
	
	/**
	 * The delete-icon update always runs, but each callback is forwarded to the client watcher
	 * only while decoratorAttached is true; a new wrapper starts attached.
	 */
	private class DecorableTextWatcher implements TextWatcher {
		
		private final TextWatcher decorator;
		private boolean decoratorAttached;
		
		private DecorableTextWatcher(TextWatcher decorator) {
			this.decorator = decorator;
			
			this.decoratorAttached=true;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (decorator != null && decoratorAttached) 
            	decorator.beforeTextChanged(s, start, count, after);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// deletable and deleteIcon come from PairView; the icon is visible only while the text
			// is non-empty.
			if(deletable){
				deleteIcon.setVisibility(s.length()>0?View.VISIBLE:View.GONE);
			}
			if (decorator != null && decoratorAttached) 
				decorator.afterTextChanged(s);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (decorator != null && decoratorAttached)
				decorator.onTextChanged(s, start, before, count);
		}
		
		private void detachDecorator(){
			decoratorAttached=false;
		}
		
		private void attachDecorator(){
			decoratorAttached=true;
		}
		
	}
	
}
