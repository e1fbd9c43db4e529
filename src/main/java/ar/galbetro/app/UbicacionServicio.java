package ar.galbetro.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servicio en primer plano que comparte la ubicación mientras hay una jornada empezada
 * (botón "Empezar el día"). Los puntos salen del GPS/red y se juntan en una cola que persiste
 * en disco (sobrevive a cortes de red), y se mandan al servidor en tandas periódicas. Se para
 * si el server responde 410 (la jornada terminó) o si el usuario toca "Terminar el día" desde
 * la notificación; en ambos casos se avisa al usuario.
 *
 * Configuración (jornada, credenciales, intervalos): SharedPreferences `siria_ubicacion`,
 * guardada cuando se empieza el día.
 */
public class UbicacionServicio extends Service implements LocationListener {

    static final String ACCION_DETENER = "ar.galbetro.app.DETENER";
    static final String ACCION_TERMINAR = "ar.galbetro.app.TERMINAR_DIA";
    static final int ID = 7101;
    static final int ID_FIN = 7102;
    // Canal del aviso fijo (sin badge)...
    static final String CANAL = "ubicacion";
    // ...y el aparte para los avisos importantes (p.ej. "SIRIA dejó de compartir tu ubicación"): deben
    // hacerse notar — el canal de arriba a propósito tiene importancia baja y no muestra badge.
    static final String CANAL_AVISOS = "avisos";
    private static final String CONFIG = "siria_ubicacion";
    private static final String COLA = "ubicacion_cola.json";
    private static final int MAX_COLA = 3000;   // puntos. Si se pasa, se descartan los más viejos.
    private static final int POR_ENVIO = 300;   // puntos por POST.

    /**
     * Written on the main thread. estado reads it from whatever thread calls it.
     */
    static volatile boolean corriendo = false;

    private final ExecutorService hilo = Executors.newSingleThreadExecutor();
    private LocationManager lm;
    private Handler reloj;
    private long ultimoPunto = 0;
    private long ultimoIntento = 0;

    private final Runnable tic = new Runnable() {
        @Override public void run() {
            enviar(false);
            // envio() is already at least 30, so the max only matters if that changes. Example:
            // with envio=60, the tick sends and then runs again 60 s later.
            long espera = Math.max(30, envio());    // alineado con el intervalo de envío
            reloj.postDelayed(this, espera * 1000L);
        }
    };

    /** Resultado de un POST de ubicación: el código y, si el servidor lo mandó, un mensaje con
     *  el motivo (p.ej. el que acompaña a un 410). `error` viene null si la respuesta no era
     *  JSON o no traía la clave. */
    static final class Respuesta {
        int codigo;
        String error;
    }

    // ---- configuración / cola ----

    static SharedPreferences cfg(Context c) {
        return c.getSharedPreferences(CONFIG, MODE_PRIVATE);
    }

    static void guardarJornada(Context c, String token, String url, String urlTerminar, int cadaSeg, int envioSeg) {
        cfg(c).edit()
            .putString("token", token)
            .putString("url", url)
            .putString("url_terminar", urlTerminar)
            .putInt("cada", cadaSeg)
            .putInt("envio", envioSeg)
            .putLong("desde", System.currentTimeMillis())
            .putLong("ultimo_envio", 0)
            .putInt("enviados", 0)
            .apply();
        // Points left from an earlier day are deleted so they aren't sent with the new token.
        new File(c.getFilesDir(), COLA).delete();
    }

    static void borrarJornada(Context c) {
        // After this, hayJornada is false and the counters read as zero.
        cfg(c).edit().clear().apply();
        new File(c.getFilesDir(), COLA).delete();
    }

    static boolean hayJornada(Context c) {
        return cfg(c).getString("token", null) != null;
    }

    /** Estado para la app web. */
    static JSONObject estado(Context c) {
        JSONObject o = new JSONObject();
        try {
            SharedPreferences p = cfg(c);
            boolean hayJornada = p.getString("token", null) != null;
            // Active requires both a saved jornada and a running service.
            o.put("activo", hayJornada && corriendo);
            o.put("jornada", hayJornada);
            o.put("desde", hayJornada ? hora(p.getLong("desde", 0)) : JSONObject.NULL);
            long u = p.getLong("ultimo_envio", 0);
            o.put("ultimoEnvio", u > 0 ? hora(u) : JSONObject.NULL);
            o.put("enviados", p.getInt("enviados", 0));
            o.put("pendientes", cola(c).length());
            o.put("permiso", tienePermiso(c));
            // Si la app está libre de las restricciones de ahorro de batería.
            o.put("sinAhorro", SiriaPlugin.sinAhorro(c));
            // Ubicación del sistema prendida. Sin LocationManager se informa como apagada.
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            // Before API 28 isLocationEnabled doesn't exist, so location counts as on whenever a
            // manager is present.
            o.put("gps", lm != null
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || lm.isLocationEnabled()));
        } catch (Exception ignored) {}
        // If anything fails partway, the keys filled so far are still returned.
        return o;
    }

    static boolean tienePermiso(Context c) {
        return ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    // ---- intervalos (en segundos) ----

    private int cada() { return Math.max(10, cfg(this).getInt("cada", 30)); }
    /**
     * envio() is at least 30 s, with a default of 60 s. cada() is at least 10 s, with a default of
     * 30 s.
     */
    private int envio() { return Math.max(30, cfg(this).getInt("envio", 60)); }

    // ---- cola en disco: [{lat,lng,prec,t}, ...] ----

    private static synchronized JSONArray cola(Context c) {
        try {
            File f = new File(c.getFilesDir(), COLA);
            // A missing file, or one that can't be read or parsed, reads as an empty queue. The
            // next write then replaces it.
            if (!f.exists()) return new JSONArray();
            return new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static synchronized void guardarCola(Context c, JSONArray a) {
        try (OutputStream os = new FileOutputStream(new File(c.getFilesDir(), COLA))) {
            os.write(a.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    private static synchronized void agregar(Context c, JSONObject punto) {
        JSONArray a = cola(c);
        a.put(punto);
        while (a.length() > MAX_COLA) a.remove(0);
        guardarCola(c, a);
    }

    /**
     * Removes the points of lote still at the front of the queue. While the batch was in flight,
     * agregar may have dropped its oldest points; the queue then starts further into lote.
     */
    private static synchronized void quitarPrimeros(Context c, JSONArray lote) {
        JSONArray a = cola(c);
        int caidos = 0;
        String primero = String.valueOf(a.opt(0));
        while (caidos < lote.length() && !lote.opt(caidos).toString().equals(primero)) caidos++;
        JSONArray resto = new JSONArray();
        for (int i = lote.length() - caidos; i < a.length(); i++) resto.put(a.opt(i));
        guardarCola(c, resto);
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        reloj = new Handler(Looper.getMainLooper());
        canales(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. That goes down the normal path, so it resumes
        // only if a jornada is still saved.
        String accion = intent != null ? intent.getAction() : null;
        if (ACCION_DETENER.equals(accion)) {
            detener(null);
            return START_NOT_STICKY;
        }
        if (ACCION_TERMINAR.equals(accion)) {
            // "Terminar el día" desde la notificación: primero vacía la cola, después avisa al
            // server que se cierra la jornada, y recién ahí para el servicio localmente y borra
            // la jornada. El aviso al server es best-effort: si falla, se para igual.
            SharedPreferences p = cfg(this);
            // Read now, before detener clears the preferences.
            String token = p.getString("token", null);
            String urlTerminar = p.getString("url_terminar", null);
            hilo.execute(() -> {
                // With no token or URL, nothing is sent and the service just stops.
                if (token != null && urlTerminar != null) {
                    enviarTodo(true);   // fuera del hilo principal (toca red)
                    try {
                        pedir(urlTerminar, token, "{}");
                    } catch (Exception ignored) {}
                }
                // Volver al hilo principal para parar y avisar (detener toca el LocationManager).
                reloj.post(() -> detener("Terminaste el día: la app dejó de compartir tu ubicación."));
            });
            return START_NOT_STICKY;
        }
        // Stops quietly, with no user notice.
        if (!hayJornada(this) || !tienePermiso(this)) {
            detener(null);
            return START_NOT_STICKY;
        }
        try {
            // From API 29 on, the location type must be declared here.
            ServiceCompat.startForeground(
                this, ID, aviso(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0
            );
        } catch (Exception e) {
            detener("La app no pudo empezar a compartir tu ubicación. Abrí SIRIA y tocá «Empezar el día» de nuevo.");
            return START_NOT_STICKY;
        }
        corriendo = true;
        // Listeners are registered only once. Later start commands just restart the tick.
        if (lm == null) escuchar();
        // Removed first so that repeated starts don't stack tick chains. The first send happens 5
        // s after starting.
        reloj.removeCallbacks(tic);
        reloj.postDelayed(tic, 5000);
        return START_STICKY;
    }

    @SuppressLint("MissingPermission")
    private void escuchar() {
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) return;
        // cada() is at least 10, so updates are never asked for more often than every 10 s.
        long intervalo = cada() * 1000L;
        try {
            List<String> disponibles = lm.getAllProviders();
            if (disponibles.contains(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalo, 0, this, Looper.getMainLooper());
            }
            if (disponibles.contains(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalo, 0, this, Looper.getMainLooper());
            }
            // Primer punto de inmediato si hay una posición conocida reciente.
            Location ultima = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (ultima == null) ultima = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // A last known position is used only if it is less than 2 minutes old.
            if (ultima != null && System.currentTimeMillis() - ultima.getTime() < 2 * 60 * 1000L) {
                onLocationChanged(ultima);
            }
        } catch (SecurityException e) {
            // Permission was revoked after the start check.
            detener("La app no tiene permiso de ubicación. Abrí SIRIA y tocá «Empezar el día».");
        }
    }

    // ---- GPS ----

    @Override
    public void onLocationChanged(Location loc) {
        if (loc == null) return;
        // Fixes with no accuracy reported are kept.
        if (loc.hasAccuracy() && loc.getAccuracy() > 500f) return;   // muy imprecisa: se descarta
        long ahora = System.currentTimeMillis();
        // GPS and network feed the same listener, so this also limits the combined stream. The 5 s
        // slack keeps fixes that arrive a little early. Example: with cada=30, a point is kept if
        // it comes 25 s or more after the previous one.
        if (ahora - ultimoPunto < (cada() - 5) * 1000L) return;      // respeta el intervalo configurado
        ultimoPunto = ahora;
        try {
            JSONObject p = new JSONObject();
            p.put("lat", loc.getLatitude());
            p.put("lng", loc.getLongitude());
            p.put("prec", loc.hasAccuracy() ? Math.round(loc.getAccuracy()) : JSONObject.NULL);
            // Hora del fix (o la actual si no trae), sin pasarse nunca de la hora actual.
            long horaFix = loc.getTime() > 0 ? loc.getTime() : ahora;
            // Clamped so a point never carries a time later than when it was recorded.
            p.put("t", Math.min(horaFix, ahora));
            agregar(this, p);
        } catch (Exception ignored) {
            return;
        }
        // Sends early if the envio interval has passed since the last attempt, without waiting for
        // the tick.
        if (ahora - ultimoIntento >= envio() * 1000L) enviar(false);
    }

    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    // ---- envío al server ----

    private void enviar(boolean forzar) {
        // Set before the send is queued, even if the send later fails. A failed send therefore
        // waits the full interval, as a successful one would.
        ultimoIntento = System.currentTimeMillis();
        hilo.execute(() -> enviarTodo(forzar));
    }

    private void enviarTodo(boolean forzar) {
        SharedPreferences p = cfg(this);
        String token = p.getString("token", null);
        String url = p.getString("url", null);
        if (token == null || url == null) return;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock lock = pm != null ? pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "siria:envio") : null;
        // The lock releases itself after 30 s even if the loop is still running.
        if (lock != null) lock.acquire(30_000);   // acotado a 30 s
        try {
            // Tandas de hasta POR_ENVIO puntos, los más viejos primero (hasta 2 por tic, o 10 si
            // se fuerza). Un lote se quita de la cola solo con 200 (o 422, rechazado).
            int intentosRestantes = forzar ? 10 : 2;
            // Each batch holds up to 300 points, so a tick sends at most 600. A forced send can
            // move 3000, which is the whole MAX_COLA.
            while (intentosRestantes-- > 0) {
                JSONArray cola = cola(this);
                if (cola.length() == 0) break;
                JSONArray lote = new JSONArray();
                // Takes the oldest min(300, queue length) points.
                for (int i = 0; i < Math.min(POR_ENVIO, cola.length()); i++) lote.put(cola.get(i));
                JSONObject cuerpo = new JSONObject();
                cuerpo.put("puntos", lote);
                Respuesta resp = pedir(url, token, cuerpo.toString());
                if (resp.codigo == HttpURLConnection.HTTP_OK) {
                    quitarPrimeros(this, lote);
                    p.edit()
                        .putLong("ultimo_envio", System.currentTimeMillis())
                        .putInt("enviados", p.getInt("enviados", 0) + lote.length())
                        .apply();
                    // The notification is touched only on the main thread.
                    reloj.post(this::actualizarAviso);
                    continue;
                }
                if (resp.codigo == HttpURLConnection.HTTP_GONE) {
                    // La jornada terminó. Si el server manda un motivo, lo usamos de aviso al user.
                    final String motivo = resp.error != null ? resp.error
                        : "El día ya se terminó: la app dejó de compartir tu ubicación.";
                    // The loop stops here. detener runs on the main thread and erases the jornada,
                    // so later sends find no token.
                    reloj.post(() -> detener(motivo));
                    break;
                }
                if (resp.codigo == 422) {
                    quitarPrimeros(this, lote);    // lote rechazado: lo descarto para no trabarme
                    continue;
                }
                break;      // otro código: se reintenta en el próximo tic (la cola persiste)
            }
        } catch (Exception ignored) {
            // silencioso: el próximo tic reintenta
        } finally {
            // Checked because the 30 s timeout may already have released the lock.
            if (lock != null && lock.isHeld()) lock.release();
            reloj.post(this::actualizarAviso);
        }
    }

    /** POST con el header `X-Siria-Jornada` (token de jornada de ubicación). Devuelve el código y, si
     *  la respuesta es un JSON con `error`, lo rescata para mostrarlo de aviso. */
    static Respuesta pedir(String url, String token, String cuerpo) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(20_000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("X-Siria-Jornada", token);
        conn.setRequestProperty("User-Agent", "SIRIAApp/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + ")");
        try {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(cuerpo.getBytes(StandardCharsets.UTF_8));
            }
            Respuesta r = new Respuesta();
            r.codigo = conn.getResponseCode();
            try {
                // For codes of 400 and up the body comes from the error stream, because getInputStream
                // throws in that case.
                boolean error = r.codigo >= HttpURLConnection.HTTP_BAD_REQUEST;
                String raw = Actualizacion.leer(error ? conn.getErrorStream() : conn.getInputStream());
                // A body that is not JSON, or is empty, leaves error null.
                r.error = new JSONObject(raw).optString("error", null);
            } catch (Exception ignored) {}
            return r;
        } finally {
            conn.disconnect();
        }
    }

    // ---- notificación ----

    static void canales(Context c) {
        // Channels exist only on API 26 and up. Creating one again keeps the importance it already
        // has.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Aviso fijo: importancia baja y sin badge.
        NotificationChannel ch = new NotificationChannel(CANAL, "Ubicación del día", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Aviso fijo mientras la app comparte tu ubicación con el depósito.");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
        // Avisos que sí tienen que llamar la atención: IMPORTANCE_DEFAULT.
        NotificationChannel av = new NotificationChannel(CANAL_AVISOS, "Avisos de SIRIA", NotificationManager.IMPORTANCE_DEFAULT);
        av.setDescription("Por ejemplo, cuando la app deja de compartir tu ubicación.");
        nm.createNotificationChannel(av);
    }

    private PendingIntent abrirApp() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required from API 31 on.
        return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification aviso() {
        SharedPreferences p = cfg(this);
        long ult = p.getLong("ultimo_envio", 0);
        int pendientes = cola(this).length();
        StringBuilder sb = new StringBuilder();
        sb.append("Desde las ").append(hora(p.getLong("desde", System.currentTimeMillis())));
        // Shown when more than 3 points are waiting and nothing has gone out in 5 minutes. This
        // includes never, since ult is 0 then.
        if (pendientes > 3 && ult < System.currentTimeMillis() - 5 * 60 * 1000L) {
            sb.append(" · sin señal: ").append(pendientes).append(" puntos esperando");
        } else if (ult > 0) {
            sb.append(" · último envío ").append(hora(ult));
        }
        String texto = sb.toString();

        // Request code 1 keeps this separate from abrirApp's code 0.
        PendingIntent intencionTerminar = PendingIntent.getService(
            this, 1,
            new Intent(this, UbicacionServicio.class).setAction(ACCION_TERMINAR),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_stat_siria)
            .setContentTitle("Compartiendo tu ubicación con el depósito")
            .setContentText(texto)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(texto + "\nCon «Terminar el día» se deja de compartir."))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            // Mostrar el aviso del servicio en primer plano de inmediato.
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(abrirApp())
            .addAction(0, "Terminar el día", intencionTerminar)
            .build();
    }

    private void actualizarAviso() {
        // Updates posted after detener do nothing, so the fixed notification doesn't come back.
        if (!corriendo || !hayJornada(this)) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            nm.notify(ID, aviso());
        } catch (SecurityException ignored) {}
    }

    /**
     * Para el servicio y borra la jornada. `motivo` (opcional) es un aviso al usuario que se
     * muestra en el canal de avisos (que sí llama la atención), para que entienda por qué se
     * dejó de compartir la ubicación.
     */
    private void detener(String motivo) {
        // Cleared first, so pending notification updates do nothing. The erased jornada also stops
        // any queued send.
        corriendo = false;
        borrarJornada(this);
        if (lm != null) {
            try { lm.removeUpdates(this); } catch (Exception ignored) {}
            lm = null;
        }
        if (reloj != null) reloj.removeCallbacks(tic);
        // Quita el aviso fijo del servicio en primer plano.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        if (motivo != null) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                try {
                    // ID_FIN differs from ID, so this notice stays after the fixed notification is
                    // removed.
                    nm.notify(ID_FIN, new NotificationCompat.Builder(this, CANAL_AVISOS)
                        .setSmallIcon(R.drawable.ic_stat_siria)
                        .setContentTitle("SIRIA dejó de compartir tu ubicación")
                        .setContentText(motivo)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(motivo))
                        .setContentIntent(abrirApp())
                        .setAutoCancel(true)    // el toque abre la app y el aviso se va solo
                        .build());
                } catch (SecurityException ignored) {}
            }
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        corriendo = false;
        if (lm != null) { try { lm.removeUpdates(this); } catch (Exception ignored) {} }
        if (reloj != null) reloj.removeCallbacks(tic);
        // Tasks already queued on the executor still run. No new tasks are accepted.
        hilo.shutdown();
        super.onDestroy();
    }

    static String hora(long ms) {
        // HH:mm is a 24-hour time in the device's time zone. Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can't be bound; it is only started.
        return null;
    }
}
