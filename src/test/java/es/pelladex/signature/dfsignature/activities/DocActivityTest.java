package es.pelladex.signature.dfsignature.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.adapters.AceptacionesListAdapter;
import es.pelladex.signature.dfsignature.filesystem.LocalRepository;
import es.pelladex.signature.dfsignature.filesystem.SignatureStorage;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureAceptacion;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureDocumento;

/** J10 sign a document, J11 upload it, J12 force a new download (documents 5001 and 5002 of profile 3001). */
public class DocActivityTest extends SigningTest {

    /**
     * setup() takes the activity through create, start and resume, so its views are ready when
     * this returns.
     */
    DocActivity open(int doc) {
        Intent i = new Intent(context, DocActivity.class).putExtra("IdVisor", 2001).putExtra("IdPerfil", 3001).putExtra("IdDocumento", doc);
        return Robolectric.buildActivity(DocActivity.class, i).setup().get();
    }

    /**
     * The text is read as UTF-8 so that accented expected strings such as "Ana Pérez" compare
     * correctly.
     */
    static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    @Test
    public void signsADocument() throws Exception {
        DocActivity a = open(5001);
        Button ok = a.findViewById(R.id.btnOK);
        assertEquals("Aplicar firmas (0/2)", ok.getText().toString());
        signSlot1(a);

        // Signing slot 1 writes files named after the slot number into the document's unpacked
        // output folder, alongside sdk.xml.
        File out = SignatureStorage.ObtenerRutaOutDescomprimidoDocumento(context, 2001, 3001, 5001);
        String info = read(out, "1.xml");
        for (String s : new String[]{"Ana Pérez", "Conforme con el contrato", "Oficina central", "Cliente 77", "administracion@example.com;ana@example.com"})
            assertTrue(info, info.contains(s));
        assertTrue(read(out, "F_1.xml").contains("<values length=\"11\">0.0, 20.0, 40.0"));
        // Whitespace between tags is removed so that the checks do not depend on the serializer's
        // indentation.
        String acc = read(out, "A_1.xml").replaceAll(">\\s+<", "><");
        assertTrue(acc, acc.contains("A1</Identificador><TextoCorto>Acepto las condiciones del contrato</TextoCorto><Aceptada>true")
                && acc.contains("A2</Identificador><TextoCorto>Acepto recibir comunicaciones</TextoCorto><Aceptada>false"));
        assertTrue(new File(out, "sdk.xml").exists() && new File(out, "I_1.png").length() > 0);
        assertEquals("[[1,2]]", read(out, "P_1.txt"));
        // The button counts applied slots out of the document's two slots, so signing slot 1 moves
        // it from 0/2 to 1/2.
        assertEquals("Aplicar firmas (1/2)", ok.getText().toString());

        ok.performClick();
        SignaturesActivity s = next(a, SignaturesActivity.class);
        // Row 0 is slot 1, which is already applied, so tapping it gives the toast instead of
        // opening the signature screen.
        Host.tap(s.findViewById(R.id.rvSigns), 0);
        assertEquals("Selecciona una firma que aún no haya sido aplicada.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMandatoryAcceptanceNotYetShownIsNotTakenAsAccepted() {
        SignatureAceptacion mandatory = new SignatureAceptacion();
        mandatory.Obligatoria = true;
        // An acceptance marked mandatory but never ticked leaves ObligatoriosMarcados false.
        assertFalse(new AceptacionesListAdapter(Arrays.asList(mandatory)).ObligatoriosMarcados());
    }

    @Test
    public void uploadsOnceAllSlotsAreApplied() throws Exception {
        signSlot1(open(5002)); // slot 2 was signed elsewhere, so this is the last one
        idleUntil(() -> dialogTexts().contains("Documento subido"), 10000);
        List<String> sent = new ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(new File(services.workDir, "firmados/3001/5002/firmado.pdfs")))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) sent.add(e.getName());
        }
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("1.xml", "F_1.xml", "A_1.xml", "sdk.xml", "I_1.png", "P_1.txt")));
        // After a successful upload, the document's local folder is gone and 5002 is dropped from
        // profile 3001's list, leaving only 5001.
        assertFalse(SignatureStorage.ObtenerRutaDocumento(context, 2001, 3001, 5002).exists());
        assertEquals(Arrays.asList(5001), LocalRepository.obtenerRelacionesDocumentosPerfil(context).get(3001));
    }

    @Test
    public void uploadWithTheServiceDownMarksPendingAndTheButtonTogglesIt() throws Exception {
        File out = SignatureStorage.ObtenerRutaOutDescomprimidoDocumento(context, 2001, 3001, 5001);
        out.mkdirs();
        new File(out, "F_1.xml").createNewFile(); // slot 1 applied here
        DocActivity a = open(5001);
        ImageView upload = a.findViewById(R.id.abBtnUpload);
        services.stop();
        services = null;
        upload.performClick();
        // VisoresActivity.conectado turning false shows that the upload found the service
        // unreachable.
        idleUntil(() -> !VisoresActivity.conectado, 10000);
        SignatureDocumento doc = SignatureStorage.ObtenerDocumento(SignatureStorage.ObtenerRutaDocumento(context, 2001, 3001, 5001));
        int[] icons = new int[3];
        // Trace: at i=0 the document is pending and the icon is cancel_upload. A click clears the
        // mark, so at i=1 it is not pending and the icon is upload. A second click sets the mark
        // again.
        for (int i = 0; i < 3; i++) {
            assertEquals(i != 1, doc.pendienteDeSubir(context, 2001, 3001));
            icons[i] = shadowOf(upload.getDrawable()).getCreatedFromResId();
            upload.performClick();
        }
        assertArrayEquals(new int[]{R.drawable.cancel_upload, R.drawable.upload, R.drawable.cancel_upload}, icons);
        // The no-connection banner stays visible while the service is down.
        assertEquals(View.VISIBLE, a.findViewById(R.id.laySinConexion).getVisibility());
    }

    @Test
    public void aMissingPdfCanBeDownloadedAgain() throws Exception {
        File pdf = new File(SignatureStorage.ObtenerRutaInDescomprimidoDocumento(context, 2001, 3001, 5001), "documento.pdf");
        // Without the PDF, opening the document asks whether to force a new download.
        assertTrue(pdf.delete());
        DocActivity a = open(5001);
        assertTrue(dialogTexts().contains("¿Deseas forzar de nuevo la descarga del documento?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the prompt sends the user back to VisoresActivity, and sync() then downloads
        // the document again, so the PDF exists afterwards.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000);
        assertEquals(VisoresActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        sync();
        assertTrue(pdf.exists());
    }
}
