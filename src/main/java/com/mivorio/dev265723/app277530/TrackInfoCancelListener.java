/*
 * Clears Radio38103's showingTrackInfo when its dialog is cancelled, undoing the true that is set
 * before dialog 2 is shown.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Radio38103 radio;
	
	TrackInfoCancelListener(Radio38103 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
