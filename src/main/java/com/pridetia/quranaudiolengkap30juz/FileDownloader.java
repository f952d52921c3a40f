/*
 * Takes each start intent on the main thread and hands it to one background thread, so downloads
 * run in the order they were asked for. A CANCEL records its time in cancelTimes at once, before
 * it is queued, so a download already running sees it on its next read. download checks that map
 * before it connects and again before writing each buffer. All reports are built by newBroadcast
 * from the request, so a receiver can tell from the extras which request a report belongs to.
 */
package com.pridetia.quranaudiolengkap30juz;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on its own thread. The bytes go to
 * TO_PATH + ".part" first, which takes TO_PATH's place when complete; a part left by a cancelled
 * or failed download is resumed with a Range request. Reports DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each
 * carrying the request's extras. The CANCEL action stops the download of FROM_URI that was
 * requested at or before its TIMESTAMP, whether it is running or still waiting.
 */
public class FileDownloader extends Service {
    private static final String BROADCAST = "com.pridetia.quranaudiolengkap30juz.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pridetia.quranaudiolengkap30juz.extra.";
    /**
     * During the read loop progress is sent at most once per this many milliseconds; one final
     * report always follows the loop.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    private ExecutorService executor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The time of the last CANCEL for each uri, read by the download thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // A single thread keeps requests strictly in order, so a new download never starts until
        // the one before it has finished, failed or been cancelled.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download and drops the requests still waiting.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so work arrives only through start intents.
        return null;
    }

    /**
     * Every request ends with stopSelf(startId) on the download thread, after the requests before
     * it, so the service stops when the last one is done.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // With no request to run, this start is ended at once.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final boolean cancel = "com.pridetia.quranaudiolengkap30juz.FileDownloader.action.CANCEL".equals(intent.getAction());
        if (cancel) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // With no TIMESTAMP the current time is used, which cancels every request for this
                // uri made up to now. Requests made later are not affected.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // A CANCEL is queued too, so that its stopSelf(startId) comes in order behind the
        // downloads queued before it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!cancel) {
                    download(intent);
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Example: a request stamped 1000 and a cancel stamped 1500 gives 1500 >= 1000, so it is
     * cancelled. A request stamped 2000 runs.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // Without a TIMESTAMP the request counts as 0, so any recorded cancel for its uri stops
        // it.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(request, "ERROR", getString(R.string.download_failed, fromUri));
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        File file = new File(toPath);
        // An existing complete file is reported as downloaded without any network use, unless
        // OVERWRITE asks for it again.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED", null);
            return;
        }
        File part = new File(toPath + ".part");
        broadcast(request, "DOWNLOADING", null);

        HttpURLConnection connection = null;
        try {
            // The size of a leftover part file is the offset to resume from.
            long have = part.exists() ? part.length() : 0;
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (have > 0) {
                connection.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                broadcast(request, "ERROR", getString(R.string.download_failed_http, code, fromUri));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Only the bare type is compared: "text/html; charset=UTF-8" becomes "text/html".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcast(request, "ERROR", getString(R.string.download_failed_type, mimeType, fromUri));
                    return;
                }
            }
            // A server that ignores the Range sends the whole file again.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            // Example: a part of 1000 bytes with a 206 answer and Content-Length 4000 gives done
            // 1000 and total 5000. A 200 answer restarts at 0 and truncates the part. An unknown
            // length (-1) reports total 0.
            long done = append ? have : 0;
            long length = connection.getContentLengthLong();
            long total = length >= 0 ? done + length : 0;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part, append);
            try {
                byte[] buffer = new byte[16384];
                long lastProgress = 0;
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    // Checked before writing, so a cancel stops the download within one buffer.
                    // The part file is kept for a later resume.
                    if (isCancelled(fromUri, timestamp)) {
                        broadcast(request, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastProgress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            broadcastProgress(request, done, total);
            // The old file is removed first, so that the renamed part does not meet an existing
            // file, as happens with OVERWRITE.
            file.delete();
            // If the rename fails, the complete part file stays where it is.
            if (!part.renameTo(file)) {
                broadcast(request, "ERROR", getString(R.string.download_failed, fromUri));
                return;
            }
            broadcast(request, "DOWNLOADED", null);
        } catch (IOException e) {
            // Failed connects, reads and writes all end here. Whatever part was written is kept
            // for resuming.
            broadcast(request, "ERROR", getString(R.string.download_failed, fromUri));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent progressIntent = newBroadcast(request, "PROGRESS");
        progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
        localBroadcastManager.sendBroadcast(progressIntent);
    }

    private void broadcast(Intent request, String what, String errorMessage) {
        Intent resultIntent = newBroadcast(request, what);
        if (errorMessage != null) {
            resultIntent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    private Intent newBroadcast(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can match a report to its uri, path
        // and timestamp.
        intent.putExtras(request);
        return intent;
    }
}
