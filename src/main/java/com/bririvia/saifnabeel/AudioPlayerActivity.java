/*
 * Shows the playlist in a two-column RecyclerView, loads it through PlaylistManager broadcasts,
 * starts playback through AudioService and reads track tags off the main thread. onCreate
 * registers the receiver, then asks PlaylistManager to load the saved playlist. If none was saved,
 * the receiver seeds one from resource arrays and asks for it to be expanded and saved; either
 * success shows the tracks. A long-press runs TagLookup, whose results reach publishResult on the
 * lookup thread and the dialogs via runOnUiThread.
 */
package com.bririvia.saifnabeel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the playlist's tracks. A tap plays a track, a long-press shows its tags.
 */
public class AudioPlayerActivity extends Activity {
    static final String PLAYLIST_FILENAME = "playlist.json";

    /**
     * These fields are read by onCreateDialog when it builds dialog 2, so they must hold the
     * wanted track's text before that dialog is built.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Cleared by dialog 2's dismiss listener and by showTrackInfo; while true, showTrackInfo
     * removes dialog 2 before a new lookup.
     */
    boolean showingInfo;
    /**
     * An extra line shown under the tags in dialog 2; null adds nothing.
     */
    String lookupMessage;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final RecyclerView.Adapter<TrackHolder> adapter = new TrackAdapter();
    private TextView status;
    private ProgressBar progress;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread; the else branch serves both LOADED and EXPANDED, the
            // filter's other two actions.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // First start: the tracks come from the resources and are saved for the next one.
                PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id),
                        getString(R.string.playlist_title)));
                startService(new Intent(PlaylistManager.ACTION_EXPAND, null,
                        AudioPlayerActivity.this, PlaylistManager.class)
                        .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_paths)
                        .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                        .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                        .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                        .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                        .putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME));
            } else {
                // A seeded playlist reaches this branch once its EXPANDED broadcast arrives.
                showTracks(PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setText(R.string.status_loading);
        root.addView(status);
        progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        root.addView(progress);
        RecyclerView list = new RecyclerView(this);
        // Two columns per row.
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // A filter matches only intents whose every category it lists, so broadcasts that carry
        // CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load starts, so the result broadcast cannot arrive
        // unheard.
        startService(PlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showTracks(Playlist playlist) {
        // A null playlist leaves the list empty; either way the status line goes back to the
        // search hint.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
        showSearching();
    }

    /** Dialog 3 shows while the tags are read off the main thread. */
    void showTrackInfo(AudioItem item) {
        if (showingInfo) {
            removeDialog(2);
            showingInfo = false;
        }
        // Dialog 3 is the indeterminate progress dialog built in onCreateDialog.
        showDialog(3);
        progress.setVisibility(View.VISIBLE);
        // Only this lookup's own message may show in its dialog 2.
        lookupMessage = null;
        // The item's path is the single argument that doInBackground reads as paths[0].
        new TagLookup(getApplicationContext(), new AudioLoadCallback(this, item)).execute(item.path);
    }

    /** Called on the lookup's thread; the dialogs change on the main thread. */
    void publishResult(final AudioItem item, final TrackLookupResult result) {
        // Null means the lookup failed, and null info means the track carries none of the four
        // tags; anything else has tags to show.
        if (result == null) {
            runOnUiThread(new UnableToGetInfoRunnable(this));
        } else if (result.info == null) {
            runOnUiThread(new ShowInfoRunnable(this, item));
        } else {
            runOnUiThread(() -> new TrackInfoCallback(this, item).onTrackInfo(result.info));
        }
    }

    void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    /** Puts back the hint that a track can be played or looked up. */
    void showSearching() {
        status.setText(R.string.status_search);
    }

    /** Drops a dialog 2 built for an earlier track, so that showDialog(2) builds it from the fields. */
    void showInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built here once per id and reused by later showDialog calls until
        // removeDialog drops them, which is why showTrackInfo and showInfoDialog call
        // removeDialog(2).
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_tags));
            return dialog;
        } else if (id == 2) {
            // The text is fixed at build time from the info fields; changing the fields later does
            // not alter a dialog already built.
            String text = getString(R.string.track_info, infoArtist, infoAlbum, infoGenre,
                    infoComment, infoPath);
            if (lookupMessage != null) {
                text += "\n" + lookupMessage;
            }
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(text)
                    .setPositiveButton(android.R.string.ok, null).create();
            // Clearing the flag on dismiss spares the next lookup from removing a dialog that is
            // already gone.
            dialog.setOnDismissListener(d -> showingInfo = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads the tags of the track at a path or URI. A local file that is not there is code -3, a
     * track that cannot be read -1; both end with onResult(null).
     */
    static final class TagLookup extends AsyncTask<String, Void, Void> {
        private final Context context;
        private final TrackCallbacks.LookupCallback callback;

        TagLookup(Context context, TrackCallbacks.LookupCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(String... paths) {
            Uri uri = Uri.parse(paths[0]);
            if ((uri.getScheme() == null || "file".equals(uri.getScheme()))
                    && !new File(uri.getPath()).exists()) {
                callback.onError(context.getString(R.string.track_not_found, paths[0]), -3);
                callback.onResult(null);
                return null;
            }
            TrackLookupResult result;
            // Any exception from the retriever, including a source it cannot open, becomes code -1
            // and a null result.
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(context, uri);
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // Only title, artist, album and genre count; a track with none of them yields a
                // result whose info is null.
                boolean tagged = title != null || artist != null || album != null || genre != null;
                result = new TrackLookupResult(tagged ? new TrackInfo(title, artist, album, genre) : null);
            } catch (Exception e) {
                callback.onError(context.getString(R.string.unable_to_read_track, paths[0]), -1);
                result = null;
            }
            // The callback is told here on the background thread, not in onPostExecute, so it must
            // pass UI work to the main thread itself.
            callback.onResult(result);
            return null;
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView view) {
            super(view);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Padding is in pixels.
            view.setPadding(24, 24, 24, 24);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(
                    v -> startService(AudioService.playIntent(AudioPlayerActivity.this, position)));
            holder.itemView.setOnLongClickListener(v -> {
                showTrackInfo(item);
                // Returning true consumes the long-press, so no click and playback follow it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
