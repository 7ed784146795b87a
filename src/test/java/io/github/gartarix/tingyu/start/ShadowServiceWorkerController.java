/*
 * Robolectric routes ServiceWorkerController.getInstance() here, to one shared anonymous
 * controller, and whatever client the app passes to setServiceWorkerClient lands in the static
 * client field for a test to read.
 */
package io.github.gartarix.tingyu.start;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider: a service-worker controller that keeps the client the app installs. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Static and never reset in this class, so it holds the last installed client across tests in
     * one process.
     */
    public static ServiceWorkerClient client;
    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() { return INSTANCE; }
}
