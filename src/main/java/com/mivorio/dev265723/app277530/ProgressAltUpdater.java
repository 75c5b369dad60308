/*
 * Runnable that shows the audio service's playback position on the seek bar, when there is one,
 * and in the time text. It reposts itself every 1000 ms while the service is playing, so a pause
 * or stop ends the loop.
 */
package com.mivorio.dev265723.app277530;

final class ProgressAltUpdater
implements Runnable {
	final Radio38100 radio;

	ProgressAltUpdater(Radio38100 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int currentPos = radio.audioService.getCurrentPosition();
				// A position of -1 shows as 0:00, while the seek bar still receives -1.
				if (currentPos != -1) {
					radio.seekBar.setProgress(currentPos);
					radio.setTimeText(TimeFormatter.format(currentPos));
				} else {
					radio.seekBar.setProgress(currentPos);
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.progressUpdater, 1000);
				}
			} else {
				int currentPos = radio.audioService.getCurrentPosition();
				if (currentPos != -1) {
					radio.setTimeText(TimeFormatter.format(currentPos));
				} else {
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					// Without a seek bar the loop reposts through the time view, which must then
					// be non-null.
					radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000);
				}
			}
		}
	}
}
