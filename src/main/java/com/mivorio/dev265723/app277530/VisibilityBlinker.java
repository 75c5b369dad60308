/*
 * Flips timeCurrentView between visible and invisible on each run, with playlistToolsEnabled as
 * the phase flag. A null view leaves the flag unchanged.
 */
package com.mivorio.dev265723.app277530;

import android.view.View;

final class VisibilityBlinker implements Runnable {
	private final Radio38093 radio;

	VisibilityBlinker(final Radio38093 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.timeCurrentView != null) {
			if (radio.playlistToolsEnabled) {
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else {
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			radio.playlistToolsEnabled = !radio.playlistToolsEnabled;
		}
	}
}
