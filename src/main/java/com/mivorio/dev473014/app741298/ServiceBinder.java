/*
 * Holds the service weakly, so the binder does not keep it alive; serviceRef.get() returns null
 * once the service has been collected.
 */
package com.mivorio.dev473014.app741298;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients in this process get the service itself
 * through serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
