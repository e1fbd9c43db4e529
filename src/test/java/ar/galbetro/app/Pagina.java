/*
 * Test helpers that open MainActivity, reach its bridge WebView, post plugin calls to the bridge
 * as the page would, and read the JavaScript the bridge evaluates in reply. Calls run on the
 * CapacitorPlugins thread and replies land on the main thread, so llamar drains both before
 * respuesta is read; esperar covers work on other threads that idling cannot drain.
 */
package ar.galbetro.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** La app como la abre Android y la página que le habla por el puente de Capacitor. */
final class Pagina {
    private Pagina() {}

    /** Abre MainActivity (create, start, resume), con el WebView que tendría el celular. */
    static ActivityController<MainActivity> abrir() {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0.6723.58";
        // Set before the activity is built, so anything that reads the current WebView package
        // during create finds a name and a version.
        ShadowWebView.setCurrentWebViewPackage(webview);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView web(MainActivity actividad) {
        return actividad.getBridge().getWebView();
    }

    /** Lo que hace la página con Capacitor.nativePromise('Siria', metodo, opciones). */
    static void llamar(MainActivity actividad, String metodo, String opciones) {
        MessageHandler puente = (MessageHandler) shadowOf(web(actividad)).getJavascriptInterface("androidBridge");
        // opciones is inserted as is, so it must be JSON object text; llamar(a, "info", "{}")
        // posts {"callbackId":"1","pluginId":"Siria","methodName":"info","options":{}}. Every call
        // reuses callback id 1.
        puente.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"Siria\",\"methodName\":\"" + metodo
            + "\",\"options\":" + opciones + "}");
        idle();
    }

    /** Corre lo pendiente en el hilo de los plug-ins y en el principal. */
    static void idle() {
        // Three rounds, because work run on one thread can post to the other; each round drains
        // what the previous round queued.
        for (int i = 0; i < 3; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l.getThread().getName().equals("CapacitorPlugins")) shadowOf(l).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Espera, a lo sumo 5 s y corriendo lo que llega al hilo principal, a que pase algo de otro hilo. */
    static void esperar(BooleanSupplier listo) throws InterruptedException {
        // 250 tries of 20 ms give the 5 s limit; the final idle runs whatever the other thread
        // posted just as the condition turned true.
        for (int i = 0; i < 250 && !listo.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no llegó a tiempo", listo.getAsBoolean());
        ShadowLooper.idleMainLooper();
    }

    /** La última respuesta que el puente le mandó a la página. */
    static String respuesta(MainActivity actividad) {
        // Only the latest evaluation is kept, so read it right after each call, before the next
        // call replaces it.
        return shadowOf(web(actividad)).getLastEvaluatedJavascript();
    }
}
