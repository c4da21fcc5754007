/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. LOAD
 * reads a file through Playlist.PlaylistFile and checks its age. EXPAND builds a new playlist from
 * the current one plus string-array resources through Playlist.PlaylistExpander and can then save
 * it. SAVE writes the current playlist. Every state change goes through setStatus, which writes
 * both a field and SharedPreferences so the static helpers can read it from any component, and
 * CANCEL is acted on in onStartCommand on the main thread while the worker may still be busy.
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

public class Audioplayer_1582376779_385ffb585a_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix exposes so
	 * receivers can match them.
	 */
	private static final String ACTION_KEY_PREFIX
			= "com.example.audioplayer.Audioplayer_1582376779_385ffb585a.PlaylistManager.";
	public static final String ACTION_LOAD
			= ACTION_KEY_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND
			= ACTION_KEY_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE
			= ACTION_KEY_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL
			= ACTION_KEY_PREFIX + "action.CANCEL";
	public static final String BROADCAST_LOADED
			= ACTION_KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_EXPANDED
			= ACTION_KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED
			= ACTION_KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_NOT_LOADED
			= ACTION_KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR
			= ACTION_KEY_PREFIX + "broadcast.ERROR";
	/**
	 * Extras use a different prefix from actions, so an extra key never equals an action name.
	 */
	private static final String EXTRA_KEY_PREFIX
			= "com.example.audioplayer.PlaylistManager.extra.";
	public static final String KEY_FILENAME
			= EXTRA_KEY_PREFIX + "FILENAME";
	private static final String KEY_FILES_RES_ID
			= EXTRA_KEY_PREFIX + "FILES_RES_ID";
	private static final String KEY_TITLES_RES_ID
			= EXTRA_KEY_PREFIX + "TITLES_RES_ID";
	private static final String KEY_DESCRIPTIONS_RES_ID
			= EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String KEY_TRACK_TYPES_RES_ID
			= EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String KEY_PLAYLIST_ID
			= EXTRA_KEY_PREFIX + "PLAYLIST_ID";
	public static final String KEY_STATUS
			= EXTRA_KEY_PREFIX + "STATUS";
	/**
	 * 1440 minutes times 60 times 1000 gives 86,400,000 ms, one day, used when a LOAD intent
	 * carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1440L * 60L * 1000L;
	private static final String PREFS_NAME
			= "com.example.audioplayer.Audioplayer_1582376779_385ffb585a.PlaylistManager";
	private static final String PREFS_KEY_STATUS
			= "STATUS";
	private static final String EXTRA_KEY_MAX_AGE_MILLISECS
			= EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
	private static final String KEY_SAVE_AFTER_EXPANDING
			= EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
	// State data
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand on the main thread and read on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever PlaylistFile is reading or writing now, so onStartCommand and onDestroy can
	 * mark it CANCELLED from another thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist survives between service instances and is shared by EXPAND, SAVE and
	 * callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1582376779_385ffb585a_PlaylistManager() {
		super("Audioplayer_1582376779_385ffb585a_PlaylistManager");
	}

	/**
	 * Creates an Intent to load a local playlist file.
	 *
	 * @param filename the filename to load
	 */
	static Intent
			createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1582376779_385ffb585a_PlaylistManager.class);
		intent.putExtra(KEY_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist from
		// createLoadIntent is never reported STALE.
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@SuppressWarnings({"HardCodedStringLiteral", "IOResourceOpenedButNotSafelyClosed"})
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMillis
	) {
		Playlist playlist = null;
		PlaylistStatus loadStatus = null;
		this.loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before reading, so read time does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				// Nothing is reported when the loader was cancelled
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is the time since loader.timestamp. For example, with maxAgeMillis
					// 86,400,000 and a timestamp 90,000,000 ms old the playlist is STALE, and a
					// timestamp in the future gives a negative age, which is also STALE.
					final long playlistAge = now - loader.timestamp;
					if (maxAgeMillis > 0
							&& (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// Only a fresh, uncancelled, unfailed read reaches here, and AudioService is
					// told before onHandleIntent broadcasts.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed()) {
					loadStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// A missing file is told apart from other I/O errors, so NOT_FOUND reaches the
				// NOT_LOADED broadcast's status extra.
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only exceptions and a failed loader set the status here. If the loader was cancelled,
			// no status is set and the status stays LOADING.
			if (loadStatus != null) {
				setStatus(loadStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service. A stored string that is not a PlaylistStatus constant name makes valueOf throw.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences
				= context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					preferences.getString(PREFS_KEY_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_KEY_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on without running a LOAD.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1582376779_385ffb585a_PlaylistManager.currentPlaylist = playlist;
	}

	@SuppressWarnings("TypeMayBeWeakened")
	private void savePlaylist(
			final Playlist playlist,
			final String filename
	) {
		// An empty or missing filename or playlist is reported as a save error before any file is
		// touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keep this call ahead of any broadcastError, which reads the status field into KEY_STATUS.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}

	@SuppressWarnings("HardCodedStringLiteral")
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(KEY_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void putStatus(
			final String key,
			final PlaylistStatus status
	) {
		final SharedPreferences preferences
				= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	@SuppressWarnings("HardCodedStringLiteral")
	private void broadcastError(
			final String filename,
			final String playlistId
	) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries whatever status was set last, which is how receivers tell
		// cancel and failure apart.
		broadcastIntent.putExtra(KEY_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1582376779_385ffb585a_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "SimplifiableIfStatement", "RedundantIfStatement"})
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@SuppressWarnings({"SimplifiableIfStatement", "BooleanMethodIsAlwaysInverted"})
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left running on destroy, and only a read or a write begun during another
		// status is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("HardCodedStringLiteral")
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so a cancelled read that sets no further status leaves
			// LOADING behind.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(KEY_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(
					EXTRA_KEY_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist
					= loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the playlist result, so a cancel that arrives after a
			// successful read still ends as CANCELLED_LOADING.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					// Broadcast information
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is set before sending, so a receiver calling
					// getCurrentPlaylist already sees the new one.
					Audioplayer_1582376779_385ffb585a_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(KEY_FILENAME, filename);
					broadcastIntent.putExtra(KEY_PLAYLIST_ID,
							playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				// This is reached for STALE, NOT_FOUND and ERROR_LOADING. KEY_STATUS tells these
				// cases apart.
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// status here is the one loadPlaylist last set: STALE, NOT_FOUND or ERROR_LOADING.
				notLoadedIntent.putExtra(KEY_STATUS, status.name());
				notLoadedIntent.putExtra(KEY_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist from a prior LOAD or setCurrentPlaylist, and none gives
			// ERROR_EXPANDING.
			final Playlist sourcePlaylist = Audioplayer_1582376779_385ffb585a_PlaylistManager.currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The source id is kept for the error broadcasts, since currentPlaylist may change.
			final String masterPlaylistId = sourcePlaylist.id;
			// An absent resource id arrives as 0 and is passed on to getStringArray unchanged.
			final int filesResId = intent.getIntExtra(
					KEY_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					KEY_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					KEY_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					KEY_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(KEY_FILENAME);
			// Saving needs the flag set and a filename other than the empty string, and a null
			// filename passes here but is rejected inside savePlaylist.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(
					KEY_SAVE_AFTER_EXPANDING, false);
			// First check if we've been cancelled
			final Playlist playlist;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				playlist = expand(filesResId,
						titlesResId, descriptionsResId, trackTypesResId,
						sourcePlaylist);
			}
			// After expanding, check again if we've been cancelled
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, masterPlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, and currentPlaylist becomes the
				// same one just below.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					// Broadcast information
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audioplayer_1582376779_385ffb585a_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(KEY_PLAYLIST_ID,
							playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// Saving runs on the same worker thread after the EXPANDED broadcast, so SAVED or
				// ERROR_SAVING follows it.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, masterPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist stores SAVING again, or ERROR_SAVING if there is no current playlist or
			// filename.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(KEY_FILENAME);
			savePlaylist(Audioplayer_1582376779_385ffb585a_PlaylistManager.currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}

	@SuppressWarnings({"HardCodedStringLiteral"})
	private Playlist expand(
			final int filesResId,
			final int titlesResId,
			final int descriptionsResId,
			final int trackTypesResId,
			final Playlist sourcePlaylist
	) {
		// Builds the expanded playlist synchronously and returns null if resources or the source
		// are missing.
		final Resources resources = getResources();
		if (resources == null) {
			// Should never happen, but just in case...
			return null;
		}
		if (sourcePlaylist != null) {
			this.expander = new Playlist.PlaylistExpander(
					sourcePlaylist.id,
					sourcePlaylist.title);
			if (this.expander != null) {
				// The four arrays go to addTracks together, and each resource id must name a
				// string array.
				final String[] files = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titlesResId);
				final String[] descriptions = resources.getStringArray(
						descriptionsResId);
				final String[] trackTypes = resources.getStringArray(
						trackTypesResId);
				// Set playlist metadata, if any
				expander.description = sourcePlaylist.description;
				expander.category = sourcePlaylist.category;
				expander.author = sourcePlaylist.author;
				expander.artwork = sourcePlaylist.artwork;
				// Add tracks to playlist
				return expander.addTracks(files, titles,
						descriptions, trackTypes).build();
			}
		}
		return null;
	}

	@Override
	public int onStartCommand(
			final Intent intent,
			final int flags,
			final int startId
	) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// IntentService runs intents one at a time, so a CANCEL sent to onHandleIntent
				// would wait behind the running job, and it is acted on here instead, right away.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels again anything still reading or
				// pending.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
