/*
 * Records a finished download in a cache map and saves it, running in the foreground like
 * AudioCacheSaver. For SET_DOWNLOADED it prefers the live map registered with AudioCacheService,
 * falling back to the file's contents or a new empty map. It sets the key's path, cached flag and
 * DOWNLOADED state, then writes the map back to that same file. The outcome is broadcast with
 * every extra of the request copied in.
 */
package com.bririvia.saifnabeel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves that
 * file. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String PREFIX = "com.example.audioapp.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (!ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            // Any other action is dropped without a broadcast.
            return;
        }
        String filename = request.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(FileDownloader.EXTRA + "KEY");
        String result = "SAVED";
        try {
            // A map still registered under the name is the one to change; else the file's.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCapacity())
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            map.setFilePath(key, request.getStringExtra(FileDownloader.EXTRA + "PATH"));
            map.setCached(key, true);
            // The state is set last because setState notifies the listener and may trim, so the
            // listener sees the path and cached flag already in place.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.writeTo(file);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent(PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras gives receivers the key, path and cache filename without
        // naming each one.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
