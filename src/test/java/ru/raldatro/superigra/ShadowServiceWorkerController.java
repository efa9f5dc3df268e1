/*
 * Robolectric shadow, enabled by the @Config of both test classes, that replaces
 * ServiceWorkerController.getInstance with a stub.
 */
package ru.raldatro.superigra;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no service worker controller; Capacitor's bridge only sets a client on it. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Each call builds a new stub: its settings getter returns null and any client passed to
        // it is dropped.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
