/*
 * Callback for a server status lookup on one item: it removes dialog 3, clears the pending task,
 * and fills the activity's track fields from the item and the status. It then shows dialog 2 with
 * the scroll offset reset to 0.
 */
package com.mivorio.dev265723.app277530;

final class RadioStatsListener
implements ServerStatusCallback {
	final Radio38099 radio;
	final AudioItem item;

	RadioStatsListener(Radio38099 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onServerStatus(ServerStatus status) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		// A null status, or the shared empty instance matched by identity, gives just the item
		// title and no server text.
		if (status == null || status == ServerStatus.empty()) {
			radio.trackTitle = item.getTitle();
			radio.trackShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty server description goes below the title after a blank line.
			if (status.getDescription().length() > 0) {
				radio.trackTitle = item.getTitle()
						+ lineSeparator
						+ lineSeparator + status.getDescription();
			} else {
				radio.trackTitle = item.getTitle();
			}
			// Any non-zero status code is shown as online; listener counts and bitrate follow on
			// separate lines.
			radio.trackShoutcast = (status.getStatus() != 0 ? "Status: online"
					: "Status: offline")
					+ lineSeparator
					+ "Current Listeners: "
					+ status.getCurrentListeners()
					+ " ("
					+ status.getUniqueListeners()
					+ " unique)"
					+ lineSeparator
					+ "Peak Listeners: "
					+ status.getPeakListeners()
					+ lineSeparator
					+ "Max Listeners: "
					+ status.getMaxListeners()
					+ lineSeparator
					+ "Bitrate: " + status.getBitrate();
		}
		// A status result has no artist, album or year, so those fields are cleared.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.currentItem = null;
		radio.showDialog(2);
	}
}
