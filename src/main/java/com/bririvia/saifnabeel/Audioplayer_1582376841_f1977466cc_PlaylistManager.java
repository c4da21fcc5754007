/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: queued intents reach
 * onHandleIntent one at a time on the worker thread, which records progress as a PlaylistStatus
 * and reports each outcome as a local broadcast. Load reads a file through a Playlist.PlaylistFile
 * and rejects it if it is older than a maximum age. Expand rebuilds the static current playlist
 * with tracks from string-array resources and can then save it, and save writes the current
 * playlist to a file. Every status is kept both in a field and in private SharedPreferences, so
 * the static is-checks can read it without a service instance. Cancel is handled in
 * onStartCommand, before queuing, by flagging the volatile loader and expander that the worker is
 * using.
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

public class Audioplayer_1582376841_f1977466cc_PlaylistManager
  extends IntentService
{
  private static final String PREFIX = "com.example.player.Audioplayer_1582376841_f1977466cc.PlaylistManager.";
  private static final String PREFS_NAME = "com.example.player.Audioplayer_1582376841_f1977466cc.PlaylistManager";
  static final String ACTION_EXPAND = "com.example.player.Audioplayer_1582376841_f1977466cc.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE = "com.example.player.Audioplayer_1582376841_f1977466cc.PlaylistManager.action.SAVE";
  static final String ACTION_LOAD = "com.example.player.Audioplayer_1582376841_f1977466cc.PlaylistManager.action.LOAD";
  static final String ACTION_CANCEL = "com.example.player.Audioplayer_1582376841_f1977466cc.PlaylistManager.action.CANCEL";
  static final String BROADCAST_PLAYLIST_SAVED = "com.example.player.Audioplayer_1582376841_f1977466cc.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.player.Audioplayer_1582376841_f1977466cc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_LOADED = "com.example.player.Audioplayer_1582376841_f1977466cc.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.player.Audioplayer_1582376841_f1977466cc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ERROR = "com.example.player.Audioplayer_1582376841_f1977466cc.PlaylistManager.broadcast.ERROR";
  static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
  /**
   * Holds the last value passed to setStatus. broadcastError and broadcastPlaylistNotLoaded read
   * it, so the status must be set before either is called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Written in onStartCommand on the main thread and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Refers to the reader of the latest load or the writer of the latest save, so a cancel or
   * onDestroy can reach it while it runs.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  private static final String STATUS_KEY = "STATUS";
  /**
   * Static, so it is shared by every instance of the service. It is the input to expand and save,
   * and the loaded and expanded broadcast helpers replace it.
   */
  private static Playlist currentPlaylist;

  public Audioplayer_1582376841_f1977466cc_PlaylistManager() {
    super("Audioplayer_1582376841_f1977466cc_PlaylistManager");
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus loadStatus = readStatus(context);
    return (loadStatus == PlaylistStatus.LOADING) || (loadStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus loadStatus = readStatus(context);
    return (loadStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus loadStatus = readStatus(context);
    return (loadStatus == PlaylistStatus.SAVING) || (loadStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when no status was stored. A stored name that is not a PlaylistStatus constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Stays UNKNOWN when the preferences hold no status key.
    PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains("STATUS")) {
        String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        loadStatus = PlaylistStatus.valueOf(name);
      }
    }
    return loadStatus;
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started with this
   * intent accepts a file of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582376841_f1977466cc_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained before any intent is handled. Every broadcast helper sends through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Don't stop the loader while saving.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) { 
        if (loader.isReading() || loader.isWriting()) {
          // Setting the state to CANCELLED is the only stop signal the reader or writer gets here,
          // and later isCancelled checks see it.
          loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
      }
    }
    // The expander is cancelled whatever the status is, as long as it is pending or running.
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // NOTE: This method runs on the Worker thread, not on the UI thread.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before the filename is checked, so isLoadingOrExpanding reports true for the whole
        // request.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms is 24 hours. This default applies only when the extra is absent, because
        // createLoadIntent always puts 0.
        final long maxAgeMillisecs = 
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty filename gives ERROR_LOADING, and the error broadcast carries the
        // filename as it was given.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Checked after loadPlaylist returns, because a cancelled read returns null and leaves
          // the status at LOADING. This branch turns that into CANCELLED_LOADING.
          if (this.cancelled ||
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              broadcastPlaylistLoaded(playlist, filename);
            } else {
              // Reached for stale, not found and IO errors, and the status extra tells them apart.
              broadcastPlaylistNotLoaded(filename);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works only on the static current playlist. Without one, the request ends at
        // once with ERROR_EXPANDING.
        final Playlist original = getCurrentPlaylist();
        if (original == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        Playlist playlist = null;
        String id = original.id;
        // Each resource id falls back to 0 when its extra is absent.
        final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        // A null filename makes the first test true. If the flag is set, savePlaylist then rejects
        // the null name and broadcasts ERROR_SAVING.
        final boolean saveAfterExpanding =
            !"".equals(filename) &&
              intent.getBooleanExtra(Audioplayer_1582376841_f1977466cc_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
        // This flag is the one set by onStartCommand when a cancel arrived before this intent was
        // handled.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
          return;
        } else {
          if (original != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before addTracks runs, so a concurrent cancel or onDestroy can
              // stop it. The description, author, artwork and category are copied across because
              // the constructor takes only the id and title.
              expander =
                  new Playlist.PlaylistExpander(original.id, original.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesId);
                final String[] titles = resources.getStringArray(titlesId);
                final String[] descriptions = resources.getStringArray(descriptionsId);
                final String[] trackTypes = resources.getStringArray(trackTypesId);
                expander.description = original.description;
                expander.author = original.author;
                expander.artwork = original.artwork;
                expander.category = original.category;
                playlist = expander.addTracks(
                              files, 
                              titles, 
                              descriptions, 
                              trackTypes)
                            .build();
              }
            }
          }
        }
        // Cancellation is tested first, so a cancel during the build wins even when a playlist was
        // produced.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService, the broadcast and currentPlaylist get the expanded playlist.
          AudioService.onPlaylistExpanded(playlist);
          broadcastPlaylistExpanded(playlist);
          // Saving happens after the expanded broadcast, so the status goes EXPANDED, then SAVING,
          // then SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // The current playlist is saved. A null playlist, or a null or empty filename, ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Nothing else to do if cancelling.
      }
    }
  }

  /*
   * Handles the cancel action as soon as it arrives, before it is queued
   * for onHandleIntent().
  */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // IntentService calls this on the main thread, even while the worker is busy with an earlier
    // intent, so cancel takes effect at once instead of waiting its turn.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // Stop the loader and expander.
        if (loader != null) {
          loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which repeats the cancellation of the expander
        // and of a reading or writing loader unless the status is SAVING.
        stopSelf();
      }
    }
    // Every intent, cancel included, is still handed to the superclass for queuing. onHandleIntent
    // ignores the cancel action.
    return super.onStartCommand(intent, flags, startId);
  }

  /*
   * Load a playlist from a file, unless it is older than maxAgeMillisecs.
   * @param filename The name of the file to load the playlist from.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    // Stored in the field before reading starts, so a cancel can mark this reader.
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      PlaylistStatus loadStatus;
      try {
        // The time is taken before the read, so the time spent reading does not count toward the
        // file's age.
        long curTimeMillisecs = System.currentTimeMillis();
        loader.read(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          // For example, with maxAge 86400000 and a timestamp 90000000 ms before now, the age
          // 90000000 is more than the maximum, so the status becomes STALE and null is returned. A
          // timestamp in the future gives a negative age, which is also treated as stale.
          long fileAgeMillisecs = curTimeMillisecs - loader.timestamp;
          if (maxAgeMillisecs > 0 &&
              (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
            // The playlist is stale.
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told here, while the loaded broadcast is sent by the caller after its
          // cancellation check.
          AudioService.onPlaylistLoaded(playlist);
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // If the loader was cancelled, this returns null and leaves the status at LOADING.
        return playlist;
      } catch (FileNotFoundException e) {
        // This catch comes before the IOException catch because FileNotFoundException is a
        // subclass, so a missing file is reported as NOT_FOUND, not ERROR_LOADING.
        loadStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        loadStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(loadStatus);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The writer replaces the loader field, and onDestroy leaves it running while the status is
      // SAVING.
      loader = new Playlist.PlaylistFile(playlist);
      if (loader == null) {
        return;
      }
      try {
        // On success the method returns early, which skips the error reporting below.
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty filename, or an IOException while writing.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /*
   * Copy status to within application persistent storage.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is updated first and then persisted, so broadcasts and readStatus callers see the
    // same value.
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so the status is already stored when the following
        // broadcast is sent.
        editor.commit();
      }
    }
  }

  /*
   * Send a playlist loaded broadcast and keep the playlist as the current one.
   */
  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Replaced before sending, so a receiver that calls getCurrentPlaylist gets the playlist
      // just loaded.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcastManager.sendBroadcast(intent);
    }
  }

  /*
   * Send a playlist expanded broadcast and keep the playlist as the current one.
   */
  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcastManager.sendBroadcast(intent);
    }
  }

  /*
   * Send a playlist saved broadcast.
   */
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /*
   * Send a playlist not loaded broadcast with the current status.
  */
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), which is how
    // receivers tell these outcomes apart.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /*
   * Send an error broadcast with the current status.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status field must already hold the failing status, which is why each caller sets it
    // first.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intent);
  }

}
