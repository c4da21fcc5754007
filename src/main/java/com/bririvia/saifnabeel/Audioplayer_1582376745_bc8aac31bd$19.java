package com.bririvia.saifnabeel;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1582376745_bc8aac31bd$19
	implements Runnable
{

	final AudioPlayerActivity this$0;


	Audioplayer_1582376745_bc8aac31bd$19(AudioPlayerActivity this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
