package com.bririvia.saifnabeel;

/**
 * Lookup callback bound to one AudioItem; results are passed on together with that item.
 */
final class Audioplayer_1582376710_5a414fa63d$16
    implements TrackCallbacks.LookupCallback
{

    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1582376710_5a414fa63d$16(AudioPlayerActivity audioplayer_1582376710_5a414fa63d,
            AudioItem item)
    {
        this$0 = audioplayer_1582376710_5a414fa63d;
        val$item = item;
    }

    @Override
    public final void onResult(TrackLookupResult tracklookupresult)
    {
        this$0.publishResult(val$item, tracklookupresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only status codes -3 and -1 store their message in lookupMessage; every other code is
        // ignored.
        if(code == -3 || code == -1)
            this$0.lookupMessage = message;
    }
}
