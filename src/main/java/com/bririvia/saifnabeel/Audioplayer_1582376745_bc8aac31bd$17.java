package com.bririvia.saifnabeel;

/**
 * Track-info callback for one item. It closes dialog 3 and opens dialog 2 with that item's
 * details.
 */
final class Audioplayer_1582376745_bc8aac31bd$17
	implements InfoCallback
{

	final AudioPlayerActivity activity;
	final AudioItem item;


	Audioplayer_1582376745_bc8aac31bd$17(AudioPlayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.hideProgress();
		activity.infoPath = item.path;
		// A null trackinfo leaves title, artist and album empty rather than null. The comment is
		// always cleared, and the path always comes from the item.
		if (trackinfo != null)
		{
			activity.infoTitle = trackinfo.title;
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
		} else
		{
			activity.infoTitle = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";
		}
		activity.infoComment = "";
		activity.infoGenre = "";
		activity.showInfoDialog();
		// All info fields are set before showDialog(2) is called.
		activity.showingInfo = true;
		activity.showSearching();
		activity.showDialog(2);
	}
}
