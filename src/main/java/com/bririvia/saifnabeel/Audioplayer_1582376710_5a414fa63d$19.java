package com.bririvia.saifnabeel;

import android.widget.Toast;

final class Audioplayer_1582376710_5a414fa63d$19
    implements Runnable
{

    final AudioPlayerActivity this$0;

    Audioplayer_1582376710_5a414fa63d$19(AudioPlayerActivity audioplayer_1582376710_5a414fa63d)
    {
        this$0 = audioplayer_1582376710_5a414fa63d;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first, so no progress dialog stays behind the toast.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
