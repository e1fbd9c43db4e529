/*
 * Opens MainActivity and checks how it is wired at startup: the site root is loaded, the Siria
 * plugin is registered, cookies are accepted and the download listener is a Descargas. It then
 * sends the page's info call through the bridge and checks the reply for the app's version name
 * and code.
 */
package ar.galbetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void abreElSitioConElPluginRegistrado() {
        MainActivity actividad = Pagina.abrir().get();
        WebView web = Pagina.web(actividad);

        assertEquals("http://localhost:8080/", shadowOf(web).getLastLoadedUrl());
        assertNotNull(actividad.getBridge().getPlugin("Siria"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(shadowOf(web).getDownloadListener() instanceof Descargas);
    }

    @Test
    public void infoContestaALaPagina() {
        MainActivity actividad = Pagina.abrir().get();
        Pagina.llamar(actividad, "info", "{}");

        String js = Pagina.respuesta(actividad);
        // The reply is JavaScript passed to window.Capacitor.fromNative, so the test looks for
        // JSON fragments inside that string rather than parsing it.
        assertTrue(js, js.startsWith("window.Capacitor.fromNative("));
        assertTrue(js, js.contains("\"success\":true"));
        assertTrue(js, js.contains("\"version\":\"1.0.2\""));
        assertTrue(js, js.contains("\"codigo\":3"));
        assertTrue(js, js.contains("\"android\":\"15\""));
    }
}
