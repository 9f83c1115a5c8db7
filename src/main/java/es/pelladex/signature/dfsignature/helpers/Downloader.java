/*
 * Downloads one document at a time through the Android DownloadManager and moves it to the
 * document's storage path. IniciarDescarga keeps the ids and callback in static fields, registers
 * two receivers and enqueues the request. The completion broadcast then runs onComplete, which
 * reads those same fields, copies and extracts the file and reports the result. Because this state
 * is static, a new download can start only after onComplete or CancelarDescarga has cleared
 * downloading.
 */
package es.pelladex.signature.dfsignature.helpers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import es.pelladex.signature.dfsignature.config.Config;
import es.pelladex.signature.dfsignature.config.ConfigManager;
import es.pelladex.signature.dfsignature.filesystem.SignatureStorage;
import es.pelladex.signature.dfsignature.ws.SignatureWS;
import es.pelladex.signature.dfsignature.ws.WSInstances;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Downloader {

    public interface DownloaderCallback {
        public void onDone(Boolean success);
    }

    /**
     * Id returned by DownloadManager.enqueue for the current request; -1 means none, and
     * CancelarDescarga acts only when it is positive.
     */
    private static long lastDownload = -1;
    private static DownloadManager downloadManager;
    /**
     * True from enqueue until onComplete or CancelarDescarga runs; while set, IniciarDescarga
     * ignores new requests.
     */
    public static Boolean downloading = false;
    private static DownloaderCallback cb = null;
    private static Integer idVisor = 0;
    private static Integer idPerfil = 0;
    private static Integer idDocumento = 0;

    /**
     * Unregisters both receivers and removes the queued download, so onComplete does not run for
     * it and its stored callback is never called; does nothing when no download is active.
     */
    public static void CancelarDescarga(final Context context) {
        if (downloading && lastDownload > 0 && downloadManager != null) {
            context.unregisterReceiver(Downloader.onComplete);
            context.unregisterReceiver(Downloader.onNotificationClick);
            downloadManager.remove(lastDownload);
            downloading = false;
            lastDownload = -1;
        }
    }

    public static void IniciarDescarga(final Context context, Integer eIdVisor, Integer eIdPerfil, Integer eIdDocumento, DownloaderCallback cb) {

        // A call made while another download runs returns here without calling its callback.
        if (downloading) {
            return;
        }

        SignatureWS ws = WSInstances.getSignature(context);

        FileLog.EscribirLog(context, "Se va a descargar el documento con id " + eIdDocumento + ".");

        // Kept in static fields because onComplete has no other way to learn which document and
        // callback belong to the finished download.
        Downloader.cb = cb;
        Downloader.idDocumento = eIdDocumento;
        Downloader.idVisor = eIdVisor;
        Downloader.idPerfil = eIdPerfil;

        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        context.registerReceiver(onNotificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        downloading = true;

        Config cfg = ConfigManager.getConfig(context);
        // Token, user, profile and document id travel as query parameters; document 42 with
        // profile 3 ends the URL with eIdPerfil=3&eIdDocumento=42.
        String strUrl = ws.getURL() + "/DocumentoDescargarMobile?eToken=" + ws.getToken() + "&eIdUsuario=" + cfg.UserId + "&eIdPerfil=" + idPerfil + "&eIdDocumento=" + idDocumento;
        // The session token is masked before writing the URL to the log
        FileLog.EscribirLog(context, "La URL de descarga es '" + strUrl.replace("eToken=" + ws.getToken(), "eToken=***") + "'.");
        Uri url = Uri.parse(strUrl);

        // Removes a previous copy, so the outFile.exists() check in onComplete reflects only this
        // download.
        File outFile = SignatureStorage.ObtenerRutaInDocumento(context, idVisor, idPerfil, idDocumento);
        if (outFile.exists()) {
            outFile.delete();
        }

        // The file lands in the app's external files directory as the document id plus .pdfs, e.g.
        // 42.pdfs, the same path onComplete rebuilds as srcFile.
        lastDownload = downloadManager.enqueue(
                new DownloadManager.Request(url)
                        .setAllowedOverRoaming(true)
                        .setTitle("Descargando documento a firmar")
                        .setDescription("El documento a firmar est\u00e1 siendo descargado...")
                        .setDestinationInExternalFilesDir(context, null, idDocumento + ".pdfs")
        );
    }

    /**
     * Unregisters both receivers, copies the download to the storage path and deletes the
     * temporary file, runs SignatureStorage.Extraer, clears downloading and reports success only
     * when the stored file exists and extraction returned true.
     */
    static BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(final Context context, Intent intent) {
            FileLog.EscribirLog(context, "Ha finalizado la descarga del documento con id " + idDocumento + ".");
            context.unregisterReceiver(onComplete);
            context.unregisterReceiver(onNotificationClick);

            File pubDir = context.getExternalFilesDir(null);
            File outFile = SignatureStorage.ObtenerRutaInDocumento(context, idVisor, idPerfil, idDocumento);
            File srcFile = new File(pubDir.getPath() + File.separator + String.valueOf(idDocumento) + ".pdfs");

            try {
                FileLog.EscribirLog(context, "Buscando el archivo descargado en '" + srcFile.getAbsolutePath() + "'.");
            } catch (Exception ex) {}

            // If the downloaded file is missing, nothing is copied, outFile stays absent and the
            // result is failure.
            if (srcFile.exists()) {

                // A failed copy is only logged; the outFile.exists() check below decides the
                // outcome.
                try {
                    Files.copy(srcFile.toPath(), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                catch (Exception ex) {
                    FileLog.EscribirLog(context, "El archivo no se ha podido mover a '" + outFile.getAbsolutePath() + "'.", ex);
                }

                if (srcFile.exists()) {
                    srcFile.delete();
                }

                if (outFile.exists()) {
                    FileLog.EscribirLog(context, "El archivo descargado se ha encontrado y movido a '" + outFile.getAbsolutePath() + "'.");
                } else {
                    FileLog.EscribirLog(context, "El archivo no se ha podido mover a '" + outFile.getAbsolutePath() + "'.");
                }
            }

            // Extraction runs even when no downloaded file was found; its result is combined with
            // outFile.exists() for the outcome.
            Boolean extractado = SignatureStorage.Extraer(context, idVisor, idPerfil, idDocumento);

            // Cleared before the callback, so a callback that starts the next download, as
            // QueueDownloader does, is not ignored.
            downloading = false;

            if (cb != null) {

                if (outFile.exists() && extractado) {
                    Config cfg = ConfigManager.getConfig(context);
                    // The server call's result is not awaited; the callback below is told success
                    // at once.
                    WSInstances.getSignature(context).DocumentoMarcarDescargado(cfg.UserId, String.valueOf(idPerfil), String.valueOf(idDocumento), new SignatureWS.DocumentoMarcarDescargadoCallback() {
                        @Override
                        public void done(Boolean success) {
                        }
                    });
                }

                cb.onDone(outFile.exists() && extractado);
            }
        }
    };

    static BroadcastReceiver onNotificationClick = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        }
    };
}
