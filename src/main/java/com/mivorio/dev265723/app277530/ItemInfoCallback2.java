/*
 * Receives a track-info lookup result for one item. It closes dialog 3 and clears infoTask and
 * trackInfoItem. It fills the trackInfo fields from the item and the result, then opens dialog 2
 * scrolled to the top.
 */
package com.mivorio.dev265723.app277530;

final class ItemInfoCallback2 implements TrackInfoListener {
	private final Radio38094 radio;
	private final AudioItem item;

	ItemInfoCallback2(final Radio38094 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo newTrackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.getTitle();
		// A null result empties artist, album and year, so values from an earlier lookup do not
		// linger.
		if (newTrackInfo != null) {
			radio.trackInfoArtist = newTrackInfo.getArtist();
			radio.trackInfoAlbum = newTrackInfo.getAlbum();
			radio.trackInfoYear = newTrackInfo.getYear();
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
