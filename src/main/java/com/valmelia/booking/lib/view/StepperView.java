/*
 * A numeric stepper shows a double, kept within [min, max], in an editable text field between a
 * decrement button and an increment button. A tap moves the value by one step through changeValue.
 * A long press starts a Handler loop that repeats the step until the finger lifts or a limit is
 * reached. Typed text is parsed back into the value by a TextWatcher, and the showingValue flag
 * stops the rounded display text from replacing the stored value.
 */
package com.valmelia.booking.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StepperView extends LinearLayout {

	private final static String TAG = StringUtilities.tag(StepperView.class);

	/**
	 * Milliseconds between repeated steps while a button is held after a long press.
	 */
	private static final long REP_DELAY = 300;

	private double min, max, value, step;
	private OnValueChangedListener listener;

	private EditText valView;
	private Button decButton;
	private Button incButton;

	/**
	 * Set by a long press and cleared on touch release or cancel, or by updateButtons at the
	 * matching limit; AutoUpdater reposts itself only while one is true.
	 */
	private boolean autoInc, autoDec;

	/** True while updateValueOnUi sets the rounded text, which must not replace value. */
	private boolean showingValue;

	private Handler autoHandler;

	public StepperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Created on the constructing thread, so the repeat loop runs on that thread's looper.
		autoHandler = new Handler();
		autoInc = autoDec = false;
		LayoutInflater inf = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Children must exist before initializeComponents finds them by id, and valView must exist
		// before setMax so relayoutValView can size it.
		inf.inflate(getLayout(), this, true);
		initializeComponents();
		step = 1;
		setMin(0);
		setMax(100);
		configureComponents(context, attrs);
	}

	/**
	 * Reads the sv_editable attribute and only logs it; the TypedArray is recycled as the
	 * framework requires.
	 */
	private void configureComponents(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.StepperView);
		boolean editable = typedArray.getBoolean(R.styleable.StepperView_sv_editable, false);
		ApplicationLog.d(TAG, "editable: "+editable);
		typedArray.recycle();
	}

	private int getLayout() {
		return R.layout.v_stepper;
	}

	private void initializeComponents() {
		valView = (EditText) findViewById(R.id.value);
		decButton = (Button) findViewById(R.id.dec);
		incButton = (Button) findViewById(R.id.inc);
		decButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeValue(-1);

			}
		});
		incButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeValue(1);
			}
		});

		// Returning true consumes the long press, so no ordinary click follows on release; the
		// posted AutoUpdater takes the first step at once.
		incButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				autoInc = true;
				autoHandler.post(new AutoUpdater());
				return true;
			}
		});

		decButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				autoDec = true;
				autoHandler.post(new AutoUpdater());
				return true;
			}
		});

		// Only watches for the finger lifting or the gesture being cancelled, to stop the repeat;
		// returning false lets the button still handle clicks and long presses.
		incButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (autoInc
						&& (event.getAction() == MotionEvent.ACTION_UP || event
								.getAction() == MotionEvent.ACTION_CANCEL)) {
					autoInc = false;
				}
				return false;
			}
		});

		decButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (autoDec
						&& (event.getAction() == MotionEvent.ACTION_UP || event
								.getAction() == MotionEvent.ACTION_CANCEL)) {
					autoDec = false;
				}
				return false;
			}
		});

		valView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// removing this TextWatcher to prevent loop
				valView.removeTextChangedListener(this);
				// Takes the first unsigned number in the text, so "12.5 kg" gives 12.5 and "-3"
				// gives 3; empty text or text without digits gives 0, which setValueInner then
				// clamps to min.
				double setValue=0.0;
				if (s.length()>0) {
					Pattern p = Pattern.compile("\\d+(\\.\\d+)?");
					Matcher m = p.matcher(s);
					if (m.find()==true) {
						String matched = m.group();
						setValue = Double.parseDouble(matched);
					}
				}
				if (!showingValue)
					setValueInner(setValue);
				// Runs on every text change, including the ones updateValueOnUi makes.
				notifyListener();
				valView.addTextChangedListener(this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Steps from the stored value, not the rounded display; with max 100 and value 99.5, an
	 * increment is clamped to 100.
	 */
	private void changeValue(int incOrDec) {
		double val = value + incOrDec * step;
		setValue(val);
		notifyListener();
	}

	private void notifyListener() {
		if (listener != null)
			listener.valueChanged(this.value);
	}

	public interface OnValueChangedListener {
		void valueChanged(double newValue);
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		this.listener = listener;
	}

	public void setValue(double value) {
		setValueInner(value);
		updateValueOnUi();
	}

	public double getValue() {
		return this.value;
	}

	private void setValueInner(double value) {
		// With min 0 and max 100, 120 becomes 100 and -4 becomes 0.
		double limited = Math.min(Math.max(value, min), max);
		this.value = limited;
		updateButtons();
		// the given value was beyond the borders, so show the limited one
		if (value < min || value > max)
			updateValueOnUi();
	}

	/**
	 * Disables the button whose direction has reached its limit and clears the matching auto flag,
	 * so a running repeat stops on the next AutoUpdater run.
	 */
	private void updateButtons() {
		decButton.setEnabled(value > min);
		autoDec = value > min & autoDec;
		incButton.setEnabled(value < max);
		autoInc = value < max & autoInc;
	}

	private void updateValueOnUi() {
		showingValue = true;
		// Rounds for display only: with step 0.5 a value of 2.5 shows as 3 while getValue still
		// returns 2.5.
		valView.setText(String.valueOf(Math.round(this.value)));
		showingValue = false;
	}

	public void setStep(double step) {
		this.step = step;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public void setMax(double max) {
		this.max = max;
		relayoutValView((int) max);
	}

	/**
	 * Sizes the field to one em less than the digit count of max, so max 100 gives 2 ems.
	 */
	private void relayoutValView(int max) {
		if (valView != null) {
			int chars = Integer.toString(max).length()-1;
			valView.setMinEms(chars);
			valView.setMaxEms(chars);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		decButton.setEnabled(enabled);
		incButton.setEnabled(enabled);
		findViewById(R.id.tv_percent).setEnabled(enabled);
		valView.setEnabled(enabled);
		if (enabled) // this stuff may make decButton or incButton enabled even if 'enabled' param is false. So ignore invocation on "disabled" state
			updateButtons();
	}
	
	

	/**
	 * Each run applies one step in the active direction and schedules a fresh instance after
	 * REP_DELAY; when both flags are false it does not repost, which ends the chain.
	 */
	private class AutoUpdater implements Runnable {
		@Override
		public void run() {
			if (autoInc) {
				changeValue(1);
				autoHandler.postDelayed(new AutoUpdater(), REP_DELAY);
			} else if (autoDec) {
				changeValue(-1);
				autoHandler.postDelayed(new AutoUpdater(), REP_DELAY);
			}
		}
	}
}
