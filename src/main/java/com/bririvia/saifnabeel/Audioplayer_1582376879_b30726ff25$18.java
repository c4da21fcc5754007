package com.bririvia.saifnabeel;

final class Audioplayer_1582376879_b30726ff25$18 implements Runnable
{
  final Audioplayer_1582376879_b30726ff25 this$0;
  final AudioItem item;

  Audioplayer_1582376879_b30726ff25$18(Audioplayer_1582376879_b30726ff25 paramAudioplayer_1582376879_b30726ff25, AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer_1582376879_b30726ff25;item = paramAudioItem;
  }

  @Override
  public final void run() {
    // Shows the info dialog with only the item's title and description. All tag fields are
    // blanked.
    this.this$0.removeDialog(3);
    Audioplayer_1582376879_b30726ff25.access$5300(this.this$0);
    Audioplayer_1582376879_b30726ff25.access$5500(this.this$0);
    this.this$0.infoTitle = item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoComment = "";
    this.this$0.infoNote = "";
    this.this$0.infoDescription = item.description;
    Audioplayer_1582376879_b30726ff25.access$5100(this.this$0);
    this.this$0.infoChanged = true;
    this.this$0.showDialog(2);
  }
}
