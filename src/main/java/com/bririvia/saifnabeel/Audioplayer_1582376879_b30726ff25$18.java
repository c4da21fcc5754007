package com.bririvia.saifnabeel;

final class Audioplayer_1582376879_b30726ff25$18 implements Runnable
{
  final AudioPlayerActivity activity;
  final AudioItem item;

  Audioplayer_1582376879_b30726ff25$18(AudioPlayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Shows the info dialog with only the item's title and path. All tag fields are
    // blanked.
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
