/*
 * Drives the Siria plugin's imprimir, guardar, bateria and settings calls through the bridge, and
 * checks both the reply and what the call does on the device: print jobs recorded by
 * ShadowPrintManager, bytes written to a content URI, toasts and started activities. Printing HTML
 * goes through a separate WebView kept in Impresion's VIVOS list. The test reaches that WebView by
 * reflection and finishes its load by hand, because the job is only printed once that page has
 * loaded.
 */
package ar.galbetro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The page's print, save and settings calls. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private MainActivity actividad;

    @Before
    public void antes() {
        // TRABAJOS is a static list, so it is cleared before the activity opens, leaving only this
        // test's jobs in it.
        ShadowPrintManager.TRABAJOS.clear();
        actividad = Pagina.abrir().get();
    }

    /**
     * The last evaluated reply belongs to this call, because Pagina.llamar drains the loopers
     * before it returns.
     */
    private String llamar(String metodo, String opciones) {
        Pagina.llamar(actividad, metodo, opciones);
        return Pagina.respuesta(actividad);
    }

    /** El último WebView que Impresion.html cargó aparte. */
    @SuppressWarnings("unchecked")
    private static WebView aparte() throws Exception {
        Field f = Impresion.class.getDeclaredField("VIVOS");
        f.setAccessible(true);
        List<WebView> vivos = (List<WebView>) f.get(null);
        // The last element is the WebView created by the most recent imprimir call.
        return vivos.get(vivos.size() - 1);
    }

    private static void terminarDeCargar(WebView web) {
        // The WebView's own client receives the finish callback, just as it would after a real
        // load; the 400 ms idle also runs work posted with a delay within that span.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void imprimirSinHtmlImprimeLaPagina() {
        // With no html the current page is printed, and the given title becomes the job name.
        assertTrue(llamar("imprimir", "{\"titulo\":\"Ticket 12\"}").contains("\"success\":true"));
        assertEquals(List.of("Ticket 12"), ShadowPrintManager.TRABAJOS);
    }

    @Test
    public void imprimirHtmlLoCargaAparteYLoImprimeAlTerminar() throws Exception {
        llamar("imprimir", "{\"titulo\":\"Remito\",\"html\":\"<p>hola</p>\",\"base\":\"http://localhost:8080/pos/remitos/4\"}");
        WebView web = aparte();
        ShadowWebView.LoadDataWithBaseURL carga = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("http://localhost:8080/pos/remitos/4", carga.baseUrl);
        assertEquals("<p>hola</p>", carga.data);
        // Nothing is printed while the separate page is still loading.
        assertTrue(ShadowPrintManager.TRABAJOS.isEmpty());
        terminarDeCargar(web);
        assertEquals(List.of("Remito"), ShadowPrintManager.TRABAJOS);
    }

    @Test
    public void imprimirConBaseDeOtroSitioUsaElOrigenYTituloEnBlancoElDeSiempre() throws Exception {
        llamar("imprimir", "{\"titulo\":\"  \",\"html\":\"<p>x</p>\",\"base\":\"https://otro.com/x\"}");
        WebView web = aparte();
        // A base on another host is replaced by the site origin, and a title of only spaces falls
        // back to SIRIA as the job name.
        assertEquals("http://localhost:8080/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        terminarDeCargar(web);
        assertEquals(List.of("SIRIA"), ShadowPrintManager.TRABAJOS);
    }

    @Test
    public void guardarEscribeEnDescargas() {
        ByteArrayOutputStream escrito = new ByteArrayOutputStream();
        // Registering the stream captures whatever guardar writes to that downloads URI, so the
        // test can compare the bytes.
        shadowOf(actividad.getContentResolver())
            .registerOutputStream(Uri.parse("content://media/external/downloads/1"), escrito);
        String js = llamar("guardar", "{\"nombre\":\"ventas 3/12:caja.txt\",\"tipo\":\"text/plain\",\"datos\":\"aG9sYQ==\"}");

        // A slash or colon in the name becomes a dash: "ventas 3/12:caja.txt" turns into "ventas
        // 3-12-caja.txt", which is used both in the reply and in the toast.
        assertTrue(js, js.contains("\"nombre\":\"ventas 3-12-caja.txt\""));
        // datos arrives as Base64 and is written decoded, here as the UTF-8 bytes of hola.
        assertArrayEquals("hola".getBytes(StandardCharsets.UTF_8), escrito.toByteArray());
        assertEquals("Guardado en Descargas: ventas 3-12-caja.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guardarSinDatosSeRechaza() {
        String js = llamar("guardar", "{\"nombre\":\"a.txt\"}");
        // Without datos the call is rejected with this message.
        assertTrue(js, js.contains("\"success\":false") && js.contains("Falta el archivo."));
    }

    @Test
    public void bateriaPideLaExencionSiNoLaTiene() {
        // Without the exemption the reply is false and the system request screen opens for this
        // package.
        assertTrue(llamar("bateria", "{}").contains("\"sinAhorro\":false"));
        Intent pedido = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedido.getAction());
        assertEquals("package:ar.galbetro.app", pedido.getDataString());

        PowerManager pm = (PowerManager) actividad.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations("ar.galbetro.app", true);
        assertTrue(llamar("bateria", "{}").contains("\"sinAhorro\":true"));
        // Once the app is exempt, the reply is true and no activity starts, so the request is made
        // only when it is needed.
        assertNull(shadowOf(actividad).getNextStartedActivity());
    }

    @Test
    public void ajustesAbrenSusPantallas() {
        llamar("ajustesUbicacion", "{}");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(actividad).getNextStartedActivity().getAction());
        llamar("ajustesApp", "{}");
        Intent ficha = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ficha.getAction());
        assertEquals("package:ar.galbetro.app", ficha.getDataString());
    }
}
