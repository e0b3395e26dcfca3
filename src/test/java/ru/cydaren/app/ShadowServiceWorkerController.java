package ru.cydaren.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side stand-in for the WebView provider's service-worker controller, which Robolectric
 * lacks: Capacitor's bridge hands it a client at start. It keeps that client and nothing else.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
                client = serviceWorkerClient;
            }
        };
    }
}
