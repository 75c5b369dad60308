package com.mivorio.dev265723.app277530;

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
				// 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the layout space.
				radio.timeText.setVisibility(0);
			} else {
				radio.timeText.setVisibility(4);
			}
			radio.active = !radio.active;
		}
	}
}
