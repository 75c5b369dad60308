package com.mivorio.dev265723.app277530;

final class TrackInfoResetRunnable
implements Runnable {
	final Radio38099 radio;
	final AudioItem item;

	TrackInfoResetRunnable(Radio38099 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
	 * the server block.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio38099.clearTrackInfoLoader(radio);
		Radio38099.resetTrackInfoDialog(radio);
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		Radio38099.bindTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
