package com.bririvia.saifnabeel;

/**
 * Passes a finished load, together with the captured item, to access$3300.
 */
final class Audioplayer_1582376879_b30726ff25$16
  implements com.bririvia.saifnabeel.TrackCallbacks.AudioLoadListener
{
  final Audioplayer_1582376879_b30726ff25 this$0;
  final AudioItem item;
  
  Audioplayer_1582376879_b30726ff25$16(Audioplayer_1582376879_b30726ff25 paramAudioplayer_1582376879_b30726ff25, AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer_1582376879_b30726ff25;item = paramAudioItem;
  }
  
  @Override
  public final void onError(String filename, int errorCode) {
    // Only these error codes record the failed file.
    switch (errorCode) {
    // An error with any other code leaves failedFilename unchanged.
    case -3:
    case -1:
      this.this$0.failedFilename = filename;
      break;
    default:
      break;
    } 
  }
  
  @Override
  public final void onLoaded(ItemResult itemResult) {
    Audioplayer_1582376879_b30726ff25.access$3300(this.this$0, this.item, itemResult);
  }
}
