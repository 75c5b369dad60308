/*
 * Shows the playback position for Radio38093 and reposts timeUpdater after 1000 ms while the
 * service is playing. Once playback stops, the reposting ends. Without a service, nothing happens.
 */
package com.mivorio.dev265723.app277530;

final class ProgressUpdater implements Runnable {
	private final Radio38093 radio;

	ProgressUpdater(final Radio38093 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				final int currentPosition = radio.audioService.getCurrentPosition();
				// A position of -1 is shown as 0:00, yet the seek bar is still set to -1.
				if (currentPosition != -1) {
					radio.seekBar.setProgress(currentPosition);
					radio.setTimeCurrent(Radio38093.formatTime(currentPosition));
				}
				else {
					radio.seekBar.setProgress(currentPosition);
					radio.setTimeCurrent("0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.timeUpdater, 1000L);
				}
			}
			else {
				// Without a seek bar, only the text is updated and the repost goes through
				// timeCurrentView.
				final int currentPosition = radio.audioService.getCurrentPosition();
				if (currentPosition != -1) {
					radio.setTimeCurrent(Radio38093.formatTime(currentPosition));
				}
				else {
					radio.setTimeCurrent("0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.timeCurrentView.postDelayed(radio.timeUpdater, 1000L);
				}
			}
		}
	}
}
