/*
 * Relays the result of a track lookup to the owning AudioPlayerActivity for one AudioItem, and on
 * error keeps the message only for codes -3 and -1.
 */
package com.bririvia.saifnabeel;

final class Audioplayer_1582376841_f1977466cc$16 implements TrackCallbacks.LookupCallback {
	Audioplayer_1582376841_f1977466cc$16(AudioPlayerActivity inActivity, AudioItem inAudioItem) {
		super();
		this.owner = inActivity;
		this.item = inAudioItem;
	}

	@Override
	public void onResult(final TrackLookupResult result) {
		owner.publishResult(item, result);
	}

	@Override
	public void onError(final String message, final int errorCode) {
		// Any other error code is dropped, and lookupMessage keeps its earlier value.
		if (errorCode == -3 || errorCode == -1) {
			owner.lookupMessage = message;
		}
	}

	private final AudioPlayerActivity owner;
	private final AudioItem item;
}
