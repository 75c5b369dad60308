/*
 * Clears showingTrackInfo on Radio38093 when its dialog is cancelled, so the dialog is no longer
 * treated as open.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
	private final Radio38093 radio;

	CancelListener(final Radio38093 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
