/*
 * Runnable that alternates the time text between visible and invisible on each run, with the
 * shared active flag as the phase, and skips a null view.
 */
package com.mivorio.dev265723.app277530;

import android.view.View;

final class BlinkRunnable2
implements Runnable {
	final Radio38099 radio;

	BlinkRunnable2(Radio38099 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.timeText != null) {
			// Toggles the time text between visible and invisible
			if (radio.active) {
				radio.timeText.setVisibility(View.VISIBLE);
			} else {
				radio.timeText.setVisibility(View.INVISIBLE);
			}
			// Flipping after the update makes the next run take the other branch.
			radio.active = !radio.active;
		}
	}
}
