package com.bririvia.saifnabeel;

import android.widget.Toast;

final class Audioplayer_1582376879_b30726ff25$19 implements Runnable
{
  final AudioPlayerActivity this$0;

  Audioplayer_1582376879_b30726ff25$19(AudioPlayerActivity paramAudioplayer_1582376879_b30726ff25) {
    this.this$0 = paramAudioplayer_1582376879_b30726ff25;
  }

  @Override
  public final void run() {
    // Removes dialog 3 and shows a long toast saying the track info could not be read.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 
        Toast.LENGTH_LONG).show();
  }
}
