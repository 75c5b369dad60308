/*
 * Callback for a track-info lookup on one item: it removes dialog 3, clears the loader and the
 * pending item, and copies the title, description and any artist, album and year into the activity
 * before showing dialog 2.
 */
package com.mivorio.dev265723.app277530;

final class TrackInfoAltCallback
implements TrackInfoListener {
	final Radio38100 radio;
	final AudioItem item;

	TrackInfoAltCallback(Radio38100 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoLoader = null;
		radio.trackInfoTitle = item.getTitle();
		// A null result still shows the dialog, with artist, album and year blank.
		if (trackInfo == null) {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} else {
			radio.trackInfoArtist = trackInfo.getArtist();
			radio.trackInfoAlbum = trackInfo.getAlbum();
			radio.trackInfoYear = trackInfo.getYear();
		}
		// Track-info results carry no server status text, so it is cleared.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
