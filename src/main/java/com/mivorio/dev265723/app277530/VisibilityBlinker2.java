/*
 * Flips timeCurrentView between visible and invisible on each run, with autoPlayPending as the
 * phase flag. A null view leaves the flag unchanged.
 */
package com.mivorio.dev265723.app277530;

import android.view.View;

final class VisibilityBlinker2 implements Runnable {
	private final Radio38094 radio;

	VisibilityBlinker2(final Radio38094 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.timeCurrentView != null) {
			if (radio.autoPlayPending) {
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else {
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			radio.autoPlayPending = !radio.autoPlayPending;
		}
	}
}
