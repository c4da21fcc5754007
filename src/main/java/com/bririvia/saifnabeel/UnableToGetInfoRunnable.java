/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message. Toast needs a
 * thread with a Looper, normally the UI thread.
 */
package com.bririvia.saifnabeel;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    UnableToGetInfoRunnable(AudioPlayerActivity activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(
                outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioPlayerActivity outer;
}
