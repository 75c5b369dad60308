/*
 * Receives server status for a stream item and fills the trackInfo fields for dialog 2. It closes
 * dialog 3, clears infoTask and builds the title and a multi-line listener report from the status.
 * Artist, album and year are always emptied before the dialog opens.
 */
package com.mivorio.dev265723.app277530;

final class StreamStatusCallback implements ServerStatusCallback {

	private final Radio38094 radio;
	private final AudioItem item;

	StreamStatusCallback(final Radio38094 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onServerStatus(final ServerStatus info) {
		radio.removeDialog(3);
		radio.infoTask = null;
		String trackInfoShoutcastBuffer;
		// A null status, or the very instance returned by ServerStatus.empty(), gives the plain
		// title and no report.
		if (info == null || info == ServerStatus.empty()) {
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		else {
			final String eolString = System.getProperty("line.separator");
			final String stream = info.getDescription();
			// A non-empty description follows the title after a blank line, as in Title, two
			// separators, then the description.
			if (stream.length() > 0) {
				radio.trackInfoTitle = item.getTitle() + eolString + eolString + stream;
			}
			else {
				radio.trackInfoTitle = item.getTitle();
			}
			// Any non-zero status code counts as online, and only 0 counts as offline.
			if (info.getStatus() != 0) {
				trackInfoShoutcastBuffer = "Status: online";
			}
			else {
				trackInfoShoutcastBuffer = "Status: offline";
			}
			// Each report line starts with the platform line separator, so the report has no
			// trailing separator.
			trackInfoShoutcastBuffer +=
					eolString + "Current Listeners: " + info.getCurrentListeners() + " (" + info.getUniqueListeners() + " unique)";
			trackInfoShoutcastBuffer += eolString + "Peak Listeners: " + info.getPeakListeners();
			trackInfoShoutcastBuffer += eolString + "Max Listeners: " + info.getMaxListeners();
			trackInfoShoutcastBuffer += eolString + "Bitrate: " + info.getBitrate();
			radio.trackInfoShoutcast = trackInfoShoutcastBuffer;
		}
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}
}
