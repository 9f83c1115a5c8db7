package es.pelladex.signature.dfsignature.activities;

import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

import es.pelladex.signature.dfsignature.AppTest;
import es.pelladex.signature.dfsignature.R;

public class LoginActivityTest extends AppTest {

    @Test
    public void emptyNameOrPinAsksForBoth() {
        storeActiveConfig("http://127.0.0.1:9/", null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button ok = activity.findViewById(R.id.btnOK);
        ok.setEnabled(true);
        ok.performClick();
        idleUntil(() -> dialogTexts().contains("Faltan campos"), 5000);
    }
}
