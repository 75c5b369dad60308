/*
 * Turns a stream server's status for an item on a Radio38103 screen into track-info text. It
 * closes dialog 3 and clears currentTask and infoItem. It fills the title and a stream-status
 * summary from the status, or only the title when there is none. It blanks artist, album and year
 * and shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev265723.app277530;

final class StreamInfoCallbackAlt implements ServerStatusCallback {
	
	final Radio38103 radio;
	final AudioItem item;
	
	StreamInfoCallbackAlt(Radio38103 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onServerStatus(final ServerStatus status) {
		radio.removeDialog(3);
		radio.currentTask = null;
		// Identity comparison: only the exact ServerStatus.empty() instance counts as a missing
		// status.
		if
		(status != null && status != ServerStatus.empty()) {
			String separator = System.getProperty("line.separator");
			// An empty server description keeps the bare title, while a non-empty one is appended
			// after a blank line.
			if (status.getDescription().length() > 0) {
				radio.trackInfoTitle = item.getTitle() 
					+ separator + separator + status.getDescription();
			} else {
				radio.trackInfoTitle = item.getTitle();
			}
			// Status 0 means offline and anything else online; the listener counts and bitrate
			// follow, one per line.
			radio.trackInfoShoutcast = 
				(status.getStatus()==0 ? "Status: offline" : "Status: online")
				  + separator
				+ "Current Listeners: " + status.getCurrentListeners() + " (" 
					+ status.getUniqueListeners() + " unique)"
					  + separator
				+ "Peak Listeners: " + status.getPeakListeners()
	   			  + separator
				+ "Max Listeners: " + status.getMaxListeners()
		   		  + separator
		   		+ "Bitrate: " + status.getBitrate();
		} else {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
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
