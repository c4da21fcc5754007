/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding helpers can read progress from any context. A load or expand
 * that is not cancelled replaces the static currentPlaylist, and a later save writes that playlist
 * out. Cancel requests are acted on in onStartCommand on the main thread, which marks the active
 * file and expander cancelled and sets a flag that the worker checks.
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

public class Audioplayer_1582376710_5a414fa63d_PlaylistManager extends IntentService
{

	private static final String ACTION_CANCEL = "com.example.audioplayer.Audioplayer_1582376710_5a414fa63d.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.example.audioplayer.Audioplayer_1582376710_5a414fa63d.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.audioplayer.Audioplayer_1582376710_5a414fa63d.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.audioplayer.Audioplayer_1582376710_5a414fa63d.PlaylistManager.action.SAVE";

	private static final String PLAYLIST_SAVED =
		"com.example.audioplayer.Audioplayer_1582376710_5a414fa63d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED =
		"com.example.audioplayer.Audioplayer_1582376710_5a414fa63d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED =
		"com.example.audioplayer.Audioplayer_1582376710_5a414fa63d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED =
		"com.example.audioplayer.Audioplayer_1582376710_5a414fa63d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR =
		"com.example.audioplayer.Audioplayer_1582376710_5a414fa63d.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; used only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String PREFERENCES_NAME =
		"com.example.audioplayer.Audioplayer_1582376710_5a414fa63d.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after a cancel, every later load or expand handled by this same
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1582376710_5a414fa63d_PlaylistManager()
	{
		super("Audioplayer_1582376710_5a414fa63d_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
								   Audioplayer_1582376710_5a414fa63d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero skips the staleness check, so a file of any age loads, and
		// DEFAULT_MAX_AGE_MILLISECS never applies to this intent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless read succeeds. Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. On the
	 * early return for a cancelled loader, the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Kept in the field so that onStartCommand and onDestroy can mark it cancelled while read
		// is still running.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				long currentTime = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed())
				{
					if (playlistFile.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long lastModified = playlistFile.timestamp;
				// a non-positive maximum age disables the staleness check
				if (maxAgeMillis > 0)
				{
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the age exceeds the limit and the result is STALE. A timestamp in the
					// future gives a negative age and is also STALE.
					long age = currentTime - lastModified;
					if ((age < 0) || (age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				// AudioService hears about the playlist here, before the cancel checks in
				// onHandleIntent; currentPlaylist is only set later, by the loaded broadcast.
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status;
		String statusString;
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				// The default is never used, because contains() was checked first.
				statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ("com.example.audioplayer.Audioplayer_1582376710_5a414fa63d.PlaylistManager.");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// No file is written; the error broadcast carries ERROR_SAVING and the filename, which may
		// be null.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set here as well because the expand path calls savePlaylist directly; while the status
		// is SAVING, onDestroy leaves the file alone.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile != null)
		{
			try
			{
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() writes synchronously, so a readStatus from another context sees the new value
		// at once; every caller runs on the worker thread.
		writeStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs =
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status is current when the broadcast is sent, so callers set the status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A write in progress is not cancelled on destroy, but a running or pending expander still
		// is.
		if (status != PlaylistStatus.SAVING)
		{
			boolean cancel = false;
			if (playlistFile != null)
			{
				if (playlistFile.isReading() || playlistFile.isWriting())
				{
					cancel = true;
				}
			}
			if (cancel)
			{
				// Cancelling sets the state field directly, as onStartCommand does.
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Intents that lack the extra get the one-day default; intents from createLoadIntent
			// carry 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
													DEFAULT_MAX_AGE_MILLISECS);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// The result is broadcast only if nothing was cancelled: not the instance flag, not
			// the file, and not an expander left over from an earlier expand in this instance.
			// Otherwise CANCELLED_LOADING overwrites the status that loadPlaylist set.
			if ((!cancelled) && ((playlistFile == null) || (!playlistFile.isCancelled())) &&
				((expander == null) || (!expander.isCancelled())))
			{
				if (playlist != null)
				{
					broadcastPlaylistLoadedMessage(playlist, filename);
				}
				else
				{
					// The broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcastPlaylistNotLoadedMessage(filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			expandCurrentPlaylist(intent);
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// nothing to do here; onStartCommand already handled the cancel request
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs as soon as the intent arrives, even while the worker is busy with an
				// earlier intent.
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf() without a start id stops the service, so onDestroy also runs its own
				// cancellation.
				this.stopSelf();
			}
		}
		// super still queues the intent for onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private void expandCurrentPlaylist(Intent intent)
	{
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = null;
		String playlistId;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String filename;
		boolean save;
		// A local copy keeps the source fixed even if setCurrentPlaylist runs during the
		// expansion.
		Playlist source = currentPlaylist;
		if (source != null)
		{
			playlistId = source.id;
			// A missing id extra gives 0, and getStringArray rejects 0 with
			// Resources.NotFoundException.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Saving happens only when the extra is true and the filename is not empty. A null
			// filename with the extra set still reaches savePlaylist, which reports ERROR_SAVING.
			if (("".equals(filename)) || (!save))
			{
				save = false;
			}
			Resources resources;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			}
			else if ((resources = getResources()) != null)
			{
				// Stored in the field so that a cancel from the main thread can reach it during
				// addTracks and build.
				expander = new Playlist.PlaylistExpander(source.id, source.title);
				if (expander != null)
				{
					String[] paths = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// The id and title go through the constructor; the other metadata is copied
					// from the source.
					expander.artwork = source.artwork;
					expander.description = source.description;
					expander.author = source.author;
					expander.category = source.category;
					playlist = expander.addTracks(paths, titles,
												 descriptions, trackTypes).build();
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		// playlistId is always assigned here, because a null source returned early. A cancel
		// reports CANCELLED_EXPANDING even if a playlist was built.
		if ((expander != null) && expander.isCancelled())
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		}
		else if (playlist != null)
		{
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService, the broadcast and currentPlaylist get the built playlist.
			AudioService.onPlaylistExpanded(playlist);
			if (playlist != null)
			{
				broadcastPlaylistExpandedMessage(playlist);
			}
			// The save comes after the expanded broadcast, so the status moves from EXPANDED on to
			// SAVING, then SAVED or ERROR_SAVING.
			if (save)
			{
				savePlaylist(playlist, filename);
			}
		}
		else
		{
			// Reached when getResources returned null or the build gave no playlist.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	private void broadcastPlaylistLoadedMessage(Playlist playlist, String filename)
	{
		if (playlist == null)
		{
			return;
		}
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Besides setCurrentPlaylist, currentPlaylist is replaced only here and in the expanded
		// broadcast, after every cancel check has passed.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoadedMessage(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpandedMessage(Playlist playlist)
	{
		if (playlist == null)
		{
			return;
		}
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

}
