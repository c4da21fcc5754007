/*
 * Runnable that removes dialog 3 on the activity and shows a long toast saying that track info
 * could not be retrieved.
 */
package com.bririvia.saifnabeel;

import android.widget.Toast;

final class Audioplayer_1582376745_bc8aac31bd$19
	implements Runnable
{

	final AudioPlayerActivity activity;


	Audioplayer_1582376745_bc8aac31bd$19(AudioPlayerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
