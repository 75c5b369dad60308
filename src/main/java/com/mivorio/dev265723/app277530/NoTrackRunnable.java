/*
 * Closes dialog 3 of a Radio38103 screen, then tells the user with a long toast that track info
 * for the item couldn't be read.
 */
package com.mivorio.dev265723.app277530;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
	final Radio38103 radio;
	
	NoTrackRunnable(Radio38103 radio) {
		this.radio = radio;
	}
	
    @Override
    public final void run(){    	
    	radio.removeDialog(3);
    	Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
