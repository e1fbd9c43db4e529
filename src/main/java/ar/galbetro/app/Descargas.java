/*
 * Saves files that the web content offers, by two routes. As the WebView's DownloadListener,
 * onDownloadStart hands ordinary links to the system DownloadManager, carrying the WebView's
 * cookies and user agent so the request goes out with the page's session. The static guardar
 * writes bytes that arrive as base64 directly into Downloads. That route covers blob: and data:
 * links, which exist only inside the page and which onDownloadStart deliberately skips.
 */
package ar.galbetro.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

final class Descargas implements DownloadListener {
    private final Activity actividad;

    Descargas(Activity actividad) {
        this.actividad = actividad;
    }

    @Override
    public void onDownloadStart(
        String url,
        String userAgent,
        String disposicion,
        String mime,
        long tamano
    ) {
        // A null URL is ignored as well. blob: and data: contents are handled by the injected
        // script, which intercepts those anchor clicks and sends the bytes to the native side
        // instead.
        if (url == null || url.startsWith("blob:") || url.startsWith("data:")) {
            // estas las bajan: la app agarra el clic y se lo pasa al celular
            return;
        }
        String nombre = URLUtil.guessFileName(url, disposicion, mime);
        try {
            DownloadManager.Request peticion =
                new DownloadManager.Request(Uri.parse(url));
            // DownloadManager fetches outside the WebView, so without this header the request
            // would carry none of the page's session cookies.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                peticion.addRequestHeader("Cookie", cookie);
            }
            peticion.addRequestHeader("User-Agent", userAgent);
            peticion.setTitle(nombre);
            peticion.setMimeType(mime);
            peticion.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            // From Android 10 on, the file goes to the shared Downloads folder. On older versions
            // it goes to the app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                peticion.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nombre);
            } else {
                peticion.setDestinationInExternalFilesDir(
                    actividad, Environment.DIRECTORY_DOWNLOADS, nombre
                );
            }
            DownloadManager gestor =
                (DownloadManager) actividad.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue only queues the transfer, so the toast reports a start, not a finished file.
            // Progress and completion appear in the system notification.
            gestor.enqueue(peticion);
            Toast.makeText(actividad, "Bajando " + nombre + "…", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure while building or queuing the request ends here with only this toast.
            // One example is a scheme DownloadManager.Request does not accept.
            Toast.makeText(actividad, "No se pudo bajar el archivo.", Toast.LENGTH_LONG).show();
        }
    }

    /** Guarda un archivo (llega en base64 desde la pantalla) en la carpeta de descargas. */
    static String guardar(Context context, String nombre, String mime, String base64)
        throws Exception {
        // Malformed base64 throws IllegalArgumentException, which reaches the caller just like the
        // other failures in this method.
        byte[] datos = Base64.decode(base64, Base64.DEFAULT);
        // Each run of characters not allowed in file names becomes one dash. "informe 1/2:
        // total?.pdf" gives "informe 1-2- total-.pdf", and "a//b" gives "a-b".
        String limpio = nombre.replaceAll("[\\\\/:*?\"<>|]+", "-");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues valores = new ContentValues();
            valores.put(MediaStore.Downloads.DISPLAY_NAME, limpio);
            valores.put(MediaStore.Downloads.MIME_TYPE, mime);
            Uri uri = context
                .getContentResolver()
                .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valores);
            // insert returns null when the provider cannot create the entry. That case and a null
            // stream both end as IllegalStateException.
            if (uri == null) {
                throw new IllegalStateException("sin lugar");
            }
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                if (out == null) {
                    throw new IllegalStateException("sin lugar");
                }
                out.write(datos);
            }
        } else {
            File carpeta = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (carpeta == null) {
                throw new IllegalStateException("sin lugar");
            }
            // A file of the same name already in that folder is truncated and overwritten.
            try (FileOutputStream out = new FileOutputStream(new File(carpeta, limpio))) {
                out.write(datos);
            }
        }
        return limpio;
    }
}
