/*
 * Closes dialog 3, forgets the load task and fills the track-info fields from the item alone, with
 * artist, album, year and stream status empty, then opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev265723.app277530;

final class ResetInfoRunnable
implements Runnable
{
	final Radio38105 radio;
	final AudioItem item;

	ResetInfoRunnable(Radio38105 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.currentLoadTask = null;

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
