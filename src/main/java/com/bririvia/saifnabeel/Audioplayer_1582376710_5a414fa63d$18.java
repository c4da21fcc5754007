package com.bririvia.saifnabeel;

final class Audioplayer_1582376710_5a414fa63d$18
    implements Runnable
{

    final Audioplayer_1582376710_5a414fa63d this$0;
    final AudioItem val$item;

    Audioplayer_1582376710_5a414fa63d$18(Audioplayer_1582376710_5a414fa63d audioplayer_1582376710_5a414fa63d,
            AudioItem item)
    {
        this$0 = audioplayer_1582376710_5a414fa63d;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Fallback that shows dialog 2 with only the item's title and path. The other fields are
        // set to empty strings, matching a null TrackInfo.
        this$0.removeDialog(3);
        Audioplayer_1582376710_5a414fa63d.access$5300(this$0);
        Audioplayer_1582376710_5a414fa63d.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1582376710_5a414fa63d.access$5100(this$0);
        this$0.infoAvailable = true;
        this$0.showDialog(2);
    }
}
