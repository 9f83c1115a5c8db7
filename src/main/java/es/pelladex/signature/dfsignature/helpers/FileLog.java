/*
 * Appends timestamped lines to log_000.txt in the app's external files directory and keeps older
 * content in numbered files by rotating them. IniciarSistema should run first: it installs a crash
 * handler that logs before passing the crash on, rotates once and can write a header. EscribirLog
 * then appends and rotates again whenever five minutes have passed since the last rotation,
 * tracked in the static _ULTIMA_ROTACION.
 */
package es.pelladex.signature.dfsignature.helpers;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileLog {
    /**
     * Highest rotated file number; with 10, log_001 to log_010 hold older content and log_010 is
     * discarded at the next rotation.
     */
    public static Integer _ROTACION_LOG = 10;
    /**
     * Time in ms of the last rotation; the initial -1 makes the first write rotate unless
     * IniciarSistema already did.
     */
    private static long _ULTIMA_ROTACION = -1;

    public static File ObtenerRutaLog(Context ctx) {
        return ctx.getExternalFilesDir(null);
    }


    public static Thread.UncaughtExceptionHandler defaultHandler = null;
    public static Thread.UncaughtExceptionHandler exceptionHandler = null;

    /**
     * The handler is installed only once, so the context captured by the first call is the one
     * used for crash logs; rotation and header run on every call.
     */
    public static void IniciarSistema(final Context context, Boolean escribirCabeceraLog) {
        if (defaultHandler == null) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        if (exceptionHandler == null) {
            exceptionHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e("Uncaught Exception", String.valueOf(ex.getMessage()));
                    EscribirLog(context, "¡¡¡Excepción no controlada!!!", new Exception(ex));
                    // Forwarding to the previous default handler keeps the platform's normal crash
                    // handling after the line is written.
                    defaultHandler.uncaughtException(thread, ex);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }

        FileLog.RealizarRotacion(context);
        if (escribirCabeceraLog) {
            FileLog.EscribirLog(context, "LOG INICIADO A LAS " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
            FileLog.EscribirLog(context, "es.pelladex.signature.dfsignature | V 4.0");
            FileLog.EscribirLog(context, "-----------------------------------------------------");
        }
    }

    private String GetStackTraceAsString(Exception ex) {
        StringWriter w = new StringWriter();
        ex.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    public FileLog() {
    }

    public static void EscribirLog(Context ctx, String linea) {
        EscribirLog(ctx, linea, null);
    }
    /**
     * All failures are swallowed, and when external storage is neither mounted nor shared the line
     * is dropped without notice.
     */
    public static void EscribirLog(Context ctx, String linea, Exception ex) {

        try {

            File root = ObtenerRutaLog(ctx);

            File rootFile = new File(root, "log_000.txt");
            if ((Environment.getExternalStorageState(root).equals(Environment.MEDIA_MOUNTED))
                    || (Environment.getExternalStorageState(root).equals(Environment.MEDIA_SHARED))) {

                // 60000 * 5 is 300000 ms: a write five or more minutes after the last rotation
                // first moves log_000.txt to log_001.txt and then writes into a new log_000.txt.
                if (System.currentTimeMillis() >= (_ULTIMA_ROTACION + (60000 * 5))) {
                    FileLog.RealizarRotacion(ctx);
                }

                FileWriter fw = new FileWriter(rootFile, true);
                BufferedWriter out = new BufferedWriter(fw);
                PrintWriter writer = new PrintWriter(out);

                String strHora = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
                writer.print(strHora);
                writer.println(" " + linea);

                if (ex != null) {
                    writer.println("-----------------------------------------------------");
                    ex.printStackTrace(writer);
                    writer.println("-----------------------------------------------------");
                }

                writer.close();
                out.close();
                fw.close();
            }
        } catch(Exception ex2) {
        }
    }

    /**
     * Deletes a writable destination, then copies in 1 KB blocks; rotation uses it below Android
     * O, where java.nio.file is unavailable.
     */
    public static void legacyCopy(File sourceFile, File dest) throws IOException {
        try {
            if (dest.exists() && dest.canWrite()) {
                dest.delete();
            }
        } catch (Exception ex) {}

        try (InputStream in = new FileInputStream(sourceFile); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[1024];

            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Walks from the highest number down so each file is moved before its slot is overwritten:
     * with 10, log_009 goes to log_010, then log_008 to log_009, ending with log_000 to log_001.
     */
    private static void RealizarRotacion(Context ctx) {

        File root = ObtenerRutaLog(ctx);
        // %3s pads to three characters and the replace turns spaces into zeros, so 10 gives ' 10'
        // and then log_010.txt.
        File log1 = new File(root, "log_" + String.format("%3s", String.valueOf(_ROTACION_LOG)).replace(" ", "0") + ".txt");
        if ((log1.exists()) && (log1.canWrite())) {
            log1.delete();
        }
        for (Integer fichero = _ROTACION_LOG; fichero >= 1; fichero--) {
            File logAnterior = new File(root, "log_" + String.format("%3s", String.valueOf((fichero-1))).replace(" ", "0") + ".txt");
            File fileActual = new File(root, "log_" + String.format("%3s", String.valueOf((fichero))).replace(" ", "0") + ".txt");
            try {
                if ((fileActual.exists()) && (fileActual.canWrite())) {
                    fileActual.delete();
                }
            } catch (Exception ex) {}
            // When the lower-numbered file is missing the copy throws, the exception is ignored
            // and the slot stays empty, since it was already deleted.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Files.copy(logAnterior.toPath(), fileActual.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                else {
                    FileLog.legacyCopy(logAnterior, fileActual);
                }
                if ((logAnterior.exists()) && (logAnterior.canWrite())) {
                    logAnterior.delete();
                }
            } catch (Exception ex) {
            }
        }

        _ULTIMA_ROTACION = System.currentTimeMillis();
    }
}
