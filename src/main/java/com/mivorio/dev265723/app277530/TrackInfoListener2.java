/*
 * Radio38103's lookup callback runs on the main thread: it drops currentTask and infoItem, copies
 * the title and description from the item and the tags from the result, then shows dialog 2.
 */
package com.mivorio.dev265723.app277530;

final class TrackInfoListener2 implements TrackInfoListener {
	
	final Radio38103 radio;
	final AudioItem item;
	
	TrackInfoListener2(Radio38103 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.currentTask = null;
    	radio.trackInfoTitle = item.getTitle();
    	// A null result leaves artist, album and year empty rather than null.
    	if (trackInfo != null) {
	    	radio.trackInfoArtist = trackInfo.getArtist();
	    	radio.trackInfoAlbum = trackInfo.getAlbum();
	    	radio.trackInfoYear = trackInfo.getYear();
    	} else {
    		radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
    	}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.getDescription();
    	radio.trackInfoScrollY = 0;
    	radio.showingTrackInfo = true;
    	radio.infoItem = null;
    	radio.showDialog(2);
	}
}
