/*
 * Clears showingTrackInfo on Radio38094 when its dialog is cancelled, so the dialog is no longer
 * treated as open.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class CancelListener2 implements DialogInterface.OnCancelListener {
	private final Radio38094 radio;

	CancelListener2(final Radio38094 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
