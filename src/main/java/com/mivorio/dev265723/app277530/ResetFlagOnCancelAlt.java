/*
 * Clears showingTrackInfo on a Radio38102 screen whenever the dialog this listener is attached to
 * gets cancelled.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class ResetFlagOnCancelAlt implements DialogInterface.OnCancelListener {
	final Radio38102 radio;
	
	ResetFlagOnCancelAlt(Radio38102 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
