/*
 * Holds a playlist's metadata and a read-only copy of its tracks, together with two helpers that
 * produce one. PlaylistFile reads a playlist from, or writes it to, a JSON file in the app's
 * private storage, moving a volatile state through READING or WRITING to DONE or FAILED. A
 * CANCELLED state set from another thread makes every later move fail, so a cancelled file keeps
 * that state. PlaylistExpander collects tracks from parallel arrays through addTracks, then build
 * copies them into a Playlist. Its synchronized state lets cancel from another thread stop the
 * loop between tracks.
 */
package com.bririvia.saifnabeel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    /**
     * These four stay mutable and may be null; both helpers set them after construction.
     */
    public String description;
    public String artwork;
    public String author;
    public String category;
    public final List<AudioItem> tracks;

    public Playlist(String id, String title) {
        this(id, title, Collections.<AudioItem>emptyList());
    }

    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        // The copy is wrapped, so tracks is read-only, and later changes to the caller's list
        // never show here; for example, further addTracks on an expander after build leave the
        // built playlist unchanged.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Reads or writes one playlist as JSON in the app's private files, together with the time it
     * was written. Setting state to CANCELLED from another thread stops the work.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the isCancelled checks
         * inside read and write.
         */
        public volatile FileState state = FileState.IDLE;
        /** When the file read was written, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the one-argument constructor for a write, or by a successful read; null until
         * then.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, IOException on a bad one. */
        public void read(Context context, String filename) throws IOException {
            // A file cancelled before the read starts returns without reading or throwing, and
            // leaves state CANCELLED.
            if (!moveTo(FileState.READING)) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancel between chunks drops what was read and returns without an
                    // exception; try-with-resources still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // The whole file is decoded as UTF-8 before parsing, matching the bytes write
                // produces.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                List<AudioItem> items = new ArrayList<>();
                // tracks and timestamp are required: a missing one throws JSONException, which is
                // reported below as a bad file, while the other fields read as null when absent.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    items.add(new AudioItem(text(t, "title"), text(t, "path"),
                            text(t, "description"), text(t, "type")));
                }
                Playlist read = new Playlist(text(json, "id"), text(json, "title"), items);
                read.description = text(json, "description");
                read.artwork = text(json, "artwork");
                read.author = text(json, "author");
                read.category = text(json, "category");
                timestamp = json.getLong("timestamp");
                playlist = read;
                // If a cancel came during parsing, this move fails and the state stays CANCELLED.
                moveTo(FileState.DONE);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is itself an IOException, so its handler must come first
                // for it to reach the caller unwrapped; that lets callers tell a missing file from
                // a bad one.
                moveTo(FileState.FAILED);
                throw e;
            } catch (JSONException | IOException e) {
                moveTo(FileState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time; a cancel before the write throws. */
        public void write(Context context, String filename) throws IOException {
            if (!moveTo(FileState.WRITING)) {
                // This throw sits outside the try, so the state stays CANCELLED rather than
                // becoming FAILED.
                throw new InterruptedIOException("Cancelled");
            }
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                // The written time is also kept in the field, so a later read of this file gives
                // back the same value.
                timestamp = System.currentTimeMillis();
                // org.json drops a key whose value is null, so null metadata is simply absent from
                // the file, and text() reads it back as null.
                byte[] data = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8);
                // A cancel that arrives while the JSON is built stops before the file is opened,
                // so an existing file is not truncated; the handler below then cannot move to
                // FAILED and rethrows the cancel unchanged.
                if (isCancelled()) {
                    throw new InterruptedIOException("Cancelled");
                }
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                moveTo(FileState.DONE);
            } catch (JSONException | IOException e) {
                moveTo(FileState.FAILED);
                // JSON errors are wrapped; IOExceptions, including the cancel, pass through as
                // they are.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Synchronized so the CANCELLED check and the new state happen together; nothing here ever
         * moves away from CANCELLED.
         */
        private synchronized boolean moveTo(FileState next) {
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * isNull is also true for a missing key, so absent fields and JSON nulls both become Java
         * null.
         */
        private static String text(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id and title from track arrays. cancel() may be called from
     * another thread while addTracks runs.
     */
    public static class PlaylistExpander {
        /**
         * Read and written only inside synchronized methods, so a cancel from another thread is
         * seen by the loop in addTracks.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        public String description;
        public String artwork;
        public String author;
        public String category;
        private final List<AudioItem> tracks = new ArrayList<>();
        private State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per entry of paths, taking the same entry of the other three arrays. */
        public PlaylistExpander addTracks(String[] paths, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Calls may repeat and append; once cancelled, the move fails and nothing is added.
            if (moveTo(State.RUNNING)) {
                // The cancel check runs before each track, so a cancel stops the loop and keeps
                // the tracks already added. The other three arrays need at least paths.length
                // entries or the index throws; with two paths, entries 0 and 1 of each array are
                // used.
                for (int i = 0; i < paths.length && !isCancelled(); i++) {
                    tracks.add(new AudioItem(titles[i], paths[i], descriptions[i], trackTypes[i]));
                }
            }
            return this;
        }

        /**
         * build also works after a cancel: it returns the tracks gathered so far and leaves the
         * state CANCELLED, since moveTo will not replace it.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title, tracks);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            moveTo(State.DONE);
            return playlist;
        }

        /**
         * Unconditional, so it also replaces DONE or PENDING.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public synchronized boolean isPending() {
            return state == State.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == State.RUNNING;
        }

        public synchronized boolean isDone() {
            return state == State.DONE;
        }

        public synchronized boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
