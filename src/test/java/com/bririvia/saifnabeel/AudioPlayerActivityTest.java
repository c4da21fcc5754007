/*
 * Tests AudioPlayerActivity under Robolectric. It covers the track list, built first from resource
 * arrays and later from the saved playlist file, and playback started by a tap. It also covers the
 * tag dialog or error messages shown on a long press, how AudioLoadCallback keeps error messages
 * by code, and the column count ColumnGridLayoutManager picks for the screen width. Started
 * services are run by hand through Host, and AsyncTasks run synchronously, so each action's
 * results are in place before the assertions.
 */
package com.bririvia.saifnabeel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    private String[] paths;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The current playlist is set through a static method, so it is cleared to make each start
        // build or load it again.
        PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // paths is the same resource array the activity lists, used to match data sources and
        // messages to rows.
        paths = Host.app().getResources().getStringArray(R.array.track_paths);
    }

    private AudioPlayerActivity start() throws Exception {
        AudioPlayerActivity activity = Robolectric.setupActivity(AudioPlayerActivity.class);
        // Running the services the activity started builds the initial playlist before a test
        // looks at the list.
        Host.runStartedServices();
        return activity;
    }

    private static RecyclerView list(AudioPlayerActivity activity) {
        // The activity's root view; its third child is the track list.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        RecyclerView list = (RecyclerView) screen.getChildAt(2);
        // An exact 480 by 800 measure and layout makes the RecyclerView bind its rows as children,
        // which titles and the click tests then read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static List<String> titles(AudioPlayerActivity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listsTheTracksFromTheArraysThenFromTheSavedFile() throws Exception {
        // A first start expands the arrays into these titles and saves the playlist file.
        List<String> expected = java.util.Arrays.asList("Low tone", "High tone");
        assertEquals(expected, titles(start()));
        assertTrue(Host.app().getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILENAME).exists());

        // With the playlist cleared, the second activity starts from the file: its only started
        // service is the PlaylistManager load, and no expand follows.
        PlaylistManager.setCurrentPlaylist(null);
        AudioPlayerActivity again = Robolectric.setupActivity(AudioPlayerActivity.class);
        Intent load = shadowOf(Host.app()).getNextStartedService();
        Host.run(PlaylistManager.class, load);
        assertNull("no expand on a second start", shadowOf(Host.app()).getNextStartedService());
        assertEquals(expected, titles(again));
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {
        AudioPlayerActivity activity = start();
        DataSource source = DataSource.toDataSource(activity, Uri.parse(paths[1]));
        // MediaInfo gives paths[1] a 500 ms duration and no preparation delay, so the shadow
        // player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener collects each MediaPlayer the code makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // Tapping row 1 starts AudioService, which, once run, plays paths[1] to STARTED.
        list(activity).getChildAt(1).performClick();
        Host.run(AudioService.class, Host.nextStarted(AudioService.class));
        assertEquals(source, shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void aLongPressShowsTheTagsOrOnlyTitleAndPath() throws Exception {
        AudioPlayerActivity activity = start();
        DataSource tagged = DataSource.toDataSource(activity, Uri.parse(paths[0]));
        // Only paths[0] gets artist and genre tags; the track in row 1 has none.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Oscillator");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test tones");

        list(activity).getChildAt(0).performLongClick();
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = shadowOf(dialog).getMessage().toString();
        assertTrue(shown, shown.contains("Artist: Oscillator") && shown.contains("Genre: Test tones"));
        assertEquals("Low tone", shadowOf(dialog).getTitle().toString());
        // showingInfo is set while the tag dialog is up.
        assertTrue(activity.showingInfo);

        list(activity).getChildAt(1).performLongClick();
        Host.idle();
        shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // With no tags, the dialog still lists the labels with empty values and ends with the
        // track's path.
        assertTrue(shown, shown.contains("Artist: \n") && shown.endsWith("Path: " + paths[1]));
    }

    @Test
    public void aTrackThatCannotBeReadShowsTheToast() throws Exception {
        AudioPlayerActivity activity = start();
        // Reading the tags of paths[0] throws, so the long press gives a toast and an
        // unable-to-read message instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity, Uri.parse(paths[0])),
                new IllegalArgumentException("unreadable"));
        list(activity).getChildAt(0).performLongClick();
        Host.idle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.unable_to_read_track, paths[0]), activity.lookupMessage);
        assertFalse(activity.showingInfo);

        // A path with no such file gives the track-not-found message.
        activity.showTrackInfo(new AudioItem("Gone", "/sdcard/gone.wav", "", ""));
        Host.idle();
        assertEquals(activity.getString(R.string.track_not_found, "/sdcard/gone.wav"), activity.lookupMessage);

        list(activity).getChildAt(1).performLongClick();
        Host.idle();
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // A later good lookup shows only its own dialog text, without the stored error message.
        assertTrue("no earlier message: " + shown, shown.endsWith("Path: " + paths[1]));
    }

    @Test
    public void onlyCodesMinusThreeAndMinusOneKeepTheirMessage() throws Exception {
        AudioLoadCallback callback = new AudioLoadCallback(start(), new AudioItem("t", "p", "d", "x"));
        // As the test name says, -1 and -3 replace the stored message while -2 leaves the earlier
        // one, so after -2 it still reads kept.
        callback.onError("kept", -1);
        callback.onError("dropped", -2);
        assertEquals("kept", callback.outer.lookupMessage);
        callback.onError("kept too", -3);
        assertEquals("kept too", callback.outer.lookupMessage);
    }

    private static int columnsFor(int requested) {
        RecyclerView view = new RecyclerView(Host.app());
        // The manager starts from the requested column count and, as the tests below show, raises
        // it on a wide screen.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(Host.app(), requested);
        view.setLayoutManager(manager);
        manager.onAttachedToWindow(view);
        // The layout at 1600 px wide and the global layout dispatch give the manager the width it
        // recomputes columns from.
        view.layout(0, 0, 1600, 100);
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        // Each later attach starts again from the requested count, not from a computed one.
        manager.onAttachedToWindow(view);
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void aWideTabletGetsMoreColumns() {
        // A 1200 dp wide tablet screen raises 3 requested columns to 4.
        assertEquals(4, columnsFor(3));
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-normal-mdpi")
    public void aPhoneKeepsTheGivenColumns() {
        // A 400 dp wide phone keeps the 3 requested columns.
        assertEquals(3, columnsFor(3));
    }
}
