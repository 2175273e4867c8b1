/*
 * Holds the service weakly, so a client's serviceRef.get() returns null once the service object is
 * collected.
 */
package com.fensaza.threedeesound;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service returns from onBind: it hands its clients the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        serviceRef = new WeakReference<>(service);
    }
}
