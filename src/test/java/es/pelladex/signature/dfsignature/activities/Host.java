package es.pelladex.signature.dfsignature.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/** Does what the device and the user would: serves DownloadManager's requests and taps list rows. */
final class Host {
    private final Context context;
    private int served;

    Host(Context context) {
        this.context = context;
    }

    /** Number of downloads served so far. */
    int served() {
        return served;
    }

    /** A condition that first serves each new request: fetch its URI into its destination, then broadcast completion. */
    BooleanSupplier serving(BooleanSupplier condition) {
        return () -> {
            ShadowDownloadManager dm = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
            while (served < dm.getRequestCount()) {
                long id = served++; // the shadow numbers requests from 0
                ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(id));
                try {
                    HttpURLConnection http = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
                    if (http.getResponseCode() == 200) {
                        try (InputStream in = http.getInputStream()) {
                            Files.copy(in, new File(r.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    r.setStatus(http.getResponseCode() == 200 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
                } catch (Exception e) {
                    r.setStatus(DownloadManager.STATUS_FAILED);
                }
                context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
            return condition.getAsBoolean();
        };
    }

    /** Lays the list out on a phone-sized area, so its rows exist. */
    static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
    }

    /** Taps the row at position as a finger would: down and up at its centre. */
    static void tap(RecyclerView rv, int position) {
        layout(rv);
        View row = rv.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
