package com.bririvia.saifnabeel;

final class Audioplayer_1582376666_26175a1569$17 implements TrackInfoListener {
    final Audioplayer_1582376666_26175a1569 activity;
    final AudioItem item;

    Audioplayer_1582376666_26175a1569$17(Audioplayer_1582376666_26175a1569 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
        activity.removeDialog(3);
        Audioplayer_1582376666_26175a1569.access$5300(activity);
        activity.trackTitle = item.title;
        // When info is null, the fields are blanked so that values from a previously shown track
        // do not remain.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }

        // The comment is cleared on both paths.
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audioplayer_1582376666_26175a1569.access$5100(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1582376666_26175a1569.access$5500(activity);
        activity.showDialog(2);
    }


}
