package com.bririvia.saifnabeel;

/**
 * Passes one item's lookup result to the activity. The item is kept so the result stays tied to
 * the request that produced it.
 */
final class AudioLoadCallback implements TrackCallbacks.LookupCallback {
    final AudioItem item;

    AudioLoadCallback(AudioPlayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackLookupResult trackresult)
    {
        outer.publishResult(item, trackresult);
    }

    @Override
    public final void onError(final String message,
                        final int code)
    {
        // Only codes -3 and -1 keep the message
        if (code == -3 || code == -1)
        {
            // Other codes leave lookupMessage unchanged, so an earlier message can remain.
            outer.lookupMessage = message;
        }
    }

    final AudioPlayerActivity outer;
}
