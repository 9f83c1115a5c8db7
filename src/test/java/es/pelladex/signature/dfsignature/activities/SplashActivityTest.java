/*
 * Tests how SplashActivity routes at start-up under Robolectric, with the licence gateway pointed
 * at a local port where nothing listens. start builds the activity and advances the main looper
 * 600 ms so its posted start runs. grant answers the latest permission request as a user granting
 * it would. The tests check the signing-library licence dialog, storage then camera permission
 * requests, and routing to VisoresActivity with a stored user, to LoginActivity without one, or to
 * the gateway error with an empty config. They also check that a storage refusal for good leads to
 * the app settings.
 */
package es.pelladex.signature.dfsignature.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;

import es.pelladex.signature.dfsignature.AppTest;
import es.pelladex.signature.dfsignature.config.Config;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.ws.LicenseWS;

public class SplashActivityTest extends AppTest {
    /**
     * LicenseWS.gatewayURL is static, so it is saved here and put back after each test; otherwise
     * the dead address would carry over to later tests.
     */
    private final String gateway = LicenseWS.gatewayURL;

    /** The licence gateway is looked up at a local port where nothing listens. */
    @Before
    public void deadGateway() throws Exception {
        // Binding port 0 makes the system pick a free port. The socket closes at the end of the
        // block, so connections to that port are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            LicenseWS.gatewayURL = "http://127.0.0.1:" + s.getLocalPort() + "/WS.asmx";
        }
    }

    @After
    public void restoreGateway() {
        LicenseWS.gatewayURL = gateway;
    }

    /** Starts the splash and runs its delayed start (engine init, blocking on the SDK licence). */
    private SplashActivity start() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the clock 600 ms runs the splash's delayed start, which the following
        // assertions rely on.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        return a;
    }

    /** Answers the permission the activity asked for last, as the user granting it would. */
    private void grant(SplashActivity a, String permission) {
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // The test fails if the activity asked for a different permission than expected, which
        // also checks the order of the requests.
        assertEquals(permission, req.requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(permission);
        // Granting through the shadow does not call back the activity, so the result is delivered
        // to onRequestPermissionsResult directly.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void refusedSdkLicenceThenPermissionsThenVisores() {
        // A user id is stored, so once the permissions are granted the route leads to the viewers.
        storeActiveConfig("http://127.0.0.1:9/", "5");
        SplashActivity a = start();
        // With the gateway dead, the signing library's licence is refused and shown in a dialog,
        // yet the permission requests still follow.
        assertTrue(dialogTexts(), dialogTexts().contains("Libreria de firmado"));
        grant(a, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        grant(a, Manifest.permission.CAMERA);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VisoresActivity.class.getName(), next.getComponent().getClassName());
        // The viewers screen is told to advance on its own when there is a single entry.
        assertTrue(next.getBooleanExtra("AvanzarSiUnico", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void routesToLoginOrLicenceGateway() {
        // Granting both permissions up front skips the requests, so routing follows straight after
        // the delayed start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        storeActiveConfig("http://127.0.0.1:9/", null);
        SplashActivity a = start();
        // An active config with no user id leads to login.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A default Config sends the splash to the licence gateway instead. With nothing
        // listening, it reports "Sin acceso a licencias" and starts no screen.
        ConfigManager.saveConfig(context, new Config());
        a = start();
        idleUntil(() -> dialogTexts().contains("Sin acceso a licencias"), 10000);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void storageRefusedForGoodSendsToTheAppSettingsAndGoesOnOnReturn() {
        storeActiveConfig("http://127.0.0.1:9/", "5");
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        SplashActivity a = c.get();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // refused with "don't ask again": the system would refuse every new request at once
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // After a permanent refusal, the dialog's positive button opens this app's details in the
        // system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // The pause-to-resume cycle is what coming back from settings does to the activity. With
        // storage now granted, the next request must be for the camera.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        c.pause().stop().restart().start().resume();
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }
}
