/*
 * Describes a navigation target, by class or by injection name, together with optional extras that
 * the navigation manager copies into the intent.
 */
package com.valmelia.booking.lib.utils.navigation;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

public class NavigationToken {
	private Class viewItemClass;
	private String viewItemName;
	/**
	 * Stays null until the first putParam, so getParams returns null for a token without
	 * parameters and callers check for that.
	 */
	private Bundle params;
	
	public NavigationToken(){}
	
	public NavigationToken(Class viewItemClass){
		this.viewItemClass = viewItemClass;
	}

	public NavigationToken(String viewItemName){
		this.viewItemName = viewItemName;
	}
	
	public Class getViewItemClass() {
		return viewItemClass;
	}

	public String getViewItemName() {
		return viewItemName;
	}

	/**
	 * Each putParam creates the Bundle on first use and returns this, so calls chain, e.g. new
	 * NavigationToken(SomeActivity.class).putParam("id", 5).putParam("name", "a").
	 */
	public NavigationToken putParam(String key, String val){
		initParams();
		params.putString(key, val);
		return this;
	}
	
	public NavigationToken putParam(String key, int val){
		initParams();
		params.putInt(key, val);
		return this;
	}
	
	public NavigationToken putParam(String key, long val){
		initParams();
		params.putLong(key, val);
		return this;
	}
	
	public NavigationToken putParam(String key, Parcelable val){
		initParams();
		params.putParcelable(key, val);
		return this;
	}
	
	public NavigationToken putParam(String key, ArrayList<? extends Parcelable> val){
		initParams();
		params.putParcelableArrayList(key, val);
		return this;
	}
	
	private void initParams(){
		if(params == null)
			params = new Bundle();
	}

	public Bundle getParams(){
		return params;
	}

	/**
	 * A class set here takes precedence over any name, because the manager checks the class first.
	 */
	public void setViewItemClass(Class viewItemClass) {
		this.viewItemClass = viewItemClass;
	}
}
