/*
 * Copies the audio service's position to a Radio38103 screen's seek bar and elapsed time, then
 * reposts radio.progressTicker a second later while the service plays.
 */
package com.mivorio.dev265723.app277530;

final class ProgressTicker implements Runnable {
	final Radio38103 radio;
	
	ProgressTicker(Radio38103 radio) {
		this.radio = radio;
	}
	  
    @Override
    public final void run(){
		if (radio.audioService == null) {
			return;
		}
		int pos = radio.audioService.getCurrentPosition();
		if (radio.seekBar != null) {
			radio.seekBar.setProgress(pos);
		}
		// -1 shows as 0:00; 3723000 ms gives 3723 s, shown as 1:02:03.
		radio.setElapsedTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
		if (radio.audioService.isPlaying()) {
			// Posting goes through whichever view exists, so elapsedTimeView must be set when the
			// seek bar is null.
			if (radio.seekBar != null) {
				radio.seekBar.postDelayed(radio.progressTicker, 1000L);
			} else {
				radio.elapsedTimeView.postDelayed(radio.progressTicker, 1000L);
			}
		}
    }
}
