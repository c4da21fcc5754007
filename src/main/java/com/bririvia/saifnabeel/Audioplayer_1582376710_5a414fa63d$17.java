/*
 * Handles track info for one AudioItem by filling the activity's info fields and then showing the
 * info dialog and dialog 2.
 */
package com.bririvia.saifnabeel;

final class Audioplayer_1582376710_5a414fa63d$17
    implements InfoCallback
{

    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1582376710_5a414fa63d$17(AudioPlayerActivity activity,
            AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and progress hidden before any info field changes.
        activity.removeDialog(3);
        activity.hideProgress();
        // Title and path always come from the item, whatever trackinfo holds, and the comment is
        // always cleared.
        activity.infoTitle = item.title;
        // With no track info, the artist, album and genre become empty strings rather than null.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.showInfoDialog();
        // showingInfo is set before showDialog(2).
        activity.showingInfo = true;
        activity.showSearching();
        activity.showDialog(2);
    }
}
