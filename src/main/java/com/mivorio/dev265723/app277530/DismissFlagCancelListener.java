/*
 * Cancelling the track-info dialog clears showingTrackInfo, so the activity no longer treats that
 * dialog as showing.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class DismissFlagCancelListener
implements DialogInterface.OnCancelListener {
	final Radio38099 radio;

	DismissFlagCancelListener(Radio38099 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		radio.showingTrackInfo = false;
	}
}
