package com.bririvia.saifnabeel;

final class Audioplayer_1582376710_5a414fa63d$17
    implements InfoCallback
{

    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1582376710_5a414fa63d$17(AudioPlayerActivity audioplayer_1582376710_5a414fa63d,
            AudioItem item)
    {
        this$0 = audioplayer_1582376710_5a414fa63d;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.hideProgress();
        this$0.infoTitle = val$item.title;
        // With no track info, the artist, album and genre become empty strings rather than null.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        this$0.showInfoDialog();
        // showingInfo is set before showDialog(2).
        this$0.showingInfo = true;
        this$0.showSearching();
        this$0.showDialog(2);
    }
}
