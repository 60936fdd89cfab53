/*
 * Guice provider that resolves a class from its fully qualified name on every get call. When the
 * class cannot be found it logs a warning and returns null instead of throwing.
 */
package com.valmelia.booking.lib.services;

import com.google.inject.Provider;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.utils.StringUtilities;

public class ActivityProvider implements Provider<Class> { 
	private String name;
	private static final String TAG = StringUtilities.tag(ActivityProvider.class); 

	public ActivityProvider(String name){
		this.name = name;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Class get() {
		Class value = null; 
		try { 
			value = Class.forName(name); 
		} catch (ClassNotFoundException e) { 
			ApplicationLog.w(TAG, e); 
		} 
		return value;
	}
}
