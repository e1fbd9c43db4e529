package ar.galbetro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;

import java.util.regex.Pattern;

/**
 * Lo que depende de a qué sitio se le habla: origen, URLs propias,
 * preferencias y estado de la red.
 */
final class Sitio {

    static final String PREFS = "siria";

    private Sitio() {}

    static String inicio(Context ctx) {
        return ctx.getString(R.string.siria_inicio);
    }

    /** Esquema y host de la página de inicio, sin barra final. */
    static String origen(Context ctx) {
        Uri u = Uri.parse(inicio(ctx));
        return u.getScheme() + "://" + u.getAuthority();
    }

    static String url(Context ctx, String ruta) {
        // One leading slash is dropped, so "/x" and "x" both give origin + "/x".
        return origen(ctx) + "/" + ruta.replaceFirst("^/", "");
    }

    /** Mismo esquema y mismo host que SIRIA. */
    static boolean esDeSiria(Context ctx, String url) {
        if (url == null) return false;
        Uri u = Uri.parse(url);
        Uri base = Uri.parse(origen(ctx));
        // Authority includes the port, so another port counts as another site. A URL with no
        // scheme fails because equalsIgnoreCase(null) is false.
        return base.getScheme().equalsIgnoreCase(u.getScheme())
            && base.getAuthority() != null
            && base.getAuthority().equalsIgnoreCase(u.getAuthority());
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // --- última pantalla ---
    //
    // Solo estas rutas se recuerdan como última pantalla.
    private static final Pattern PANTALLAS = Pattern.compile(
        "^/((app|pos)/)?(vender|preventa|entregas)/?$"
            + "|^/(tickets/)?acceso/eventos/\\d+/?$"
            + "|^/(tickets/)?boleteria/contingencia/?$"
            + "|^/parking/?$"
    );

    static void recordarPantalla(Context ctx, String url) {
        if (!esDeSiria(ctx, url)) return;
        Uri u = Uri.parse(url);
        // Only the path is checked, e.g. "/pos/vender" or "/tickets/acceso/eventos/12".
        if (u.getPath() == null || !PANTALLAS.matcher(u.getPath()).matches()) return;
        // The saved value is rebuilt from origin plus path, dropping the query and fragment.
        prefs(ctx).edit()
            .putString("ultima_pantalla", origen(ctx) + u.getPath())
            .apply();
    }

    /** Verifica otra vez que el dato guardado siga siendo de SIRIA antes de usarlo. */
    static String ultimaPantalla(Context ctx) {
        String url = prefs(ctx).getString("ultima_pantalla", null);
        return esDeSiria(ctx, url) ? url : null;
    }

    /** ¿La red activa tiene salida a internet? Sin ConnectivityManager se supone que sí. */
    static boolean hayRed(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        Network n = cm.getActiveNetwork();
        NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
        // No active network, or no capabilities, means no connection.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
