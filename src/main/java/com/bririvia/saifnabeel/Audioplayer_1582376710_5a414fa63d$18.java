/*
 * Shows the info dialog for an AudioItem with only its title and path, clearing artist, album,
 * genre and comment. It follows the same steps as the null-trackinfo case of the info callback,
 * except that showSearching runs before the fields are set.
 */
package com.bririvia.saifnabeel;

final class Audioplayer_1582376710_5a414fa63d$18
    implements Runnable
{

    final AudioPlayerActivity activity;
    final AudioItem item;

    Audioplayer_1582376710_5a414fa63d$18(AudioPlayerActivity activity,
            AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.hideProgress();
        activity.showSearching();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.showInfoDialog();
        activity.showingInfo = true;
        activity.showDialog(2);
    }
}
