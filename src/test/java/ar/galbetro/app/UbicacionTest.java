/*
 * Tests the location day from the page and from the service. The page starts, queries and ends the
 * day through the Siria plugin. UbicacionServicio, built by hand from the intents the app starts,
 * queues GPS and network fixes and sends them to the Servidor with the day's token. Fixes are
 * injected through the LocationManager shadow, and time only moves when ShadowSystemClock or the
 * main looper is advanced. That lets each test decide which fixes fall inside the 30 s spacing and
 * when the 60 s send tick fires.
 */
package ar.galbetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.content.pm.PackageManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import siria.Servidor;

/** The location day, from the page's calls to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ar.galbetro.app")
public class UbicacionTest {

    /**
     * Passes the plugin's token check, unlike the ABC that empezarRechazaJornadaMalaAntesDelAviso
     * puts in its place.
     */
    static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    static final String URL = "http://localhost:8080/ubicacion/puntos";
    static final String URL_TERMINAR = "http://localhost:8080/ubicacion/terminar";
    /**
     * cada and envio are in seconds, as the tests show: fixes less than 30 s apart are dropped,
     * and the queue is sent once 60 s of main-looper time have passed.
     */
    static final String JORNADA = "{\"token\":\"" + TOKEN + "\",\"url\":\"" + URL + "\",\"url_terminar\":\""
        + URL_TERMINAR + "\",\"cada\":30,\"envio\":60}";

    private final Application app = RuntimeEnvironment.getApplication();
    private Servidor servidor;

    @Before
    public void antes() throws Exception {
        // The server reports code 3 and name 1.0.2, the app's own, so opening MainActivity raises
        // no update dialog that aviso could mistake for the location notice.
        servidor = new Servidor(8080, 3, "1.0.2", "", "");
        // The app's clock is Robolectric's and starts near 0.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        // corriendo is static and outlives a test, so it is cleared here and again afterwards;
        // otherwise a service from an earlier test would make the next one look already running.
        UbicacionServicio.corriendo = false;
    }

    @After
    public void despues() {
        servidor.cerrar();
        UbicacionServicio.corriendo = false;
    }

    private void permisos() {
        // Granted up front so empezarUbicacion goes on without a permission request;
        // sinPermisoDeUbicacionRechaza covers the other path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    private static AlertDialog aviso() {
        // The latest dialog shown anywhere in the test, or null if none has appeared since the
        // last reset.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Location punto(double lat, float precision) {
        return punto(LocationManager.GPS_PROVIDER, lat, precision);
    }

    private static Location punto(String proveedor, double lat, float precision) {
        Location l = new Location(proveedor);
        l.setLatitude(lat);
        l.setLongitude(-58.38);
        l.setAccuracy(precision);
        // Both timestamps come from the clocks the test advances, so a fix made after advanceBy
        // carries the later time.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private void fijar(Location l) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        // Idling the main looper delivers the simulated fix to listeners registered on it before
        // the test reads the state.
        ShadowLooper.idleMainLooper();
    }

    /** The service as Android starts it with the intent that empezarUbicacion handed over. */
    private ServiceController<UbicacionServicio> servicio(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1; stop intents delivered later use
        // start id 2.
        return Robolectric.buildService(UbicacionServicio.class, intent).create().startCommand(0, 1);
    }

    private ServiceController<UbicacionServicio> empezado() {
        permisos();
        // The day is saved directly, skipping the page and the notice, so the service, started
        // with a bare intent, must take the day from what was saved.
        UbicacionServicio.guardarJornada(app, TOKEN, URL, URL_TERMINAR, 30, 60);
        return servicio(new Intent(app, UbicacionServicio.class));
    }

    /** The first fix goes out at once; the next one, 30 s later, waits for the tick. */
    private ServiceController<UbicacionServicio> unoEnviadoYOtroEnCola() throws Exception {
        ServiceController<UbicacionServicio> s = empezado();
        fijar(punto(-34.6, 10f));
        Pagina.esperar(() -> estado().optInt("enviados") == 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        fijar(punto(-34.7, 10f));
        // 30 s is the full cada spacing, so this fix is accepted, as the pending count of 1 shows.
        assertEquals(1, estado().getInt("pendientes"));
        return s;
    }

    private JSONObject estado() {
        // Read through the application context rather than a service instance, so it works whether
        // or not a service object exists.
        return UbicacionServicio.estado(app);
    }

    private Notification notificacion(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    // --- through the page ---

    @Test
    public void empezarTodoElDia() throws Exception {
        permisos();
        MainActivity actividad = Pagina.abrir().get();

        Pagina.llamar(actividad, "estadoUbicacion", "{}");
        // No day has been saved yet, so the reply reports jornada false.
        assertTrue(Pagina.respuesta(actividad), Pagina.respuesta(actividad).contains("\"jornada\":false"));

        Pagina.llamar(actividad, "empezarUbicacion", JORNADA);
        // empezarUbicacion first shows a notice, and the call is answered only after the positive
        // button, which is why the reply is read after clicking and idling.
        aviso().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pagina.idle();
        String js = Pagina.respuesta(actividad);
        assertTrue(js, js.contains("\"success\":true") && js.contains("\"activo\":true"));
        assertTrue(js, js.contains("\"jornada\":true"));

        // Robolectric records the started service without running it, so the test builds the
        // service from the recorded intent, as Android would.
        Intent inicio = shadowOf(app).getNextStartedService();
        assertEquals(UbicacionServicio.class.getName(), inicio.getComponent().getClassName());
        ServiceController<UbicacionServicio> s = servicio(inicio);
        assertNotNull(shadowOf(s.get()).getLastForegroundNotification());
        fijar(punto(-34.6, 10f));
        Pagina.esperar(() -> estado().optInt("enviados") == 1);
        // The server stores points by token, and the first stored point must carry the fix's
        // latitude.
        assertEquals(-34.6, (Double) servidor.puntos(TOKEN).get(0).get("lat"), 1e-9);

        Pagina.llamar(actividad, "estadoUbicacion", "{}");
        js = Pagina.respuesta(actividad);
        assertTrue(js, js.contains("\"activo\":true") && js.contains("\"enviados\":1"));

        Pagina.llamar(actividad, "terminarUbicacion", "{}");
        js = Pagina.respuesta(actividad);
        // Ending the day clears it and resets the sent count in the reply.
        assertTrue(js, js.contains("\"jornada\":false") && js.contains("\"enviados\":0"));
        Intent detener = shadowOf(app).getNextStartedService();
        assertEquals(UbicacionServicio.ACCION_DETENER, detener.getAction());
        // The stop intent arrives as a second start command; the service then clears corriendo and
        // stops itself.
        s.withIntent(detener).startCommand(0, 2);
        assertFalse(UbicacionServicio.corriendo);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
    }

    @Test
    public void empezarRechazaJornadaMalaAntesDelAviso() {
        MainActivity actividad = Pagina.abrir().get();
        Pagina.llamar(actividad, "empezarUbicacion", JORNADA.replace(TOKEN, "ABC"));
        // The token is checked before the notice, so no dialog is shown and no day is saved.
        assertTrue(Pagina.respuesta(actividad).contains("\"code\":\"JORNADA\""));
        // A points URL on another host is rejected the same way.
        Pagina.llamar(actividad, "empezarUbicacion", JORNADA.replace(URL, "http://otro.com:8080/puntos"));
        assertTrue(Pagina.respuesta(actividad).contains("\"code\":\"JORNADA\""));
        assertNull(aviso());
        assertFalse(UbicacionServicio.hayJornada(app));
    }

    @Test
    public void elAvisoSeMuestraUnaVezYNoGraciasRechaza() {
        permisos();
        MainActivity actividad = Pagina.abrir().get();
        Pagina.llamar(actividad, "empezarUbicacion", JORNADA);
        aviso().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Pagina.idle();
        assertTrue(Pagina.respuesta(actividad).contains("\"code\":\"NO_ACEPTO\""));
        assertFalse(UbicacionServicio.hayJornada(app));

        Pagina.llamar(actividad, "empezarUbicacion", JORNADA);
        aviso().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pagina.idle();
        // reset clears the latest dialog, so aviso returns null unless the third call shows a new
        // one; after one acceptance the third call starts the day directly.
        ShadowAlertDialog.reset();
        Pagina.llamar(actividad, "empezarUbicacion", JORNADA);
        assertNull(aviso());
        assertTrue(Pagina.respuesta(actividad).contains("\"activo\":true"));
    }

    @Test
    public void sinPermisoDeUbicacionRechaza() {
        // Marking the notice as seen skips the dialog, so the call goes straight to the permission
        // request, since this test grants no permissions.
        Sitio.prefs(app).edit().putBoolean(SiriaPlugin.AVISO_UBICACION, true).apply();
        MainActivity actividad = Pagina.abrir().get();
        Pagina.llamar(actividad, "empezarUbicacion", JORNADA);

        Intent pedido = shadowOf(actividad).getNextStartedActivityForResult().intent;
        // The request travels as an activity-for-result intent carrying the permission names
        // extra; the test answers with every requested permission denied, using the matching
        // results extra.
        String[] nombres = pedido.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] resultados = new int[nombres.length];
        java.util.Arrays.fill(resultados, PackageManager.PERMISSION_DENIED);
        shadowOf(actividad).receiveResult(pedido, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", nombres)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", resultados));
        // Idling delivers the result to the plugin, which then replies.
        Pagina.idle();
        assertTrue(Pagina.respuesta(actividad), Pagina.respuesta(actividad).contains("\"code\":\"SIN_PERMISO\""));
        assertFalse(UbicacionServicio.hayJornada(app));
    }

    // --- the service ---

    @Test
    public void seEncolanSoloLosPuntosValidos() throws Exception {
        empezado();
        fijar(punto(-34.6, 10f));
        Pagina.esperar(() -> estado().optInt("enviados") == 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // The trace with cada 30: the fix at +10 s is dropped for spacing, even though network
        // fixes are accepted. The one at +30 s is dropped for its 600 m accuracy. The network fix
        // at +40 s, 40 s after the last sent one, is queued.
        fijar(punto(LocationManager.NETWORK_PROVIDER, -34.61, 10f));   // inside the interval
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        fijar(punto(-34.62, 600f));   // too imprecise
        assertEquals(0, estado().getInt("pendientes"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        fijar(punto(LocationManager.NETWORK_PROVIDER, -34.63, 10f));
        assertEquals(1, estado().getInt("pendientes"));
    }

    @Test
    public void elTicMandaLaColaConElToken() throws Exception {
        unoEnviadoYOtroEnCola();
        // Advancing the main looper by 60 s fires the envio tick; the send ends on another thread,
        // so the test polls the server and the counters.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        Pagina.esperar(() -> servidor.puntos(TOKEN).size() == 2);
        Pagina.esperar(() -> estado().optInt("enviados") == 2);
        assertEquals(0, estado().getInt("pendientes"));
    }

    @Test
    public void unLoteRechazadoSeDescarta() throws Exception {
        empezado();
        fijar(punto(95, 10f));   // out of range: the server answers 422
        // A rejected batch leaves the queue without counting as sent, and the service keeps
        // running.
        Pagina.esperar(() -> estado().optInt("pendientes") == 0);
        assertEquals(0, estado().getInt("enviados"));
        assertTrue(servidor.puntos(TOKEN).isEmpty());
        assertTrue(UbicacionServicio.corriendo);
    }

    @Test
    public void unaJornadaTerminadaEnElServidorParaElServicio() throws Exception {
        ServiceController<UbicacionServicio> s = empezado();
        // pedir posts straight to the end URL with the token, so the day is over on the server
        // before any fix is sent.
        assertEquals(200, UbicacionServicio.pedir(URL_TERMINAR, TOKEN, "{}").codigo);
        fijar(punto(-34.6, 10f));
        // The next send finds the day ended, so the service stops itself, forgets the day and
        // posts the ID_FIN notice.
        Pagina.esperar(() -> !UbicacionServicio.corriendo);
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        assertFalse(UbicacionServicio.hayJornada(app));
        Notification fin = notificacion(UbicacionServicio.ID_FIN);
        assertEquals("La jornada ya se terminó en SIRIA: la app dejó de compartir tu ubicación.",
            fin.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void terminarElDiaDesdeLaNotificacion() throws Exception {
        ServiceController<UbicacionServicio> s = unoEnviadoYOtroEnCola();
        Notification fija = shadowOf(s.get()).getLastForegroundNotification();
        assertEquals("Terminar el día", fija.actions[0].title.toString());
        // The notification's first action holds the intent the service receives when the user taps
        // it.
        Intent terminar = shadowOf(fija.actions[0].actionIntent).getSavedIntent();
        s.withIntent(terminar).startCommand(0, 2);
        Pagina.esperar(() -> !UbicacionServicio.corriendo);

        // The queued point is sent as well, so the server holds both points, and the day is marked
        // ended there.
        assertEquals(2, servidor.puntos(TOKEN).size());
        assertTrue(servidor.terminada(TOKEN));
        assertTrue(shadowOf(s.get()).isStoppedBySelf());
        assertEquals("Terminaste el día: la app dejó de compartir tu ubicación.",
            notificacion(UbicacionServicio.ID_FIN).extras.getString(Notification.EXTRA_TEXT));
    }
}
