package com.bririvia.saifnabeel;

/**
 * Shows the track info dialog for the given AudioItem.
 */
final class Audioplayer_1582376841_f1977466cc$17 implements InfoCallback {
	Audioplayer_1582376841_f1977466cc$17(Audioplayer_1582376841_f1977466cc audioplayer_1582376841_f1977466cc, AudioItem inAudioItem) {
		super();
		this.owner = audioplayer_1582376841_f1977466cc;
		this.item = inAudioItem;
	}

	@Override
	public void onMetadata(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer_1582376841_f1977466cc.access$5300(owner);

		owner.trackInfoLocation = item.location;
		if (info != null) {
			owner.trackInfoTitle = info.title;
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
		} else {
			// With no info, the title, artist and album are blank rather than left from a previous
			// item.
			owner.trackInfoTitle = "";
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoType = item.type;

		Audioplayer_1582376841_f1977466cc.access$5100(owner);
		// trackInfoReady is set before access$5500 and showDialog(2) run.
		owner.trackInfoReady = true;
		Audioplayer_1582376841_f1977466cc.access$5500(owner);
		owner.showDialog(2);
	}

	private final Audioplayer_1582376841_f1977466cc owner;
	private final AudioItem item;
}
