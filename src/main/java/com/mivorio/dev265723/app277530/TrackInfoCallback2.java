package com.mivorio.dev265723.app277530;

final class TrackInfoCallback2
implements ItemInfoListener {
	final Radio38099 radio;
	final AudioItem item;

	TrackInfoCallback2(Radio38099 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with the item's title and description plus artist, album and year from the
	 * lookup.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio38099.clearTrackInfoLoader(radio);
		radio.trackInfoTitle = item.getTitle();
		// A null result leaves those three fields blank.
		if (trackInfo == null) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} else {
			radio.trackInfoArtist = trackInfo.getArtist();
			radio.trackInfoAlbum = trackInfo.getAlbum();
			radio.trackInfoYear = trackInfo.getYear();
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		Radio38099.bindTrackInfoFields(radio);
		radio.showingTrackInfo = true;
		Radio38099.resetTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
