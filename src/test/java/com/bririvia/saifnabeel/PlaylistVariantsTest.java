/*
 * Runs the same load, expand-and-save, save and cancel sequence against each PlaylistManager class
 * in the table, building every action, broadcast and extra name from the row's package segment and
 * id. Between expand and save, AudioService plays track 1, and the newest shadow player's data
 * source must be that track's path from the resource arrays.
 */
package com.bririvia.saifnabeel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * LOAD, EXPAND with save, and SAVE through each variant, with its own action and extra strings;
 * then an EXPAND after a CANCEL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistVariantsTest {
    private final Application app = Host.app();

    @Test
    @SuppressWarnings("unchecked")
    public void eachVariantLoadsExpandsAndSaves() throws Exception {
        // The data source the player should get for track 1, built the way ShadowMediaPlayer keys
        // its media info.
        DataSource expandedTrack = DataSource.toDataSource(app,
                Uri.parse(app.getResources().getStringArray(R.array.track_paths)[1]));
        // Registers that source with a 500 ms duration and no preparation delay so the shadow
        // player knows it.
        ShadowMediaPlayer.addMediaInfo(expandedTrack, new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is collected, so the newest one can be checked after
        // AudioService runs.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Each row holds the class, the package segment and the id segment used to build its
        // strings.
        Object[][] variants = {
                {Audioplayer_1582376602_e206444b26_PlaylistManager.class, "audioplayer", "1582376602_e206444b26"},
                {Audioplayer_1582376666_26175a1569_PlaylistManager.class, "audioplayer", "1582376666_26175a1569"},
                {Audioplayer_1582376710_5a414fa63d_PlaylistManager.class, "audioplayer", "1582376710_5a414fa63d"},
                {Audioplayer_1582376745_bc8aac31bd_PlaylistManager.class, "audioapp", "1582376745_bc8aac31bd"},
                {Audioplayer_1582376779_385ffb585a_PlaylistManager.class, "audioplayer", "1582376779_385ffb585a"},
                {Audioplayer_1582376841_f1977466cc_PlaylistManager.class, "player", "1582376841_f1977466cc"},
                {Audioplayer_1582376913_52d462c1ae_PlaylistManager.class, "audioplayer", "1582376913_52d462c1ae"},
        };
        for (Object[] variant : variants) {
            Class<? extends Service> type = ((Class<?>) variant[0]).asSubclass(Service.class);
            // For the first row this gives
            // com.example.audioplayer.Audioplayer_1582376602_e206444b26.PlaylistManager. as the
            // action and broadcast prefix.
            String prefix = "com.example." + variant[1] + ".Audioplayer_" + variant[2] + ".PlaylistManager.";
            // Extra names leave out the Audioplayer_ and id part, so only the package segment
            // varies.
            String extra = "com.example." + variant[1] + ".PlaylistManager.extra.";
            // Each variant gets its own list, since its broadcast names differ from every other
            // row's.
            List<Intent> broadcasts = Host.record(prefix + "broadcast.PLAYLIST_LOADED",
                    prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                    prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
            // Rewritten each round, so every variant loads the same two tracks with id mine.
            new Playlist.PlaylistFile(PlaylistManagerTest.twoTracks()).write(app, "start.json");

            // A max age of 0 is passed, and the assertion below still expects this load to
            // succeed.
            Host.run(type, new Intent(prefix + "action.LOAD", null, app, type)
                    .putExtra(extra + "FILENAME", "start.json").putExtra(extra + "MAX_AGE_MILLISECS", 0L));
            Intent expand = new Intent(prefix + "action.EXPAND", null, app, type)
                    .putExtra(extra + "FILES_RES_ID", R.array.track_paths)
                    .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                    .putExtra(extra + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(extra + "FILENAME", "expanded.json");
            Host.run(type, expand);
            // AudioService plays from the expanded playlist.
            Host.run(AudioService.class, AudioService.playIntent(app, 1));
            assertEquals(type.getSimpleName(), expandedTrack, shadowOf(players.get(players.size() - 1)).getDataSource());
            Host.run(type, new Intent(prefix + "action.SAVE", null, app, type)
                    .putExtra(extra + "FILENAME", "saved.json"));

            // Four broadcasts in order: the load, the expand, the save after expanding, and the
            // explicit SAVE.
            assertEquals(type.getSimpleName(), Arrays.asList(prefix + "broadcast.PLAYLIST_LOADED",
                    prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                    prefix + "broadcast.PLAYLIST_SAVED"), Host.actions(broadcasts));
            for (String name : new String[] {"expanded.json", "saved.json"}) {
                Playlist.PlaylistFile file = new Playlist.PlaylistFile();
                file.read(app, name);
                Playlist saved = file.getPlaylist(app);
                assertEquals(type.getSimpleName(), "mine", saved.id);
                assertEquals(type.getSimpleName(), "High tone", saved.tracks.get(1).title);
                // Both files are deleted so the next variant cannot pass on files written here.
                app.deleteFile(name);
            }

            // A cancel ends a later expand as cancelled, with one error.
            Intent cancel = new Intent(prefix + "action.CANCEL", null, app, type);
            // Only created; the cancel then arrives through onStartCommand before the expand is
            // handled on the same instance.
            IntentServiceController<IntentService> service =
                    Robolectric.buildIntentService((Class<IntentService>) type, cancel).create();
            service.get().onStartCommand(cancel, 0, 1);
            // service.get() is typed as IntentService, whose protected onHandleIntent cannot be
            // called from this package, so it goes through reflection.
            ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, expand));
            Host.idle();
            // The first four entries are from the run above; exactly one ERROR must follow.
            assertEquals(type.getSimpleName(), Arrays.asList(prefix + "broadcast.ERROR"),
                    Host.actions(broadcasts.subList(4, broadcasts.size())));
            assertEquals(type.getSimpleName(), "CANCELLED_EXPANDING",
                    broadcasts.get(4).getStringExtra(extra + "STATUS"));
        }
    }
}
