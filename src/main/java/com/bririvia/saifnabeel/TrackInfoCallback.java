/*
 * Takes the result of a track info lookup, copies it into the owner's info fields, then opens the
 * info dialog much as ShowTrackInfoRunnable does.
 */
package com.bririvia.saifnabeel;

/**
 * A callback for handling Track Info results.
 */
final class TrackInfoCallback implements InfoCallback {

	final AudioItem		item;
	final AudioPlayerActivity	owner;

	TrackInfoCallback(final AudioPlayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.hideProgress();
		owner.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre left empty.
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoGenre = info.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		owner.showInfoDialog();
		owner.showingInfo = true;
		owner.showSearching();
		owner.showDialog(2);
	}
}
