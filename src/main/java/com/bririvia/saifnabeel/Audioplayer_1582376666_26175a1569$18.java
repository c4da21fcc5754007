/*
 * Runnable that fills the activity's info fields with one AudioItem's title and path, blanks the
 * rest, and opens the same info display and dialog 2 as the track-info callback.
 */
package com.bririvia.saifnabeel;

final class Audioplayer_1582376666_26175a1569$18 implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1582376666_26175a1569$18(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the info display is shown.
        activity.removeDialog(3);
        activity.hideProgress();
        activity.showSearching();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.showInfoDialog();
        activity.showingInfo = true;
        activity.showDialog(2);
    }


}
