/*
 * Runs as a started and bound Android service that owns the current map of audio items (key, local
 * file path, cached flag and state) and drives the download, save and load services through
 * intents, then reacts to their local broadcasts. Requests come in through the AudioCacheApi
 * methods or onStartCommand actions. enqueueDownload starts FileDownloader and takes a foreground
 * hold, and the downloader and updater receivers update item state, rebroadcast results under
 * AudioCache actions and release that hold. Maps are kept in a static registry keyed by cache
 * filename, and the saver and loader are handed only a filename after the map is registered under
 * it. A change time set on every status change, compared with the start time of the last finished
 * save, decides whether a save is started when the last hold ends or the service is destroyed.
 */
package com.bririvia.saifnabeel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The constructor only builds a default map. onCreate must run before any receiver, broadcast or
 * notification method, because it sets localBroadcastManager and notificationManager and attaches
 * statusListener to the map.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi {

    /**
     * Registry of maps by cache filename. It is static, so it is shared by every instance and
     * outlives this one. It is created lazily on the first registration, and because it is a
     * ConcurrentHashMap, registerCache keeps null keys and values out of it.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Map that every API call and downloader broadcast acts on. selectCache and merge loads
     * replace it, and onDestroy nulls it, which is why most API methods check for null first.
     */
    private AudioCacheMap currentCache;
    /**
     * Cache file the current map belongs to; it stays empty until setCurrentFile names one.
     * Downloads are tagged with it so their broadcasts can be matched back to this map.
     */
    private String currentFilename = "";
    /**
     * File of the save in flight, or empty. startSaving refuses a second save of the same name
     * until the saver reports SAVED, CANCELLED or ERROR for it, and each of those resets this
     * field.
     */
    private String saveFilename;
    /**
     * File of the plain load in flight, or empty. loadCache uses it to drop repeated requests, and
     * the loader receiver clears it on LOADED for the current file, CANCELLED, FILE_NOT_FOUND or
     * ERROR. Merge loads never set it.
     */
    private String loadFilename;
    /**
     * Load to start once the save in flight ends; the saver receiver starts it and then clears it.
     */
    private String pendingLoadFilename = "";
    /**
     * Sends and receives broadcasts within the app's process only; it is set in onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of outstanding foreground holds. enqueueDownload adds one, and it is given back when
     * the request ends at once or when a download this service tracks reports an end. The service
     * leaves the foreground only when the count reaches zero.
     */
    private int foregroundCount;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receives AudioCacheMap's removal reports and turns each one into either a DELETED broadcast
     * or an ERROR broadcast carrying a localized message.
     */
    private final AudioCacheMap.RemovalCallback removalListener =
            new AudioCacheMap.RemovalCallback() {
                @Override
                public final void onItemRemoved(String key, String filePath, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, filePath);
                    } else {
                        // The key goes in the FILE extra and the text, built from the path, goes
                        // in ERROR_MESSAGE.
                        broadcastErrorMessage(
                                key,
                                getString(
                                        R.string.unable_to_delete_file,
                                        filePath
                                )
                        );
                    }
                }
            };

    /**
     * Attached to every map this service adopts. Each status change marks the cache as changed, is
     * broadcast locally, and is then passed on to the bound client's listener.
     */
    private final AudioCacheApi.StatusListener statusListener =
            new AudioCacheApi.StatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.CacheState state) {
                    // Stamping the change time makes isDirty true until a save that started after
                    // this moment completes.
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The state travels as its enum name, so receivers must parse it with
                    // CacheState.valueOf.
                    intent.putExtra("com.example.audioapp.extra.STATUS", state.name());
                    intent.putExtra("com.example.audioapp.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);

                    // The bound listener is optional and is called after the local broadcast.
                    if (AudioCacheService.this.listener != null) {
                        AudioCacheService.this.listener.onStatusChanged(key, state);
                    }

                }
            };

    /**
     * Bound client's listener, set through setStatusListener; it may be null.
     */
    private StatusListener listener;

    /**
     * Time of the last status change or map swap. It is compared with lastSaveTime, which holds
     * saveStartTime of the last save that finished.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Example: a change at t=100 and a save started at t=150 are followed by a change at t=160.
     * SAVED then sets lastSaveTime to 150, which is less than 160, so the cache stays dirty.
     */
    private long saveStartTime;

    /**
     * URIs whose downloads count toward foregroundCount or were seen DOWNLOADING. The set is reset
     * to null whenever it empties, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Capacity argument for every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Each call adds one hold. startForeground always uses the same notification id, so repeated
     * calls replace a single notification rather than stacking them.
     */
    private void startForegroundWith(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /** Undoes one startForegroundWith; the last one saves a changed cache and leaves the foreground. */
    private void endForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            // The count is clamped so that extra releases, such as a receiver decrement for a
            // download tagged with the current file but not counted here, cannot drive it negative
            // and delay a later stop.
            foregroundCount = 0;
            // The save is started before leaving the foreground; startSaving launches the saver as
            // a foreground service of its own.
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The map made here has no statusListener yet; onCreate attaches one.
     */
    public AudioCacheService() {
        super();
        currentCache = new AudioCacheMap(getDefaultCapacity(), removalListener);
    }

    /**
     * A null cache unregisters the path, and a null or empty path is ignored. For example,
     * registerCache("a.cache", m) followed by registerCache("a.cache", null) leaves no entry.
     */
    public static void registerCache(String path, AudioCacheMap cache) {
        if ((path != null) && (path.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(path, cache);
                } else {
                    caches.remove(path);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty path, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getCache(String path) {
        AudioCacheMap result = null;
        if (path != null && (caches != null) && (path.length() > 0)) {
            result = caches.get(path);
        }
        return result;
    }

    /**
     * Example: filename "old.cache" sets the boolean "notfound_old.cache" in the preferences file
     * named after this class's simple name. Null or empty names
     * are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences settings =
                    context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk asynchronously, but the in-memory value is visible at
                    // once to the getBoolean in mergeAndDelete.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing when a save of the same filename is already in flight, or when the name is
     * empty or the map is null. The map is registered under the filename first, because the intent
     * carries only that name.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)
                && (!filename.equals(saveFilename))) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            i.putExtra("com.example.audioapp.extra.FILENAME", filename);
            saveFilename = filename;
            // This time becomes lastSaveTime when SAVED arrives, so changes made during the save
            // still count as unsaved.
            saveStartTime = System.currentTimeMillis();
            // The saver is started as a foreground service, which lets the start work while the
            // app is in the background on API 26 and later.
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * A filename with no registered map gets a load request; the result is applied when LOADED
     * arrives for that name. Until then it keeps the current map if merge is set, and otherwise
     * gets a fresh empty one. An already registered map is rewired to this service's listeners
     * and, if merge is set, has merge called on it with the current map.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // Without merge, or with no map at all, the items gathered so far are discarded in
            // favour of an empty map.
            if (!merge || currentCache == null) {
                currentCache = new AudioCacheMap(getDefaultCapacity(), removalListener);
            }
            currentCache.statusListener = statusListener;
            // The map is registered under the name before loading, so the name resolves to this
            // map while the load runs.
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            cache.removalCallback = removalListener;
            cache.statusListener = statusListener;
            if (merge) {
                // When the registration already points at currentCache, the merge is skipped,
                // because merging a map with itself has nothing to add.
                if ((currentCache != null) && (cache != currentCache)) {
                    cache.merge(currentCache);
                }
            }
            currentCache = cache;
        }
        // Set in both branches; the loader receiver accepts a plain LOADED only for this name.
        currentFilename = filename;
    }

    /**
     * Called whenever the last foreground hold ends and from onDestroy. It saves the current map
     * under currentFilename, which startSaving skips while that name is empty.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaving(currentFilename, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater than, so a change stamped in the same millisecond as a save start counts as
     * saved.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and shared by the foreground notification and the progress updates, so any
     * settings made on it persist between uses. The channel id matches the channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat
                        .Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map whatever name is passed, so SAVE_CACHE with another filename writes
     * the current items under that name.
     */
    private void saveCacheFor(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Adding an existing URI is a no-op, so each URI is tracked at most once.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on when it is tagged with the
     * current cache file or when its URI is already in the current map. Foreground holds are
     * released for downloads counted by this service.
     */
    public class FileDownloaderReceiver
                extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extraFilename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches. An empty tag matches only while currentFilename is also
            // empty.
            boolean inCurrentCache =
                    ((extraFilename != null) && (extraFilename.equals(currentFilename)));

            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (inCurrentCache ||
                            (currentCache.contains(fromUri))) {
                        String toPath =
                                intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                        // A download seen as DOWNLOADING is marked pending even when another
                        // component started it, so its end will later release a hold here.
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);

                        Intent downloading = new Intent();
                        downloading.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (inCurrentCache ||
                            (currentCache.contains(fromUri))) {
                        String toPath =
                                intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                        // The item is marked cached before its state changes, so the DOWNLOADED
                        // status broadcast already sees it as cached.
                        currentCache.setCached(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay =
                                    intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // dropped so that the bookkeeping below still runs.
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ex) {

                                }
                            }
                        }

                        // This is worked out before the pending entry is removed below. Checking
                        // afterwards would always find the URI gone and would never release the
                        // hold.
                        boolean weDownloaded = false;

                        if (inCurrentCache) {
                            weDownloaded = true;
                        } else {
                            if (isPending(fromUri)) {
                                weDownloaded = true;
                            }
                        }

                        // The pending entry is removed even when weDownloaded is false.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Same steps as endForeground, done inline.
                        if (weDownloaded) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file: let the updater record it there
                    if (!inCurrentCache) {
                        // Reached for any broadcast tagged with another file, including one whose
                        // URI is also in the current map. In that case both the current map and
                        // the other file are updated.
                        String toPath =
                                intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        if ((extraFilename != null) &&
                                (!extraFilename.isEmpty()) &&
                                (fromUri != null) &&
                                (!fromUri.isEmpty()) &&
                                (toPath != null) &&
                                (!toPath.isEmpty())) {

                            Intent done =
                                    new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheUpdater.class);

                            if (intent != null) {
                                // The original extras are copied first, so autoplay and timestamp
                                // values travel on to the updater. The three puts below then
                                // override its filename, key and path.
                                done.putExtras(intent.getExtras());
                            }

                            done.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", extraFilename);
                            done.putExtra("com.example.audioapp.extra.KEY", fromUri);
                            done.putExtra("com.example.audioapp.extra.PATH", toPath);

                            // The updater replies with AudioCacheUpdater broadcasts, which
                            // AudioCacheUpdaterReceiver turns into DOWNLOADED and hold releases.
                            ContextCompat.startForegroundService(AudioCacheService.this, done);
                        }
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (inCurrentCache ||
                            (currentCache.contains(fromUri))) {
                        long copiedBytes =
                                intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                        long totalBytes =
                                intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        String fileName = "";
                        if (filePath != null) {
                            // Example: "/data/audio/a1.mp3" gives "a1.mp3". A path with no slash
                            // or backslash, such as "track.mp3", is shown whole.
                            int i = filePath.lastIndexOf('/');
                            if (i < 0) {
                                i = filePath.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                fileName = filePath.substring(i + 1);
                            } else {
                                fileName = filePath;
                            }
                        }
                        Notification notification =
                                getNotificationBuilder()
                                    .setContentText(fileName)
                                    .setProgress((int) totalBytes,
                                                    (int) copiedBytes,
                                                    false)
                                    .build();
                        // It uses the same id as startForeground, so this updates the foreground
                        // notification in place rather than adding a new one.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (inCurrentCache ||
                            (currentCache.contains(fromUri))) {
                        // A CANCELLED broadcast, unlike DOWNLOADED, removes the pending entry only
                        // for downloads counted here.
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        boolean weDownloaded = false;

                        if (inCurrentCache) {
                            weDownloaded = true;
                        } else {
                            if (isPending(fromUri)) {
                                weDownloaded = true;
                            }
                        }


                        if (weDownloaded) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (inCurrentCache ||
                            (currentCache.contains(fromUri))) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);

                        String message =
                                intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Intent error = new Intent();
                            error.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            // A non-empty downloader message is forwarded in the FILE extra;
                            // otherwise broadcastError sends the same action with an empty FILE
                            // extra.
                            error.putExtra("com.example.audioapp.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }

                        boolean weDownloaded = false;

                        if (inCurrentCache) {
                            weDownloaded = true;
                        } else {
                            if (isPending(fromUri)) {
                                weDownloaded = true;
                            }
                        }

                        // The hold is released after the error broadcast, and a save may then
                        // start for the ERROR state just set.
                        if (weDownloaded) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles the AudioCacheUpdater replies for downloads recorded in a cache file other than the
     * current one. Hold release is tied to the URI still being pending.
     */
    public class AudioCacheUpdaterReceiver
                extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.example.audioapp.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath =
                            intent.getStringExtra("com.example.audioapp.extra.PATH");
                    // Autoplay fires here because the first branch of the downloader receiver
                    // skips URIs that are not in the current map.
                    if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay =
                                intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ex) {

                            }
                        }
                    }
                    // A URI that is not in the current map keeps its pending entry and hold
                    // through the downloader receiver, so the hold is released here when the
                    // updater finishes.
                    boolean weDownloaded = false;
                    if (isPending(fromUri)) {
                        weDownloaded = true;
                    }
                    if (weDownloaded) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is broadcast whether or not this service counted the
                        // download.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }

            } else
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // No broadcast is sent for updater cancellations or errors; only the hold is
                // released.
                String fromUri =
                        intent.getStringExtra("com.example.audioapp.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean weDownloaded = false;
                    if (isPending(fromUri)) {
                        weDownloaded = true;
                    }

                    if (weDownloaded) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.example.audioapp.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean weDownloaded = false;
                    if (isPending(fromUri)) {
                        weDownloaded = true;
                    }

                    if (weDownloaded) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. A reply counts only if its filename matches the save
     * in flight.
     */
    public class AudioCacheSaverReceiver
                extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if ((filename != null) && (filename.equals(saveFilename))) {
                    // The save time is taken when the save started, so a change made while it
                    // ran keeps the cache dirty.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.example.audioapp.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saved);
                    // Clearing the name lets a later save of the same file go ahead.
                    saveFilename = "";
                    // A load held back while the save ran is started now, so it reads the file as
                    // just written.
                    if (pendingLoadFilename != null) {
                        if (pendingLoadFilename.length() > 0) {
                            loadCache(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }

            } else
            if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if ((filename != null) && (filename.equals(saveFilename))) {
                    // Cancelled and failed saves leave lastSaveTime unchanged, so the cache stays
                    // dirty and the next trigger tries again.
                    broadcastCancelled(filename);
                    saveFilename = "";
                    if (pendingLoadFilename != null) {
                        if (pendingLoadFilename.length() > 0) {
                            loadCache(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            } else
            if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if ((filename != null) && (filename.equals(saveFilename))) {
                    broadcastError();
                    saveFilename = "";
                    if (pendingLoadFilename != null) {
                        if (pendingLoadFilename.length() > 0) {
                            loadCache(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Despite the parameter name, the argument is a download URI; null and an empty set both give
     * false.
     */
    boolean isPending(String filename) {
        return (pendingDownloads != null &&
                filename != null &&
                pendingDownloads.contains(filename));
    }

    /**
     * Handles AudioCacheLoader replies for plain loads of the current file and for
     * merge-and-delete loads of other files.
     */
    public class AudioCacheLoaderReceiver
                extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge load: the loaded map takes in the current items, becomes the current
                    // map, and its old file is deleted and flagged as missing.
                    if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean merged = false;
                        // A merge load naming the current file itself is ignored, so the file in
                        // use is never deleted.
                        if (filename != null && filename.length() > 0 &&
                            !filename.equals(currentFilename)) {
                            AudioCacheMap cache =
                                    AudioCacheService.getCache(filename);
                            if (cache != null) {
                                AudioCacheMap oldCache = cache;
                                if (oldCache != null) {
                                    // The loaded map is rewired to this service's callbacks before
                                    // it becomes current, so its later changes are broadcast and
                                    // mark the cache dirty.
                                    oldCache.removalCallback = removalListener;
                                    oldCache.statusListener = statusListener;
                                    if (oldCache != currentCache &&
                                            currentCache != null) {
                                        // The current map's items go into the loaded map, and the
                                        // loaded map then replaces it.
                                        oldCache.merge(currentCache);
                                    }
                                    currentCache = oldCache;
                                    // The merged map is filed under the current name, so a later
                                    // save or selectCache of that name finds it.
                                    registerCache(currentFilename, currentCache);
                                }
                                // The file is resolved in the app's private files directory; the
                                // delete runs through FileDeleter and its result is not used.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public final void onDeleteResult(boolean deleted) {
                                                }
                                            }).execute(filePath);
                                }
                                // Flagging the file as missing makes mergeAndDelete skip it from
                                // now on, even if the delete fails.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null &&
                                        filename.length() > 0) {
                                    if (caches != null) {
                                        // The old name is dropped from the registry so it cannot
                                        // be selected again as a separate map.
                                        caches.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The swap itself is a change, so the merged map will be written on
                            // the next save trigger.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The loaded map is adopted with merge, so items added while the load ran
                        // are kept. Example: the user selects "b", then queues a download before
                        // LOADED arrives; that item is merged into the loaded map.
                        selectCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadFilename is cleared only in this branch, so a LOADED for a file that
                        // is no longer current leaves it set and a repeat loadCache of that name
                        // is dropped.
                        loadFilename = "";
                    }
                }
            } else
            if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename != null && filename.equals(loadFilename)) {
                    broadcastCancelled(filename);
                    loadFilename = "";
                }
            } else
            if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Merge loads of missing files are flagged silently; only a missing plain load is
                // reported to clients.
                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadFilename)) {
                    broadcastError();
                    loadFilename = "";
                }
            } else
            if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                // Errors in merge loads are not reported and leave no flag, so mergeAndDelete may
                // retry them.
                if (!intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Convenience form of enqueueDownload: it keeps an existing file and sets no autoplay.
     */
    public boolean download(String uri) {
        return
            enqueueDownload(uri,
                            false,
                            false,
                            null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * handed to FileDownloader. It returns false when there is no map, the URI is empty, or no
     * network is available.
     */
    public boolean enqueueDownload(String uri,
                                   boolean overwrite,
                                   boolean autoplay,
                                   PendingIntent autoplayIntent) {
        // Repeated requests return early and take no second hold, so one download never counts
        // twice.
        if (isPending(uri)) {
            return true;
        }
        // Foreground starts before the cache, network and already-cached checks below, and a
        // request that queues no download leaves it again.
        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();
        // The hold is taken before any check. Every exit that starts no download gives it back
        // through endForeground.
        startForegroundWith(notification);
        if (currentCache != null) {
            if ((uri != null) && (uri.length() > 0)) {
                // The overwrite argument only controls this shortcut; the downloader always
                // receives false for OVERWRITE.
                if (!overwrite) {
                    if (currentCache.isCached(uri)) {
                        String toPath =
                                currentCache.getFilePath(uri);
                        File f = new File(toPath);
                        // A cached item whose file has gone is downloaded again, without the
                        // shortcut.
                        if (f.exists()) {
                            currentCache.setState(uri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(uri, toPath);
                            endForeground();
                            return true;
                        }
                    }
                }
                if (NetworkUtil.isNetworkAvailable()) {
                    currentCache.setState(uri, CacheItem.CacheState.QUEUED);
                    // The directory is created first, and the generated path is stored on the item
                    // before the intent reads it back.
                    File cacheDir = new File(currentCache.getDirectory());
                    cacheDir.mkdirs();
                    String filePath = currentCache.generateFilePath(uri);
                    currentCache.setFilePath(uri, filePath);
                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                    i.putExtra("com.example.audioapp.extra.TO_PATH", currentCache.getFilePath(uri));
                    i.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
                    // The tag lets the downloader receiver match the reply to this map even if the
                    // current file has changed since.
                    i.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    i.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        i.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    i.putExtra("com.example.audioapp.extra.OVERWRITE", false);
                    ArrayList<String> mimes = new ArrayList<String>();
                    mimes.add("text/html");
                    i.putStringArrayListExtra(
                            "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES",
                            mimes
                    );
                    // The hold taken above stays in place until a DOWNLOADED, CANCELLED or ERROR
                    // broadcast for this URI, or an updater reply, gives it back.
                    startService(i);
                    addPending(uri);
                    return true;
                }
            }
        }
        endForeground();
        return false;
    }

    /**
     * Only queued or downloading items get a CANCEL request; the hold is released when the
     * downloader reports CANCELLED.
     */
    public void cancelDownload(String uri) {
        if (currentCache != null) {
            if ((uri != null) && (uri.length() > 0)) {
                CacheItem.CacheState state = currentCache.getState(uri);
                if ((state == CacheItem.CacheState.QUEUED)
                        || (state == CacheItem.CacheState.DOWNLOADING)) {
                    Intent intent =
                            new Intent(
                                    "com.example.audioapp.FileDownloader.action.CANCEL",
                                    null,
                                    getApplicationContext(),
                                    FileDownloader.class);
                    intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
                    intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the map holds a cached item for the URI and a network is available,
     * even when its stored path is empty and nothing changes. It returns false in every other
     * case.
     */
    public boolean deleteCache(String uri) {
        if (currentCache != null) {
            if ((uri != null) && (uri.length() > 0)) {
                if (NetworkUtil.isNetworkAvailable()) {
                    if (currentCache.isCached(uri)) {
                        final String path = currentCache.getFilePath(uri);
                        final String key = uri;
                        if ((path != null) && (path.length() > 0)) {
                            File f = new File(path);
                            if (f.exists()) {
                                // When the file exists, the delete runs through FileDeleter and
                                // the callback updates the map and broadcasts the outcome.
                                FileDeleter deleter =
                                        new FileDeleter(
                                                new FileDeleter.DeleteCallback() {
                                                    @Override
                                                    public final void onDeleteResult(boolean deleted) {
                                                        if (deleted) {
                                                            currentCache.setCached(key, false);
                                                            currentCache.setState(key, CacheItem.CacheState.READY);
                                                            broadcastDeleted(key, path);
                                                        } else {
                                                            broadcastErrorMessage(key,
                                                                getString(R.string.unable_to_delete_file, path));
                                                        }
                                                    }
                                                }
                                                );
                                deleter.execute(path);
                            } else {
                                // A file that is already gone is marked uncached at once, and no
                                // DELETED broadcast is sent.
                                currentCache.setCached(key, false);
                                currentCache.setState(key, CacheItem.CacheState.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A bound client's listener, told of each status change after its local broadcast.
     */
    public void setStatusListener(AudioCacheApi.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Returns an empty string once onDestroy has cleared the map.
     */
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switching files saves the old map under its name and then selects the new one without
     * merging. The first file named after startup instead takes in the items gathered so far.
     * newFile must not be null.
     */
    public void setCurrentFile(String newFile) {
        if (newFile.length() > 0) {
            if (currentCache != null) {
                // Re-selecting the current file is a no-op and does not reload it.
                if (newFile.equals(currentFilename)) {
                    return;
                } else if (currentFilename != null &&
                        currentFilename.length() > 0) {
                    // The old map is registered and saved before selectCache replaces
                    // currentCache, because saveCacheFor saves whatever map is current.
                    registerCache(currentFilename, currentCache);
                    saveCacheFor(currentFilename);
                } else {
                    // With no file named yet, the unnamed map is carried into the new file rather
                    // than dropped.
                    selectCache(newFile, true);
                    return;
                }
            }
            // Also reached when there is no current map at all, which can only happen after
            // onDestroy.
            selectCache(newFile, false);
        }
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the ERROR action with an empty FILE extra and no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Despite its name, filename receives the item key in every call in this class.
     */
    void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.audioapp.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map, an empty item is returned rather than null.
     */
    public CacheItem getItem(String filename) {
        if (currentCache != null) {
            return currentCache.getItem(filename);
        }
        return CacheItem.empty();
    }

    public boolean containsItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    public String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    public String getItemKey(String filePath) {
        if (currentCache != null) {
            return currentCache.getKey(filePath);
        }
        return "";
    }

    public void setItemState(String key, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    /**
     * The size is passed through with the state to the map.
     */
    public void setItemState(String key, int size, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(key, size, state);
        }
    }

    public void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    /**
     * Sets only the cached flag; the state is left as it is.
     */
    public void setItemFinished(String key, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(key, cached);
        }
    }

    /**
     * Asks the loader to load another cache file so that its items can be merged into the current
     * map and the file deleted. Files flagged as missing and the current file are skipped.
     * filename must not be null.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                boolean notFound = false;
                SharedPreferences settings =
                        getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (settings != null) {
                    notFound =
                            settings.getBoolean("notfound_" + filename, false);
                }
                if (notFound) {
                    return;
                }
            }
            if (!filename.equals(currentFilename)) {
                Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                i.putExtra("com.example.audioapp.extra.FILENAME", filename);
                i.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Ignores null or empty names and a repeat of the load already in flight. The reply arrives
     * through AudioCacheLoaderReceiver.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 &&
            (!filename.equals(loadFilename))) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            i.putExtra("com.example.audioapp.extra.FILENAME", filename);
            loadFilename = filename;
            startService(i);
            // A load started directly satisfies any deferred request for the same file.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that hands back this instance, so they can call the
        // AudioCacheApi methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later; the id matches the one used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create a default empty cache if none is set
        if (currentCache == null ||
            currentCache == AudioCacheMap.EMPTY) {
            currentCache =
                    new AudioCacheMap(getDefaultCapacity(), removalListener);
        }

        // Attached here rather than in the constructor; maps adopted later are rewired by
        // selectCache or the loader receiver.
        currentCache.statusListener = statusListener;

        // Each receiver is registered once and listens only to local broadcasts carrying
        // CATEGORY_DEFAULT, which the matching services are expected to add.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Any save name left from before is cleared, so the first save is never refused as
                // a repeat.
                saveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, then a dirty map is saved. The saver's reply can no longer
     * reach this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            // The map may stay in the static registry, so its callbacks are cut to stop it calling
            // into this destroyed service.
            currentCache.statusListener = null;
            currentCache.removalCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start-command actions; START and SET_ITEM do nothing beyond making sure the
     * service is running. The intent and its action must not be null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
        } else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // With no filename extra, LOAD_CACHE and SAVE_CACHE fall back to the current file.
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null &&
                    currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null &&
                            currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // ONLY_IF_CHANGED makes the save depend on isDirty; without it the save is always
            // attempted, though startSaving still skips a file whose save is in flight.
            if (intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false)) {
                if (isDirty()) {
                    saveCacheFor(filename);
                }
            } else {
                saveCacheFor(filename);
            }
        } else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            // Gets the same handling as a bound download call, including the foreground hold.
            enqueueDownload(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system will not recreate the service after killing it until
        // another start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

}
