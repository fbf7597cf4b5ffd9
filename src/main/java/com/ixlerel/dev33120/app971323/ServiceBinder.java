/*
 * Binder that bound clients receive; it holds its service only weakly.
 */
package com.ixlerel.dev33120.app971323;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a bound service hands to its clients; serviceRef leads back to the service.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Because the reference is weak, serviceRef.get() returns null once the service has been
        // garbage collected.
        this.serviceRef = new WeakReference<T>(service);
    }
}
