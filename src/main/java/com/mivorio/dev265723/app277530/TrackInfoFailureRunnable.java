/*
 * Shows dialog 2 for an item whose lookup failed: the running task and the item are dropped, the
 * title and description still come from the item, and artist, album, year and shoutcast are all
 * empty.
 */
package com.mivorio.dev265723.app277530;

final class TrackInfoFailureRunnable implements Runnable {
	final Radio38103 radio;
	final AudioItem item;
	
	TrackInfoFailureRunnable(Radio38103 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	  
    @Override
    public final void run(){    	
    	radio.removeDialog(3);
    	radio.currentTask = null;
    	radio.infoItem = null;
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
