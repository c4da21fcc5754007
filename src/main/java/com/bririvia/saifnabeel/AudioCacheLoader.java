/*
 * Loads a saved cache map on the IntentService worker thread and announces the outcome by a local
 * broadcast. onHandleIntent reads the named file from private storage with the default capacity.
 * It registers the map with AudioCacheService unless the service was destroyed meanwhile. It then
 * broadcasts LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. The reply echoes the filename and the
 * MERGE_AND_DELETE flag, so a receiver can decide what to do with the registered map.
 */
package com.bririvia.saifnabeel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers its map with
 * AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.example.audioapp.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.example.audioapp.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.example.audioapp.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile; it is
     * checked only after the read has finished.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.readFrom(getFileStreamPath(filename),
                    AudioCacheService.getDefaultCapacity());
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent(PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
