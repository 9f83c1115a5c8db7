/*
 * Keeps one non-cancelable progress dialog in static fields: mostrarCarga replaces any shown
 * dialog with a new one, actualizarCarga updates the message or opens the dialog, and ocultarCarga
 * dismisses it and drops the reference.
 */
package es.pelladex.signature.dfsignature.helpers;

import android.app.ProgressDialog;
import android.content.Context;

import es.pelladex.signature.dfsignature.R;

public class ProgressDialogHelper {

    private static ProgressDialog loadDlg;
    private static Boolean mostrandoCarga = false;

    /**
     * Relies on mostrandoCarga, which is false after a failed show, so a dialog that failed to
     * appear is created again rather than updated.
     */
    public static void actualizarCarga(Context context, String mensaje) {
        if (!mostrandoCarga) {
            ProgressDialogHelper.mostrarCarga(context, mensaje);
        } else {
            loadDlg.setMessage(mensaje);
        }
    }

    public static void mostrarCarga(Context context, String mensaje) {
        if (loadDlg == null) {
            loadDlg = new ProgressDialog(context, R.style.CustomAlertDialog);
        }
        if (mostrandoCarga) {
            ProgressDialogHelper.ocultarCarga();
        }

        loadDlg = new ProgressDialog(context, R.style.CustomAlertDialog);
        try {

            mostrandoCarga = true;
            loadDlg.setMessage(mensaje);
            loadDlg.setCancelable(false);
            loadDlg.show();

        } catch (Exception ignored) {
            // Resetting the flag lets the next actualizarCarga try a fresh dialog.
            mostrandoCarga = false;
        }
    }

    public static void ocultarCarga() {
        if (loadDlg == null) {
            return;
        }
        try {
            mostrandoCarga = false;
            loadDlg.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Cleared even when dismiss failed, so a later ocultarCarga does nothing until a dialog is
        // shown again.
        loadDlg = null;
    }
}
