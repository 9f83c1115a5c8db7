/*
 * Drives LicenseManager while its server cannot be reached. Activation fails; a licence written
 * through licenseFileStorage stays on disk until deleteLicenseInformation removes it. Each HTTP
 * status and body passed to processResponse must map to one error code, reported through the
 * shared Callback.
 */
package org.talvador.licensemanager.signature;

import static org.junit.Assert.*;
import static org.talvador.licensemanager.signature.LicenseManagerErrors.Errors.*;

import android.os.Environment;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

import es.pelladex.signature.dfsignature.AppTest;

public class LicenseManagerTest extends AppTest {
    static {
        System.loadLibrary("GradiantSignature");
    }

    private LicenseManager lm;
    private final Callback cb = new Callback();

    /** The manager is a singleton whose state is not reset after a failure: start each test fresh. */
    @Before
    public void freshManager() throws Exception {
        LicenseManager.removeInstance();
        lm = LicenseManager.getInstance(context);
    }

    @Test
    public void activationIsRefusedAndStoredLicenceKeptUntilDeleted() throws Exception {
        assertFalse(lm.hasValidLicense());
        lm.activate(cb);
        assertEquals(Callback.Result.FAIL, cb.result);
        assertEquals(CANNOT_COMMUNICATE_WITH_SERVER, cb.errorCode);

        // The licence file lives under the app's data folder, in a subfolder named by getIdHash().
        File lic = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName()
                + "/files/" + lm.getIdHash(), "grd.lic");
        LicenseManager.licenseFileStorage.save("{\"licencia\":1}");
        assertEquals("{\"licencia\":1}", LicenseManager.licenseFileStorage.load());
        assertTrue(lic.exists());
        // A fresh manager finds the stored licence, so activation now fails on the licence's
        // signature instead of on the connection, and the file is left in place.
        freshManager();
        Callback again = new Callback();
        lm.activate(again);
        assertEquals(INVALID_SIGNATURE, again.errorCode);
        assertTrue(lic.exists());
        lm.deleteLicenseInformation();
        assertFalse(lic.exists());
        assertNull(LicenseManager.licenseFileStorage.load());
    }

    private static String licenseInfo(String code) {
        // Wraps a code as the server does: Base64 without line breaks, inside the licenseInfo
        // field.
        return "{\"licenseInfo\":\"" + Base64.encodeToString(code.getBytes(), Base64.NO_WRAP) + "\"}";
    }

    @Test
    public void serverRepliesMapToErrors() {
        lm.activate(cb); // refused; the client now expects a token reply
        // A 403 carries a Base64 code: 0x0005 maps to expired time, while an unknown, empty or
        // undecodable code maps to internal server error.
        Object[][] replies = {
                {403, licenseInfo("0x0005"), EXPIRED_TIME},
                {403, licenseInfo("0x00FF"), INTERNAL_SERVER_ERROR},
                {403, "{\"licenseInfo\":\"\"}", INTERNAL_SERVER_ERROR},
                {403, "{\"licenseInfo\":\"%%\"}", INTERNAL_SERVER_ERROR},
                {204, null, INVALID_REQUEST},
                {500, "", INTERNAL_SERVER_ERROR},
                {404, "", CANNOT_COMMUNICATE_WITH_SERVER},
                {200, "{\"challenge\":\"c\",\"token\":\"t\"}", INVALID_TOKEN_RESPONSE},
                // a good token reply sends the activation request, where nothing listens
                {200, "{\"challenge\":\"c\",\"token\":{\"id\":1}}", CANNOT_COMMUNICATE_WITH_SERVER},
                // the activation reply is the licence data, which the engine refuses
                {200, "licencia", INVALID_SIGNATURE},
        };
        // The rows run in order, because each 200 reply moves the handshake on to the step the
        // next row answers.
        for (Object[] r : replies) {
            // errorCode is cleared before each reply, so a row cannot pass on the code left by the
            // previous row.
            cb.errorCode = null;
            lm.processResponse((String) r[1], (Integer) r[0]);
            assertEquals(r[0] + " " + r[1], r[2], cb.errorCode);
        }
    }
}
