/*
 * Uploads queued documents one at a time. Each enqueue call adds an entry to pendientes and its id
 * to returnTotal, and iniciar starts the chain. For each entry, subirSiguiente zips the document's
 * unpacked output folder into its output file and sends that file, as base64 with its MD5, through
 * SignatureWS. The reply callback records success or failure and calls subirSiguiente again. When
 * the queue is empty, the callback gets a last notify and then done with the three id lists, which
 * have been filling throughout the run.
 */
package es.pelladex.signature.dfsignature.helpers;

import android.content.Context;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.filesystem.LocalRepository;
import es.pelladex.signature.dfsignature.filesystem.SignatureStorage;
import es.pelladex.signature.dfsignature.ws.SignatureWS;
import es.pelladex.signature.dfsignature.ws.WSInstances;

/**
 * Upload twin of QueueDownloader: pending documents are uploaded one after another, each one
 * started from the previous callback. Each upload is done as DocActivity.subir does it.
 */
public class QueueUploader {

    public class QueueUploadInfo {
        public Integer idDocumento;
        public Integer idVisor;
        public Integer idPerfil;

        public QueueUploadInfo(Integer idVisor, Integer idPerfil, Integer idDocumento) {
            this.idDocumento = idDocumento;
            this.idVisor = idVisor;
            this.idPerfil = idPerfil;
        }
    }

    public interface QueueUploaderCallback {
        public void notify(Integer total, Integer actual, String texto);
        public void done(ArrayList<Integer> total, ArrayList<Integer> error, ArrayList<Integer> success);
    }

    /**
     * The sizes of these lists give the progress numbers: the total is every enqueued id, and the
     * current count is failed plus succeeded.
     */
    private ArrayList<Integer> returnTotal = new ArrayList<>();
    private ArrayList<Integer> returnFailed = new ArrayList<>();
    private ArrayList<Integer> returnSucceded = new ArrayList<>();

    public Queue<QueueUploadInfo> pendientes = new LinkedList<>();
    public QueueUploaderCallback cb = null;
    public Context c = null;

    public QueueUploader(Context eC, QueueUploaderCallback eCallback) {
        c = eC;
        cb = eCallback;
    }

    /**
     * Adding to returnTotal here fixes the total that notify reports once all enqueue calls come
     * before iniciar.
     */
    public void enqueue(Integer idVisor, Integer idPerfil, Integer idDocumento) {
        pendientes.add(new QueueUploadInfo(idVisor, idPerfil, idDocumento));
        returnTotal.add(idDocumento);
    }

    private void subirSiguiente() {
        final QueueUploadInfo nextFile = pendientes.poll();
        // An empty queue reports full progress, such as notify(3, 3, ...) after three uploads, and
        // then done. With nothing enqueued, this gives notify(0, 0, ...) and three empty lists.
        if (nextFile == null) {
            cb.notify(returnTotal.size(), returnTotal.size(), "Todo subido.");
            cb.done(returnTotal, returnFailed, returnSucceded);
            return;
        }
        // After one of three documents finishes, this reports notify(3, 1, "Subiendo <id>..."),
        // counting finished uploads and not the one now starting.
        cb.notify(returnTotal.size(), returnFailed.size() + returnSucceded.size(), "Subiendo " + nextFile.idDocumento + "...");

        File carpetaOut = SignatureStorage.ObtenerRutaOutDescomprimidoDocumento(c, nextFile.idVisor, nextFile.idPerfil, nextFile.idDocumento);
        File archivoOut = SignatureStorage.ObtenerRutaOutDocumento(c, nextFile.idVisor, nextFile.idPerfil, nextFile.idDocumento);
        // The old archive is removed first, so zip4j builds a new one from the folder instead of
        // adding to the previous archive.
        if (archivoOut.exists())
            archivoOut.delete();
        File[] files = carpetaOut.listFiles();
        if (files != null && files.length > 0) {
            try {
                ZipFile zipFile = new ZipFile(archivoOut);
                for (File f : files) {
                    zipFile.addFile(f, new ZipParameters());
                }
            } catch (Exception e) {
                returnFailed.add(nextFile.idDocumento);
                subirSiguiente();
                return;
            }
        }

        SignatureWS sws = WSInstances.getSignature(c);
        // The user id comes from the stored config, and the profile and document ids are sent as
        // strings.
        sws.DocumentoSubir(ConfigManager.getConfig(c).UserId, String.valueOf(nextFile.idPerfil), String.valueOf(nextFile.idDocumento),
                FileSystemHelper.File2B64(archivoOut), FileSystemHelper.File2MD5(archivoOut), new SignatureWS.DocumentoSubirCallback() {
            @Override
            public void done(Boolean subido) {
                if (subido) {
                    // Removing the document's folder also clears its pending mark.
                    HashMap<Integer, ArrayList<Integer>> relaciones = LocalRepository.obtenerRelacionesDocumentosPerfil(c);
                    ArrayList<Integer> documentosPerfil = relaciones.get(nextFile.idPerfil);
                    // idDocumento is an Integer, so this call is ArrayList.remove(Object) and
                    // removes the matching id, not the element at that index.
                    documentosPerfil.remove(nextFile.idDocumento);
                    LocalRepository.establecerRelacionesDocumentosPerfil(c, relaciones);
                    FileSystemHelper.removeDirectory(SignatureStorage.ObtenerRutaDocumento(c, nextFile.idVisor, nextFile.idPerfil, nextFile.idDocumento));
                    returnSucceded.add(nextFile.idDocumento);
                } else {
                    returnFailed.add(nextFile.idDocumento);
                }
                // The next upload starts only from this callback, after the previous one has been
                // answered, whichever branch ran.
                subirSiguiente();
            }
        });
    }

    /**
     * Call this after every enqueue, because the chain ends and calls done as soon as it finds the
     * queue empty.
     */
    public void iniciar() {
        subirSiguiente();
    }
}
