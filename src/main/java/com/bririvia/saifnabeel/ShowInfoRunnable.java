/*
 * Fills the activity's info fields for one audio item, taking the title and path from the item and
 * blanking the other tags. It then removes dialog 3, hides progress and shows dialog 2.
 */
package com.bririvia.saifnabeel;

final class ShowInfoRunnable implements Runnable {
    final AudioItem item;

    ShowInfoRunnable(AudioPlayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideProgress();
        outer.showSearching();
        outer.infoTitle = item.title;
        // The tags are cleared so that values from a previously shown item do not remain.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.showInfoDialog();
        outer.showingInfo = true;
        outer.showDialog(2);
    }

    final AudioPlayerActivity outer;
}
