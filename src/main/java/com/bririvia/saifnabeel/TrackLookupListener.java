package com.bririvia.saifnabeel;

/**
 * A lookup listener.
 */
final class TrackLookupListener implements ServiceLookup.LookupCallback {

	final AudioItem		item;
	final Audioplayer_1582376779_385ffb585a	owner;

	TrackLookupListener(final Audioplayer_1582376779_385ffb585a owner, final AudioItem item) {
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
			// Other error types leave any earlier lookupMessage unchanged.
			owner.lookupMessage = msg;
		}
	}
}
