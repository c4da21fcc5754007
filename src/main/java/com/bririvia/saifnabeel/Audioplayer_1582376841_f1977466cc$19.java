/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.bririvia.saifnabeel;

import android.widget.Toast;

final class Audioplayer_1582376841_f1977466cc$19 implements Runnable {

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	Audioplayer_1582376841_f1977466cc$19(
			final AudioPlayerActivity inActivity) {
		super();
		this.owner = inActivity;
	}

	private final AudioPlayerActivity owner;
}
