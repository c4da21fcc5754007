/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.bririvia.saifnabeel;

import android.widget.Toast;

final class Audioplayer_1582376879_b30726ff25$19 implements Runnable
{
  final AudioPlayerActivity activity;

  Audioplayer_1582376879_b30726ff25$19(AudioPlayerActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 
        Toast.LENGTH_LONG).show();
  }
}
