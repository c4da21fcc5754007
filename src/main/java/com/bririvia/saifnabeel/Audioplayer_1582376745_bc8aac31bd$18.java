package com.bririvia.saifnabeel;

/**
 * Same steps as the track-info callback, but with no track data: title, artist, album and comment
 * are all empty.
 */
final class Audioplayer_1582376745_bc8aac31bd$18
	implements Runnable
{

	final AudioPlayerActivity activity;
	final AudioItem item;


	Audioplayer_1582376745_bc8aac31bd$18(AudioPlayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.hideProgress();
		// showSearching runs here before the info fields are set, unlike the callback, where it runs
		// after.
		activity.showSearching();
		activity.infoPath = item.path;
		activity.infoTitle = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoComment = "";
		activity.infoGenre = "";
		activity.showInfoDialog();
		activity.showingInfo = true;
		activity.showDialog(2);
	}
}
