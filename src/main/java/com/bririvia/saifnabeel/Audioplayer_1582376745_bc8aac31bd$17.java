package com.bririvia.saifnabeel;

/**
 * Track-info callback for one item. It closes dialog 3 and opens dialog 2 with that item's
 * details.
 */
final class Audioplayer_1582376745_bc8aac31bd$17
	implements InfoCallback
{

	final AudioPlayerActivity this$0;
	final AudioItem val$item;


	Audioplayer_1582376745_bc8aac31bd$17(AudioPlayerActivity this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.hideProgress();
		this$0.infoPath = val$item.path;
		// A null trackinfo leaves title, artist and album empty rather than null. The comment is
		// always cleared, and the path always comes from the item.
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
		this$0.infoGenre = "";
		this$0.showInfoDialog();
		// All info fields are set before showDialog(2) is called.
		this$0.showingInfo = true;
		this$0.showSearching();
		this$0.showDialog(2);
	}
}
