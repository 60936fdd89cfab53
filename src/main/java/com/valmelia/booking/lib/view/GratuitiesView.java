/*
 * Shows a gratuity amount computed from a net amount and a percentage picked on a 0–100 stepper,
 * formatted as currency in the value view. Every change to the net, the percent or the stepper
 * recomputes gratuities = net × percent × 0.01. Only stepper changes reach the external listener,
 * which receives the new percent rather than the amount.
 */
package com.valmelia.booking.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.utils.FormatUtilitiesFactory;

public class GratuitiesView extends PairView{

	private double net;
	private double gratuities;
	private double percent;
	private StepperView stepper;
	
	public GratuitiesView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		// With these defaults, net 1 at 1 percent, the view shows 0.01 until real values are set.
		setNet(1);
		setPercent(1);
	}
	
	@Override
	protected void initializeComponents(){
		// Overrides the parent's setup: the value view is found under gr_value and the stepper is
		// wired and limited to whole percents from 0 to 100.
		keyView = (TextView) findViewById(R.id.key);
		valView = (TextView) findViewById(R.id.gr_value);
		
		stepper = (StepperView) findViewById(R.id.stepper);
		stepper.setOnValueChangedListener(new StepperView.OnValueChangedListener() {
			
			@Override
			public void valueChanged(double newValue) {
				percent = newValue;
				calcGratuities(percent);
				notifyListener(newValue);
			}
		});
		stepper.setMin(0);
		stepper.setMax(100);
		stepper.setStep(1);
	}
	
	public void setPercent(double newValue){
		this.percent = newValue;
		stepper.setValue(newValue);
		calcGratuities(newValue);
	}
	
	public double getGratuities(){
		return gratuities;
	}
	
	public double getPercent(){
		return this.percent;
	}
	
	/**
	 * Recomputes with the current percent so the shown amount follows the new net.
	 */
	public void setNet(double newValue){
		this.net = newValue;
		calcGratuities(percent);
	}
	
	private void calcGratuities(double percent){
		// For example, net 250 at 12 percent gives 250 × 12 × 0.01 = 30, shown through the default
		// currency formatter.
		gratuities = net*percent*0.01;
		setValue(FormatUtilitiesFactory.getDefaultInstance().getFormatUtilities().formatCurrency(gratuities));
	}
	
	@Override
	protected int getLayout() {
		return R.layout.v_pair_gratuities;
	}
	
	private StepperView.OnValueChangedListener listener;
	
	public void setListener(StepperView.OnValueChangedListener listener){
		this.listener = listener;
	}
	
	private void notifyListener(double newValue){
		if (listener!=null){
			listener.valueChanged(newValue);
		}
	}
	
	public double getNet(){
		return net;
	}
	
}
