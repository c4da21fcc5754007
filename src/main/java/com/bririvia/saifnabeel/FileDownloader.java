/*
 * Streams a URL into a ".part" file beside the target and renames it into place. It announces
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcasts that echo the
 * request's URI, target path and cache filename. Requests run one after another on the
 * IntentService worker, but a CANCEL is recorded in onStartCommand on the main thread into a
 * concurrent map, so it takes effect while a download is running. A request counts as cancelled
 * when its URI's latest cancel time is at or after the request's TIMESTAMP.
 */
package com.bririvia.saifnabeel;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and reports each step by a
 * local broadcast. A CANCEL for a URI stops its downloads requested before the CANCEL.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.audioapp.FileDownloader.";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA = "com.example.audioapp.extra.";
    static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
    static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA + "AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = EXTRA + "TIMESTAMP";

    /** URI to the time of its latest CANCEL. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here, on the main thread, so that a running download sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The CANCEL intent is still queued here, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        File partial = new File(target.getPath() + ".part");
        // A request cancelled before it starts gets CANCELLED, with no DOWNLOADING first.
        if (isCancelled(request)) {
            send(BROADCAST_CANCELLED, request, null);
            return;
        }
        send(BROADCAST_DOWNLOADING, request, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx becomes an IOException and so an ERROR broadcast; for
            // example, both 304 and 404 fail.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            // Example: "audio/MPEG; charset=x" becomes "audio/mpeg", so the refused list must hold
            // lowercase types without parameters; no content type gives "", which matches only if
            // "" is listed.
            String type = connection.getContentType() == null ? ""
                    : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Refused " + type + " from " + uri);
            }
            // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            // A TO_PATH with no parent gives a NullPointerException here, which ends as ERROR
            // through the RuntimeException catch.
            target.getParentFile().mkdirs();
            long copied = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                // Each successful read sends one PROGRESS broadcast with the running byte count.
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancellation is polled before each chunk is written; breaking out closes
                    // both streams before the check below decides the outcome.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    copied += n;
                    Intent progress = new Intent(BROADCAST_PROGRESS);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", copied);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(progress, request);
                }
            }
            // The check is repeated after the loop, so a cancel that lands after the last read
            // still discards a complete download.
            if (isCancelled(request)) {
                partial.delete();
                send(BROADCAST_CANCELLED, request, null);
            } else if (!partial.renameTo(target)) {
                // A failed rename ends in the catch below, which deletes the partial file and
                // sends ERROR.
                throw new IOException("Cannot write " + target);
            } else {
                Intent downloaded = new Intent(BROADCAST_DOWNLOADED);
                // All request extras are copied, so receivers also get fields this class never
                // reads.
                downloaded.putExtras(request);
                send(downloaded, request);
            }
        } catch (IOException | RuntimeException e) {
            partial.delete();
            // Some exceptions have no message, so toString supplies at least the exception class.
            send(BROADCAST_ERROR, request, e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            if (connection != null) {
                // Runs even when the request fails before any data is read.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelled = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
        // Example: a cancel at 1000 stops requests stamped 1000 or earlier but not 1001; a request
        // without TIMESTAMP counts as 0, so any cancel for its URI stops it.
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void send(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        // Only ERROR broadcasts carry ERROR_MESSAGE; for the others it is null and left out.
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        send(intent, request);
    }

    private void send(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries the same three request fields, so a receiver can match it to the
        // download it belongs to.
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
