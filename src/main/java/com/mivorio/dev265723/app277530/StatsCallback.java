/*
 * Handles a server status reply by closing dialog 3, clearing the radio's load task, filling the
 * radio's track-info fields from the status and the item, then showing dialog 2.
 */
package com.mivorio.dev265723.app277530;

final class StatsCallback implements ServerStatusCallback {
	
	final Radio38093 radio;
	final AudioItem item;
		
	StatsCallback(Radio38093 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onServerStatus(ServerStatus status) {
		radio.removeDialog(3);
		radio.loadTask = null;
		// A null status and the shared empty status both take the else branch, which shows only
		// the item title.
		if (status != null && status != ServerStatus.empty()) {
			// Shoutcast server
			String newline = System.getProperty("line.separator");
			if (status.getDescription().length() > 0) {
				radio.trackInfoTitle = item.getTitle()
						+ newline + newline + status.getDescription(); 
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			// A nonzero status reads as online; with 5 current and 3 unique listeners the line
			// reads "Current Listeners: 5 (3 unique)".
			radio.trackInfoShoutcast = (status.getStatus() != 0 ? "Status: online"
					: "Status: offline")
					+ newline
					+ ("Current Listeners: " + status.getCurrentListeners())
					+ " ("
					+ status.getUniqueListeners()
					+ " unique)"
					+ newline
					+ ("Peak Listeners: " + status.getPeakListeners())
					+ newline
					+ ("Max Listeners: " + status.getMaxListeners())
					+ newline
					+ ("Bitrate: " + status.getBitrate()); 
		} else {
			// Probably single icecast server
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked because the status carries none of them.
		radio.trackInfoArtist = ""; 
		radio.trackInfoAlbum = ""; 
		radio.trackInfoYear = ""; 
		radio.trackInfoDescription = item.getDescription(); 
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;	
		radio.infoItem = null;
		radio.showDialog(2);
	}
}
