package com.bririvia.saifnabeel;

/**
 * Track-info callback for one item. It closes dialog 3 and opens dialog 2 with that item's
 * details.
 */
final class Audioplayer_1582376745_bc8aac31bd$17
	implements InfoCallback
{

	final Audioplayer_1582376745_bc8aac31bd this$0;
	final AudioItem val$item;


	Audioplayer_1582376745_bc8aac31bd$17(Audioplayer_1582376745_bc8aac31bd this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1582376745_bc8aac31bd.access$5300(this$0);
		this$0.infoUrl = val$item.url;
		// A null trackinfo leaves title, artist and album empty rather than null. The comment is
		// always cleared, and the description always comes from the item.
		if (trackinfo != null)
		{
			this$0.infoTitle = trackinfo.title;
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
		} else
		{
			this$0.infoTitle = "";
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1582376745_bc8aac31bd.access$5100(this$0);
		// All info fields are set before showDialog(2) is called.
		this$0.infoDialogRequested = true;
		Audioplayer_1582376745_bc8aac31bd.access$5500(this$0);
		this$0.showDialog(2);
	}
}
