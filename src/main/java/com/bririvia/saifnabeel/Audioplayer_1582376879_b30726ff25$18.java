package com.bririvia.saifnabeel;

final class Audioplayer_1582376879_b30726ff25$18 implements Runnable
{
  final AudioPlayerActivity this$0;
  final AudioItem item;

  Audioplayer_1582376879_b30726ff25$18(AudioPlayerActivity paramAudioplayer_1582376879_b30726ff25, AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer_1582376879_b30726ff25;item = paramAudioItem;
  }

  @Override
  public final void run() {
    // Shows the info dialog with only the item's title and path. All tag fields are
    // blanked.
    this.this$0.removeDialog(3);
    this.this$0.hideProgress();
    this.this$0.showSearching();
    this.this$0.infoTitle = item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = item.path;
    this.this$0.showInfoDialog();
    this.this$0.showingInfo = true;
    this.this$0.showDialog(2);
  }
}
