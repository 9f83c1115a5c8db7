package es.pelladex.signature.dfsignature.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import es.pelladex.signature.dfsignature.AppTest;
import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.filesystem.SignatureSincronizador;
import es.pelladex.signature.dfsignature.helpers.Downloader;

/** Signing tests begin behind the licence, user 1001 logged in, documents synced from the stand-ins. */
public abstract class SigningTest extends AppTest {
    private Host host;

    @Before
    public void syncUser() throws IOException {
        System.loadLibrary("GradiantSignature"); // as SplashActivity's static block does
        startServices();
        host = new Host(context);
        storeActiveConfig(services.signatureUrl, "1001");
        VisoresActivity.conectado = true;
        sync();
    }

    /** Runs the app's sync, doing DownloadManager's part as the device would. */
    protected void sync() {
        Downloader.downloading = false;
        boolean[] done = {false};
        SignatureSincronizador.Sincronizar(context, new SignatureSincronizador.SyncCallback() {
            public void done(Boolean ok) { done[0] = true; }
            public void notify(String message) { }
        });
        idleUntil(host.serving(() -> done[0]), 30000);
    }

    /** Starts the screen the activity asked for, with its intent, as the system would. */
    protected <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent i = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    /** Hands the finished screen's result back to the activity that asked for it; returns the result's data. */
    protected Intent back(Activity from, Activity screen) {
        assertTrue(screen.isFinishing());
        ShadowActivity s = shadowOf(screen);
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent, s.getResultCode(), s.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return s.getResultIntent();
    }

    /** Shows a refusal dialog's text and closes it. */
    protected static String refusal() {
        String t = dialogTexts();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return t;
    }

    /**
     * Signs slot 1 of the open document (DocActivity or DocDirectoActivity) screen by screen as a
     * user would, meeting each screen's refusal first; returns once "Aplicar" has been pressed.
     */
    protected void signSlot1(Activity a) {
        a.findViewById(R.id.btnOK).performClick();
        Activity s = next(a, SignaturesActivity.class);
        Host.tap(s.findViewById(R.id.rvSigns), 0);
        back(a, s);

        s = next(a, CamposActivity.class);
        s.findViewById(R.id.btnOK).performClick();
        assertTrue(refusal().contains("Faltan campos obligatorios"));
        ((EditText) s.findViewById(R.id.txtFirmante)).setText("Ana Pérez");
        ((EditText) s.findViewById(R.id.txtAdicional)).setText("Cliente 77");
        s.findViewById(R.id.btnOK).performClick();
        back(a, s);

        s = next(a, AceptacionesActivity.class);
        s.findViewById(R.id.btnOK).performClick();
        assertTrue(refusal().contains("Aceptaciones obligatorias"));
        ((RecyclerView) s.findViewById(R.id.rvAcepts)).getChildAt(0).performClick();
        s.findViewById(R.id.btnOK).performClick();
        back(a, s);

        s = next(a, PagesActivity.class);
        s.findViewById(R.id.btnOK).performClick();
        assertTrue(refusal().contains("Sin páginas"));
        s.findViewById(R.id.btnTodas).performClick();
        s.findViewById(R.id.btnOK).performClick();
        back(a, s);

        s = next(a, DestinatariosMailActivity.class);
        EditText mail = s.findViewById(R.id.emailInputView);
        mail.setText("ana@");
        s.findViewById(R.id.btnAddDestinatario).performClick();
        assertEquals("La dirección de correo introducida no es válida.", ShadowToast.getTextOfLatestToast());
        mail.setText("ana@example.com");
        s.findViewById(R.id.btnAddDestinatario).performClick();
        s.findViewById(R.id.btnOK).performClick();
        assertEquals("administracion@example.com;ana@example.com", back(a, s).getStringExtra("Destinatarios"));

        // The pen draws a stroke; the capture reports it 2 s after pen-up.
        View pad = ((ViewGroup) a.findViewById(R.id.laySignaturePreview)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 20 + 15 * i, 40 + (i % 3) * 20, 0));
        long penUp = System.currentTimeMillis();
        idleUntil(() -> dialogTexts().contains("Firma trazada"), 5000);
        assertTrue(System.currentTimeMillis() - penUp > 1900);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
