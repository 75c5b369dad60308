/*
 * On any button click in its dialog, it clears showingTrackInfo on Radio38093. The index of the
 * clicked button is ignored.
 */
package com.mivorio.dev265723.app277530;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener {
	private final Radio38093 radio;

	ClickDismissListener(final Radio38093 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		radio.showingTrackInfo = false;
	}
}
