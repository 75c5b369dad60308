/*
 * Runnable that flips the current-time view between visible and invisible each time it runs, using
 * the shared startedFlag as the phase; it does nothing while that view is null.
 */
package com.mivorio.dev265723.app277530;

import android.view.View;

final class BlinkAltRunnable
implements Runnable {
	final Radio38100 radio;

	BlinkAltRunnable(Radio38100 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.timeCurrentView != null) {
			// Toggles the time view between visible and invisible
			if (radio.startedFlag) {
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			// Flipping after the update makes the next run take the other branch.
			radio.startedFlag = !radio.startedFlag;
		}
	}
}
