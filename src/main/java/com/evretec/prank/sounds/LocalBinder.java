package com.evretec.prank.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, in the same process.
 */
public class LocalBinder<T> extends Binder {

    /**
     * Weak, so the binder does not keep the service alive; get() may return null.
     */
    final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
