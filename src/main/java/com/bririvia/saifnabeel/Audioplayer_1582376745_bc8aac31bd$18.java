package com.bririvia.saifnabeel;

/**
 * Same steps as the track-info callback, but with no track data: title, artist, album and comment
 * are all empty.
 */
final class Audioplayer_1582376745_bc8aac31bd$18
	implements Runnable
{

	final AudioPlayerActivity this$0;
	final AudioItem val$item;


	Audioplayer_1582376745_bc8aac31bd$18(AudioPlayerActivity this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.hideProgress();
		// showSearching runs here before the info fields are set, unlike the callback, where it runs
		// after.
		this$0.showSearching();
		this$0.infoPath = val$item.path;
		this$0.infoTitle = "";
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoComment = "";
		this$0.infoGenre = "";
		this$0.showInfoDialog();
		this$0.showingInfo = true;
		this$0.showDialog(2);
	}
}
