package com.bririvia.saifnabeel;

/**
 * Fallback that opens dialog 2 with every text field blank. Only the location and type come from
 * the item.
 */
final class Audioplayer_1582376841_f1977466cc$18 implements Runnable {
	Audioplayer_1582376841_f1977466cc$18(Audioplayer_1582376841_f1977466cc audioplayer_1582376841_f1977466cc, AudioItem inAudioItem) {
		super();
		this.owner = audioplayer_1582376841_f1977466cc;
		this.item = inAudioItem;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Audioplayer_1582376841_f1977466cc.access$5300(owner);

		// Here access$5500 runs before trackInfoReady is set.
		Audioplayer_1582376841_f1977466cc.access$5500(owner);
		owner.trackInfoLocation = item.location;
		owner.trackInfoTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoComment = "";
		owner.trackInfoType = item.type;
		Audioplayer_1582376841_f1977466cc.access$5100(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}

	private final Audioplayer_1582376841_f1977466cc owner;
	private final AudioItem item;
}
