/*
 * Runnable that shows the audio service's playback position on the seek bar, if present, and in
 * the time text. While the service plays, it schedules itself again after 1000 ms; otherwise the
 * updates stop.
 */
package com.mivorio.dev265723.app277530;

final class ProgressUpdater4
implements Runnable {
	final Radio38099 radio;

	ProgressUpdater4(Radio38099 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int currentPos = radio.audioService.getCurrentPosition();
				// A position of -1 shows as 0:00, while the seek bar is still set to -1.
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
					// With no seek bar the loop reposts through the time text view, which must
					// then be non-null.
					radio.timeText.postDelayed(radio.progressUpdater, 1000);
				}
			}
		}
	}
}
