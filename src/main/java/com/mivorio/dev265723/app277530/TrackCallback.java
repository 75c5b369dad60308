/*
 * Fills a Radio38106 screen's track-info fields from a finished lookup and the item it was for,
 * then shows dialog 2 with the scroll reset to the top.
 */
package com.mivorio.dev265723.app277530;

final class TrackCallback
implements TrackInfoListener
{
	final Radio38106 radio;
	final AudioItem item;

	TrackCallback(Radio38106 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.fetchTask = null;

		radio.trackInfoTitle = item.getTitle();

		// Null means the source could not be read, so empty strings stand in, as TrackInfo uses
		// for missing tags.
		if (info != null)
		{
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		}
		else
		{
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
