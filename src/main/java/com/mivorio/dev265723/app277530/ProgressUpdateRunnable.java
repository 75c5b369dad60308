package com.mivorio.dev265723.app277530;

/**
 * Updates the position display and reposts positionUpdater every 1000 ms while the service plays.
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
                Radio38098.access$3700();
                int n2 = this.radio.audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (n2 != -1) {
                    String string = Radio38098.access$2800(n2);
                    Radio38098.access$5600(this.radio, string);
                } else {
                    Radio38098.access$5600(this.radio, "0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    this.radio.timeCurrentView.postDelayed(this.radio.positionUpdater, 1000L);
                }
                return;
            }
            n = this.radio.audioService.getPosition();
            if (n != -1) {
                this.radio.seekBar.setProgress(n);
                String string = Radio38098.access$2800(n);
                Radio38098.access$5600(this.radio, string);
            } else {
                this.radio.seekBar.setProgress(n);
                Radio38098.access$5600(this.radio, "0:00");
            }
            if (this.radio.audioService.isPlaying()) {
                this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000L);
            }
        }
    }
}
