package com.mivorio.dev265723.app277530;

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
				// 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the view's layout space.
				radio.timeCurrentView.setVisibility(0);
			} else {
				radio.timeCurrentView.setVisibility(4);
			}
			radio.startedFlag = !radio.startedFlag;
		}
	}
}
