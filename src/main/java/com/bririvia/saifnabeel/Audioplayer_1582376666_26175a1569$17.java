/*
 * Callback that, when track info arrives, copies one AudioItem's title and path plus the info's
 * artist, album and genre into the activity, then opens the info display and dialog 2.
 */
package com.bririvia.saifnabeel;

final class Audioplayer_1582376666_26175a1569$17 implements InfoCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1582376666_26175a1569$17(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.hideProgress();
        activity.infoTitle = item.title;
        // A null info blanks artist, album and genre, so values from an earlier item are not left
        // in place.
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }

        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.showInfoDialog();
        activity.showingInfo = true;
        activity.showSearching();
        activity.showDialog(2);
    }


}
