/*
 * Holds four immutable tag strings of a track; nothing here checks them, so any of them may be
 * null.
 */
package com.bririvia.saifnabeel;

/**
 * The tags read off a track.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
