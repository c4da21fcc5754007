/*
 * Fills the owning activity's info fields for one AudioItem from a TrackInfo, or blanks them when
 * info is null, and then shows the info dialog.
 */
package com.bririvia.saifnabeel;

/**
 * Shows the track info dialog for the given AudioItem.
 */
final class Audioplayer_1582376841_f1977466cc$17 implements InfoCallback {
	Audioplayer_1582376841_f1977466cc$17(AudioPlayerActivity inActivity, AudioItem inAudioItem) {
		super();
		this.owner = inActivity;
		this.item = inAudioItem;
	}

	@Override
	public void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed and progress hidden before the info dialog is shown.
		owner.removeDialog(3);
		owner.hideProgress();

		owner.infoPath = item.path;
		if (info != null) {
			owner.infoTitle = info.title;
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
		} else {
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		// Comment and genre are always blank, since TrackInfo supplies only title, artist and
		// album here.
		owner.infoComment = "";
		owner.infoGenre = "";

		owner.showInfoDialog();
		// showingInfo is set before showSearching and showDialog(2) run.
		owner.showingInfo = true;
		owner.showSearching();
		owner.showDialog(2);
	}

	private final AudioPlayerActivity owner;
	private final AudioItem item;
}
