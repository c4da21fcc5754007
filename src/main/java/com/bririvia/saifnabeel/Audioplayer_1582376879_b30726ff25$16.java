package com.bririvia.saifnabeel;

/**
 * Passes a finished load, together with the captured item, to publishResult.
 */
final class Audioplayer_1582376879_b30726ff25$16
  implements TrackCallbacks.LookupCallback
{
  final AudioPlayerActivity activity;
  final AudioItem item;
  
  Audioplayer_1582376879_b30726ff25$16(AudioPlayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int errorCode) {
    // Only these error codes record the message.
    switch (errorCode) {
    // An error with any other code leaves lookupMessage unchanged.
    case -3:
    case -1:
      activity.lookupMessage = message;
      break;
    default:
      break;
    } 
  }
  
  @Override
  public final void onResult(TrackLookupResult itemResult) {
    activity.publishResult(this.item, itemResult);
  }
}
