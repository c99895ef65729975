package com.mivorio.dev603083.app934728;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound inside this process. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; get() then returns null.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        // Once the service is collected, serviceRef.get() returns null, so every caller must check
        // it.
        serviceRef = new WeakReference<>(service);
    }
}
