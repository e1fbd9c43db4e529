/*
 * Opens MainActivity through Pagina and prints what the app shows: the activity title, the URL the
 * WebView loaded, the class registered for the Siria plugin, and any dialog that appears. It
 * asserts nothing, so it only reports what it sees and never fails on content.
 */
package ar.galbetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Abre la app en Robolectric como la abriría Android y dice lo que muestra
 * (README: mvn -q test -Dtest=Abrir). No es parte de las pruebas.
 */
@RunWith(RobolectricTestRunner.class)
public class Abrir {

    @Test
    public void abrir() throws Exception {
        MainActivity actividad = Pagina.abrir().get();
        System.out.println("Pantalla: " + actividad.getTitle());
        System.out.println("El WebView cargó: " + shadowOf(Pagina.web(actividad)).getLastLoadedUrl());
        System.out.println("Plug-in registrado: Siria -> "
            + actividad.getBridge().getPlugin("Siria").getInstance().getClass().getName());
        // La revisión de versión le pregunta al sitio en otro hilo: se le da un rato.
        for (int i = 0; i < 30 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            // Polls at most 30 times with 100 ms sleeps, about 3 s in all, and idles the main
            // looper each round so that a dialog posted from the check's thread actually gets
            // shown.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // If no dialog appeared in that time, nothing more is printed.
        if (dialogo != null) {
            System.out.println("Diálogo: " + shadowOf(dialogo).getTitle() + "\n"
                + ((TextView) dialogo.findViewById(android.R.id.message)).getText());
        }
    }
}
