/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * a volatile field and in private shared preferences, so the static helpers can read progress from
 * other components through readStatus. The most recently loaded or expanded playlist is held in a
 * static field that outlives any one service instance. Expand and save both work on that playlist,
 * so a successful load or a setCurrentPlaylist call must come first. Cancel intents are handled in
 * onStartCommand instead of waiting in the queue, and they flag the active loader and expander.
 */
package com.bririvia.saifnabeel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, so local receivers match only this
     * service's intents; getPrefix exposes it to other classes.
     */
    private static final String PREFIX = "com.example.audioplayer.Audioplayer_1582376879_b30726ff25.PlaylistManager.";
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Extra keys use a different fixed prefix from PREFIX, so senders and receivers must use these
     * constants rather than building the names themselves.
     */
    static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
    /**
     * setStatus stores the status name under this key, and readStatus reads it back from the same
     * preferences file.
     */
    static final String KEY_STATUS = "STATUS";
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing here resets it, so any later load or expand handled by this instance reports a
     * cancel.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it survives between service instances. A successful LOAD or EXPAND replaces it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Kept in a field so that onStartCommand and onDestroy can mark an active read or write as
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    public PlaylistManager() {
        super("Audioplayer_1582376879_b30726ff25_PlaylistManager");
    }
    static Intent loadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent that lacks this
        // extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null when the read is cancelled or fails, when the file is stale or missing, or on
     * an I/O error. On cancel the status stays as the caller set it; a failed read sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The clock is read before the file so that the age is measured from the moment
                // loading started.
                final long dateloaded = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAge 86,400,000 (one day) and a file timestamp 90,000,000 ms
                    // before dateloaded, age is 90,000,000, which exceeds maxAge, so the playlist
                    // is STALE. A timestamp 5,000 ms after dateloaded gives age -5,000, which is
                    // also STALE.
                    final long age = dateloaded - loader.timestamp;
                    // A positive maxAge rejects playlists that are too old or dated in the future
                    if (maxAge > 0
                            && (age < 0 || age > maxAge)){
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Only a fresh playlist reaches AudioService here. currentPlaylist is set
                    // later in onHandleIntent, and only after the cancel checks pass.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ignored) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.example.audioplayer.Audioplayer_1582376879_b30726ff25.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                // When the key is missing the result stays UNKNOWN. valueOf throws
                // IllegalArgumentException if the stored name matches no PlaylistStatus constant.
                status = PlaylistStatus.valueOf(
                        preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN
                                .name()));
            }
        }
        return status;
    }
    public static String getPrefix() {
        return PREFIX;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
        // without touching any file.
        if (playlist == null || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so a write in progress is
        // not cancelled when the service stops.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * The field supplies the EXTRA_STATUS value for broadcasts. The preference copy lets the
     * static is...Expanding helpers see the status from outside the service.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }
    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void writeStatus(final String key,
                             final PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                "com.example.audioplayer.Audioplayer_1582376879_b30726ff25.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows it.
                editor.commit();
            }
        }
    }
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the current field value, so every caller sets the status it wants reported
        // before it calls this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * All three helpers read the saved preference, not the service field, so they can be called
     * when no service instance exists. They return the last status that was written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast path uses it.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Stop unfinished work unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting())) {
            // The state is changed directly; loadPlaylist and onHandleIntent check isCancelled
            // when the read returns.
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is saved before the filename is checked, so an invalid request briefly
                // shows LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms, which is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // These checks run after loadPlaylist returns. A cancel therefore reports
                    // CANCELLED_LOADING even if a playlist was read, and currentPlaylist stays
                    // unchanged.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static current playlist is replaced only after a load that
                            // succeeded and was not cancelled.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    } else {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    }
                } else {
                    // This path is reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist. With none set, it ends in the
                // ERROR_EXPANDING branch with no ids in the broadcast.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String id = playlist.id;
                    // A missing extra yields 0, which is not a valid resource id, so the matching
                    // getStringArray call would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test because "".equals(null) is false.
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    Playlist expandedPlaylist = null;
                    Resources resources;
                    // Checked before any work starts, so a cancel that arrived earlier skips
                    // reading the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null
                            || ((resources = getResources()) == null)) {
                    } else {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while addTracks or build is running.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if (expander != null) {
                            final String[] paths = resources
                                    .getStringArray(filesResId);
                            final String[] titles = resources
                                    .getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            // The id and title come through the constructor. The remaining
                            // metadata is copied here so the expanded playlist keeps the source
                            // playlist's details.
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.addTracks(paths, titles,
                                    descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // A cancel that lands during the build wins, even when a playlist was built.
                    // In that case currentPlaylist stays unchanged.
                    if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE or
                            // EXPAND works on the expanded version.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        if (save) {
                            // The save runs after the expanded broadcast, so receivers get
                            // EXPANDED first and then SAVED or an error. The status ends as SAVED
                            // or ERROR_SAVING, not EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after its own checks. This earlier write covers
                // the period before those checks run.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags, final int startId) {
        // Cancel requests are handled here so they are not queued behind running work
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // When IntentService is destroyed it stops its worker looper, so queued intents that
            // have not started are dropped.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
