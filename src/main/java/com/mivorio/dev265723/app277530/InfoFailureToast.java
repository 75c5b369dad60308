/*
 * Posted runnable that removes dialog 3 on Radio38093 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev265723.app277530;

import android.widget.Toast;

final class InfoFailureToast implements Runnable {
	private final Radio38093 radio;

	InfoFailureToast(final Radio38093 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
	}
}
