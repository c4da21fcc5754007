/*
 * Passes each lookup result to the owner together with the item it was made for; an error only
 * stores its message.
 */
package com.bririvia.saifnabeel;

/**
 * A lookup listener.
 */
final class TrackLookupListener implements TrackCallbacks.LookupCallback {

	final AudioItem		item;
	final AudioPlayerActivity	owner;

	TrackLookupListener(final AudioPlayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackLookupResult track) {
		owner.publishResult(item, track);
	}

	@Override
	public final void onError(final String msg, final int errorType) {
		// Only these error types keep the message
		if (errorType == -3 || errorType == -1) {
			owner.lookupMessage = msg;
		}
	}
}
