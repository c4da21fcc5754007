/*
 * Loads, expands and saves playlists on the IntentService worker thread, choosing the work by the
 * intent's action. Each step records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences, so the static helpers such as getStatus and isLoading can read progress from
 * other components. Results go out as local broadcasts, and the loaded and expanded broadcasts
 * also set the static currentPlaylist, which later expand and save requests read. Cancel requests
 * are handled in onStartCommand on the main thread while onHandleIntent runs on the worker, so
 * they share the volatile cancelled flag and mark the in-flight file or expander as cancelled.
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

public class Audioplayer_1582376913_52d462c1ae_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.example.audioplayer.Audioplayer_1582376913_52d462c1ae.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.example.audioplayer.Audioplayer_1582376913_52d462c1ae.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.audioplayer.Audioplayer_1582376913_52d462c1ae.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.audioplayer.Audioplayer_1582376913_52d462c1ae.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.audioplayer.Audioplayer_1582376913_52d462c1ae.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.audioplayer.Audioplayer_1582376913_52d462c1ae.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioplayer.Audioplayer_1582376913_52d462c1ae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audioplayer.Audioplayer_1582376913_52d462c1ae.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.audioplayer.Audioplayer_1582376913_52d462c1ae.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.example.audioplayer.Audioplayer_1582376913_52d462c1ae.PlaylistManager.broadcast.ERROR";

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
	 * Replaced on every load and save, and read after loadPlaylist returns to tell whether the
	 * read was cancelled; volatile because onStartCommand and onDestroy change its state from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * In-memory copy of the persisted status; sendErrorBroadcast and sendNotLoadedBroadcast report
	 * this value.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent, so
	 * volatile makes the write visible there.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives this service instance; it is set by the loaded and expanded
	 * broadcasts and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist; // the currently loaded or expanded playlist

	public Audioplayer_1582376913_52d462c1ae_PlaylistManager() {
		super("Audioplayer_1582376913_52d462c1ae_PlaylistManager");

		// Only the field starts as UNKNOWN; nothing is persisted until the first setStatus call.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the playlist only when the file was read completely and is fresh enough; otherwise
	 * it returns null with status STALE, NOT_FOUND or ERROR_LOADING. The time is taken before the
	 * read, so the read's duration is not counted in the age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
		Playlist res = null;

		this.playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				long currentTime = System.currentTimeMillis();
				playlistFile.read(this, fileName);

				// If opening was cancelled, no status is set here: it stays LOADING and null is
				// returned. If it failed, the status is ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = (currentTime - playlistFile.timestamp); // the playlist's age

					// A maxAge of 0 or less turns the check off, as createLoadIntent does. Example
					// with a one-day max of 86,400,000 ms: a timestamp 90,000,000 ms old gives age
					// greater than max, so the status is STALE. A timestamp in the future gives a
					// negative age and counts as stale too.
					if (maxAgeInMillis > 0L && (age < 0 || age > maxAgeInMillis)) { // the saved playlist is stale
						setStatus(PlaylistStatus.STALE);
						return res;
					}

					res = playlistFile.getPlaylist(this); // the loaded playlist is fresh
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller sends the loaded broadcast.
					AudioService.onPlaylistLoaded(res);
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return res;
	}

	/**
	 * Stores a max age of 0L, so loads started this way skip the staleness check; the one-day
	 * default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) { // create load by name intent
		Intent res = new Intent(ACTION_LOAD, null, context, Audioplayer_1582376913_52d462c1ae_PlaylistManager.class);
		res.putExtra(EXTRA_FILENAME, fileName);
		res.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return res;
	}

	/**
	 * A null playlist or a null or empty name sets ERROR_SAVING and sends an error broadcast
	 * without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String fileName) { // save playlist if new, else overwrite existing playlist by name from internal storage
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);

		if (playlistFile != null) {
			try {
				playlistFile.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(fileName, null);
			}
		}
	}

	/**
	 * Readable from any component because it goes through the shared preferences, not the service
	 * instance. valueOf throws IllegalArgumentException if the stored string is not a constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sp != null && sp.contains(KEY_STATUS))
			res = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return res;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// persistStatus uses commit, so the new status is stored before the next step, such as a
		// broadcast whose receivers may call getStatus.
		persistStatus(KEY_STATUS, newStatus);// store/persist the current status
	}

	/**
	 * The ACTION_ and BROADCAST_ constants all begin with this prefix; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "com.example.audioplayer.Audioplayer_1582376913_52d462c1ae.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) { // load intent
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The default 24*3600*1000 is 86,400,000 ms (one day) and fits in an int.
			long millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);

			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(fileName, null);
				return;
			}

			Playlist playlist = loadPlaylist(fileName, millis);

			// Either the flag set by onStartCommand or the file's own cancelled state counts. In
			// that case any playlist that was read is dropped and not made current.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(fileName, null);
			} else {
				if (playlist != null) {
					sendLoadedBroadcast(fileName, playlist);
				} else {
					sendNotLoadedBroadcast(fileName);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) { // expand intent
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion builds on the playlist left by an earlier load or expand; when none
			// exists, control falls through to the ERROR_EXPANDING branch at the end.
			Playlist playlist = currentPlaylist;
			boolean store = false;

			if (playlist != null) {
				String originId = playlist.id;
				// A missing extra gives 0, and getStringArray throws Resources.NotFoundException
				// for an id that is not a string array, so the caller must supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// A null name also passes this test; savePlaylist later rejects it with
				// ERROR_SAVING.
				if (!"".equals(fileName))
					store = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();

					if (resources != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel it from the
						// main thread. Only id and title go to the constructor; the other metadata
						// is copied below.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// A local reference, so every builder call acts on one expander even
							// though the volatile field is shared with the main thread.
							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.description = playlist.description;
							currentExpander.author = playlist.author;
							currentExpander.artwork = playlist.artwork;
							currentExpander.category = playlist.category;

							playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}

				// originId is used here because playlist may already have been set to null.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, originId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the built playlist. The broadcast below carries it too
					// and also makes it current.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						sendExpandedBroadcast(playlist);
					}

					// savePlaylist replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING,
					// so the last persisted status reports the save.
					if (store) {
						savePlaylist(playlist, fileName);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, originId);
				}

				return;
			}

			// Reached only when there was no current playlist to expand.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendErrorBroadcast(null, null);
		} else if (ACTION_SAVE.equals(action)) { // save intent
			// savePlaylist may still change this to ERROR_SAVING when there is no current playlist
			// or the name is empty.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int fl, int startId) {
		if (intent == null)
			return super.onStartCommand(intent, fl, startId);

		String action = intent.getAction();

		if (ACTION_CANCEL.equals(action)) { // cancel load/expand
			cancelled = true;

			// Marks the file as cancelled so the isCancelled checks after the read see it.
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, fl, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running read or write is marked cancelled unless the status is SAVING, so a save in
		// progress is left to finish.
		if (status != PlaylistStatus.SAVING) // cancel playlist load
			if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending())) // cancel playlist expansion
			expander.cancel();

		super.onDestroy();
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// Expansion counts as loading here, and isSaving counts it as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Stores the enum's name, which getStatus turns back into a constant with valueOf.
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void sendSavedBroadcast(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast(String fileName, String originId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from the status; a file name marks a load or save failure and
		// a playlist id marks an expand failure, each added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

		if (originId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, originId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendExpandedBroadcast(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist get the new playlist; only
		// its id travels in the intent.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendLoadedBroadcast(String fileName, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Made current before the broadcast, so receivers reading getCurrentPlaylist get the
		// loaded playlist.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendNotLoadedBroadcast(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
