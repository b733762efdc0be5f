package com.cyvinia.lelepons;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak because the system may hold the
 * binder longer than the service lives.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * get() returns null once the service has been collected, so each use must check it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
