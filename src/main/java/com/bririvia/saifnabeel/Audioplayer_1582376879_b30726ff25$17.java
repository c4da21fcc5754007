package com.bririvia.saifnabeel;

final class Audioplayer_1582376879_b30726ff25$17 implements InfoCallback
{
  final AudioPlayerActivity this$0;
  final AudioItem item;

  Audioplayer_1582376879_b30726ff25$17(AudioPlayerActivity paramAudioplayer_1582376879_b30726ff25, AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer_1582376879_b30726ff25;item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.hideProgress();
    this.this$0.infoTitle = item.title;
    if (info != null) {
      this.this$0.infoArtist = info.artist;
      this.this$0.infoAlbum = info.album;
      this.this$0.infoGenre = info.genre;
    } else {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoPath = item.path;
    this.this$0.showInfoDialog();
    this.this$0.showingInfo = true;
    // showSearching runs here after the fields are filled, whereas $18 calls it before filling them.
    this.this$0.showSearching();
    this.this$0.showDialog(2);
  }
}
