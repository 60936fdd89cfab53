/*
 * Process-wide holder that builds the RoboGuice injector once at application start and then hands
 * out instances by class. init must run before getInstance or inject: getInstance returns null
 * until then, and a second init throws IllegalStateException.
 */
package com.valmelia.booking.lib.services;

import android.app.Application;
import android.content.Context;

import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.valmelia.booking.lib.AndroidBookingApp;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

public class Injector {
	private Context application;

	private static Injector instance;

	private Injector(Application application) {
		this.application = application;
	}

	public static void init(AndroidBookingApp application) {
		if (instance != null) {
			throw new IllegalStateException();
		}

		instance = new Injector(application);

		Module baseModule = new GuiceIntegrationModule();
		Module mainModule = application.makeGuiceModule();

		// Bindings from the application's module replace base bindings that have the same key.
		Module overrideModule = Modules.override(baseModule).with(mainModule);// combine them together
		RoboGuice.setBaseApplicationInjector(application, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(application), overrideModule);
		// Fills the application's own @Inject members once the injector exists.
		RoboGuice.getInjector(application).injectMembers(application);
	}

    public static Injector getInstance() {
		return instance;
	}
	
	public <T> T inject(Class<T> clazz) {
		RoboInjector ri = RoboGuice.getInjector(application);
		return ri.getInstance(clazz);
	}
}
