/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved, instead of
 * opening the info dialog.
 */
package com.bririvia.saifnabeel;

import android.widget.Toast;

/**
 * Handles a Track Info Error.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final AudioPlayerActivity	owner;

	TrackInfoErrorRunnable(final AudioPlayerActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
