package com.bririvia.saifnabeel;

final class Audioplayer_1582376666_26175a1569$18 implements Runnable {
    final Audioplayer_1582376666_26175a1569 activity;
    final AudioItem item;

    Audioplayer_1582376666_26175a1569$18(Audioplayer_1582376666_26175a1569 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Used when no track info is available. The details are filled with only the item's title and
     * path, and every other field is blanked.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1582376666_26175a1569.access$5300(activity);
        Audioplayer_1582376666_26175a1569.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audioplayer_1582376666_26175a1569.access$5100(activity);
        // This flag is set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }


}
