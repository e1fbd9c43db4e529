/*
 * Hosts the web app in a Capacitor bridge and adds native behaviour around its WebView. It injects
 * a start-of-page script for the Sitio.origen origin, attaches the native download listener and
 * remembers each loaded page so it can reopen it when there is no network. It also makes Back walk
 * the web history and runs a background update check. Cookies are accepted and flushed to disk on
 * pause, so the session can outlive the process.
 */
package ar.galbetro.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Collections;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle estadoGuardado) {
        // Capacitor requires plugins to be registered before super.onCreate builds the bridge;
        // otherwise the web side cannot call them.
        registerPlugin(SiriaPlugin.class);
        super.onCreate(estadoGuardado);

        // The bridge exists only after super.onCreate, so its WebView is read here.
        WebView web = getBridge().getWebView();
        CookieManager.getInstance().setAcceptCookie(true);

        // Inyecta el script de la app al inicio de cada página del origen de SIRIA.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                // addDocumentStartJavaScript throws IllegalArgumentException for a malformed
                // origin rule. That failure skips only the injection.
                WebViewCompat.addDocumentStartJavaScript(
                    web,
                    Scripts.INICIO,
                    Collections.singleton(Sitio.origen(this))
                );
            } catch (IllegalArgumentException ignorado) {
                // origen mal escrito en la config: que no explote la app
            }
        }

        // Descargas nativas
        web.setDownloadListener(new Descargas(this));

        // Recordar la última pantalla para abrir ahí sin red
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                Sitio.recordarPantalla(MainActivity.this, view.getUrl());
            }
        });

        // Sin datos pero con memoria: abrir donde se había quedado, a lo sumo una vez.
        String recordada = Sitio.ultimaPantalla(this);
        // This runs only on a fresh start (no saved state), when a page was remembered and there
        // is no network. A recreated activity goes through the bridge's normal loading instead.
        if (estadoGuardado == null && recordada != null && !Sitio.hayRed(this)) {
            web.loadUrl(recordada);
        }

        // «Atrás» navega dentro de la web antes que cerrar la app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    // With no history left, the task moves to the background instead of finishing,
                    // so the activity and its page stay alive.
                    moveTaskToBack(true);
                }
            }
        });

        Actualizacion.revisar(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Vaciar cookies a disco al salir
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        Uri uri = intent.getData();
        // Only links that Sitio.esDeSiria accepts are loaded into the existing WebView; any other
        // link is ignored.
        if (uri != null && Sitio.esDeSiria(this, uri.toString())) {
            getBridge().getWebView().loadUrl(uri.toString());
        }
    }
}
