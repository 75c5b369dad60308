/*
 * Refreshes the Radio38102 playback position from the audio service. It writes the position to the
 * seek bar when one exists and to the time text, and reposts itself one second later only while
 * playing, so the loop stops on its own when playback ends.
 */
package com.mivorio.dev265723.app277530;

final class ProgressUpdateRunnable2 implements Runnable {
	final Radio38102 radio;
	
	ProgressUpdateRunnable2(Radio38102 radio) {
		this.radio = radio;
	}
	  
    @Override
    public final void run(){
		if (radio.audioService == null) {
			return;
		}
		if (radio.seekBar != null) {
			int pos = radio.audioService.getCurrentPosition();
			// A position of -1 shows as "0:00" instead of a formatted time.
			if (pos != -1) {
				radio.seekBar.setProgress(pos);
				radio.setTimeText(TimeFormatter.format(pos));
			} else {
				radio.seekBar.setProgress(pos);
				radio.setTimeText("0:00");
			}
			if (radio.audioService.isPlaying()) {
				radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
			}
		} else {
			int pos = radio.audioService.getCurrentPosition();
			if (pos != -1) {
				radio.setTimeText(TimeFormatter.format(pos));
			} else {
				radio.setTimeText("0:00");
			}
			if (radio.audioService.isPlaying()) {
				// With no seek bar the repost goes through timeCurrentView, which is dereferenced
				// here without a null check.
				radio.timeCurrentView.postDelayed(radio.positionUpdater, 1000L);
			}
		}
    }
}
