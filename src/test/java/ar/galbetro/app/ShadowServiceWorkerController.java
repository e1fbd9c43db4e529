/*
 * Makes ServiceWorkerController.getInstance return one shared controller whose settings are null
 * and whose client setter does nothing, so code that sets up service workers can run in tests.
 */
package ar.galbetro.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric no trae el WebView instalado: esto hace de su controlador de service workers. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    /**
     * A single static instance, so every getInstance call in a test run returns the same object.
     */
    private static final ServiceWorkerController UNICO = new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient cliente) {}
    };

    @Implementation
    public static ServiceWorkerController getInstance() {
        return UNICO;
    }
}
