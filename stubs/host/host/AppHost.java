/*
 * Loops until host.seconds (default 30) have passed, idling the main looper 100 ms and sleeping 50
 * ms per pass. It prints the screen text only when it differs from the last print, and always
 * stops the services in the finally block.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import es.pelladex.signature.dfsignature.activities.SplashActivity;
import es.pelladex.signature.dfsignature.config.Config;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.ws.LicenseWS;
import services.ServiceStandIns;

/**
 * Stand-in for the Android device that hosts the app (started by stubs/start): it starts the
 * service stand-ins, launches SplashActivity under Robolectric, does only the host's part (it
 * grants the permissions the user would grant and opens the screens the app starts) and prints
 * each screen the app reaches with its visible texts and dialogs. With -Dhost.active=true it
 * begins behind the licence, with a stored active config pointing at the signature stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        ServiceStandIns.Running services = ServiceStandIns.start(0, new File("stubs/data"));
        try {
            LicenseWS.gatewayURL = services.gatewayUrl;
            if (Boolean.getBoolean("host.active")) {
                Config cfg = new Config();
                cfg.Active = true;
                cfg.ServiceURL = services.signatureUrl;
                ConfigManager.saveConfig(RuntimeEnvironment.getApplication(), cfg);
            }
            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            String shown = "";
            ShadowActivity.PermissionsRequest answered = null;
            Set<Dialog> old = new HashSet<>();
            long end = System.currentTimeMillis() + Long.getLong("host.seconds", 30) * 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
                if (asked != null && asked != answered) {
                    answered = asked;
                    System.out.println("[host] permission asked and granted: " + String.join(", ", asked.requestedPermissions));
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
                }
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    old.addAll(ShadowDialog.getShownDialogs());
                    screen = Robolectric.buildActivity(cls, next).setup().get();
                    shown = "";
                }
                String now = "== " + screen.getClass().getSimpleName() + " ==\n" + texts(screen.getWindow().getDecorView());
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    String t = d.isShowing() && !old.contains(d) ? texts(d.getWindow().getDecorView()) : "";
                    if (!t.isEmpty()) now += "-- dialog --\n" + t;
                }
                if (!now.equals(shown)) System.out.print(shown = now);
            }
        } finally {
            services.stop();
        }
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        String s = v instanceof TextView && ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + "\n" : "";
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }
}
