/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is ACTION_PREFIX plus a broadcast
 * suffix. A load reads a file through Playlist.PlaylistFile and rejects it as stale when its
 * timestamp falls outside the max age. On success it stores the playlist in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources, and can then save it. The load, expand and save steps record a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so static helpers such as
 * isLoadingOrExpanding can answer from any Context. A cancel request is handled in onStartCommand
 * on the main thread: it sets flags that the load and expand branches check after their long
 * steps, and expand and save take currentPlaylist as input, so a load or setCurrentPlaylist must
 * come first.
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

public class Audioplayer_1582376666_26175a1569_PlaylistManager extends IntentService {
    /**
     * Receivers build result action names by appending a broadcast suffix to this prefix, for
     * example ACTION_PREFIX + "broadcast.ERROR"; the request actions below are this same prefix
     * followed by action.NAME.
     */
    private static final String ACTION_PREFIX = "com.example.audioplayer.Audioplayer_1582376666_26175a1569.PlaylistManager.";
    private static final String ACTION_LOAD = "com.example.audioplayer.Audioplayer_1582376666_26175a1569.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.audioplayer.Audioplayer_1582376666_26175a1569.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.audioplayer.Audioplayer_1582376666_26175a1569.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.audioplayer.Audioplayer_1582376666_26175a1569.PlaylistManager.action.CANCEL";

    /**
     * Suffixes only; each is concatenated with ACTION_PREFIX before sending, which is why
     * getActionPrefix is exposed.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "broadcast.ERROR";

    /**
     * EXTRA_FILENAME is used both in requests and in result broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus constant name and EXTRA_PLAYLIST_ID a playlist id, both only in broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file holds just one entry, the last status under PREFS_STATUS, stored as the
     * enum constant's name.
     */
    private static final String PREFS_FILE = "com.example.audioplayer.Audioplayer_1582376666_26175a1569.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * 86400000 ms is 24 hours; it applies only when a load intent has no EXTRA_MAX_AGE_MILLISECS,
     * and createLoadIntent always sets that extra to 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Playlist shared between requests
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand touches these on the main thread to cancel work that
     * onHandleIntent is running on the worker thread; loader and expander hold only the most
     * recent file operation and expansion.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN for each new instance, while the persisted copy read by readStatus keeps
     * whatever the last instance wrote until the next setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never reset, so after it is set every later load or expand
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; all results go through it, so they are delivered only within the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1582376666_26175a1569_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1582376666_26175a1569_PlaylistManager");
    }


    /**
     * Creates an Intent that requests loading a specified playlist.
     *
     *
     * @param context
     *            the context to access resources
     * @param playlistFilename
     *            the playlist filename
     * @return the Intent
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582376666_26175a1569_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);

        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a saved playlist.
     *
     *
     * @param playlistFilename
     *            the filename without a path
     *
     * @param maxAgeMillisecs
     *            the maximum age to consider a file to have not expired
     *
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        // A fresh loader replaces any previous one before the read starts, so a cancel from
        // onStartCommand or onDestroy reaches this read.
        this.loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus status;
            try {
                // The time is taken before read() runs, so a slow read does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                this.loader.read(this, playlistFilename);
                // If the file was cancelled mid-load, null is returned without setting a status;
                // onHandleIntent then reports the cancellation. A failed read sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Worked example: with maxAge 86400000 and a timestamp 90000000 ms before now,
                    // the age 90000000 exceeds the limit, so the result is STALE and null. A
                    // timestamp in the future gives a negative age and is also stale. With maxAge
                    // 0, neither test applies.
                    long age = now - this.loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The playlist is built only after passing the freshness test, and
                    // AudioService is told before onHandleIntent assigns currentPlaylist and
                    // broadcasts.
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
    
            // Reached only from the two catch blocks, because the try block always returns.
            this.setStatus(status);
    
        }
        return playlist;
    }

    /**
     * Retrieve the last saved status.
     *
     * @param context
     *            The context
     *
     * @return The last saved status or PlaylistStatus.UNKNOWN if none was saved
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The value comes from preferences rather than from a running instance, so it reflects the
        // last status any instance wrote; if the service is gone mid-load, LOADING stays
        // persisted.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // PlaylistStatus constant name, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Set the shared current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other components supply the input for expand and save without going through a load.
        currentPlaylist = playlist;
    }

    /**
     * Set the status. Saves it in the PlaylistManager's SharedPreferences
     *
     * @param status
     *            The status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the not-loaded broadcast read
        // this.status, so setStatus must always come before those broadcasts.
        this.status = status;
        this.saveStatus(PREFS_STATUS, status);
    }

    /**
     * Save a status into the PlaylistManager's SharedPreferences file for
     * later retrieval.
     *
     * @param prefKey
     *            The key for the preference
     *
     * @param resource
     *            The status to save
     */
    private void saveStatus(String prefKey, PlaylistStatus resource) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, resource.name());
                // commit() writes synchronously, so a readStatus call made right after this
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, so they work from any
     * ContextWrapper even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is taken from the field, for example CANCELLED_LOADING after a cancelled
        // load; filename and id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the manager exists for every
        // broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a save that is in progress
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty filename goes
                // LOADING then ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0 here, so they are never rejected as stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // If the load was cancelled, or the loader or expander was cancelled
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        // Cancellation is tested before the null result, so a cancelled read goes
                        // out as an error broadcast with CANCELLED_LOADING instead of as
                        // not-loaded. The expander test also sees an expander left by an earlier
                        // expand in this instance.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    if (playlist == null) { // Not loaded, or stale, or some
                                            // error
                        // Broadcast that it wasn't loaded
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PREFIX + PLAYLIST_NOT_LOADED_BROADCAST);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure to receivers, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        loadIntent.putExtra(EXTRA_STATUS, this.status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(loadIntent);
                        return;
                    }

                    // Broadcast that it was loaded
                    if (playlist != null) {

                        Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PREFIX + PLAYLIST_LOADED_BROADCAST);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the loaded broadcast is sent, so a
                        // receiver can call getCurrentPlaylist as soon as the broadcast arrives.
                        Audioplayer_1582376666_26175a1569_PlaylistManager.currentPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(loadIntent);
                    }
                } else {
                    // Reached for a null or empty filename; with a null filename, broadcastError
                    // leaves out the filename extra.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and isLoadingOrExpanding report
                // true while the resources are read and tracks are added.
                this.setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String playlistId = original.id;
                    // Each absent id defaults to 0; getStringArray throws
                    // Resources.NotFoundException for an id with no string array.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpansion = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // If have not yet attempted the expansion, but it has been
                    // stopped
                    if (this.cancelled) {
                        // Cancelled before any work starts: the error broadcast carries only the
                        // source playlist id.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, original.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before the long addTracks call, so a cancel from
                            // onStartCommand can reach it; id and title go through the
                            // constructor, and the other metadata is copied just below.
                            this.expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                expander.author = original.author;
                                expander.description = original.description;
                                expander.artwork = original.artwork;
                                expander.category = original.category;
                                // The four arrays are passed in matching order; the built playlist
                                // replaces currentPlaylist only after the cancel check below.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expansion, so a cancel during addTracks() wins over the built
                    // result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // Order on success: EXPANDED is persisted, AudioService is notified,
                        // currentPlaylist is replaced and broadcast, and then the optional save
                        // runs, which leaves SAVED or ERROR_SAVING as the final persisted status.
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service of the expansion
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast that it was expanded
                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(ACTION_PREFIX + PLAYLIST_EXPANDED_BROADCAST);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1582376666_26175a1569_PlaylistManager.currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadIntent);
                        }
                        if (saveAfterExpansion) {
                            // Runs on the same worker thread within this request, so the write
                            // finishes before the next queued intent is handled.
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build() returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a missing playlist or filename
                // turns it into ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1582376666_26175a1569_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

                // Keep this empty, it is handled in onStartCommand
            }

        }
    }

    /**
     * Save a playlist to a named file.
     *
     * Also sets the status.
     *
     * @param playlist
     *            the playlist
     * @param filename
     *            the plain filename, without a path
     *
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is rejected here as well as a null one; the error broadcast includes
        // the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {

            // Broadcast that it wasn't saved
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        // Replaces the loader with a write-mode file for this playlist; while status is SAVING,
        // onDestroy does not cancel it.
        this.loader = new Playlist.PlaylistFile(playlist);
        if (this.loader == null) {
            return;
        }

        try {
            // Any IOException from write leads to ERROR_SAVING; otherwise the saved broadcast
            // carries the filename.
            this.loader.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();

            // Broadcast that it wasn't saved
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVED);
        // Broadcast that it was saved
        this.broadcastPlaylistSaved(filename);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel must be done outside of onHandleIntent, which is executed in a
        // queue in
        // its own thread, whereas this is on the UI thread so can execute
        // straight away
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set on the main thread and seen by the worker through the volatile field;
                // stopSelf then leads to onDestroy, which also cancels a running or pending
                // expander.
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is queued and later reaches the empty
        // ACTION_CANCEL branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
