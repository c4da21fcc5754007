package com.bririvia.saifnabeel;

import android.widget.Toast;

/**
 * Handles a Track Info Error.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audioplayer_1582376779_385ffb585a	owner;

	TrackInfoErrorRunnable(final Audioplayer_1582376779_385ffb585a owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Only dialog 3 is removed; no info dialog is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
