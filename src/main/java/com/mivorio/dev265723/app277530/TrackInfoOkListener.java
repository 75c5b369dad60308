/*
 * The OK button of the dialog it is set on clears Radio38103's showingTrackInfo, as cancelling
 * does through TrackInfoCancelListener.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {

	final Radio38103 radio;
	
	TrackInfoOkListener(Radio38103 radio) {
		this.radio = radio;
	}
	   
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
	
}
