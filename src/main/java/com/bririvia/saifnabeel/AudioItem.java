/*
 * Immutable value for one track; Playlist.tracks holds these, the activity shows title, and
 * AudioService plays path.
 */
package com.bririvia.saifnabeel;

/**
 * One track of a playlist: one entry of each of the four track arrays.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
