/*
 * Replaces PrintManager.print so that printing records the job name in TRABAJOS and returns null
 * instead of reaching a print service; tests read and clear the list.
 */
package ar.galbetro.app;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric no tiene servicio de impresión: esto hace de él y anota los trabajos que recibe. */
@Implements(PrintManager.class)
public class ShadowPrintManager {

    static final List<String> TRABAJOS = new ArrayList<>();

    @Implementation
    protected PrintJob print(String nombre, PrintDocumentAdapter adaptador, PrintAttributes atributos) {
        // Only the name is kept; the adapter and attributes are ignored, so tests can check the
        // title but nothing about the printed content.
        TRABAJOS.add(nombre);
        return null;
    }
}
