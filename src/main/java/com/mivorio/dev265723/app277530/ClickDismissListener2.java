/*
 * On any button click in its dialog, it clears showingTrackInfo on Radio38094. The index of the
 * clicked button is ignored.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class ClickDismissListener2 implements DialogInterface.OnClickListener {
	private final Radio38094 radio;

	ClickDismissListener2(final Radio38094 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		radio.showingTrackInfo = false;
	}
}
