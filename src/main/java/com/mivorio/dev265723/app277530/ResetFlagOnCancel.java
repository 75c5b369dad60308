/*
 * Clears showingTrackInfo on a Radio38100 screen when the dialog this listener is attached to gets
 * cancelled.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class ResetFlagOnCancel implements DialogInterface.OnCancelListener {
	final Radio38100 radio;
	
	ResetFlagOnCancel(Radio38100 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
