/*
 * Binds one AudioPlayerActivity and AudioItem to a lookup: a result goes to publishResult with
 * that item, and an error message is stored in lookupMessage only for codes -3 and -1, while other
 * codes are dropped.
 */
package com.bririvia.saifnabeel;

final class Audioplayer_1582376710_5a414fa63d$16
    implements TrackCallbacks.LookupCallback
{

    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1582376710_5a414fa63d$16(AudioPlayerActivity activity,
            AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackLookupResult tracklookupresult)
    {
        activity.publishResult(item, tracklookupresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        if(code == -3 || code == -1)
            activity.lookupMessage = message;
    }
}
