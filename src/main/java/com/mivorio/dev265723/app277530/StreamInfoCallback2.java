/*
 * Turns a stream server status lookup for an item into Radio38105's track-info fields and opens
 * dialog 2 at the top. A null or empty status leaves just the title and no status text; otherwise
 * the server description follows the title after a blank line and a status summary is built.
 */
package com.mivorio.dev265723.app277530;

final class StreamInfoCallback2
implements ServerStatusCallback
{
	final Radio38105 radio;
	final AudioItem item;

	StreamInfoCallback2(Radio38105 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onServerStatus(ServerStatus status)
	{
		// The pending dialog and the finished lookup go away whether or not the lookup returned
		// data.
		radio.removeDialog(3);
		radio.currentLoadTask = null;

		// The empty check compares by reference, so only the ServerStatus.empty() instance itself
		// counts as empty.
		if (status == null || status == ServerStatus.empty())
		{
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		else
		{
			String separator = System.getProperty("line.separator");

			String description = status.getDescription();
			if (description.length() > 0)
				radio.trackInfoTitle = item.getTitle() + separator + separator + description;
			else
				radio.trackInfoTitle = item.getTitle();

			// Example: status 1 with 12 current and 9 unique listeners gives "Status: online",
			// then "Current Listeners: 12 (9 unique)" on the next line.
			radio.trackInfoShoutcast = ((status.getStatus() != 0) ? "Status: online" : "Status: offline") + separator +
										"Current Listeners: " + status.getCurrentListeners() + " (" + status.getUniqueListeners() + " unique)" + separator +
										"Peak Listeners: " + status.getPeakListeners() + separator +
										"Max Listeners: " + status.getMaxListeners() + separator +
										"Bitrate: " + status.getBitrate();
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
