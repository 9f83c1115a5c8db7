/*
 * Brings the device's local store of visores, their perfiles and documents in line with the
 * Signature web service, then uploads documents pending on the device. Sincronizar checks the
 * configuration and service availability and reads the stored relations from LocalRepository. It
 * then fetches the remote visor→perfiles map and the perfil→documentos map through nested
 * callbacks and hands all four maps to sincronizarInterno. sincronizarInterno runs visores,
 * perfiles, documentos and uploads strictly one after another, each step starting from the
 * previous one's done. Static fields hold the shared state: counters that detect when every
 * asynchronous reply of a step has arrived, the datosDocumentos map filled while fetching and read
 * while writing documents, and the syncInProgress flag that refuses overlapping runs.
 */
package es.pelladex.signature.dfsignature.filesystem;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import es.pelladex.signature.dfsignature.config.Config;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.helpers.FileLog;
import es.pelladex.signature.dfsignature.helpers.FileSystemHelper;
import es.pelladex.signature.dfsignature.helpers.QueueDownloader;
import es.pelladex.signature.dfsignature.helpers.QueueUploader;
import es.pelladex.signature.dfsignature.ws.SignatureWS;
import es.pelladex.signature.dfsignature.ws.WSInstances;
import es.pelladex.signature.dfsignature.ws.WebServiceAvailableTask;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureDocumento;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignaturePerfil;
import es.pelladex.signature.dfsignature.ws.signatureClasses.SignatureVisor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * All state is static, so a process holds a single synchronisation state; the counters below are
 * only meaningful while one run is active.
 */
public class SignatureSincronizador {
    /**
     * Number of entries returned by VisoresObtener; obtenerRelacionesVisorPerfil reports
     * completion once visoresCargados reaches this value.
     */
    private static Integer visoresObtenidos = 0;
    /**
     * Number of VisorObtener replies received so far in obtenerRelacionesVisorPerfil.
     */
    private static Integer visoresCargados = 0;
    /**
     * Number of DocumentosObtener requests issued, one per perfil entry; completion is reached
     * when perfilesCargados equals it.
     */
    private static Integer perfilesObtenidos = 0;
    private static Integer perfilesCargados = 0;
    /**
     * Document data by document Id from the latest remote listing. It is replaced at the start of
     * obtenerRelacionesPerfilDocumento, and sincronizarDocumentos only writes documento.json and
     * enqueues a download for ids present here.
     */
    private static HashMap<Integer, SignatureDocumento> datosDocumentos = new HashMap<>();

    /**
     * Set once a run passes the refusal check, and cleared on every early exit and when the run
     * finishes, so a second Sincronizar call is rejected in between.
     */
    private static Boolean syncInProgress = false;


    /**
     * notify carries progress text for the user; done ends a step or the whole run, with false
     * only for refused or aborted runs.
     */
    public interface SyncCallback {
        public void done(Boolean ok);
        public void notify(String message);
    }

    /**
     * Receives a relation map whose key is a visor id or a perfil id, depending on which method
     * reports it.
     */
    interface obtenerRelacionesCallback {
        public void done(HashMap<Integer, ArrayList<Integer>> perfiles);
    }

    /**
     * Builds visor id → perfil ids in two stages: one VisoresObtener call lists the visores, then
     * one VisorObtener call per visor supplies its perfiles. The callback fires once, when the
     * reply count equals the visor count. With 3 visores, visoresObtenidos becomes 3 and the third
     * VisorObtener reply triggers cb. An empty listing reports an empty map at once.
     */
    private static void obtenerRelacionesVisorPerfil(Context c, String userId,
                                                     final obtenerRelacionesCallback cb) {
        final SignatureWS signatureWS = WSInstances.getSignature(c);
        final HashMap<Integer, ArrayList<Integer>> perfilesVisor = new HashMap<>();

        signatureWS.VisoresObtener(userId, new SignatureWS.VisoresObtenerCallback() {
            @Override
            public void done(SignatureVisor[] visores) {
                // Reset here because these counters are static and may still hold values from an
                // earlier call.
                visoresObtenidos = 0;
                if (visores.length > 0) {
                    for (SignatureVisor visor : visores) {
                        // An empty placeholder per visor fixes the key set before any request is
                        // sent, so the loop below iterates a complete set.
                        perfilesVisor.put(visor.Id, new ArrayList<Integer>());
                        visoresObtenidos++;
                    }
                    visoresCargados = 0;
                    for (Integer idVisor : perfilesVisor.keySet()) {
                        // idVisor is effectively final, so the anonymous callback can capture it
                        // and store the reply under the right key.
                        signatureWS.VisorObtener(userId, String.valueOf(idVisor), new SignatureWS.VisorObtenerCallback() {
                            @Override
                            public void done(SignatureVisor v) {
                                ArrayList<Integer> perfiles = new ArrayList<>();
                                for (SignaturePerfil per : v.Perfiles) {
                                    perfiles.add(per.Id);
                                }
                                // Replaces the placeholder list with the perfil ids of this visor.
                                perfilesVisor.put(idVisor, perfiles);

                                visoresCargados++;
                                // equals compares the boxed values; == on Integer objects compares
                                // references and fails outside the small cached range.
                                if (visoresObtenidos.equals(visoresCargados)) {
                                    cb.done(perfilesVisor);
                                }
                            }
                        });
                    }
                } else {
                    cb.done(perfilesVisor);
                }
            }
        });
    }

    /**
     * Runs synchronously: for every visor/perfil pair in the map it reads the documents stored on
     * disk and maps perfil id → their ids. A perfil listed under two visores keeps only the list
     * of the visor visited last, because put overwrites. Sincronizar also calls it at the end to
     * record what is actually on disk after the downloads.
     */
    private static HashMap<Integer, ArrayList<Integer>> obtenerRelacionesPerfilDocumentoLocales(
            Context c, HashMap<Integer, ArrayList<Integer>> perfilesVisor) {
        HashMap<Integer, ArrayList<Integer>> documentosPerfil = new HashMap<>();

        for (Integer idVisor : perfilesVisor.keySet()) {
            for (Integer idPerfil : perfilesVisor.get(idVisor)) {
                ArrayList<SignatureDocumento> documentos =
                        SignatureStorage.ObtenerDocumentos(c, idVisor, idPerfil);
                ArrayList<Integer> idDocumentos = new ArrayList<Integer>();
                for (SignatureDocumento documento : documentos) {
                    idDocumentos.add(documento.Id);
                }
                documentosPerfil.put(idPerfil, idDocumentos);
            }
        }

        return documentosPerfil;
    }

    /**
     * Starts from the locally stored document ids and sends one DocumentosObtener request per
     * perfil, appending ids the server returns that are not already listed. For example, if perfil
     * 5 has [10, 11] on disk and the server returns 11 and 12, the result is [10, 11, 12]. The
     * callback fires when every request has replied, or at once when there are no perfiles.
     */
    private static void obtenerRelacionesPerfilDocumento(final Context c,
                                                         HashMap<Integer, ArrayList<Integer>> perfilesVisor,
                                                         String userId,
                                                         final obtenerRelacionesCallback cb) {
        SignatureWS signatureWS = WSInstances.getSignature(c);

        // Every perfil in perfilesVisor gets a key here, even with an empty list, because the
        // local lookup iterates the same map.
        final HashMap<Integer, ArrayList<Integer>> documentosPerfil =
                obtenerRelacionesPerfilDocumentoLocales(c, perfilesVisor);

        // Flattens all perfil lists, so a perfil under two visores appears twice and is requested
        // twice; the counter counts each entry, so completion still matches.
        ArrayList<Integer> perfiles = new ArrayList<>();
        for (Integer idVisor : perfilesVisor.keySet()) {
            perfiles.addAll(perfilesVisor.get(idVisor));
        }

        // A fresh map per run, so document data from an earlier run is not written again.
        datosDocumentos = new HashMap<>();
        perfilesObtenidos = perfiles.size();
        perfilesCargados = 0;
        // With no perfiles no request would ever reply, so the callback is called here instead.
        if (perfilesObtenidos == 0) {
            cb.done(documentosPerfil);
            return;
        }

        for (final Integer idPerfil : perfiles) {
            signatureWS.DocumentosObtener(userId, String.valueOf(idPerfil), new SignatureWS.DocumentosObtenerCallback() {
                @Override
                public void done(SignatureDocumento[] documentos) {
                    ArrayList<Integer> nuevos = new ArrayList<>();
                    for (SignatureDocumento doc : documentos) {
                        // Every returned document is recorded, including ones already known
                        // locally, so sincronizarDocumentos can refresh their documento.json.
                        datosDocumentos.put(doc.Id, doc);
                        // Only ids not yet listed for this perfil are collected, which keeps the
                        // merged list free of repeats coming from the local data.
                        if (!(documentosPerfil.containsKey(idPerfil) &&
                                documentosPerfil.get(idPerfil).contains(doc.Id))) {
                            nuevos.add(doc.Id);
                        }
                    }

                    if (!documentosPerfil.containsKey(idPerfil)) {
                        documentosPerfil.put(idPerfil, nuevos);
                    } else {
                        // Appends to the existing list in place; the put that follows stores the
                        // same list object again.
                        ArrayList<Integer> tmp = documentosPerfil.get(idPerfil);
                        tmp.addAll(nuevos);
                        documentosPerfil.put(idPerfil, tmp);
                    }

                    perfilesCargados++;
                    // The last reply, whichever perfil it belongs to, hands over the merged map.
                    if (perfilesObtenidos.equals(perfilesCargados)) {
                        cb.done(documentosPerfil);
                    }
                }
            });
        }
    }

    /**
     * Deletes the whole storage root. No method in this class calls it.
     */
    public static void limpiarStorage(Context c) {
        File f = SignatureStorage.ObtenerRutaBase(c);
        if (f.exists()) FileSystemHelper.removeDirectory(f);
    }


    /**
     * Deletes the directories of stored visores that were not received. It then, for each received
     * visor, recreates its directory, removes the old visor.json and rewrites it from a fresh
     * VisorObtener reply. done(true) is called once all replies are counted; write failures are
     * only logged. With nothing received it calls done(true) right after the deletions.
     */
    private static void sincronizarVisores(
            final Context c,
            final HashMap<Integer, ArrayList<Integer>> perfilesVisorAlmacenados,
            final HashMap<Integer, ArrayList<Integer>> perfilesVisorRecibidos,
            final SyncCallback cb) {

        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Sincronizando visores...");
        cb.notify("Sincronizando visores...");

        // These counters are declared further down the class and shared with no other step, but
        // they must be reset because they are static.
        totalVisoresProcesar = 0;
        visoresProcesados = 0;

        ArrayList<Integer> visoresAlmacenados = new ArrayList<>();
        ArrayList<Integer> visoresRecibidos = new ArrayList<>();

        visoresAlmacenados.addAll(perfilesVisorAlmacenados.keySet());
        visoresRecibidos.addAll(perfilesVisorRecibidos.keySet());

        SignatureWS signatureWS = WSInstances.getSignature(c);
        Config cfg = ConfigManager.getConfig(c);

        // Stored minus received. Example: stored {1, 2}, received {2, 3} → visor 1 is deleted,
        // visores 2 and 3 are downloaded.
        ArrayList<Integer> visoresBorrar = new ArrayList<>();
        for (Integer vAlm : visoresAlmacenados) {
            if (!visoresRecibidos.contains(vAlm)) {
                visoresBorrar.add(vAlm);
            }
        }

        cb.notify("Eliminando visores...");
        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Eliminando visores antiguos. Se va a eliminar " + visoresBorrar.size() + " visores. (" + TextUtils.join(", ", visoresBorrar) + ")");
        for (Integer visorBorrar : visoresBorrar) {
            File dirVisor = SignatureStorage.ObtenerRutaVisor(c, visorBorrar);
            if (dirVisor.exists()) FileSystemHelper.removeDirectory(dirVisor);
        }

        totalVisoresProcesar = visoresRecibidos.size();
        if (totalVisoresProcesar == 0) {
            cb.done(true);
            return;
        }
        cb.notify("Descargando visores...");
        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Creando y actualizando visores...");
        for (final Integer id : visoresRecibidos) {
            File dirVisor = SignatureStorage.ObtenerRutaVisor(c, id);
            if (!dirVisor.exists()) dirVisor.mkdirs();
            final File rutaArchivoVisor = new File(dirVisor, "visor.json");
            // The old file is removed before the request is sent, so while the reply is pending
            // the directory has no visor.json.
            if (rutaArchivoVisor.exists()) {
                rutaArchivoVisor.delete();
            }

            signatureWS.VisorObtener(cfg.UserId, String.valueOf(id), new SignatureWS.VisorObtenerCallback() {
                @Override
                public void done(SignatureVisor v) {
                    // try-with-resources closes fos; osw is closed explicitly first, which flushes
                    // the characters the writer still holds into fos before fos is closed.
                    try (FileOutputStream fos = new FileOutputStream(rutaArchivoVisor)) {
                        OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                        osw.write(v.serializar());
                        osw.close();
                        cb.notify("Descargado visor \"" + v.Nombre + "\"...");
                        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha actualizado el visor " + v.Id + " (" + v.Nombre + ").");
                    } catch (IOException e) {
                        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Error al actualizar el visor " + v.Id + " (" + v.Nombre + ").", e);
                        Log.e("Exception", "Failed to write visor.json: " + e.toString());
                    }

                    // Counted whether or not the write succeeded, so one failed visor does not
                    // stop the step from finishing.
                    visoresProcesados++;
                    if (totalVisoresProcesar.equals(visoresProcesados)) {
                        cb.notify("Finalizada sincronización de visores...");
                        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha terminado de sincronizar visores.");
                        cb.done(true);
                    }
                }
            });
        }
    }

    /**
     * Counters for the visor and perfil steps, reset at the start of each step and compared with
     * equals in their callbacks.
     */
    private static Integer visoresProcesados = 0;
    private static Integer totalVisoresProcesar = 0;
    private static Integer perfilesProcesados = 0;
    private static Integer totalPerfilesProcesar = 0;


    /**
     * Compares stored and received perfiles by the key sets of the perfil→documentos maps. It
     * deletes the directories of perfiles no longer received, locating each one's visor in the
     * stored visor map. Then, for each received perfil, it finds its visor in the received map,
     * fetches that visor again and writes the matching perfil as perfil.json. A perfil with no
     * owning visor is counted without a request, so the step can still reach its total.
     */
    private static void sincronizarPerfiles(final Context c,
                                            HashMap<Integer, ArrayList<Integer>> perfilesVisorAlmacenados,
                                            HashMap<Integer, ArrayList<Integer>> perfilesVisorRecibidos,
                                            HashMap<Integer, ArrayList<Integer>> documentosPerfilAlmacenados,
                                            HashMap<Integer, ArrayList<Integer>> documentosPerfilRecibidos,
                                            final SyncCallback cb) {

        cb.notify("Sincronizando perfiles...");
        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Sincronizando perfiles...");

        perfilesProcesados = 0;
        totalPerfilesProcesar = 0;
        SignatureWS signatureWS = WSInstances.getSignature(c);
        Config cfg = ConfigManager.getConfig(c);

        ArrayList<Integer> perfilesAlmacenados = new ArrayList<>();
        ArrayList<Integer> perfilesRecibidos = new ArrayList<>();

        perfilesAlmacenados.addAll(documentosPerfilAlmacenados.keySet());
        perfilesRecibidos.addAll(documentosPerfilRecibidos.keySet());

        ArrayList<Integer> perfilesBorrar = new ArrayList<>();
        for (Integer pAlm : perfilesAlmacenados) {
            if (!perfilesRecibidos.contains(pAlm)) {
                perfilesBorrar.add(pAlm);
            }
        }

        cb.notify("Eliminando perfiles...");
        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Eliminando perfiles antiguos. Se va a eliminar " + perfilesBorrar.size() + " perfiles. (" + TextUtils.join(", ", perfilesBorrar) + ")");
        for (Integer pBorrar : perfilesBorrar) {
            // 0 marks "no owning visor found"; the check below then skips the deletion, so visor
            // ids are taken to be positive.
            Integer idVisor = 0;

            // The first visor in HashMap iteration order that lists the perfil wins.
            for (Integer vAlmacenado : perfilesVisorAlmacenados.keySet()) {
                if (perfilesVisorAlmacenados.get(vAlmacenado).contains(pBorrar)) {
                    idVisor = vAlmacenado;
                    break;
                }
            }

            if (idVisor > 0) {
                File dirPerfil = SignatureStorage.ObtenerRutaPerfil(c, idVisor, pBorrar);
                if (dirPerfil.exists()) FileSystemHelper.removeDirectory(dirPerfil);
            }
        }

        totalPerfilesProcesar = perfilesRecibidos.size();
        if (totalPerfilesProcesar == 0) {
            cb.done(true);
            return;
        }

        cb.notify("Descargando perfiles...");
        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Creando y actualizando perfiles...");
        for (final Integer idPerfil : perfilesRecibidos) {
            Integer idVisor = 0;

            // The owning visor is taken from the received relations here, since the perfil
            // directory is created under the visor it now belongs to.
            for (Integer vAlmacenado : perfilesVisorRecibidos.keySet()) {
                if (perfilesVisorRecibidos.get(vAlmacenado).contains(idPerfil)) {
                    idVisor = vAlmacenado;
                    break;
                }
            }

            if (idVisor > 0) {
                final File dirPerfil = SignatureStorage.ObtenerRutaPerfil(c, idVisor, idPerfil);
                if (!dirPerfil.exists()) dirPerfil.mkdirs();
                final File rutaArchivoPerfil = new File(dirPerfil, "perfil.json");
                if (rutaArchivoPerfil.exists()) rutaArchivoPerfil.delete();

                // The whole visor is fetched once per perfil, so a visor with N received perfiles
                // is requested N times.
                signatureWS.VisorObtener(cfg.UserId, String.valueOf(idVisor), new SignatureWS.VisorObtenerCallback() {
                    @Override
                    public void done(SignatureVisor v) {
                        SignaturePerfil perfil = null;
                        // Picks the perfil with this id out of the visor reply; if none matches,
                        // no file is written but the perfil still counts as processed.
                        for (SignaturePerfil p : v.Perfiles) {
                            if (p.Id.equals(idPerfil)) perfil = p;
                        }

                        if (perfil != null) {
                            try (FileOutputStream fos = new FileOutputStream(rutaArchivoPerfil)) {
                                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                                osw.write(perfil.serializar());
                                osw.close();
                                cb.notify("Descargado perfil \"" + perfil.Nombre + "\"...");
                                FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha actualizado el perfil " + perfil.Id + " (" + perfil.Nombre + ") del visor " + v.Id + " (" + v.Nombre + ").");
                            } catch (IOException e) {
                                cb.notify("Finalizada sincronización de perfiles...");
                                FileLog.EscribirLog(c, "SINCRONIZACIÓN - Error al actualizar el perfil " + perfil.Id + " (" + perfil.Nombre + ") del visor " + v.Id + " (" + v.Nombre + ").", e);
                                Log.e("Exception", "Failed to write perfil.json: " + e.toString());
                            }
                        }

                        // Completion can be reached either in this callback or in the synchronous
                        // branch below, whichever handles the last perfil.
                        perfilesProcesados++;
                        if (totalPerfilesProcesar.equals(perfilesProcesados)) {
                            FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha terminado de sincronizar pefiles.");
                            cb.done(true);
                        }
                    }
                });
            } else {
                perfilesProcesados++;
                if (totalPerfilesProcesar.equals(perfilesProcesados)) {
                    FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha terminado de sincronizar pefiles.");
                    cb.done(true);
                }
            }
        }
    }

    /**
     * Asks the server which stored documents to remove and deletes those directories under each
     * stored perfil. It then walks every received visor, perfil and document not marked for
     * removal. For each one that has data in datosDocumentos, it writes documento.json and
     * enqueues a download, and the queue's done ends the step. A document with no such data gets
     * its directory but is neither rewritten nor enqueued.
     */
    private static void sincronizarDocumentos(final Context c,
                                              final HashMap<Integer, ArrayList<Integer>> perfilesVisorAlmacenados,
                                              final HashMap<Integer, ArrayList<Integer>> perfilesVisorRecibidos,
                                              final HashMap<Integer, ArrayList<Integer>> documentosPerfilAlmacenados,
                                              final HashMap<Integer, ArrayList<Integer>> documentosPerfilRecibidos,
                                              final SyncCallback cb) {

        cb.notify("Sincronizando documentos...");
        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Sincronizando documentos...");


        SignatureWS signatureWS = WSInstances.getSignature(c);
        Config cfg = ConfigManager.getConfig(c);

        // The server decides deletions from the full stored perfil→documentos map; the callback
        // receives the ids to remove.
        signatureWS.ComprobarQueDocumentosLocalesBorrar(cfg.UserId, documentosPerfilAlmacenados,
                new SignatureWS.ComprobarQueDocumentosLocalesBorrarCallback() {
                    @Override
                    public void done(final ArrayList<Integer> documentosBorrar) {
                        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Eliminando documentos antiguos. Se va a eliminar " + documentosBorrar.size() + " documentos. (" + TextUtils.join(", ", documentosBorrar) + ")");

                        cb.notify("Eliminando documentos...");
                        // A document id is deleted only under a stored perfil that lists it, and
                        // only when that perfil's visor can be found in the stored map.
                        for (Integer idPerfil : documentosPerfilAlmacenados.keySet()) {
                            Integer idVisor = 0;
                            for (Integer vAlm : perfilesVisorAlmacenados.keySet()) {
                                if (perfilesVisorAlmacenados.get(vAlm).contains(idPerfil)) {
                                    idVisor = vAlm;
                                    break;
                                }
                            }

                            if (idVisor > 0) {
                                for (Integer idDocumento : documentosBorrar) {
                                    if (documentosPerfilAlmacenados.get(idPerfil).contains(idDocumento)) {
                                        File dirDocumento = SignatureStorage.ObtenerRutaDocumento(c,
                                                idVisor, idPerfil, idDocumento);
                                        if (dirDocumento.exists()) FileSystemHelper.removeDirectory(dirDocumento);
                                    }
                                }
                            }
                        }

                        cb.notify("Obteniendo información de documentos...");

                        // The queue is built before anything is enqueued; its done callback, not
                        // this method, finishes the step after iniciar.
                        QueueDownloader queue = new QueueDownloader(c, new QueueDownloader.QueueDownloaderCallback() {
                            @Override
                            public void notify(Integer total, Integer current, String message) {
                                cb.notify("Descargando documento " + current + " de " + total + ".");
                            }

                            @Override
                            public void done(ArrayList<Integer> queuedDownloads,
                                             ArrayList<Integer> errorsDownloaded,
                                             ArrayList<Integer> successDownloaded) {
                                FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha terminado de sincronizar documentos.");
                                cb.done(true);
                            }
                        });

                        // With no received visores nothing can be downloaded, so the step ends
                        // directly in the else branch.
                        if (perfilesVisorRecibidos.size() > 0) {

                            FileLog.EscribirLog(c, "SINCRONIZACIÓN - Descargando documentos...");

                            for (Integer idVisor : perfilesVisorRecibidos.keySet()) {
                                for (Integer idPerfil : perfilesVisorRecibidos.get(idVisor)) {
                                    // Every received perfil has a key in
                                    // documentosPerfilRecibidos, because
                                    // obtenerRelacionesPerfilDocumento starts from a map holding a
                                    // key for each perfil of the same visor map.
                                    for (Integer idDocumento : documentosPerfilRecibidos.get(idPerfil)) {
                                        // Skips documents the server asked to delete, so a
                                        // document is not downloaded again right after its
                                        // directory was removed.
                                        if (documentosBorrar.contains(idDocumento)) continue;

                                        File dirDocumento = SignatureStorage.ObtenerRutaDocumento(c,
                                                idVisor, idPerfil, idDocumento);
                                        if (!dirDocumento.exists()) dirDocumento.mkdirs();

                                        // Both checks are needed: the id must have been returned
                                        // by the server in this run and its entry must not be
                                        // null.
                                        if (datosDocumentos.keySet().contains(idDocumento) &&
                                                datosDocumentos.get(idDocumento) != null) {
                                            File archivoDatosDocumento = new File(dirDocumento, "documento.json");
                                            if (archivoDatosDocumento.exists()) archivoDatosDocumento.delete();

                                            try (FileOutputStream fos = new FileOutputStream(archivoDatosDocumento)) {
                                                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                                                osw.write(datosDocumentos.get(idDocumento).serializar());
                                                osw.close();
                                                cb.notify("Obtenida información de documento \"" +
                                                        datosDocumentos.get(idDocumento).Nombre + "\"...");
                                                FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha actualizado los datos del documento " + idDocumento + " (" + datosDocumentos.get(idDocumento).Nombre + ") del visor " + idVisor + ".");
                                            } catch (IOException e) {
                                                FileLog.EscribirLog(c, "SINCRONIZACIÓN - Error al actualizar los datos del documento " + idDocumento + " (" + datosDocumentos.get(idDocumento).Nombre + ") del visor " + idVisor + ").", e);
                                                Log.e("Exception", "Failed to write perfil.json: " + e.toString());
                                            }

                                            // Enqueued even when writing documento.json failed, so
                                            // the download is still attempted.
                                            queue.enqueue(idVisor, idPerfil, idDocumento);
                                        }
                                    }
                                }
                            }

                            // Started only after the whole tree has been walked, so the queue
                            // knows its full size for the "current of total" progress messages.
                            queue.iniciar();

                        } else {
                            FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha terminado de sincronizar documentos.");

                            cb.done(true);
                        }
                    }
                });
    }

    /**
     * Collects pending documents from storage as visor → perfil → document ids, enqueues each
     * triple and starts the upload queue. The queue's done always reports true, whatever its error
     * list contains.
     */
    private static void sincronizarSubidas(final Context c, final SyncCallback cb) {

        cb.notify("Obteniendo información de documentos pendientes de subida...");
        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Subiendo documentos pendientes...");

        HashMap<Integer, HashMap<Integer, ArrayList<Integer>>> documentosPendientes = SignatureStorage.documentosPendientesSubir(c);

        // Progress messages report each upload's position against the total size of the queue.
        QueueUploader queue = new QueueUploader(c, new QueueUploader.QueueUploaderCallback() {
            @Override
            public void notify(Integer total, Integer current, String message) {
                cb.notify("Subiendo documento " + current + " de " + total + ".");
            }

            @Override
            public void done(ArrayList<Integer> queuedUploads,
                             ArrayList<Integer> errorsUploaded,
                             ArrayList<Integer> successUploaded) {
                FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha terminado de subir documentos.");
                cb.done(true);
            }
        });

        for (Integer idVisor : documentosPendientes.keySet()) {
            for (Integer idPerfil : documentosPendientes.get(idVisor).keySet()) {
                for (Integer idDocumento : documentosPendientes.get(idVisor).get(idPerfil)) {
                    queue.enqueue(idVisor, idPerfil, idDocumento);
                }
            }

        }

        cb.notify("Subiendo documentos pendientes...");
        queue.iniciar();
    }

    /**
     * Nests the four steps so each starts only from the previous one's done: visores, perfiles,
     * documentos, then uploads. The ok values of the first three steps are ignored, and only the
     * upload step's ok reaches cb; every step's notify is forwarded unchanged.
     */
    private static void sincronizarInterno(
            final Context c,
            final HashMap<Integer, ArrayList<Integer>> perfilesVisorAlmacenados,
            final HashMap<Integer, ArrayList<Integer>> documentosPerfilAlmacenados,
            final HashMap<Integer, ArrayList<Integer>> perfilesVisorRecibidos,
            final HashMap<Integer, ArrayList<Integer>> documentosPerfilRecibidos,
            final SyncCallback cb) {
        sincronizarVisores(c, perfilesVisorAlmacenados, perfilesVisorRecibidos, new SyncCallback() {
            @Override
            public void notify(String message) {
                cb.notify(message);
            }

            @Override
            public void done(Boolean ok) {
                sincronizarPerfiles(c, perfilesVisorAlmacenados, perfilesVisorRecibidos,
                        documentosPerfilAlmacenados, documentosPerfilRecibidos, new SyncCallback() {
                            @Override
                            public void notify(String message) {
                                cb.notify(message);
                            }

                            @Override
                            public void done(Boolean ok) {
                                sincronizarDocumentos(c, perfilesVisorAlmacenados, perfilesVisorRecibidos,
                                        documentosPerfilAlmacenados, documentosPerfilRecibidos, new SyncCallback() {
                                            @Override
                                            public void notify(String message) {
                                                cb.notify(message);
                                            }

                                            @Override
                                            public void done(Boolean ok) {
                                                sincronizarSubidas(c, new SyncCallback() {
                                                    @Override
                                                    public void notify(String message) {
                                                        cb.notify(message);
                                                    }

                                                    @Override
                                                    public void done(Boolean ok) {
                                                        cb.done(ok);
                                                    }
                                                });
                                            }
                                        });
                            }
                        });
            }
        });
    }

    /**
     * Public entry point. It refuses when a run is active, then checks activation, service URL,
     * user id, the web-service instance and availability in that order. Each failed check reports
     * done(false) and clears syncInProgress. On success it fetches the remote relations, runs
     * sincronizarInterno and finally stores the new relations in LocalRepository for the next
     * comparison.
     */
    public static void Sincronizar(final Context c, final SyncCallback cb) {
        // A refused call returns without touching the flag or the counters, so the running sync is
        // undisturbed.
        if (syncInProgress) {
            cb.notify("No se ha podido realizar la sincronización porque ya habia otra en curso");
            cb.done(false);
            return;
        }

        // Reset on every call that is not refused, so a running sync keeps its counters.
        visoresCargados = 0;
        visoresObtenidos = 0;
        perfilesCargados = 0;
        perfilesObtenidos = 0;

        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Iniciada sincronización.");
        // Raised before the remaining checks, which is why each of them clears it again before
        // returning.
        syncInProgress = true;
        final Config cfg = ConfigManager.getConfig(c);
        if (!cfg.Active) {
            FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha detenido la sincronización porque el dispositivo no está activado.");
            cb.notify("No se ha podido realizar la sincronización porque el dispositivo no está activado");
            cb.done(false);
            syncInProgress = false;
            return;
        }

        if (cfg.ServiceURL == null || cfg.ServiceURL.isEmpty()) {
            FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha detenido la sincronización porque no se tiene la URL del servidor.");
            cb.notify("No se ha podido realizar la sincronización porque no se tiene la URL del servidor");
            cb.done(false);
            syncInProgress = false;
            return;
        }

        // The user id must be non-empty and parse to a positive integer.
        if (cfg.UserId == null ||
                cfg.UserId.isEmpty() ||
                Integer.parseInt(cfg.UserId) <= 0) {
            FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha detenido la sincronización porque no hay un usuario logueado.");
            cb.notify("No se ha podido realizar la sincronización porque no hay un usuario logueado");
            cb.done(false);
            syncInProgress = false;
            return;
        }

        SignatureWS signatureWS = WSInstances.getSignature(c);
        if (signatureWS == null) {
            FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha detenido la sincronización porque no se ha podido instanciar el servicio web.");
            cb.notify("No se ha podido realizar la sincronización porque no se ha podido instanciar el servicio web");
            cb.done(false);
            syncInProgress = false;
            return;
        }

        // The availability check is asynchronous; the whole rest of the run continues inside its
        // callbacks.
        signatureWS.checkAvailability(new WebServiceAvailableTask.WebServiceAvailableCallBack() {
            @Override
            public void onSuccess(Boolean ok) {
                if (!ok) {
                    FileLog.EscribirLog(c, "SINCRONIZACIÓN - Se ha detenido la sincronización porque no hay acceso al servicio web.");
                    cb.notify("No se ha podido realizar la sincronización porque no hay acceso al servicio web");
                    cb.done(false);
                    syncInProgress = false;
                    return;
                }

                HashMap<Integer, ArrayList<Integer>> visoresLocales = LocalRepository.obtenerRelacionesPerfilesVisor(c);
                HashMap<Integer, ArrayList<Integer>> documentosLocales = LocalRepository.obtenerRelacionesDocumentosPerfil(c);
                // A missing stored relation is treated as an empty store, so everything received
                // counts as new and nothing is deleted.
                if (visoresLocales == null) {
                    visoresLocales = new HashMap<>();
                }
                if (documentosLocales == null) {
                    documentosLocales = new HashMap<>();
                }

                // Final copies so the anonymous callbacks below can capture them.
                final HashMap<Integer, ArrayList<Integer>> perfilesVisorAlmacenados = visoresLocales;
                final HashMap<Integer, ArrayList<Integer>> documentosPerfilAlmacenados = documentosLocales;

                FileLog.EscribirLog(c, "SINCRONIZACIÓN - perfilesVisorAlmacenados: " +
                        new Gson().toJson(perfilesVisorAlmacenados));
                FileLog.EscribirLog(c, "SINCRONIZACIÓN - documentosPerfilAlmacenados: " +
                        new Gson().toJson(documentosPerfilAlmacenados));

                // The visor map must arrive first, because the perfil→documentos fetch iterates
                // its perfiles.
                obtenerRelacionesVisorPerfil(c, cfg.UserId, new obtenerRelacionesCallback() {
                    @Override
                    public void done(HashMap<Integer, ArrayList<Integer>> perfilesVisorRecibidos) {
                        FileLog.EscribirLog(c, "SINCRONIZACIÓN - perfilesVisorRecibidos: " +
                                new Gson().toJson(perfilesVisorRecibidos));

                        obtenerRelacionesPerfilDocumento(c, perfilesVisorRecibidos, cfg.UserId,
                                new obtenerRelacionesCallback() {
                                    @Override
                                    public void done(HashMap<Integer, ArrayList<Integer>> documentosPerfilRecibidos) {
                                        FileLog.EscribirLog(c, "SINCRONIZACIÓN - documentosPerfilRecibidos: " +
                                                new Gson().toJson(documentosPerfilRecibidos));

                                        sincronizarInterno(c, perfilesVisorAlmacenados, documentosPerfilAlmacenados,
                                                perfilesVisorRecibidos, documentosPerfilRecibidos, new SyncCallback() {
                                                    @Override
                                                    public void notify(String s) {
                                                        cb.notify(s);
                                                    }

                                                    @Override
                                                    public void done(Boolean ok) {
                                                        cb.notify("Sincronización finalizada.");

                                                        FileLog.EscribirLog(c, "SINCRONIZACIÓN - Finalizada sincronización.");

                                                        // The received visor map is stored as is. The
                                                        // perfil→documentos map is rebuilt from disk instead
                                                        // of taking the received one, so the next run
                                                        // compares against documents actually present.
                                                        LocalRepository.establecerRelacionesPerfilesVisor(c, perfilesVisorRecibidos);
                                                        LocalRepository.establecerRelacionesDocumentosPerfil(c, obtenerRelacionesPerfilDocumentoLocales(c, perfilesVisorRecibidos));
                                                        // Cleared before cb.done, so the caller's callback
                                                        // can start a new synchronisation.
                                                        syncInProgress = false;
                                                        cb.done(ok);
                                                    }
                                                });
                                    }
                                });
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                cb.notify("No se ha podido realizar la sincronización porque no hay acceso al servicio web");
                cb.done(false);
                syncInProgress = false;
            }
        });
    }

}
