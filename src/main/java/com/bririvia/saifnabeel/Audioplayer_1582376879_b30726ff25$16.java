package com.bririvia.saifnabeel;

/**
 * Passes a finished load, together with the captured item, to publishResult.
 */
final class Audioplayer_1582376879_b30726ff25$16
  implements TrackCallbacks.LookupCallback
{
  final AudioPlayerActivity this$0;
  final AudioItem item;
  
  Audioplayer_1582376879_b30726ff25$16(AudioPlayerActivity paramAudioplayer_1582376879_b30726ff25, AudioItem paramAudioItem) {
    this.this$0 = paramAudioplayer_1582376879_b30726ff25;item = paramAudioItem;
  }
  
  @Override
  public final void onError(String message, int errorCode) {
    // Only these error codes record the message.
    switch (errorCode) {
    // An error with any other code leaves lookupMessage unchanged.
    case -3:
    case -1:
      this.this$0.lookupMessage = message;
      break;
    default:
      break;
    } 
  }
  
  @Override
  public final void onResult(TrackLookupResult itemResult) {
    this.this$0.publishResult(this.item, itemResult);
  }
}
