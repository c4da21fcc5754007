package com.bririvia.saifnabeel;

/**
 * Load listener bound to one item. It passes each result, with that item, to publishResult on the
 * outer instance.
 */
final class Audioplayer_1582376745_bc8aac31bd$16
	implements TrackCallbacks.LookupCallback
{

	final AudioPlayerActivity activity;
	final AudioItem item;


	Audioplayer_1582376745_bc8aac31bd$16(AudioPlayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackLookupResult itemresult)
	{
		activity.publishResult(item, itemresult);
	}

	/**
	 * Any other code is dropped, and each kept message replaces the previous lookupMessage.
	 */
	@Override
	public final void onError(String message, int code)
	{
		// only the messages reported with codes -3 and -1 are kept
		if (code == -3 || code == -1)
		{
			activity.lookupMessage = message;
		}
	}
}
