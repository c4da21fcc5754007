package com.bririvia.saifnabeel;

/**
 * Load listener bound to one item. It passes each result, with that item, to access$3300 on the
 * outer instance.
 */
final class Audioplayer_1582376745_bc8aac31bd$16
	implements ItemLoader.AudioLoadListener
{

	final Audioplayer_1582376745_bc8aac31bd this$0;
	final AudioItem val$item;


	Audioplayer_1582376745_bc8aac31bd$16(Audioplayer_1582376745_bc8aac31bd this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onResult(ItemResult itemresult)
	{
		Audioplayer_1582376745_bc8aac31bd.access$3300(this$0, val$item, itemresult);
	}

	/**
	 * Any other code is dropped, and each kept message replaces the previous lastErrorMessage.
	 */
	@Override
	public final void onMessage(String message, int code)
	{
		// only the messages reported with codes -3 and -1 are kept
		if (code == -3 || code == -1)
		{
			this$0.lastErrorMessage = message;
			return;
		} else
		{
			return;
		}
	}
}
