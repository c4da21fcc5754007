package com.bririvia.saifnabeel;

/**
 * Load listener bound to one item. It passes each result, with that item, to publishResult on the
 * outer instance.
 */
final class Audioplayer_1582376745_bc8aac31bd$16
	implements TrackCallbacks.LookupCallback
{

	final AudioPlayerActivity this$0;
	final AudioItem val$item;


	Audioplayer_1582376745_bc8aac31bd$16(AudioPlayerActivity this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onResult(TrackLookupResult itemresult)
	{
		this$0.publishResult(val$item, itemresult);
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
			this$0.lookupMessage = message;
		}
	}
}
