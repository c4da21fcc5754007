package com.bririvia.saifnabeel;

/**
 * Shows dialog 2 with only the item's title and path. Every other info field is blanked first.
 */
final class ShowInfoRunnable implements Runnable {
    final AudioItem item;

    ShowInfoRunnable(AudioPlayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioPlayerActivity.access$5300(outer);
        AudioPlayerActivity.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        AudioPlayerActivity.access$5100(outer);
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }

    final AudioPlayerActivity outer;
}
