/*
 * A bound client casts the IBinder back to this and calls serviceReference.get(), which returns
 * null once the service has been collected.
 */
package com.dev.app.fadl.chakir;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the reference is weak so the service can go. */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
