/*
 * Shows track info for an item when only its title and path are known, setting artist, album,
 * genre and comment to empty strings.
 */
package com.bririvia.saifnabeel;

/**
 * Shows Track Info.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem		item;
	final AudioPlayerActivity	owner;

	ShowTrackInfoRunnable(final AudioPlayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.hideProgress();
		owner.showSearching();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		owner.showInfoDialog();
		// Marks the owner as showing info before dialog 2 is opened.
		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
