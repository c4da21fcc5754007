/*
 * Receives a track info lookup result, fills the activity's info fields from it and shows the info
 * dialog. A null result blanks artist, album and genre.
 */
package com.bririvia.saifnabeel;

final class Audioplayer_1582376879_b30726ff25$17 implements InfoCallback
{
  final AudioPlayerActivity activity;
  final AudioItem item;

  Audioplayer_1582376879_b30726ff25$17(AudioPlayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    activity.hideProgress();
    activity.infoTitle = item.title;
    if (info != null) {
      activity.infoArtist = info.artist;
      activity.infoAlbum = info.album;
      activity.infoGenre = info.genre;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    // The comment is always blank and the path always comes from the item, whatever the lookup
    // returned.
    activity.infoComment = "";
    activity.infoPath = item.path;
    activity.showInfoDialog();
    activity.showingInfo = true;
    // showSearching runs here after the fields are filled, whereas $18 calls it before filling them.
    activity.showSearching();
    activity.showDialog(2);
  }
}
