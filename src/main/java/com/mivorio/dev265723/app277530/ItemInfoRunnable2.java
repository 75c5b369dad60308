/*
 * Opens dialog 2 for an item without looked-up metadata. It closes dialog 3, clears infoTask and
 * trackInfoItem, takes only the title and description from the item, empties every other field and
 * resets the scroll.
 */
package com.mivorio.dev265723.app277530;

final class ItemInfoRunnable2 implements Runnable {
	private final Radio38094 radio;
	private final AudioItem item;

	ItemInfoRunnable2(final Radio38094 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
