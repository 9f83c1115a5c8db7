/*
 * Runs the sync, the viewer, profile and document lists, and the photo upload against services
 * started by startServices, all under Robolectric. resetStatics clears static flags left by
 * earlier tests. synced stores a logged-in config, clears the cache and opens VisoresActivity,
 * whose sync is then waited on through host.serving. Helpers read private sync counters by
 * reflection, render list rows to text and name started screens with chosen extras, so each test
 * can compare whole strings. Later tests edit the service's work files before syncing to shape
 * what the app receives.
 */
package es.pelladex.signature.dfsignature.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import es.pelladex.signature.dfsignature.AppTest;
import es.pelladex.signature.dfsignature.R;
import es.pelladex.signature.dfsignature.adapters.DocListAdapter;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.filesystem.SignatureSincronizador;
import es.pelladex.signature.dfsignature.filesystem.SignatureStorage;
import es.pelladex.signature.dfsignature.helpers.Downloader;
import es.pelladex.signature.dfsignature.helpers.SerialManager;
import services.ServiceStandIns;

/** J5-J9: sync, viewers, profiles, documents and photo upload against the service stand-ins. */
public class SyncAndListsTest extends AppTest {
    /**
     * Created per test from the context. Its serving wrapper goes around every wait that needs the
     * app's downloads to progress, and served() gives the number delivered so far.
     */
    private Host host;

    /**
     * These statics outlive a test in the same JVM. A stale downloading flag or sync-in-progress
     * flag would make the next test's sync wait or be refused, as the second-sync test shows.
     */
    @Before
    public void resetStatics() throws Exception {
        host = new Host(context);
        Downloader.downloading = false;
        VisoresActivity.conectado = false;
        // syncInProgress is a private static, so it is cleared by reflection.
        Field f = SignatureSincronizador.class.getDeclaredField("syncInProgress");
        f.setAccessible(true);
        f.set(null, false);
    }

    /** Starts the stand-ins, logs userId in (config read back as at app start) and syncs from the viewers screen. */
    private VisoresActivity synced(String userId, Intent intent) throws Exception {
        // Tests that edit the service's files call startServices first, and that instance is
        // reused here instead of starting another.
        if (services == null) startServices();
        storeActiveConfig(services.signatureUrl, userId);
        // Clearing the cache makes the screen read the config back from storage, as at app start.
        ConfigManager.clearConfig();
        VisoresActivity a = Robolectric.buildActivity(VisoresActivity.class, intent).setup().get();
        // The wait ends when the screen finishes, as when it moves on to a single viewer, or when
        // it shows its viewer list after the sync.
        idleUntil(host.serving(() -> a.isFinishing() || visible(a, R.id.layVisores)), 30000);
        return a;
    }

    /** Starts a sync as the screens do; the result lands in ok. */
    private void sync(AtomicReference<Boolean> ok) {
        SignatureSincronizador.Sincronizar(context, new SignatureSincronizador.SyncCallback() {
            public void done(Boolean result) { ok.set(result); }
            public void notify(String message) { }
        });
    }

    /** One of the running sync's reply counters. */
    private static int counter(String name) {
        try {
            // Reads a private static Integer of SignatureSincronizador. A missing field fails the
            // test as an AssertionError rather than a checked exception.
            Field f = SignatureSincronizador.class.getDeclaredField(name);
            f.setAccessible(true);
            return (Integer) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the latest dialog's positive button; the dialog hands the tap on through the main looper. */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effect is posted to the main looper, so the looper is drained before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String started(Activity a, String... extras) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Everything up to the last dot is dropped to leave the bare class name. Each requested
        // extra is then appended as name=value, giving for example "PerfilesActivity
        // IdVisor=2001"; an absent extra prints as null.
        StringBuilder sb = new StringBuilder(i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        for (String e : extras) sb.append(' ').append(e).append('=').append(i.getExtras().get(e));
        return sb.toString();
    }

    private static String rowText(RecyclerView rv, int position) {
        // The list is laid out first so that findViewByPosition has row views to return.
        Host.layout(rv);
        StringBuilder sb = new StringBuilder();
        // The row's texts are gathered in view order, one per line, as the expected strings in the
        // documents test show.
        collectTexts(rv.getLayoutManager().findViewByPosition(position), sb);
        return sb.toString();
    }

    private DocsActivity docs(int visor, int perfil) {
        return Robolectric.buildActivity(DocsActivity.class, new Intent().putExtra("IdVisor", visor).putExtra("IdPerfil", perfil)).setup().get();
    }

    @Test
    public void j5SyncDownloadsExtractsDeletesUploadsAndWorksOffline() throws Exception {
        synced("1001", new Intent());
        // doc is document 5001 of profile 3001 in viewer 2001, laid out as viewer/profile/document
        // folders under the base path.
        File base = SignatureStorage.ObtenerRutaBase(context), doc = new File(base, "2001/3001/5001");
        for (String f : new String[]{"2001/visor.json", "2002/visor.json", "2001/3001/perfil.json", "2002/3003/perfil.json",
                "2001/3001/5001/documento.json", "2001/3001/5001/IN/documento.pdf", "2001/3001/5002/IN/miniatura.png"})
            assertTrue(f, new File(base, f).isFile());
        // The first sync served two downloads; the later check shows that a resync must not raise
        // this count.
        assertEquals(2, host.served());

        // The service drops 5002; 5001 is signed here (an empty file among its outputs) and waits
        // for upload. The documents screen's reload syncs again.
        ServiceStandIns.Running s = services;
        // Removing 5002's documento.json from the service's work folder drops that document from
        // what the service returns.
        Files.delete(s.workDir.toPath().resolve("documentos/3001/5002/documento.json"));
        // The OUT folder with an empty P_1.txt, F_1.xml and the pendingUpload.tmp marker make 5001
        // look signed and waiting for upload. Each step must succeed for the chain to pass.
        assertTrue(new File(doc, "OUT").mkdirs() && new File(doc, "OUT/P_1.txt").createNewFile() && new File(doc, "pendingUpload.tmp").createNewFile());
        Files.write(new File(doc, "OUT/F_1.xml").toPath(), "<Firma/>".getBytes());
        DocsActivity docs = docs(2001, 3001);
        docs.findViewById(R.id.abButtonRecargar).performClick();
        // The reload syncs again. The wait ends when the profile's list is empty, since 5002 is
        // gone and 5001 was uploaded.
        idleUntil(host.serving(() -> visible(docs, R.id.laySinDocumentos)), 30000);
        assertFalse(new File(base, "2001/3001/5002").exists());
        assertFalse(doc.exists());
        // The upload reaches the service as firmado.pdfs under the profile and document ids.
        assertTrue(new File(s.workDir, "firmados/3001/5001/firmado.pdfs").isFile());
        assertEquals("marked downloaded, so not fetched again", 2, host.served());

        // Service down: "Sin conexión", then the stored viewers.
        s.stop();
        // services is cleared so that any later synced call would start new services rather than
        // reuse the stopped ones.
        services = null;
        VisoresActivity offline = Robolectric.buildActivity(VisoresActivity.class).setup().get();
        idleUntil(() -> dialogTexts().contains("Sin conexión"), 10000);
        clickPositive();
        // After "Sin conexión" is confirmed, the screen falls back to what the first sync stored,
        // which is two viewers.
        idleUntil(() -> visible(offline, R.id.layVisores), 5000);
        assertEquals(2, ((RecyclerView) offline.findViewById(R.id.rvVisores)).getAdapter().getItemCount());
    }

    @Test
    public void j5SyncEndsWhenNoProfileIsReceived() throws Exception {
        startServices();
        // Viewer 2002, the only one user 1002 gets, now lists no profiles, yet the sync must still
        // end and report true.
        Files.writeString(services.workDir.toPath().resolve("visores/2002.json"), "{\"Nombre\": \"Almacén\", \"Descripcion\": \"Vacío\", \"Perfiles\": []}");
        storeActiveConfig(services.signatureUrl, "1002");
        ConfigManager.clearConfig();
        AtomicReference<Boolean> ok = new AtomicReference<>();
        sync(ok);
        idleUntil(() -> ok.get() != null, 30000);
        assertTrue(ok.get());
    }

    @Test
    public void j5SecondSyncIsRefusedWhileTheFirstRunsToItsEnd() throws Exception {
        startServices();
        storeActiveConfig(services.signatureUrl, "1001");
        ConfigManager.clearConfig();
        AtomicReference<Boolean> first = new AtomicReference<>(), second = new AtomicReference<>();
        sync(first);
        // the first waits for the service's document lists
        idleUntil(() -> counter("perfilesObtenidos") > 0, 30000);
        // Some profiles are obtained but not all of them loaded, so the first sync is surely still
        // running when the second is asked for.
        assertTrue(counter("perfilesCargados") < counter("perfilesObtenidos"));
        sync(second);
        // The refusal is reported at once: the second result is already false with no looper
        // idling.
        assertFalse(second.get());
        idleUntil(host.serving(() -> first.get() != null), 30000);
        assertTrue(first.get());
    }

    @Test
    public void j5ExtractingAgainReplacesTheOldFiles() throws Exception {
        synced("1001", new Intent());
        // stale is a file the package does not contain, placed in the extracted folder before
        // extracting again.
        File in = SignatureStorage.ObtenerRutaInDescomprimidoDocumento(context, 2001, 3001, 5001), stale = new File(in, "F_9.xml");
        assertTrue(stale.createNewFile());
        // Extracting again removes the stale file and unpacks documento.pdf anew.
        assertTrue(SignatureStorage.Extraer(context, 2001, 3001, 5001));
        assertFalse(stale.exists());
        assertTrue(new File(in, "documento.pdf").isFile());
        // without its package the extraction fails, and says so
        assertTrue(SignatureStorage.ObtenerRutaInDocumento(context, 2001, 3001, 5001).delete());
        assertFalse(SignatureStorage.Extraer(context, 2001, 3001, 5001));
    }

    @Test
    public void j5TruncatedStoredFilesAreSkipped() throws Exception {
        synced("1001", new Intent());
        File base = SignatureStorage.ObtenerRutaBase(context);
        for (String f : new String[]{"2002/visor.json", "2001/3002/perfil.json", "2001/3001/5001/documento.json"})
            Files.writeString(new File(base, f).toPath(), "{\"Id\": 1, \"Nombre\": \"Incomp");
        // Each list skips its one unreadable file and keeps the others, leaving one viewer, one
        // profile of viewer 2001 and one document of profile 3001.
        assertEquals(1, SignatureStorage.ObtenerVisores(context).size());
        assertEquals(1, SignatureStorage.ObtenerPerfiles(context, 2001).size());
        assertEquals(1, SignatureStorage.ObtenerDocumentos(context, 2001, 3001).size());
    }

    @Test
    public void j6ViewersSortedTapInfoLogoutAndSingleViewerShortcut() throws Exception {
        VisoresActivity a = synced("1001", new Intent());
        RecyclerView rv = a.findViewById(R.id.rvVisores);
        // Rows are in name order, Almacén before Recepción. Tapping row 1 (Recepción) opens viewer
        // 2001's profiles.
        assertTrue(rowText(rv, 0).startsWith("Almacén") && rowText(rv, 1).startsWith("Recepción"));
        a.findViewById(R.id.abButtonInfo).performClick();
        String info = dialogTexts();
        // Besides the serial and service URL, the info dialog shows the user name ANA.
        assertTrue(info, info.contains(SerialManager.ObtenerSerialNum(context)) && info.contains(services.signatureUrl) && info.contains("ANA"));
        Host.tap(rv, 1);
        assertEquals("PerfilesActivity IdVisor=2001", started(a, "IdVisor"));

        VisoresActivity b = synced("1001", new Intent());
        // Confirming deactivation opens login, deletes the whole base folder and clears the stored
        // user id.
        b.findViewById(R.id.abButtonDesactivar).performClick();
        clickPositive();
        assertEquals("LoginActivity", started(b));
        assertFalse(SignatureStorage.ObtenerRutaBase(context).exists());
        assertNull(ConfigManager.getConfig(context).UserId);

        // User 1002 has the single viewer 2002, so with AvanzarSiUnico the screen moves straight
        // on to its profiles.
        VisoresActivity c = synced("1002", new Intent().putExtra("AvanzarSiUnico", true));
        assertEquals("PerfilesActivity IdVisor=2002 AvanzarSiUnico=true", started(c, "IdVisor", "AvanzarSiUnico"));
        // and its single profile goes straight to the documents
        PerfilesActivity p = Robolectric.buildActivity(PerfilesActivity.class, new Intent().putExtra("IdVisor", 2002).putExtra("AvanzarSiUnico", true)).setup().get();
        assertEquals("DocsActivity IdPerfil=3003", started(p, "IdPerfil"));
    }

    @Test
    public void j7ProfilesListEmptyTapAndBack() throws Exception {
        startServices();
        // Emptying viewer 2002's profiles before the sync gives the empty-list case checked at the
        // end.
        Files.writeString(services.workDir.toPath().resolve("visores/2002.json"), "{\"Nombre\": \"Almacén\", \"Descripcion\": \"Vacío\", \"Perfiles\": []}");
        synced("1001", new Intent());
        PerfilesActivity p = Robolectric.buildActivity(PerfilesActivity.class, new Intent().putExtra("IdVisor", 2001)).setup().get();
        RecyclerView rv = p.findViewById(R.id.rvPerfiles);
        assertTrue(rowText(rv, 0).startsWith("Autorizaciones") && rowText(rv, 1).startsWith("Contratos"));
        Host.tap(rv, 1);
        assertEquals("DocsActivity IdVisor=2001 IdPerfil=3001", started(p, "IdVisor", "IdPerfil"));
        // Back starts VisoresActivity explicitly instead of only finishing.
        p.onBackPressed();
        assertEquals("VisoresActivity", started(p));

        PerfilesActivity empty = Robolectric.buildActivity(PerfilesActivity.class, new Intent().putExtra("IdVisor", 2002)).setup().get();
        assertTrue(visible(empty, R.id.laySinPerfiles) && !visible(empty, R.id.layPerfiles));
    }

    @Test
    public void j8DocumentsRowsFilterQrAndTap() throws Exception {
        synced("1001", new Intent());
        // The upload marker on 5002 is what makes its row show the pending icon while 5001's stays
        // hidden.
        assertTrue(new File(SignatureStorage.ObtenerRutaDocumento(context, 2001, 3001, 5002), "pendingUpload.tmp").createNewFile());
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        DocsActivity d = docs(2001, 3001);
        RecyclerView rv = d.findViewById(R.id.rvDocumentos);
        // A row reads: name, an empty line, size, page count, signatures done/required, id and
        // date.
        assertEquals("Contrato de servicio\n\n1.0 KB\nPáginas:\n2\nFirmas:\n0/2\nID: 5001\n15/01/2025 10:30\n", rowText(rv, 0));
        assertEquals("Hoja de conformidad\n\n855.0 Bytes\nPáginas:\n1\nFirmas:\n1/2\nID: 5002\n16/01/2025 09:15\n", rowText(rv, 1));
        View row0 = rv.getLayoutManager().findViewByPosition(0), row1 = rv.getLayoutManager().findViewByPosition(1);
        assertTrue(row0.findViewById(R.id.iconPendiente).getVisibility() == View.GONE && row1.findViewById(R.id.iconPendiente).getVisibility() == View.VISIBLE);
        // 5002 has a miniatura.png, so its preview must be that image rather than the no_doc
        // placeholder.
        assertNotEquals("thumbnail, not the placeholder", R.drawable.no_doc, shadowOf(((ImageView) row1.findViewById(R.id.imgPreview)).getDrawable()).getCreatedFromResId());

        SearchView search = d.findViewById(R.id.searchViewDocs);
        search.setQuery("hoja", false);
        assertEquals(1, rv.getAdapter().getItemCount());
        // The three-letter query leaves both rows, so a query this short does not filter.
        search.setQuery("hoj", false);
        assertEquals(2, rv.getAdapter().getItemCount());

        d.findViewById(R.id.searchViewDocsQR).performClick();
        // The QR scan's SCAN_RESULT becomes the search query and filters to "Contrato de
        // servicio".
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Contrato"));
        assertEquals("Contrato", search.getQuery().toString());
        assertEquals(1, rv.getAdapter().getItemCount());
        Host.tap(rv, 0);
        assertEquals("DocActivity IdVisor=2001 IdPerfil=3001 IdDocumento=5001", started(d, "IdVisor", "IdPerfil", "IdDocumento"));
    }

    @Test
    public void j9PhotoUploadBecomesANewDocument() throws Exception {
        synced("1001", new Intent());
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the capture intent resolve under
        // Robolectric; the package and class names are arbitrary.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        DocsActivity d = docs(2001, 3001);
        // The first name, "F", is one character long and opens no camera; "Foto" does.
        for (String name : new String[]{"F", "Foto"}) {
            d.findViewById(R.id.abButtonDirecto).performClick();
            findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(name);
            clickPositive();
        }
        // The only started-for-result intent comes from "Foto", and none is left after it.
        Intent capture = shadowOf(d).getNextStartedActivityForResult().intent;
        assertNull("one character opens no camera", shadowOf(d).getNextStartedActivityForResult());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera's reply carries a 40×30 bitmap in the "data" extra.
        shadowOf(d).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        idleUntil(() -> dialogTexts().contains("Imagen subida"), 15000);

        d.findViewById(R.id.abButtonRecargar).performClick();
        RecyclerView rv = d.findViewById(R.id.rvDocumentos);
        // Reloading syncs again, and the uploaded photo comes back as a third document, id 5101,
        // shown between the other two.
        idleUntil(host.serving(() -> rv.getAdapter().getItemCount() == 3), 30000);
        assertEquals("Foto", ((DocListAdapter) rv.getAdapter()).getItem(1).Nombre);
        assertEquals(5101, (int) ((DocListAdapter) rv.getAdapter()).getItem(1).Id);
    }

    @Test
    public void documentsOfAProfileWhosePatternIsUnreadableStillList() throws Exception {
        startServices();
        // Pattern 4001 is replaced by one with only an id and a name, and its profile's documents
        // must still list, showing "Firmas: 0/0".
        Files.writeString(services.workDir.toPath().resolve("patrones/4001.json"), "{\"Id\": 4001, \"Nombre\": \"Sin descripción\"}");
        synced("1001", new Intent());
        RecyclerView rv = docs(2001, 3001).findViewById(R.id.rvDocumentos);
        assertTrue(rowText(rv, 0).contains("Firmas:\n0/0"));
    }

    /**
     * Depth-first search of the view tree that returns the first EditText found, or null when
     * there is none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}
