/*
 * Callback for a track-info lookup on one item: it removes dialog 3, clears the task and the
 * selected item, and stores the title, description and any artist, album and year before showing
 * dialog 2.
 */
package com.mivorio.dev265723.app277530;

final class TrackInfoCallback2
implements TrackInfoListener {
	final Radio38099 radio;
	final AudioItem item;

	TrackInfoCallback2(Radio38099 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackTitle = item.getTitle();
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo == null) {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		} else {
			radio.trackArtist = trackInfo.getArtist();
			radio.trackAlbum = trackInfo.getAlbum();
			radio.trackYear = trackInfo.getYear();
		}
		// Server status text does not apply to track info, so it is cleared.
		radio.trackShoutcast = "";
		radio.trackDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.currentItem = null;
		radio.showDialog(2);
	}
}
