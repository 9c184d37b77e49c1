package com.garronex.ahmad;

import android.os.Binder;

/**
 * Binder handed to local clients; it gives them the service it was built with.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The object itself is handed out, so getService() is useful only within the same process.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
