package com.bririvia.saifnabeel;

final class Audioplayer_1582376666_26175a1569$16 implements TrackCallbacks.LookupCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1582376666_26175a1569$16(AudioPlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackLookupResult data) {
        activity.publishResult(item, data);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 are kept as lookupMessage. Messages with any other code are ignored.
        if (code == -3 || code == -1) {
            activity.lookupMessage = message;
        }

    }


}
