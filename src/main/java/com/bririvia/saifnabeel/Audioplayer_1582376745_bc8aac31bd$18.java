package com.bririvia.saifnabeel;

/**
 * Same steps as the track-info callback, but with no track data: title, artist, album and comment
 * are all empty.
 */
final class Audioplayer_1582376745_bc8aac31bd$18
	implements Runnable
{

	final Audioplayer_1582376745_bc8aac31bd this$0;
	final AudioItem val$item;


	Audioplayer_1582376745_bc8aac31bd$18(Audioplayer_1582376745_bc8aac31bd this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1582376745_bc8aac31bd.access$5300(this$0);
		// access$5500 runs here before the info fields are set, unlike the callback, where it runs
		// after.
		Audioplayer_1582376745_bc8aac31bd.access$5500(this$0);
		this$0.infoUrl = val$item.url;
		this$0.infoTitle = "";
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1582376745_bc8aac31bd.access$5100(this$0);
		this$0.infoDialogRequested = true;
		this$0.showDialog(2);
	}
}
