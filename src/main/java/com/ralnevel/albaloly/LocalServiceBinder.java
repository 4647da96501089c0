package com.ralnevel.albaloly;

import android.os.Binder;

/**
 * Hands a service to a client bound from the same process.
 */
public class LocalServiceBinder<T> extends Binder {
    /**
     * Fixed at construction, so every client bound through this binder gets the same service
     * object.
     */
    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
