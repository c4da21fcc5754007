/*
 * Wraps a service object in a Binder so that a client in the same process can call it directly.
 */
package com.bririvia.saifnabeel;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
