/*
 * Sends web content to the Android print framework in two ways. pagina prints whatever a live
 * WebView currently shows. html loads a standalone HTML string into an off-screen WebView and
 * prints it once loading has finished. Both paths end in enviar, which starts the job through
 * PrintManager. Off-screen WebViews are held in the shared VIVOS list so they are not collected
 * mid-job, and the Liberar wrapper removes and destroys each one when the framework calls
 * onFinish.
 */
package ar.galbetro.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

final class Impresion {
    private Impresion() {}

    /** Imprime lo que el WebView está mostrando en ese momento. */
    static void pagina(Activity actividad, WebView web, String trabajo) {
        // WebView and print calls must run on the main thread, and callers of these methods may be
        // on another thread.
        actividad.runOnUiThread(() -> {
            PrintDocumentAdapter adaptador = web.createPrintDocumentAdapter(trabajo);
            enviar(actividad, adaptador, trabajo);
        });
    }

    // Los WebView «imprimir» se cargan acá hasta que termina el adaptador.
    private static final List<WebView> VIVOS = new ArrayList<>();

    /** Imprime HTML suelto (una página que manda la pantalla web): se carga aparte y se imprime ya listo. */
    static void html(Activity actividad, String html, String url, String trabajo) {
        actividad.runOnUiThread(() -> {
            WebView web = new WebView(actividad);
            // The HTML is a snapshot to print, so its scripts are not run.
            web.getSettings().setJavaScriptEnabled(false);
            web.getSettings().setLoadsImagesAutomatically(true);
            web.setWebViewClient(new WebViewClient() {
                private boolean listo = false;

                @Override
                public void onPageFinished(WebView vista, String fin) {
                    // onPageFinished can fire more than once for one load, and this flag keeps it
                    // to a single print job.
                    if (listo) return;
                    listo = true;
                    // un respiro para que cargue fuentes e imágenes antes de sacar la salida
                    new Handler(Looper.getMainLooper()).postDelayed(
                        () -> enviar(actividad, new Liberar(vista.createPrintDocumentAdapter(trabajo), vista), trabajo),
                        350
                    );
                }
            });
            // VIVOS is also touched from Liberar.onFinish, hence the shared lock.
            synchronized (VIVOS) {
                VIVOS.add(web);
                // At most six off-screen WebViews are kept. When a seventh is added, the oldest is
                // removed and destroyed.
                while (VIVOS.size() > 6) {
                    VIVOS.remove(0).destroy();
                }
            }
            // The base URL makes relative image and style references in the HTML resolve against
            // the page it came from.
            web.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
        });
    }

    /** Deja pasar las llamadas y libera el WebView cuando el sistema termina de trabajar. */
    private static final class Liberar extends PrintDocumentAdapter {
        /**
         * This is the adapter created by the off-screen WebView, and every framework call is
         * forwarded to it unchanged.
         */
        private final PrintDocumentAdapter base;
        private final WebView web;

        Liberar(PrintDocumentAdapter base, WebView web) {
            this.base = base;
            this.web = web;
        }

        @Override
        public void onStart() {
            base.onStart();
        }

        @Override
        public void onLayout(
            PrintAttributes viejos,
            PrintAttributes nuevos,
            CancellationSignal cancel,
            LayoutResultCallback callback,
            Bundle extras
        ) {
            base.onLayout(viejos, nuevos, cancel, callback, extras);
        }

        @Override
        public void onWrite(
            PageRange[] paginas,
            ParcelFileDescriptor destino,
            CancellationSignal cancel,
            WriteResultCallback callback
        ) {
            base.onWrite(paginas, destino, cancel, callback);
        }

        @Override
        public void onFinish() {
            // The wrapped adapter finishes first. Then the WebView is dropped from VIVOS, which
            // does nothing if it was already evicted, and destroyed.
            base.onFinish();
            synchronized (VIVOS) {
                VIVOS.remove(web);
            }
            web.destroy();
        }
    }

    private static void enviar(Activity actividad, PrintDocumentAdapter adaptador, String trabajo) {
        PrintManager imprenta =
            (PrintManager) actividad.getSystemService(Context.PRINT_SERVICE);
        // Without a print service nothing happens, and no error reaches the caller.
        if (imprenta == null) return;
        // A null or blank job name becomes "SIRIA"; otherwise the name is trimmed, so "  Factura "
        // becomes "Factura".
        String nombre =
            (trabajo == null || trabajo.trim().isEmpty()) ? "SIRIA" : trabajo.trim();
        // Empty attributes leave paper, color and orientation to the system print dialog.
        imprenta.print(nombre, adaptador, new PrintAttributes.Builder().build());
    }
}
