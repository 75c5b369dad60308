/*
 * Shows dialog 2 on a Radio38102 screen for an item using only its title and description. It
 * closes dialog 3, clears the pending task and item, blanks the artist, album, year and
 * stream-status fields, and starts at scroll position zero.
 */
package com.mivorio.dev265723.app277530;

final class ItemInfoRunnable3 implements Runnable {
	final Radio38102 radio;
	final AudioItem item;
	
	ItemInfoRunnable3(Radio38102 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	  
    @Override
    public final void run(){    	
    	radio.removeDialog(3);
    	radio.trackInfoTask = null;
    	radio.pendingTrackItem = null;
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
