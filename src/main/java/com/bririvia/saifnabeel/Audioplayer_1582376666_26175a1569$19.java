package com.bririvia.saifnabeel;

import android.widget.Toast;

final class Audioplayer_1582376666_26175a1569$19 implements Runnable {
    final AudioPlayerActivity activity;

    Audioplayer_1582376666_26175a1569$19(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first so that it does not stay open behind the message.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


}
