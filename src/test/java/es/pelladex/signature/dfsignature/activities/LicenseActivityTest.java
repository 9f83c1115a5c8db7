package es.pelladex.signature.dfsignature.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.robolectric.Robolectric;

import es.pelladex.signature.dfsignature.AppTest;
import es.pelladex.signature.dfsignature.config.Config;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.helpers.SerialManager;
import es.pelladex.signature.dfsignature.ws.WSInstances;

public class LicenseActivityTest extends AppTest {

    @Test
    public void refusedClientLeavesTheDeviceInactive() throws Exception {
        startServices();
        // Clearing the config makes the device start unlicensed, as on a first run.
        ConfigManager.clearConfig();
        // SplashActivity's part before it opens this screen: the licence service's URL from the gateway.
        String[] url = {null};
        // A one-element array lets the callback lambda hand the URL back to the test.
        WSInstances.getLicenses(context).CargarURL(u -> url[0] = u);
        idleUntil(() -> url[0] != null, 20000);
        assertEquals(services.licenceUrl, url[0]);
        LicenseActivity a = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        // The serial's four hyphen-separated groups are shown in four separate fields.
        assertEquals(SerialManager.ObtenerSerialNum(context), a.numSerieA.getText() + "-" + a.numSerieB.getText()
                + "-" + a.numSerieC.getText() + "-" + a.numSerieD.getText());
        assertEquals(Build.BRAND + " " + Build.MODEL, a.txtNombreDispositivo.getText().toString());

        // With the client id fields empty, pressing accept gives the message straight away,
        // without waiting on the service.
        a.btnAceptar.performClick();
        assertTrue(dialogTexts().contains("Sin identificador de cliente"));

        // The client id is entered in three parts, one per field.
        a.idClienteA.setText("AB");
        a.idClienteB.setText("12");
        a.idClienteC.setText("CD");
        a.btnAceptar.performClick();
        idleUntil(() -> dialogTexts().contains("Cliente inválido"), 20000);
        // A licence token was negotiated, so the refusal was the service's answer to the client id
        // and not a failed connection.
        assertNotNull(WSInstances.Licenses.getToken());
        Config cfg = ConfigManager.getConfig(context, true);
        // After the refusal, the stored config is still inactive and has no client id.
        assertFalse(cfg.Active);
        assertNull(cfg.ClientId);
    }
}
