package com.bririvia.saifnabeel;

final class Audioplayer_1582376879_b30726ff25$17 implements com.bririvia.saifnabeel.DialogCallback
{
  final Audioplayer_1582376879_b30726ff25 this$0;
  final AudioItem item;

  Audioplayer_1582376879_b30726ff25$17(Audioplayer_1582376879_b30726ff25 paramAudioplayer_1582376879_b30726ff25, AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer_1582376879_b30726ff25;item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audioplayer_1582376879_b30726ff25.access$5300(this.this$0);
    this.this$0.infoTitle = item.title;
    if (info != null) {
      this.this$0.infoArtist = info.artist;
      this.this$0.infoAlbum = info.album;
      this.this$0.infoComment = info.comment;
    } else {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoComment = "";
    }
    this.this$0.infoNote = "";
    this.this$0.infoDescription = item.description;
    Audioplayer_1582376879_b30726ff25.access$5100(this.this$0);
    this.this$0.infoChanged = true;
    // access$5500 runs here after the fields are filled, whereas $18 calls it before filling them.
    Audioplayer_1582376879_b30726ff25.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
