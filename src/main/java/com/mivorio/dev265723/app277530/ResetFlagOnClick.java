/*
 * Clears showingTrackInfo on a Radio38100 screen when any button of the attached dialog is
 * clicked, whichever button it is.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class ResetFlagOnClick implements DialogInterface.OnClickListener {

	final Radio38100 radio;
	
	ResetFlagOnClick(Radio38100 radio) {
		this.radio = radio;
	}
	   
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
	
}
