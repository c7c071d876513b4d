/*
 * Lets a client bound in the same process reach the service object itself: the client casts the
 * IBinder it gets to this class and calls getService.
 */
package com.brabevia.songsofmaherzain;

import android.app.Service;
import android.os.Binder;

/** Hands a bound client, in this process, the service itself. */
public class ServiceBinder<S extends Service> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
