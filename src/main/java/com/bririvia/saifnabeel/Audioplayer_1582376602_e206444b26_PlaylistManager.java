/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and the latest PlaylistStatus is recorded in private
 * SharedPreferences so the static helpers can query it from any ContextWrapper. A load reads a
 * PlaylistFile and, if recent enough, makes it the static current playlist. An expand builds a new
 * playlist from that current one plus four string-array resources and may save it, and a save
 * writes the current playlist to a file. Cancel intents are caught in onStartCommand on the main
 * thread and flag the active PlaylistFile and expander.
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

public class Audioplayer_1582376602_e206444b26_PlaylistManager
    extends IntentService {

    /**
     * Static, so it is shared by every instance of the service and read by other classes through
     * getCurrentPlaylist. Here it is replaced only after a successful load or expand, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the worker thread and read in onStartCommand and
     * onDestroy on the main thread. status mirrors the value persisted by setStatus and is what
     * the error and not-loaded broadcasts report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * PlaylistFile of the latest load or save, kept so a cancel can mark it CANCELLED while its
     * read or write is under way.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Expander of the latest expand, kept so the main thread can cancel it while the worker is
     * building.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent; checked before expansion starts and after a load returns.
     */
    private volatile boolean cancelled;

    public Audioplayer_1582376602_e206444b26_PlaylistManager() {
        super("Audioplayer_1582376602_e206444b26_PlaylistManager");
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than a field, so callers without a service instance see
     * the last status set by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every reply from onHandleIntent and the broadcast helpers is sent
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is in progress its write is left to finish; otherwise a read or write still
        // under way is flagged CANCELLED.
        if(this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null) {
                if (this.playlistFile.isReading() || this.playlistFile.isWriting()) {
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            // A done expander is also cancelled, so a worker still checking isCancelled discards
            // its result.
            if (this.expander.isRunning() || this.expander.isDone()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the job currently running on the worker instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued after stopSelf; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // passes 0, which lifts the age limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                               DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename reports ERROR_LOADING without attempting a read.
                if (filename != null && ! "".equals(filename)) {

                    // loadPlaylist sets the status itself and, for a fresh file, has already
                    // notified AudioService before the cancel check below discards the result.
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Check again after loadPlaylist returns
                    if((this.cancelled) ||
                            ((this.playlistFile != null) && this.playlistFile.isCancelled()) ||
                            ((this.expander != null) && (this.expander.isCancelled()))) {
                        // A cancel overrides a successful read: currentPlaylist is left unchanged
                        // and only an error is broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        if (playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            reply.putExtra(EXTRA_FILENAME, filename);
                            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(reply);
                        }
                    } else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent reply = new Intent();
                        reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra(EXTRA_STATUS, this.status.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(reply);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a later setCurrentPlaylist does not change the
                // source mid-expansion.
                final Playlist toExpand = currentPlaylist;
                Playlist expanded = null;

                if (toExpand != null) {
                    // Id of the playlist being expanded, reported with errors
                    final String progressId = toExpand.id;

                    // Missing extras give 0; each id must name a string-array resource for
                    // getStringArray below to succeed.
                    int files_array_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titles_array_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptions_array_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            track_types_array_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only with the save extra set and a filename other than "": an empty
                    // filename gives false, an absent extra gives false, and filename "list" with
                    // the extra true gives true. A null filename with the extra true also gives
                    // true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveOnSuccess =  !(("".equals(filename)) ||
                                             (!intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) );

                    // Check cancellation just before we start expansion
                    if (this.cancelled) {
                        // Returns before an expander exists, so the checks after the build are
                        // skipped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {

                        Resources resources = this.getResources();

                        if (resources != null) {

                            // The expander takes id and title from the source, and the metadata
                            // copied below makes the expanded playlist carry the same artwork,
                            // description, author and category.
                            this.expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);

                            if (this.expander != null) {

                                // The four arrays are passed to addTracks in this order: files,
                                // titles, descriptions, track types.
                                String[] files = resources.getStringArray(files_array_id),
                                        titles = resources.getStringArray(titles_array_id),
                                        descriptions = resources.getStringArray(descriptions_array_id),
                                        track_types = resources.getStringArray(track_types_array_id);

                                this.expander.artwork = toExpand.artwork;
                                this.expander.description = toExpand.description;
                                this.expander.author = toExpand.author;
                                this.expander.category = toExpand.category;
                                expanded = this.expander.addTracks(files, titles, descriptions, track_types)
                                        .build();
                            }
                        }
                    }

                    // Checked after build, so a cancel during expansion discards the result even
                    // when one was produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, progressId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before currentPlaylist is replaced and before
                            // the broadcast goes out.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                Intent reply = new Intent();
                                reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                reply.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                this.broadcastManager.sendBroadcast(reply);
                            }

                            // The save runs in the same worker job, so the status moves EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING, and any saved broadcast follows
                            // the expanded one.
                            if (saveOnSuccess) {
                                this.savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, progressId);
                        }
                    }
                } else {
                    // With no current playlist there is no filename or id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Setting SAVING here, before savePlaylist does it again, keeps onDestroy from
                // cancelling the write.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistFile and ends with status SAVED and a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING and an error broadcast. A null playlist or a null
     * or empty filename fails without writing.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only IOException is turned into ERROR_SAVING; other exceptions from write
                    // propagate out of onHandleIntent.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns the playlist only when the read neither failed nor was cancelled and its age passes
     * maxAge. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or still
     * LOADING after a cancelled read.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {

                // Taken before the read, so time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                this.playlistFile.read(this, filename);

                // If the file is busy or finished after opening, nothing is loaded; a failed read
                // sets ERROR_LOADING.
                if ((! this.playlistFile.isCancelled()) &&
                  (! this.playlistFile.isFailed())) {

                    // With maxAge 86,400,000 and a timestamp 3,600,000 ms before now, millisAgo is
                    // 3,600,000 and the file is FRESH. At 90,000,000 ms it is STALE, and a
                    // timestamp after now gives a negative millisAgo, which is STALE unless maxAge
                    // is 0 or less.
                    long millisAgo = now - this.playlistFile.timestamp;
                    if((maxAge <= 0) || (millisAgo >= 0 && millisAgo <= maxAge)) {
                        playlist = this.playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The current status name is always sent, so receivers can tell which stage failed. Filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {

        Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        this.broadcastManager.sendBroadcast(reply);
    }

    private void broadcastSaved(String filename) {

        Intent reply = new Intent();
        reply.setAction(BROADCAST_PLAYLIST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(reply);
    }

    /**
     * Every status change goes through here, keeping the field and the persisted copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences shared = this.getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if(editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus made after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored. A stored name is parsed with valueOf, which
     * throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences shared = context.getSharedPreferences(KEY_PREFIX, MODE_PRIVATE);

        if (shared != null) {
            if (shared.contains("STATUS")) {
                String name = shared.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(name);
            }
        }

        return ret;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Adds the same dot separator that joins KEY_PREFIX to the action and broadcast names below.
     */
    public static String keyPrefix() {
        return KEY_PREFIX + ".";
    }

    private static final String KEY_PREFIX =
        "com.example.audioplayer.Audioplayer_1582376602_e206444b26.PlaylistManager";

    private static final String EXTRA_FILENAME              = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS                = "com.example.audioplayer.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID           = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID          = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Built from KEY_PREFIX. ACTION_CANCEL takes effect in onStartCommand rather than in
     * onHandleIntent.
     */
    private static final String ACTION_LOAD        = KEY_PREFIX + ".action.LOAD",
                                          ACTION_SAVE        = KEY_PREFIX + ".action.SAVE",
                                          ACTION_EXPAND      = KEY_PREFIX + ".action.EXPAND",
                                          ACTION_CANCEL      = KEY_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED     = KEY_PREFIX + ".broadcast.PLAYLIST_LOADED",
    BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
    BROADCAST_PLAYLIST_EXPANDED   = KEY_PREFIX + ".broadcast.PLAYLIST_EXPANDED",
    BROADCAST_PLAYLIST_SAVED      = KEY_PREFIX + ".broadcast.PLAYLIST_SAVED",
    BROADCAST_ERROR               = KEY_PREFIX + ".broadcast.ERROR";

    /**
     * Builds an explicit intent for this service. A max age of 0 makes loadPlaylist accept a file
     * of any age.
     */
    static
    Intent createLoadIntent(Context context, String filename) {
        Intent load =
            new Intent(ACTION_LOAD,
                       null,
                       context,
                       Audioplayer_1582376602_e206444b26_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }
}
