/*
 * Drives LoginActivity under Robolectric. Each test stores an active configuration, builds the
 * activity, presses its buttons, and waits with idleUntil for dialog text or a started screen.
 * open drops the cached config so the screen reads the stored one, as a new start would.
 * openOnline points the screen at the signature service from startServices and waits until btnOk
 * is enabled. The tests cover missing fields, a wrong then a right PIN, an unreachable service,
 * and a deactivation the service refuses.
 */
package es.pelladex.signature.dfsignature.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import es.pelladex.signature.dfsignature.AppTest;
import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.config.Config;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.helpers.SerialManager;
import es.pelladex.signature.dfsignature.ws.WSInstances;

public class LoginActivityTest extends AppTest {

    @Test
    public void emptyNameOrPinAsksForBoth() {
        // The service address here is the one the service-down test expects no answer from, so the
        // screen is never waited on to enable its button.
        storeActiveConfig("http://127.0.0.1:9/", null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button ok = activity.findViewById(R.id.btnOK);
        // The button is enabled by hand so the click reaches the field check without any service;
        // name and PIN are both still empty.
        ok.setEnabled(true);
        ok.performClick();
        idleUntil(() -> dialogTexts().contains("Faltan campos"), 5000);
    }

    /** Stores an active config as the activation leaves it, then opens the screen as a new start would. */
    private LoginActivity open(String serviceURL) {
        storeActiveConfig(serviceURL, null);
        // Clearing the cache makes the activity load what storeActiveConfig saved rather than any
        // copy already held in memory.
        ConfigManager.clearConfig();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private LoginActivity openOnline() throws Exception {
        LoginActivity a = open(startServices().signatureUrl);
        // btnOk turning enabled is taken as the sign that the screen reached the service; up to 20
        // s are allowed for it.
        idleUntil(() -> a.btnOk.isEnabled(), 20000);
        return a;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String nextStarted(LoginActivity a) {
        // The one-element array lets the lambda keep the intent it polls for, since a captured
        // local must be effectively final.
        Intent[] next = {null};
        // Robolectric's getNextStartedActivity removes the intent it returns, so the first
        // non-null result is stored instead of being fetched a second time.
        idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 20000);
        return next[0].getComponent().getClassName();
    }

    @Test
    public void loginRefusesWrongPinThenStoresUserAndOpensViewers() throws Exception {
        LoginActivity a = openOnline();
        a.abButtonInfo.performClick();
        String info = dialogTexts();
        // The info dialog must show both the device serial and the signature service URL.
        assertTrue(info, info.contains(SerialManager.ObtenerSerialNum(context)) && info.contains(services.signatureUrl));
        latestDialog().dismiss();

        a.txtUsuario.setText("demo");
        a.txtPin.setText("9999");
        a.btnOk.performClick();
        // PIN 9999 is refused for user demo, and the refusal dialog is closed with its positive
        // button before the retry.
        idleUntil(() -> dialogTexts().contains("Credenciales inválidas"), 20000);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // PIN 1234 is accepted. The stored user then comes from the service: id 1001 and name
        // DEMO, even though demo was typed.
        a.txtPin.setText("1234");
        a.btnOk.performClick();
        assertEquals(VisoresActivity.class.getName(), nextStarted(a));
        Config cfg = ConfigManager.getConfig(context, true);
        assertEquals("1001", cfg.UserId);
        assertEquals("DEMO", cfg.UserName);
    }

    @Test
    public void serviceDownOffersRetryOrDeactivate() {
        LoginActivity a = open("http://127.0.0.1:9/");
        idleUntil(() -> dialogTexts().contains("Sin conexión"), 20000);
        assertEquals("Reintentar", latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Desactivar dispositivo", latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Retrying goes back through SplashActivity rather than trying again inside this screen.
        assertEquals(SplashActivity.class.getName(), nextStarted(a));
    }

    @Test
    public void refusedDeactivationKeepsTheConfig() throws Exception {
        LoginActivity a = openOnline();
        a.btnDesactivar.performClick();
        // This confirms the deactivation prompt; the service's refusal is then expected as "No
        // desactivado".
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> dialogTexts().contains("No desactivado"), 20000);
        // After the refusal, the licence client keeps its URL and token, and the stored config
        // stays active with the same service URL.
        assertEquals(services.licenceUrl, WSInstances.Licenses.getURL());
        assertNotNull(WSInstances.Licenses.getToken());
        Config cfg = ConfigManager.getConfig(context, true);
        assertTrue(cfg.Active);
        assertEquals(services.signatureUrl, cfg.ServiceURL);
    }
}
