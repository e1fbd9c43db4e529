/*
 * Capacitor plugin registered as "Siria" that gives the web page native actions: device and
 * version info, printing, saving files to Downloads, starting and stopping location sharing,
 * battery exemption, and opening system settings. Starting location passes one PluginCall along a
 * chain: empezarUbicacion checks the token and URLs and shows a one-time disclosure. Then
 * seguirEmpezando and trasPermisoUbicacion secure location permission, pedirAvisos and
 * trasPermisoAvisos ask for notifications, and arrancar stores the workday and starts
 * UbicacionServicio. terminarUbicacion erases the stored workday and asks the service to stop.
 * Acceptance of the disclosure lives in the shared preferences from Sitio.prefs.
 */
package ar.galbetro.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONObject;

/**
 * Todo lo que la pantalla le puede pedir al celular: imprimir, guardar archivos,
 * mandar la ubicación mientras hay un día de trabajo y dejar que la persona
 * apague el envío.
 */
@CapacitorPlugin(
    name = "Siria",
    permissions = {
        @Permission(alias = "ubicacion", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }),
        @Permission(alias = "avisos", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class SiriaPlugin extends Plugin {

    // Build-time version name and code, reported to the page by info.
    static final String VERSION = BuildConfig.VERSION_NAME;
    static final int CODIGO = BuildConfig.VERSION_CODE;

    // Preference key set to true once the person accepts the location disclosure; while it is true
    // the dialog is skipped on later starts.
    static final String AVISO_UBICACION = "aviso_ubicacion_aceptado";

    static final String TEXTO_AVISO_UBICACION = "Mientras dure tu día de trabajo, SIRIA envía la ubicación de este celular a tu empresa, para que vea en el mapa el recorrido de los pedidos y las entregas.\n\n"
        + "Se sigue enviando con la pantalla apagada o la app cerrada, con un aviso fijo en el celular. Deja de enviarse cuando tocás «Terminar el día» o, como mucho, a las 14 horas.\n\n"
        + "Fuera del día de trabajo, SIRIA no usa tu ubicación.";

    @PluginMethod
    public void info(PluginCall call) {
        JSObject res = new JSObject();
        res.put("version", VERSION);
        res.put("codigo", CODIGO);
        // trim drops the leading or trailing space left when manufacturer or model is empty.
        res.put("modelo", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        res.put("android", Build.VERSION.RELEASE);
        call.resolve(res);
    }

    /**
     * Imprime lo que la pantalla mande: un HTML propio o la página actual si no
     * mandó nada. La base del HTML solo se acepta si es de SIRIA; si no, se usa
     * el origen de SIRIA.
     */
    @PluginMethod
    public void imprimir(PluginCall call) {
        String titulo = call.getString("titulo", "SIRIA");
        String html = call.getString("html");

        // A null or empty html prints the page currently shown in the web view instead of custom
        // content.
        if (html == null || html.isEmpty()) {
            Impresion.pagina(getActivity(), getBridge().getWebView(), titulo);
        } else {
            String base = call.getString("base");
            // The base must match SIRIA's scheme and host; anything else, including null, is
            // replaced by the origin plus "/", so relative links in the HTML resolve against
            // SIRIA.
            if (!Sitio.esDeSiria(getContext(), base)) base = Sitio.origen(getContext()) + "/";
            Impresion.html(getActivity(), html, base, titulo);
        }
        call.resolve();
    }

    /**
     * Guarda el archivo en Descargas. Devuelve el nombre con que quedó guardado
     * y avisa con un Toast, para que la persona sepa que se guardó.
     */
    @PluginMethod
    public void guardar(PluginCall call) {
        String nombre = call.getString("nombre", "archivo");
        String datos = call.getString("datos");
        // Only a missing value is rejected; an empty string is still handed to Descargas.
        if (datos == null) {
            call.reject("Falta el archivo.");
            return;
        }
        String mime = call.getString("tipo", "application/octet-stream");

        try {
            // The name returned by Descargas is what the Toast and the result report, not the
            // requested name.
            String guardado = Descargas.guardar(getContext(), nombre, mime, datos);

            // The Toast is posted to the UI thread so it can be shown from wherever this method
            // runs.
            getActivity().runOnUiThread(() ->
                    Toast.makeText(getContext(), "Guardado en Descargas: " + guardado, Toast.LENGTH_LONG).show()
            );

            JSObject res = new JSObject();
            res.put("nombre", guardado);
            call.resolve(res);
        } catch (Exception ex) {
            // Every failure while saving maps to the same message, so the page cannot tell causes
            // apart.
            call.reject("No se pudo guardar el archivo en el celular.");
        }
    }

    // --- Ubicación ---

    @PluginMethod
    public void estadoUbicacion(PluginCall call) {
        // objeto turns the service state into a JSObject, falling back to an empty object.
        call.resolve(objeto(UbicacionServicio.estado(getContext())));
    }

    @PluginMethod
    public void empezarUbicacion(PluginCall call) {
        // Missing values default to "", which then fails the checks. The token must be exactly 64
        // lowercase hex characters, and both URLs must share SIRIA's scheme and host.
        String token = call.getString("token", "");
        String url = call.getString("url", "");
        String urlTerminar = call.getString("url_terminar", "");
        if (token == null || !token.matches("^[a-f0-9]{64}$")
                || !Sitio.esDeSiria(getContext(), url)
                || !Sitio.esDeSiria(getContext(), urlTerminar)) {
            call.reject("La jornada no es válida.", "JORNADA");
            return;
        }

        // Before the first start the disclosure is shown. It is not cancelable, so only Aceptar or
        // No, gracias can end it, and each one settles the call.
        if (!Sitio.prefs(getContext()).getBoolean(AVISO_UBICACION, false)) {
            getActivity().runOnUiThread(() -> {
                // A finishing activity cannot host the dialog, so the call is rejected instead of
                // being left pending.
                if (getActivity().isFinishing()) {
                    call.reject("No se pudo mostrar el aviso.", "NO_ACEPTO");
                    return;
                }
                new AlertDialog.Builder(getActivity())
                    .setTitle("Compartir tu ubicación")
                    .setMessage(TEXTO_AVISO_UBICACION)
                    .setCancelable(false)
                    .setPositiveButton("Aceptar", (dlg, which) -> {
                        // Acceptance is saved before permissions are asked, so a later permission
                        // denial does not bring the dialog back.
                        Sitio.prefs(getContext()).edit().putBoolean(AVISO_UBICACION, true).apply();
                        seguirEmpezando(call);
                    })
                    .setNegativeButton("No, gracias", (dlg, which) ->
                        call.reject("No se comparte la ubicación. Cuando salgas a trabajar, tocá «Empezar el día» y aceptá el aviso.", "NO_ACEPTO")
                    )
                    .show();
            });
        } else {
            seguirEmpezando(call);
        }
    }

    // When location permission is missing, Capacitor is asked for the "ubicacion" alias and calls
    // trasPermisoUbicacion with this same call afterwards.
    private void seguirEmpezando(PluginCall call) {
        if (!UbicacionServicio.tienePermiso(getContext())) {
            requestPermissionForAlias("ubicacion", call, "trasPermisoUbicacion");
            return;
        }
        pedirAvisos(call);
    }

    @PermissionCallback
    private void trasPermisoUbicacion(PluginCall call) {
        // The permission is checked again because the person may have denied it in the system
        // prompt.
        if (!UbicacionServicio.tienePermiso(getContext())) {
            call.reject("Sin permiso de ubicación.", "SIN_PERMISO");
            return;
        }
        pedirAvisos(call);
    }

    private void pedirAvisos(PluginCall call) {
        // POST_NOTIFICATIONS is only a runtime permission from Android 13 (TIRAMISU); older
        // versions go straight to arrancar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("avisos") != PermissionState.GRANTED) {
            requestPermissionForAlias("avisos", call, "trasPermisoAvisos");
            return;
        }
        arrancar(call);
    }

    @PermissionCallback
    private void trasPermisoAvisos(PluginCall call) {
        // Aunque no den el permiso de avisos, el servicio arranca igual.
        arrancar(call);
    }

    // The workday is stored before the service starts, with cada defaulting to 30 and envio to 60
    // when the page omits them.
    private void arrancar(PluginCall call) {
        Context ctx = getContext();
        UbicacionServicio.guardarJornada(
            ctx,
            call.getString("token"),
            call.getString("url"),
            call.getString("url_terminar"),
            call.getInt("cada", 30),
            call.getInt("envio", 60)
        );
        try {
            // Starting a foreground service can throw. In that case the stored workday is erased
            // so the state does not claim sharing is active.
            ContextCompat.startForegroundService(ctx, new Intent(ctx, UbicacionServicio.class));
        } catch (Exception ex) {
            // Si el sistema no deja arrancar el servicio, lo decimos en vez de fingir que anda.
            UbicacionServicio.borrarJornada(ctx);
            call.reject("El celular no dejó empezar a compartir la ubicación.", "SERVICIO");
            return;
        }
        JSObject res = objeto(UbicacionServicio.estado(ctx));
        // activo is forced true because the service start just went through, whatever estado read.
        res.put("activo", true);
        res.put("sinAhorro", sinAhorro(ctx));
        call.resolve(res);
    }

    @PluginMethod
    public void terminarUbicacion(PluginCall call) {
        Context ctx = getContext();
        // The workday is erased first; if sending the stop action throws, stopService is the
        // fallback, and the call resolves either way.
        UbicacionServicio.borrarJornada(ctx);
        try {
            Intent i = new Intent(ctx, UbicacionServicio.class).setAction(UbicacionServicio.ACCION_DETENER);
            ctx.startService(i);
        } catch (Exception ex) {
            ctx.stopService(new Intent(ctx, UbicacionServicio.class));
        }
        call.resolve(objeto(UbicacionServicio.estado(ctx)));
    }

    /**
     * Pide la exención del ahorro de batería si todavía no la tiene.
     */
    @PluginMethod
    public void bateria(PluginCall call) {
        Context ctx = getContext();
        JSObject res = new JSObject();
        // Already exempt means the result comes back at once and no settings screen opens.
        if (sinAhorro(ctx)) {
            res.put("sinAhorro", true);
            call.resolve(res);
            return;
        }
        try {
            // The direct exemption request for this package is tried first; if no activity accepts
            // it, the general battery optimization list opens instead.
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName()));
            getActivity().startActivity(i);
        } catch (Exception ex) {
            getActivity().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
        // startActivity returns before the person chooses, so this usually reports the state from
        // before their choice.
        res.put("sinAhorro", sinAhorro(ctx));
        call.resolve(res);
    }

    private static void avisarSinRestricciones(Context ctx) {
        Toast.makeText(ctx, "Tocá «Batería» y elegí «Sin restricciones»", Toast.LENGTH_LONG).show();
    }

    @PluginMethod
    public void ajustesUbicacion(PluginCall call) {
        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        call.resolve();
    }

    /** La ficha de la app en ajustes de Android: de ahí se apagan todos los permisos. */
    @PluginMethod
    public void ajustesApp(PluginCall call) {
        getActivity().startActivity(new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName())
        ));
        call.resolve();
    }

    // A missing PowerManager counts as exempt.
    static boolean sinAhorro(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    // JSObject.fromJSONObject can throw; an empty object is returned instead of failing the call.
    private static JSObject objeto(JSONObject json) {
        try {
            return JSObject.fromJSONObject(json);
        } catch (Exception ex) {
            return new JSObject();
        }
    }

    // True only when the given permission is currently granted to this app.
    static boolean concedido(Context ctx, String permiso) {
        return ContextCompat.checkSelfPermission(ctx, permiso) == PackageManager.PERMISSION_GRANTED;
    }
}
