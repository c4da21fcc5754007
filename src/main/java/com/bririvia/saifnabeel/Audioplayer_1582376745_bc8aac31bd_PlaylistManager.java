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

/**
 * This is an {@link IntentService} which loads, expands and saves playlists.
 * 
 * Broadcast Intents in response to each action that it performs so that
 * listeners in the foreground can receive notifications of the action without
 * blocking while the task is running. Activities that want to receive these
 * notifications should register local receivers which handle the (
 * <em>prefix</em> + "broadcast.***") action and the
 * "android.intent.category.DEFAULT" category, where <em>prefix</em> is
 * available from the
 * {@link Audioplayer_1582376745_bc8aac31bd_PlaylistManager#getActionPrefix()} method.
 * 
 */
public class Audioplayer_1582376745_bc8aac31bd_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name derives from this prefix, and getActionPrefix exposes it so
	 * receivers can build matching "broadcast.***" filters; extras use their own prefix.
	 */
	private static final String ACTION_PREFIX = "com.example.audioapp.Audioplayer_1582376745_bc8aac31bd.PlaylistManager.";
	
	/* Playlist Manager Actions */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/* Playlist Manager Broadcasts */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/* Parameters */
	private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/* Shared Preferences */
	private static final String PREFS_NAME = "com.example.audioapp.Audioplayer_1582376745_bc8aac31bd.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/* Defaults */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // one day
	
	/* Playlist shared between the actions */
	private static Playlist currentPlaylist = null;
	
	/* Status of the Service */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* PlaylistFile loader, as a member to respond to cancellation */
	private volatile Playlist.PlaylistFile loader;

	/* PlaylistFile expander, as a member to respond to cancellation */
	private volatile Playlist.PlaylistExpander expander;
	
	/* Broadcaster of notifications */
	private LocalBroadcastManager broadcastManager;
	
	/* Cancelled */
	private volatile boolean cancelled;
	
	/**
	 * Creates the PlaylistManager
	 */
	public Audioplayer_1582376745_bc8aac31bd_PlaylistManager() {
		// Names the worker thread; onHandleIntent runs there, one intent at a time.
		super("Audioplayer_1582376745_bc8aac31bd_PlaylistManager");
	}
	
	/* Initialization */
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts stay inside this app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* Task Management */
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// work still running in onHandleIntent.
		if (intent != null) {
			// If the command is to cancel the service
			 if (ACTION_CANCEL.equals(intent.getAction())) {
				// Nothing shown clears this flag, so it holds for the rest of this instance's
				// life.
				cancelled = true;
				
				if (loader!= null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping leads to onDestroy, which also cancels a running loader or expander.
				stopSelf();
			 }
		}
		
		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Handles the Intent.
	 * @param intent the Intent to Handle
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is persisted before the work starts, so readStatus elsewhere sees LOADING
				// while it runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra falls back to one day (24*60*60*1000 = 86,400,000 ms);
				// createLoadIntent sends 0, which turns the age check off.
				final long maxAgeInMillisecs = intent.getLongExtra(
										EXTRA_MAX_AGE_MILLISECS, Audioplayer_1582376745_bc8aac31bd_PlaylistManager.DEFAULT_MAX_AGE);
				// Error: No filename available.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load
				final Playlist newPlaylist = loadPlaylist(filename,
						maxAgeInMillisecs);
				// If cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Error: Unable to load playlist
				if (newPlaylist == null) {
					// Status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				// Broadcast the playlist in a notification.
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before broadcasting so receivers that call getCurrentPlaylist with this ID
				// get the new list.
				Audioplayer_1582376745_bc8aac31bd_PlaylistManager.setCurrentPlaylist(newPlaylist);
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already loaded into the static field; without one the
				// error carries neither filename nor ID.
				final Playlist baseList = Audioplayer_1582376745_bc8aac31bd_PlaylistManager.getCurrentPlaylist();
				Playlist expandedList = null;
				if (baseList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String baseListId = baseList.id;
				// All four array resource IDs must be supplied; 0 is not a valid resource ID.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null one keeps the flag, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false :
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Expand
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseList.id);
					return;
				} else {
					if (baseList == null) {
						expandedList = null;
					} else {
						final Resources res = getResources();
						if (res == null) {
							expandedList = null;
						} else {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread.
							expander = new Playlist.PlaylistExpander(baseList.id, baseList.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander is built from ID and title only, so the remaining
								// metadata is copied from the base list.
								expander.description = baseList.description;
								expander.artwork = baseList.artwork;
								expander.author = baseList.author;
								expander.category = baseList.category;
								expandedList = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expandedList = null;
							}
						}
					}
				}
				// If cancelled while expanding.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseListId);
					return;
				}
				// Error: Unable to expand playlist
				if (expandedList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, baseListId);
					return;
				}
				// Success
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedList);
				
				// Broadcast the playlist in a notification.
				if (expandedList != null) {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the current playlist, so a later SAVE writes the expanded version.
					Audioplayer_1582376745_bc8aac31bd_PlaylistManager.setCurrentPlaylist(expandedList);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}

				// Save if required.
				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast, so receivers see that before SAVED or
					// ERROR.
					savePlaylist(expandedList, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If there's no current playlist, nothing saved.
				final Playlist playlist = Audioplayer_1582376745_bc8aac31bd_PlaylistManager.getCurrentPlaylist();
				// If there is a playlist, save to the destination file.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or filename ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads a new Playlist.
	 * 
	 * @param filePath
	 *            the file, if any
	 * @param maxAgeInMillisecs
	 *            the maximum age of the saved playlist, in milliseconds
	 * @return the new playlist
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeInMillisecs) {
		Playlist list = null;
		// Stored in a field so a cancel can mark its state from another thread.
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return list;
		}
		try {
			// Taken before loading, so time spent reading the file does not count toward the age.
			final long now = System.currentTimeMillis();
			// Load playlist from a file
			loader.read(this, filePath);
			// If the operation was cancelled or failed
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return list;
			}

			// If more than the maximum allowed age in milliseconds has passed.
			final long diff = now - loader.timestamp;
			// A max age of 0 or less disables the check. A timestamp in the future (negative diff)
			// counts as stale. Example: max 86,400,000 ms, saved 25 h ago gives diff 90,000,000 >
			// max, so STALE.
			if (maxAgeInMillisecs > 0 && (diff < 0 || diff > maxAgeInMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return list;
			}
			// If the playlist is current
			list = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(list);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught ahead of IOException, its superclass, so a missing
			// file reports NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return list;
	}

	/**
	 * Saves a playlist.
	 * 
	 * @param playlist
	 *            The playlist to save
	 * @param filename
	 *            The file to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// If there's no current playlist, nothing saved.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// If there is a playlist, save to the destination file.
			setStatus(PlaylistStatus.SAVING);
			// Also stored as loader so onStartCommand can cancel it; onDestroy skips that while
			// status is SAVING.
			Playlist.PlaylistFile saver = loader = new Playlist.PlaylistFile(playlist);
			if (saver == null) {
				return;
			}
			try {
				saver.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isReading() || loader.isWriting())
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	/**
	 * Broadcasts the playlist saved notification.
	 * @param filename the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		final Intent loadedIntent = new Intent();
		loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}
	
	/**
	 * Broadcasts an error notification.
	 * @param filename the file concerned, if any
	 * @param playlistId the playlist concerned, if any
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BROADCAST_ERROR);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(notLoadedIntent);
	}
 
	/**
	 * Sets the Status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcast status extras; the persisted copy is what the static status
		// queries read.
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}
	
	/**
	 * Read the Status
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Restore preferences
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// The stored name must match a PlaylistStatus constant, or valueOf throws.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
			
		return status;
	}
	
	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		// Static, so every instance of the service and every caller in the process share one
		// playlist.
		Audioplayer_1582376745_bc8aac31bd_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Puts the given status into the given prefs value.
	 */
	private void putStatus(String prefsId, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(prefsId, status.name());
		// commit writes synchronously, so the status is stored before the next step.
		editor.commit();
	}
	
	/** 
	 * Gets the current Playlist.
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1582376745_bc8aac31bd_PlaylistManager.currentPlaylist;
	}

	/* Methods for Status Query */

	/**
	 * Checks to see if the PlaylistManager is expanding a playlist.
	 * @return true if the stored status is EXPANDING; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// Reads the persisted status, which is not cleared on destroy and so may outlast the work
		// it describes.
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks to see if the PlaylistManager is loading or expanding a playlist.
	 * @return true if the PlaylistManager is performing a load or expand; false
	 *         otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks to see if the PlaylistManager is saving or expanding a playlist.
	 * @return true if the PlaylistManager is performing a save or expand; false
	 *         otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/** Action Methods **/
	
	/**
	 * Creates an Intent for the load action
	 * @param filePath the file path to load
	 */
	static Intent createLoadIntent(Context ctx, String filePath) {
		// Sends a max age of 0, so a saved playlist loads whatever its age.
		final Intent serviceIntent = new Intent(ACTION_LOAD, null, ctx,
				Audioplayer_1582376745_bc8aac31bd_PlaylistManager.class);
		// Filename of playlist to open
		serviceIntent.putExtra(EXTRA_FILENAME, filePath);
		// No maximum age
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}
	
	/**
	 * Gets the prefix for Playlist Manager actions and broadcasts.
	 * @return the prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
