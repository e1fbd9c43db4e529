/*
 * Checks for a newer build of the app at most once every twelve hours. revisar compares the
 * last-check time kept in Sitio.prefs against CADA_MS. When enough time has passed, it fetches
 * JSON from the aplicacion/version path on a background thread. If the reply's codigo is above
 * BuildConfig.VERSION_CODE, it posts a dialog to the UI thread whose positive button opens the
 * reply's url with ACTION_VIEW. Any network or parsing failure ends the check silently.
 */
package ar.galbetro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class Actualizacion {
    private Actualizacion() {}

    /**
     * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms.
     */
    private static final long CADA_MS = 12 * 60 * 60 * 1000L;

    static void revisar(Activity actividad) {
        long ultima = Sitio.prefs(actividad).getLong("version_revisada", 0L);
        // The default of 0 makes the first launch always pass. A check stored six hours ago leaves
        // a difference under 43,200,000, so the method returns at once.
        if (System.currentTimeMillis() - ultima < CADA_MS) {
            return;
        }
        new Thread(() -> {
            HttpURLConnection http = null;
            try {
                http =
                    (HttpURLConnection) new URL(Sitio.url(actividad, "aplicacion/version")).openConnection();
                http.setConnectTimeout(8000);
                http.setReadTimeout(8000);
                http.setRequestProperty("Accept", "application/json");
                // A non-200 reply returns before the timestamp is stored, so the next launch tries
                // again.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                JSONObject v = new JSONObject(leer(http.getInputStream()));
                // This is stored as soon as the body parses and before the version comparison, so
                // a reply with no newer build still postpones the next check by twelve hours.
                Sitio.prefs(actividad).edit().putLong("version_revisada", System.currentTimeMillis()).apply();
                // optInt gives 0 when codigo is missing. With VERSION_CODE 3, codigo 3 shows
                // nothing and codigo 4 shows the dialog.
                if (!v.optBoolean("ok") || v.optInt("codigo") <= BuildConfig.VERSION_CODE) {
                    return;
                }
                String version = v.optString("version");
                String url = v.optString("url");
                String notas = v.optString("notas");
                actividad.runOnUiThread(() -> {
                    // The activity may have closed while the request ran, and a dialog cannot be
                    // attached to a finishing activity.
                    if (actividad.isFinishing()) {
                        return;
                    }
                    new AlertDialog.Builder(actividad)
                        .setTitle("Hay una versión nueva de SIRIA")
                        .setMessage(
                            "Versión " + version +
                            (notas.isEmpty() ? "" : "\n\n" + notas) +
                            "\n\nSe baja el archivo y Android te pregunta si la instalás. No se pierde nada."
                        )
                        .setPositiveButton("Actualizar", (d, w) ->
                            actividad.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        )
                        .setNegativeButton("Más tarde", null)
                        .show();
                });
            } catch (Exception ignorado) {
                // sin red no molestamos
            } finally {
                if (http != null) http.disconnect();
            }
        }).start();
    }

    /**
     * Reads the stream to its end into memory, closes it and decodes the bytes as UTF-8.
     */
    static String leer(InputStream in) throws Exception {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            salida.write(b, 0, n);
        }
        in.close();
        return salida.toString("UTF-8");
    }
}
