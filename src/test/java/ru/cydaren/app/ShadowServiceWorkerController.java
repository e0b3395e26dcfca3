/*
 * Shadows ServiceWorkerController.getInstance with an anonymous controller, so the bridge can hand
 * over a service-worker client during launch.
 */
package ru.cydaren.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side stand-in for the WebView provider's service-worker controller, which Robolectric
 * lacks: Capacitor's bridge hands it a client at start, which it takes and leaves unused.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A new controller on every call, so nothing carries over between calls.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // No settings object is returned to any caller.
                return null;
            }

            // The client is accepted and dropped.
            @Override
            public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
            }
        };
    }
}
