/*
 * Generic Guice provider that holds an injected Application and a service name, but its base get
 * ignores both and returns null.
 */
package com.valmelia.booking.lib.services;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class CustomServiceProvider<T> implements Provider<T> {

    @Inject
    protected Application app;

    protected String serviceName;

    public CustomServiceProvider(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public T get() {
        return null;
    }
}
