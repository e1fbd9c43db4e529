/*
 * Checks the update prompt MainActivity raises on opening against a Servidor on port 8080, which
 * is built with a version code, a version name, an APK URL and notes. One test gives the server a
 * code above the app's and follows the dialog's button to the download. One gives it the app's own
 * code. One saves a recent check time in preferences, so no dialog may appear.
 */
package ar.galbetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import siria.Servidor;

/** The update check against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActualizacionTest {

    /**
     * The URL the server advertises; the dialog's positive button must open exactly this.
     */
    private static final String APK = "http://localhost:8080/aplicacion/siria-1.0.3.apk";
    private Servidor servidor;

    /**
     * Closes the server the test started so the next test can bind port 8080 again.
     */
    @After
    public void despues() {
        servidor.cerrar();
    }

    @Test
    public void unaVersionNuevaOfreceActualizar() throws Exception {
        servidor = new Servidor(8080, 4, "1.0.3", APK, "Arreglos varios");
        MainActivity actividad = Pagina.abrir().get();
        Pagina.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hay una versión nueva de SIRIA", shadowOf(dialogo).getTitle().toString());
        assertTrue(shadowOf(dialogo).getMessage().toString().contains("Arreglos varios"));
        // Clicking and then idling runs the button handler, which must start a VIEW intent for the
        // APK URL.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent abierta = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abierta.getAction());
        assertEquals(APK, abierta.getDataString());
    }

    @Test
    public void laMismaVersionNoMuestraNada() throws Exception {
        servidor = new Servidor(8080, BuildConfig.VERSION_CODE, "1.0.2", APK, "");
        MainActivity actividad = Pagina.abrir().get();
        // version_revisada turning nonzero shows the check has finished; the extra sleep and idle
        // give a dialog posted just after that a chance to appear before the test asserts there is
        // none.
        Pagina.esperar(() -> Sitio.prefs(actividad).getLong("version_revisada", 0) > 0);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noSePreguntaDeNuevoAntesDeDoceHoras() throws Exception {
        servidor = new Servidor(8080, 4, "1.0.3", APK, "");
        // Eleven hours is 39,600,000 ms, under the twelve-hour gap, so opening must not ask again
        // and no dialog appears, even though the server offers a newer version.
        Sitio.prefs(RuntimeEnvironment.getApplication()).edit()
            .putLong("version_revisada", System.currentTimeMillis() - 11 * 60 * 60 * 1000L).apply();
        Pagina.abrir();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
