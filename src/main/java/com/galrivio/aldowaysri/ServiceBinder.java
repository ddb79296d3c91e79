package com.galrivio.aldowaysri;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: it hands the bound screen the service itself. The reference is
 * weak, so a binder kept by the system does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
