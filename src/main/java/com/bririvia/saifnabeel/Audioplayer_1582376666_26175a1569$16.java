package com.bririvia.saifnabeel;

final class Audioplayer_1582376666_26175a1569$16 implements TrackLoader.Listener {
    final Audioplayer_1582376666_26175a1569 activity;
    final AudioItem item;

    Audioplayer_1582376666_26175a1569$16(Audioplayer_1582376666_26175a1569 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackData data) {
        Audioplayer_1582376666_26175a1569.access$3300(activity, item, data);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 are kept as lastMessage. Messages with any other code are ignored.
        if (code == -3 || code == -1) {
            activity.lastMessage = message;
        }

    }


}
