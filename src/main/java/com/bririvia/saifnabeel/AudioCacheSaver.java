/*
 * Saves a registered cache map to private storage from a foreground IntentService and reports
 * SAVED, CANCELLED or ERROR by a local broadcast carrying the filename. onCreate moves the service
 * to the foreground before any intent is handled. onHandleIntent then looks up the map by filename
 * in AudioCacheService and writes it with AudioCacheMap.writeTo. startInForeground is shared with
 * AudioCacheUpdater.
 */
package com.bririvia.saifnabeel;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.example.audioapp.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set by onDestroy and checked only before the write starts, so a write already under way runs
     * to its end.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Goes to the foreground on AudioCacheService's channel, as startForegroundService asks. */
    static void startInForeground(Service service, int notificationId) {
        // On API 26 and up, the "audio_cache" id must name an existing notification channel, and
        // this call must come soon after a startForegroundService start.
        service.startForeground(notificationId,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            // Nothing registered under the filename is reported as ERROR, with nothing written.
            if (map == null) {
                result = "ERROR";
            } else if (cancelled) {
                result = "CANCELLED";
            } else {
                map.writeTo(getFileStreamPath(filename));
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent(PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
