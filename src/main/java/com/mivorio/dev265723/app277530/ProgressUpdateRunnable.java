package com.mivorio.dev265723.app277530;

/**
 * Updates the position display and reposts timeUpdater every 1000 ms while the service plays.
 * The chain ends once playback stops.
 */
final class ProgressUpdateRunnable
implements Runnable {
    final Radio38098 radio;

    ProgressUpdateRunnable(Radio38098 radio38098) {
        this.radio = radio38098;
    }

    @Override
    public final void run() {
        if (this.radio.audioService != null) {
            int n;
            // Without a seek bar only the time text changes, and the repost goes through
            // timeCurrentView instead.
            if (this.radio.seekBar == null) {
                int n2 = this.radio.audioService.getCurrentPosition();
                // A position of -1 is shown as 0:00.
                if (n2 != -1) {
                    String string = TimeFormatter.format(n2);
                    this.radio.setTimeText(string);
                } else {
                    this.radio.setTimeText("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    this.radio.timeCurrentView.postDelayed(this.radio.timeUpdater, 1000L);
                }
                return;
            }
            n = this.radio.audioService.getCurrentPosition();
            if (n != -1) {
                this.radio.seekBar.setProgress(n);
                String string = TimeFormatter.format(n);
                this.radio.setTimeText(string);
            } else {
                this.radio.seekBar.setProgress(n);
                this.radio.setTimeText("0:00");
            }
            if (this.radio.audioService.isPlaying()) {
                this.radio.seekBar.postDelayed(this.radio.timeUpdater, 1000L);
            }
        }
    }
}
