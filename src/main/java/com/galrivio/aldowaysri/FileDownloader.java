/*
 * Runs each download request on the IntentService worker thread, streaming the HTTP response into
 * TO_PATH plus ".part" and renaming that file to TO_PATH only when the body was read to the end
 * without a cancel. CANCEL intents are caught in onStartCommand on the main thread, before they
 * are queued, and recorded in the shared cancels map. The worker checks that map before
 * connecting, after every read and once the streams close. Each outcome goes out as a local
 * broadcast named BROADCAST plus CANCELLED, ERROR, DOWNLOADING, PROGRESS or DOWNLOADED.
 */
package com.galrivio.aldowaysri;

import android.app.IntentService;
import android.content.Intent;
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

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time, and tells how it goes with the
 * FileDownloader broadcasts; each carries the request's extras. A CANCEL for the uri stops a
 * download requested before it, also one under way.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.galrivio.aldowaysri.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.galrivio.aldowaysri.FileDownloader.broadcast.";
    private static final String EXTRA = "com.galrivio.aldowaysri.extra.";
    /**
     * A PROGRESS broadcast goes out each time at least 64 KiB more have been written: with full
     * 8192-byte reads, that is after every eighth read (65536 bytes).
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /** The time of the last CANCEL of each uri. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
            // A CANCEL without TIMESTAMP stores Long.MAX_VALUE, which is at or above every request
            // time, so it stops every request for that uri while the entry stays; a later CANCEL
            // for the uri replaces the time.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        // The CANCEL intent is still queued by super, and onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelled = cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request counts as cancelled when its own TIMESTAMP is not after the cancel time; a
        // request without TIMESTAMP reads 0 and is stopped by any recorded CANCEL for its uri.
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void broadcast(Intent request, String name, String errorMessage, long bytes, long total) {
        // putExtras copies the request's extras, so a receiver can match each broadcast to its
        // FROM_URI, TO_PATH and other extras.
        Intent intent = new Intent(BROADCAST + name).putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED", null, 0, 0);
            return;
        }
        File to = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(to.getPath() + ".part");
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcast(request, "ERROR", getString(R.string.download_server_error, http.getResponseCode()), 0, 0);
                return;
            }
            // Only the media type is compared, lower-cased: "Text/HTML; charset=UTF-8" becomes
            // "text/html"; a response without Content-Type gives "".
            String type = http.getContentType() != null ? http.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcast(request, "ERROR", getString(R.string.download_unacceptable_type, type), 0, 0);
                return;
            }
            // getContentLength is -1 when the server sends no length, and that -1 goes out as
            // TOTAL_BYTES.
            long total = http.getContentLength();
            to.getParentFile().mkdirs();
            broadcast(request, "DOWNLOADING", null, 0, total);
            long bytes = 0;
            long reported = 0;
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a CANCEL that lands mid-stream stops the copy
                    // after at most one more read.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        broadcast(request, "PROGRESS", null, bytes, total);
                    }
                }
            }
            // Checked again after the streams close, because a CANCEL can arrive as the loop ends
            // normally; only the .part file is removed, and TO_PATH is left as it was.
            if (isCancelled(request)) {
                part.delete();
                broadcast(request, "CANCELLED", null, bytes, total);
            } else if (!part.renameTo(to)) {
                part.delete();
                broadcast(request, "ERROR", getString(R.string.download_not_saved, to.getPath()), bytes, total);
            } else {
                // A last PROGRESS reports the full byte count, which the 64 KiB steps usually
                // miss.
                broadcast(request, "PROGRESS", null, bytes, total);
                broadcast(request, "DOWNLOADED", null, bytes, total);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            // Errors report 0 bytes, whatever had been read.
            broadcast(request, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString(), 0, 0);
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }
}
