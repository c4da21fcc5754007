/*
 * Plays one track at a time by index from a MediaPlayer in a started service. The playlist is a
 * static field that onPlaylistLoaded or onPlaylistExpanded replaces. play reads it once, ignores
 * out-of-range indices, releases any current player and prepares a new one asynchronously, so
 * playback starts from the prepared listener. When a track completes, the player is released and
 * the service stops itself.
 */
package com.bririvia.saifnabeel;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one track at a time of the playlist that a PlaylistManager last loaded or expanded.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.bririvia.saifnabeel.AudioService.action.PLAY";
    static final String EXTRA_TRACK = "com.bririvia.saifnabeel.AudioService.extra.TRACK";

    /**
     * Static and volatile because it is replaced through the static methods, independent of any
     * service instance, and read in play.
     */
    private static volatile Playlist playlist;
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Intent playIntent(Context context, int track) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_TRACK, track);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // A missing extra gives -1, which play rejects.
            play(intent.getIntExtra(EXTRA_TRACK, -1));
        }
        // The service is not restarted after the process is killed, since there is no track to
        // resume.
        return START_NOT_STICKY;
    }

    private void play(int track) {
        // A single read into a local keeps the bounds check and the lookup on the same playlist if
        // another thread replaces it.
        Playlist current = playlist;
        if (current == null || track < 0 || track >= current.tracks.size()) {
            return;
        }
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(done -> {
            release();
            stopSelf();
        });
        try {
            player.setDataSource(this, Uri.parse(current.tracks.get(track).path));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad URI or source releases the player, so nothing plays and the service keeps
            // running.
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
