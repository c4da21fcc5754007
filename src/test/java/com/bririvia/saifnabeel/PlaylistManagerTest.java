/*
 * Drives PlaylistManager through Host one request at a time and checks the local broadcasts it
 * sends, the static current playlist it keeps, and the files and status it stores. Every test
 * starts from a fresh broadcast manager and no current playlist, so each case sets up exactly the
 * state it needs. The recorded list holds broadcasts in the order the requests ran, since Host.run
 * idles after each.
 */
package com.bririvia.saifnabeel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = Host.app();
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Reset goes first so that the receiver registered below is the only one left.
        Host.reset();
        // The current playlist is static and outlives a test, so it is cleared here.
        PlaylistManager.setCurrentPlaylist(null);
        broadcasts = Host.record(PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                PlaylistManager.BROADCAST_PLAYLIST_SAVED, PlaylistManager.BROADCAST_ERROR);
    }

    /**
     * Package-visible so PlaylistVariantsTest can write the same two tracks.
     */
    static Playlist twoTracks() {
        return new Playlist("mine", "Mine", Arrays.asList(
                new AudioItem("One", "/music/one.mp3", "first", "audio/mpeg"),
                new AudioItem("Two", "/music/two.mp3", "second", "audio/mpeg")));
    }

    /**
     * Writes a playlist file with a chosen timestamp, id old and no tracks, for the staleness
     * test.
     */
    private void writeFile(String name, long timestamp) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"old\",\"title\":\"Old\",\"tracks\":[]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent expandIntent(String filename) {
        return intent(PlaylistManager.ACTION_EXPAND, filename)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_paths)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Reads the status of the newest recorded broadcast; fails with an index error if none came.
     */
    private String lastStatus() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        new Playlist.PlaylistFile(twoTracks()).write(app, "saved.json");
        // Loading a file written by PlaylistFile must yield the same tracks and leave the stored
        // status FRESH.
        Host.run(PlaylistManager.class, PlaylistManager.loadIntent(app, "saved.json"));

        assertEquals(Arrays.asList(PlaylistManager.BROADCAST_PLAYLIST_LOADED), Host.actions(broadcasts));
        assertEquals("mine", broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("Two", current.tracks.get(1).title);
        assertEquals("/music/two.mp3", current.tracks.get(1).path);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void aMissingOrBadFileIsNotLoaded() throws Exception {
        Host.run(PlaylistManager.class, PlaylistManager.loadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", lastStatus());

        // A file cut off after its tracks key cannot be parsed, which is the ERROR_LOADING case,
        // unlike a file that does not exist.
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"tracks\":".getBytes(StandardCharsets.UTF_8));
        }
        Host.run(PlaylistManager.class, PlaylistManager.loadIntent(app, "bad.json"));
        assertEquals("ERROR_LOADING", lastStatus());
        assertEquals(Arrays.asList(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED), Host.actions(broadcasts));
        // Null stays, as setUp cleared it and neither load replaced it.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void anOldOrFutureFileIsStale() throws Exception {
        // One day is 86,400,000 milliseconds.
        long day = 24L * 60 * 60 * 1000;
        writeFile("old.json", System.currentTimeMillis() - 2 * day);
        writeFile("future.json", System.currentTimeMillis() + day);
        writeFile("recent.json", System.currentTimeMillis() - 1000);
        for (String name : new String[] {"old.json", "future.json", "recent.json"}) {
            // With a one-day limit, old.json is two days old and counts as stale, future.json lies
            // ahead of now and is also expected stale, and recent.json is one second old and
            // loads.
            Host.run(PlaylistManager.class, PlaylistManager.loadIntent(app, name)
                    .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, day));
        }
        // Broadcast indexes follow the order of the loop, since each run idles before the next
        // starts.
        assertEquals("STALE", broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals("STALE", broadcasts.get(1).getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_LOADED, broadcasts.get(2).getAction());
    }

    @Test
    public void expandsFromTheArraysSavesAndLoadsBack() {
        Playlist base = new Playlist("base", "Base");
        base.description = "described";
        // Expanding needs a current playlist; its id and description are expected to survive.
        PlaylistManager.setCurrentPlaylist(base);
        Host.run(PlaylistManager.class, expandIntent("expanded.json"));

        assertEquals(Arrays.asList(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                PlaylistManager.BROADCAST_PLAYLIST_SAVED), Host.actions(broadcasts));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("base", expanded.id);
        assertEquals("described", expanded.description);
        assertEquals("High tone", expanded.tracks.get(1).title);
        // Paths come from the track_paths array, so the check reads the same resource rather than
        // a literal.
        assertEquals(app.getResources().getStringArray(R.array.track_paths)[1], expanded.tracks.get(1).path);

        // Clearing the current playlist proves that the next load reads expanded.json, written by
        // the save after expanding.
        PlaylistManager.setCurrentPlaylist(null);
        Host.run(PlaylistManager.class, PlaylistManager.loadIntent(app, "expanded.json"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.tracks.size());
        assertEquals("Low tone", loaded.tracks.get(0).title);
        assertEquals("audio/wav", loaded.tracks.get(0).type);
        assertEquals("An 880 Hz tone, half a second long", loaded.tracks.get(1).description);
    }

    @Test
    public void expandingWithoutAPlaylistIsAnError() {
        // No current playlist here, since setUp set it to null.
        Host.run(PlaylistManager.class, expandIntent("never.json"));
        assertEquals(Arrays.asList(PlaylistManager.BROADCAST_ERROR), Host.actions(broadcasts));
        assertEquals("ERROR_EXPANDING", lastStatus());
    }

    @Test
    public void savesTheCurrentPlaylistOrReportsThatThereIsNone() throws Exception {
        Host.run(PlaylistManager.class, intent(PlaylistManager.ACTION_SAVE, "none.json"));
        assertEquals("ERROR_SAVING", lastStatus());

        PlaylistManager.setCurrentPlaylist(twoTracks());
        Host.run(PlaylistManager.class, intent(PlaylistManager.ACTION_SAVE, "current.json"));
        // Index 1, because index 0 is the failed save of none.json.
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Reads the file back on its own, without PlaylistManager, to check what the save wrote.
        file.read(app, "current.json");
        assertEquals("One", file.getPlaylist(app).tracks.get(0).title);
    }

    @Test
    public void aCancelStopsLaterLoadsAndExpands() throws Exception {
        new Playlist.PlaylistFile(twoTracks()).write(app, "saved.json");
        Intent cancel = new Intent(PlaylistManager.ACTION_CANCEL, null, app, PlaylistManager.class);
        // The service is only created, so nothing is handled until the calls below.
        IntentServiceController<PlaylistManager> service =
                Robolectric.buildIntentService(PlaylistManager.class, cancel).create();
        // The cancel arrives through onStartCommand, and the later requests go to onHandleIntent
        // on the same instance, so whatever the cancel sets is still there.
        service.get().onStartCommand(cancel, 0, 1);

        service.get().onHandleIntent(PlaylistManager.loadIntent(app, "saved.json"));
        Host.idle();
        assertEquals("CANCELLED_LOADING", lastStatus());
        // A current playlist is set so the expand can only end through the cancel and not for lack
        // of a playlist.
        PlaylistManager.setCurrentPlaylist(new Playlist("base", "Base"));
        service.get().onHandleIntent(expandIntent("x.json"));
        Host.idle();
        // The expand that did not run ends as cancelled, with one error.
        assertEquals(2, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(PlaylistManager.EXTRA_STATUS));
        // The cancelled expand broadcast carries the id of the playlist it would have expanded.
        assertEquals("base", broadcasts.get(1).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        // The cancelled state is also stored and read back through readStatus.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
    }
}
