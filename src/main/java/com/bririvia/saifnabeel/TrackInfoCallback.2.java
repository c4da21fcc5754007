package com.bririvia.saifnabeel;

/**
 * Fills the activity's info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoCallback implements InfoCallback {
    final AudioItem item;

    TrackInfoCallback(AudioPlayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        AudioPlayerActivity.access$5300(outer);
        outer.infoTitle = item.title;
        // A null info blanks artist, album and genre, so values from an earlier track are not
        // shown. The comment is always cleared.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        AudioPlayerActivity.access$5100(outer);
        outer.infoDialogShown = true;
        AudioPlayerActivity.access$5500(outer);
        outer.showDialog(2);
    }

    final AudioPlayerActivity outer;
}
