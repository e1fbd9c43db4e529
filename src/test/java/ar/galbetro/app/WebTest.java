/*
 * Checks what MainActivity does with its WebView: downloads through the listener, remembering
 * listed screens when a page finishes, falling back to the last screen without a network, the back
 * button, and links opened from other apps. Every test runs with ShadowWebViewCargado, so progress
 * always reads 100. A page counts as loaded once loadUrl is called and then the client's
 * onPageFinished is called by hand.
 */
package ar.galbetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** What MainActivity does with the WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTest.ShadowWebViewCargado.class)
public class WebTest {

    private static ShadowDownloadManager descargas() {
        // The app's DownloadManager shadow, where the listener's requests are recorded.
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static DownloadListener bajador(MainActivity actividad) {
        // The listener MainActivity set on the bridge WebView.
        return shadowOf(Pagina.web(actividad)).getDownloadListener();
    }

    @Test
    public void unEnlaceHttpSeBajaConCookieYAgente() {
        MainActivity actividad = Pagina.abrir().get();
        CookieManager.getInstance().setCookie("http://localhost:8080/", "sesion=abc");
        bajador(actividad).onDownloadStart("http://localhost:8080/reportes/ventas.pdf", "Prueba/1.0",
            "attachment; filename=\"ventas.pdf\"", "application/pdf", 10);

        // An http link becomes exactly one DownloadManager request.
        assertEquals(1, descargas().getRequestCount());
        ShadowDownloadManager.ShadowRequest pedido = shadowOf(descargas().getRequest(0));
        // Headers are expected in this order: the cookie stored for the URL, then the user agent
        // the WebView passed in.
        assertEquals(java.util.List.of(Pair.create("Cookie", "sesion=abc"), Pair.create("User-Agent", "Prueba/1.0")),
            pedido.getRequestHeaders());
        // The title comes from the filename in Content-Disposition.
        assertEquals("ventas.pdf", pedido.getTitle().toString());
        assertEquals("Bajando ventas.pdf…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobYDataQuedanParaLaPaginaYUnErrorAvisa() {
        MainActivity actividad = Pagina.abrir().get();
        bajador(actividad).onDownloadStart("blob:http://localhost:8080/1", "a", null, "text/plain", 1);
        bajador(actividad).onDownloadStart("data:text/plain,hola", "a", null, "text/plain", 1);
        // blob and data URLs are left for the page's own code, so they make no request and show no
        // toast.
        assertEquals(0, descargas().getRequestCount());
        assertNull(ShadowToast.getLatestToast());

        bajador(actividad).onDownloadStart("ftp://localhost/x.txt", "a", null, "text/plain", 1);
        // DownloadManager.Request accepts only http and https, so an ftp URL fails, and the
        // listener turns that failure into this toast.
        assertEquals("No se pudo bajar el archivo.", ShadowToast.getTextOfLatestToast());
    }

    /** El WebView del celular, que al terminar de cargar una página está al 100 %. */
    @Implements(WebView.class)
    public static class ShadowWebViewCargado extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // Always 100, whatever page the shadow last loaded.
            return 100;
        }
    }

    /** El host termina de cargar una página. */
    private static void cargada(MainActivity actividad, String url) {
        WebView web = Pagina.web(actividad);
        // Loading first makes the shadow's current URL match the one reported to onPageFinished.
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void seRecuerdanSoloLasPantallasDeLaLista() {
        MainActivity actividad = Pagina.abrir().get();
        cargada(actividad, "http://localhost:8080/pos/vender?x=1#arriba");
        // Query and fragment are dropped before saving, so .../pos/vender?x=1#arriba is kept as
        // .../pos/vender.
        assertEquals("http://localhost:8080/pos/vender", Sitio.ultimaPantalla(actividad));
        cargada(actividad, "http://localhost:8080/tickets/acceso/eventos/12");
        assertEquals("http://localhost:8080/tickets/acceso/eventos/12", Sitio.ultimaPantalla(actividad));

        cargada(actividad, "http://localhost:8080/informes");
        cargada(actividad, "http://otro.com:8080/pos/vender");
        // /informes is not on the list and the other host is not the site, so neither replaces the
        // saved eventos/12 screen.
        assertEquals("http://localhost:8080/tickets/acceso/eventos/12", Sitio.ultimaPantalla(actividad));
    }

    @Test
    public void sinRedSeAbreLaUltimaPantalla() {
        Context app = RuntimeEnvironment.getApplication();
        // A last screen is saved in both cases, so only the network state decides what loads.
        Sitio.prefs(app).edit().putString("ultima_pantalla", "http://localhost:8080/parking").apply();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // With an active network that has internet capability, the root loads instead of the saved
        // screen.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        MainActivity conRed = Pagina.abrir().get();
        assertEquals("http://localhost:8080/", shadowOf(Pagina.web(conRed)).getLastLoadedUrl());

        // With no active network info, the next activity sees no connection and loads the saved
        // screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity sinRed = Pagina.abrir().get();
        assertEquals("http://localhost:8080/parking", shadowOf(Pagina.web(sinRed)).getLastLoadedUrl());
    }

    @Test
    public void atrasVuelveEnLaWebYSiNoMandaLaAppAlFondo() {
        MainActivity actividad = Pagina.abrir().get();
        shadowOf(Pagina.web(actividad)).setCanGoBack(true);
        // When the web can go back, back moves the WebView back once and the task stays in front.
        actividad.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(Pagina.web(actividad)).getGoBackInvocations());
        assertTrue(!shadowOf(actividad).isTaskMovedToBack());

        shadowOf(Pagina.web(actividad)).setCanGoBack(false);
        actividad.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(Pagina.web(actividad)).getGoBackInvocations());
        // With no web history the goBack count stays at 1 and the task is moved to the back.
        assertTrue(shadowOf(actividad).isTaskMovedToBack());
    }

    @Test
    public void unEnlaceDelSitioSeAbreYOtroNo() {
        ActivityController<MainActivity> app = Pagina.abrir();
        WebView web = Pagina.web(app.get());
        Intent enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8080/entregas"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest's filter resolves a browsable VIEW intent for a site URL to MainActivity.
        assertEquals(MainActivity.class.getName(),
            app.get().getPackageManager().resolveActivity(enlace, 0).activityInfo.name);
        // newIntent delivers the link to the running activity, which loads it in the same WebView.
        app.newIntent(enlace);
        assertEquals("http://localhost:8080/entregas", shadowOf(web).getLastLoadedUrl());
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://otro.com/entregas")));
        // A link to another host is not loaded, so the last loaded URL is still the site link.
        assertEquals("http://localhost:8080/entregas", shadowOf(web).getLastLoadedUrl());
    }
}
