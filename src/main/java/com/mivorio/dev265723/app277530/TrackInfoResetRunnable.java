/*
 * Runnable that drops the pending track-info task and the selected item. It then shows dialog 2
 * with only the item's title and description, the other track fields blank, and the scroll offset
 * set to 0.
 */
package com.mivorio.dev265723.app277530;

final class TrackInfoResetRunnable
implements Runnable {
	final Radio38099 radio;
	final AudioItem item;

	TrackInfoResetRunnable(Radio38099 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.currentItem = null;
		radio.trackTitle = item.getTitle();
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// The fields above must be set before the dialog is shown, since they are what it
		// displays.
		radio.showDialog(2);
	}
}
