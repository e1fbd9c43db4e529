/*
 * Holds the JavaScript that MainActivity injects at the start of every page. The script routes
 * printing and in-page file downloads to the native plugin registered as 'Siria', through
 * Capacitor's nativePromise. It always goes through window.top, so frames use the top window's
 * bridge and its Siria.aviso to show errors.
 */
package ar.galbetro.app;

/**
 * Scripts que se inyectan en TODAS las páginas de SIRIA (document-start).
 */
final class Scripts {
    private Scripts() {}

    /**
     * The window.__siriaApp flag stops the script from running twice in one window. print sends
     * the title to 'imprimir', plus the full HTML and base URL when called from a frame. Anchor
     * clicks on blob: or data: links are turned into base64 and sent to 'guardar'. Blobs are
     * recorded when their URL is created and forgotten 60 s after revocation, so a click right
     * after a revoke still finds them. A non-base64 data URL is percent-decoded and re-encoded as
     * UTF-8 before btoa: "%C3%A9" becomes "é", then bytes C3 A9, then "w6k=".
     */
    static final String INICIO =
        "(function () {\n" +
        "  if (window.__siriaApp) { return; }\n" +
        "  window.__siriaApp = 1;\n" +
        "  function nat(m, o) {\n" +
        "    try { var c = window.top.Capacitor; if (c && c.nativePromise) { return c.nativePromise('Siria', m, o || {}); } } catch (e) {}\n" +
        "    return Promise.reject(new Error('sin app'));\n" +
        "  }\n" +
        "  function aviso(t) { try { var S = window.top.Siria; if (S && S.aviso) { S.aviso(t, 'error', 7000); } } catch (e) {} }\n" +
        "  window.print = function () {\n" +
        "    var o = { titulo: document.title || 'SIRIA' };\n" +
        "    if (window.top !== window) { o.html = '<!doctype html>' + document.documentElement.outerHTML; o.base = location.href; }\n" +
        "    nat('imprimir', o).catch(function () { aviso('No se pudo imprimir desde la app. Probá de nuevo.'); });\n" +
        "  };\n" +
        "  var blobs = {};\n" +
        "  var crear = URL.createObjectURL, revocar = URL.revokeObjectURL;\n" +
        "  URL.createObjectURL = function (o) { var u = crear.apply(URL, arguments); try { if (o instanceof Blob) { blobs[u] = o; } } catch (e) {} return u; };\n" +
        "  URL.revokeObjectURL = function (u) { setTimeout(function () { delete blobs[u]; }, 60000); return revocar.apply(URL, arguments); };\n" +
        "  function leer(h) {\n" +
        "    if (blobs[h]) {\n" +
        "      var b = blobs[h];\n" +
        "      return new Promise(function (ok, mal) { var f = new FileReader(); f.onload = function () { ok({ d: String(f.result).split(',')[1] || '', t: b.type }); }; f.onerror = mal; f.readAsDataURL(b); });\n" +
        "    }\n" +
        "    var m = /^data:([^;,]*)(;base64)?,(.*)$/.exec(h);\n" +
        "    if (!m) { return Promise.reject(new Error('sin archivo')); }\n" +
        "    return Promise.resolve({ t: m[1], d: m[2] ? m[3] : btoa(unescape(encodeURIComponent(decodeURIComponent(m[3])))) });\n" +
        "  }\n" +
        "  var clic = HTMLAnchorElement.prototype.click;\n" +
        "  HTMLAnchorElement.prototype.click = function () {\n" +
        "    var h = String(this.href || '');\n" +
        "    if (h.indexOf('blob:') === 0 || h.indexOf('data:') === 0) {\n" +
        "      var nombre = this.getAttribute('download') || 'archivo';\n" +
        "      leer(h).then(function (x) { return nat('guardar', { nombre: nombre, tipo: x.t || 'application/octet-stream', datos: x.d }); })\n" +
        "        .catch(function () { aviso('No se pudo guardar el archivo en el celular.'); });\n" +
        "      return;\n" +
        "    }\n" +
        "    return clic.apply(this, arguments);\n" +
        "  };\n" +
        "})();\n";
}
