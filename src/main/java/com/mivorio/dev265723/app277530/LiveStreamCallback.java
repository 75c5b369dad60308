/*
 * Turns a live stream's server status into Radio38104's track info, then swaps dialog 3 for dialog
 * 2; artist, album and year stay blank.
 */
package com.mivorio.dev265723.app277530;

final class LiveStreamCallback
implements ServerStatusCallback
{
	final Radio38104 radio;
	final AudioItem item;

	LiveStreamCallback(Radio38104 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onServerStatus(ServerStatus status)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;

		// A null status or the very object ServerStatus.empty() returns leaves only the item's
		// title and no status text.
		if (status == null || status == ServerStatus.empty())
		{
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		else
		{
			String separator = System.getProperty("line.separator");

			// With title "Jazz" and description "Smooth", the title becomes "Jazz", two line
			// separators, then "Smooth".
			String description = status.getDescription();
			if (description.length() > 0)
				radio.trackInfoTitle = item.getTitle() + separator + separator + description;
			else
				radio.trackInfoTitle = item.getTitle();

			// Any non-zero status reads as online; 5 current and 4 unique listeners give "Current
			// Listeners: 5 (4 unique)".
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
