package es.pelladex.signature.dfsignature.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import es.pelladex.signature.dfsignature.R;

/** J13: a photo of profile 3001 goes through the signing chain and up as a new signed output. */
public class DocDirectoActivityTest extends SigningTest {

    @Test
    public void signsAndUploadsAPhoto() {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Intent i = new Intent(context, DocDirectoActivity.class).putExtra("IdVisor", 2001).putExtra("IdPerfil", 3001).putExtra("Image", photo);
        DocDirectoActivity a = Robolectric.buildActivity(DocDirectoActivity.class, i).setup().get();
        // assertSame checks that the view shows the very Bitmap object passed in the intent, not a
        // copy.
        assertSame(photo, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imgView)).getDrawable()).getBitmap());
        Button ok = a.findViewById(R.id.btnOK);
        assertEquals("Aplicar firmas (0/2)", ok.getText().toString());

        signSlot1(a);
        assertEquals("Aplicar firmas (1/2)", ok.getText().toString());
        // The upload button is pressed directly, with slot 2 still unsigned, to send the partly
        // signed photo.
        a.findViewById(R.id.abBtnUpload).performClick();
        idleUntil(() -> dialogTexts().contains("Documento subido"), 10000);
        // A photo has no document id the test knows in advance, so the single folder under
        // firmados/3001 is found by listing it.
        String[] sent = new File(services.workDir, "firmados/3001").list();
        assertEquals(1, sent.length);
        assertTrue(new File(services.workDir, "firmados/3001/" + sent[0] + "/firmado.pdfs").length() > 0);
    }
}
