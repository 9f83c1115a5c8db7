/*
 * Downloads queued documents one after another through Downloader. Callers enqueue ids and then
 * call iniciar; each Downloader completion records the document as succeeded or failed and starts
 * the next. When the queue is empty the callback gets a final progress notice and the three id
 * lists.
 */
package es.pelladex.signature.dfsignature.helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class QueueDownloader {

    /**
     * Inner, non-static class, so an instance needs an enclosing QueueDownloader.
     */
    public class QueueDownloadInfo {
        public Integer idDocumento;
        public Integer idVisor;
        public Integer idPerfil;

        public QueueDownloadInfo(Integer idVisor, Integer idPerfil, Integer idDocumento) {
            this.idDocumento = idDocumento;
            this.idVisor = idVisor;
            this.idPerfil = idPerfil;
        }
    }

    public interface QueueDownloaderCallback {
        public void notify(Integer total, Integer actual, String texto);
        public void done(ArrayList<Integer> total, ArrayList<Integer> error, ArrayList<Integer> success);
    }

    /**
     * returnTotal receives every enqueued id, duplicates included; the other two lists fill as
     * downloads finish.
     */
    private ArrayList<Integer> returnTotal = new ArrayList<>();
    private ArrayList<Integer> returnFailed = new ArrayList<>();
    private ArrayList<Integer> returnSucceded = new ArrayList<>();

    public Queue<QueueDownloadInfo> pendientes = new LinkedList<>();
    public QueueDownloaderCallback cb = null;
    public Context c = null;

    public QueueDownloader(Context eC, QueueDownloaderCallback eCallback) {
        c = eC;
        cb = eCallback;
    }

    public void enqueue(Integer idVisor, Integer idPerfil, Integer idDocumento) {
        pendientes.add(new QueueDownloadInfo(idVisor, idPerfil, idDocumento));
        returnTotal.add(idDocumento);
    }

    /**
     * Chaining through the Downloader callback keeps one download running at a time; with three
     * documents, the second start reports notify(3, 1, ...) and the end reports notify(3, 3, ...)
     * before done.
     */
    private void descargarSiguiente() {
        final QueueDownloadInfo nextFile = pendientes.poll();
        if (nextFile == null) {
            cb.notify(returnTotal.size(), returnTotal.size(), "Todo descargado.");
            cb.done(returnTotal, returnFailed, returnSucceded);
        } else {
            cb.notify(returnTotal.size(), returnFailed.size() + returnSucceded.size(), "Descargando " + nextFile.idDocumento + "...");
            Downloader.IniciarDescarga(c, nextFile.idVisor, nextFile.idPerfil, nextFile.idDocumento, new Downloader.DownloaderCallback() {
                @Override
                public void onDone(Boolean success) {
                    if (success) {
                        returnSucceded.add(nextFile.idDocumento);
                    }
                    else {
                        returnFailed.add(nextFile.idDocumento);
                    }
                    descargarSiguiente();
                }
            });
        }
    }

    public void iniciar() {
        descargarSiguiente();
    }
}
