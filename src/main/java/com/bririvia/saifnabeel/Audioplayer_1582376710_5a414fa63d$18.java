package com.bririvia.saifnabeel;

final class Audioplayer_1582376710_5a414fa63d$18
    implements Runnable
{

    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1582376710_5a414fa63d$18(AudioPlayerActivity audioplayer_1582376710_5a414fa63d,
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
        this$0.hideProgress();
        this$0.showSearching();
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        this$0.showInfoDialog();
        this$0.showingInfo = true;
        this$0.showDialog(2);
    }
}
