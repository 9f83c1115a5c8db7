/*
 * Checks that each IniciarSistema call starts a fresh log_000.txt with the LOG INICIADO header and
 * moves every earlier log up one number. Only log_000 to log_010 are kept, so a session's text
 * disappears after eleven more starts.
 */
package es.pelladex.signature.dfsignature.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import es.pelladex.signature.dfsignature.AppTest;

public class FileLogTest extends AppTest {

    /**
     * A log that does not exist reads as an empty string, so a contains() check on it fails
     * instead of throwing.
     */
    private String read(String name) throws Exception {
        File f = new File(context.getExternalFilesDir(null), name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    @Test
    public void eachStartRotatesUpToLog010() throws Exception {
        // The device's external storage is mounted (Robolectric reports it removed by default).
        ShadowEnvironment.setExternalStorageState(context.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        FileLog.IniciarSistema(context, true);
        FileLog.EscribirLog(context, "primera sesion");
        assertTrue(read("log_000.txt").contains("LOG INICIADO"));
        assertTrue(read("log_000.txt").contains("primera sesion"));

        FileLog.IniciarSistema(context, true);
        assertTrue(read("log_001.txt").contains("primera sesion"));
        assertFalse(read("log_000.txt").contains("primera sesion"));
        assertTrue(read("log_000.txt").contains("LOG INICIADO"));

        // Nine more starts move the first session from log_001 to log_010. The next start pushes
        // it past the last slot, and no log_011 is created.
        for (int i = 2; i <= 10; i++) FileLog.IniciarSistema(context, true);
        assertTrue(read("log_010.txt").contains("primera sesion"));
        FileLog.IniciarSistema(context, true);
        assertFalse(read("log_010.txt").contains("primera sesion"));
        assertFalse(new File(context.getExternalFilesDir(null), "log_011.txt").exists());
    }
}
