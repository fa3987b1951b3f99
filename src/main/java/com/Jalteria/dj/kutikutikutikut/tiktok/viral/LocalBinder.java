package com.Jalteria.dj.kutikutikutikut.tiktok.viral;

import android.os.Binder;

/**
 * Hands a bound service in this process to its client.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Returned as is, so the client works on the very object the service passed in.
     */
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
