package com.bririvia.saifnabeel;

/**
 * Fallback that opens dialog 2 with every text field blank. Only the path comes from the item.
 */
final class Audioplayer_1582376841_f1977466cc$18 implements Runnable {
	Audioplayer_1582376841_f1977466cc$18(AudioPlayerActivity inActivity, AudioItem inAudioItem) {
		super();
		this.owner = inActivity;
		this.item = inAudioItem;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.hideProgress();

		// Here showSearching runs before showingInfo is set.
		owner.showSearching();
		owner.infoPath = item.path;
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoGenre = "";
		owner.showInfoDialog();
		owner.showingInfo = true;
		owner.showDialog(2);
	}

	private final AudioPlayerActivity owner;
	private final AudioItem item;
}
