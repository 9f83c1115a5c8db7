package es.pelladex.signature.dfsignature;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import es.pelladex.signature.dfsignature.config.Config;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.helpers.SerialManager;
import es.pelladex.signature.dfsignature.ws.LicenseWS;
import es.pelladex.signature.dfsignature.ws.WSInstances;
import services.ServiceStandIns;

/**
 * Base of the app's Robolectric tests: each test begins with fresh shared instances, and helpers
 * store a config, wait for background work and read the dialogs shown.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context context;
    protected ServiceStandIns.Running services;

    @Before
    public void resetShared() {
        context = RuntimeEnvironment.getApplication();
        WSInstances.signature = null;
        WSInstances.Licenses = null;
    }

    /** Starts the service stand-ins on a copy of stubs/data; the app's gateway URL points at them. */
    protected ServiceStandIns.Running startServices() throws IOException {
        services = ServiceStandIns.start(0, new File("stubs/data"));
        LicenseWS.gatewayURL = services.gatewayUrl;
        return services;
    }

    @After
    public void stopServices() {
        if (services != null) services.stop();
    }

    /** Stores an active config pointing at serviceURL, with userId logged in (null for none). */
    protected Config storeActiveConfig(String serviceURL, String userId) {
        Config cfg = new Config();
        cfg.Active = true;
        cfg.ClientId = "1";
        cfg.SerialNum = SerialManager.ObtenerSerialNum(context);
        cfg.ServiceURL = serviceURL;
        cfg.UserId = userId;
        cfg.UserName = userId == null ? null : "ANA";
        ConfigManager.saveConfig(context, cfg);
        return cfg;
    }

    /** Runs the main looper until condition holds, while background threads answer. */
    protected void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; dialogs: " + dialogTexts());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The texts of every dialog now showing. */
    protected static String dialogTexts() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) collectTexts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    protected static void collectTexts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
