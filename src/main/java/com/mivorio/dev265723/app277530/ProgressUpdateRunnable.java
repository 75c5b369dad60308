/*
 * Refreshes the elapsed-time display and, when present, the seek bar from the playback service's
 * position, then reposts timeUpdater after 1000 ms while the service is playing. Without a service
 * it does nothing and does not repost.
 */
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
            int position;
            // Without a seek bar the text alone is updated and the repost goes through
            // timeCurrentView.
            if (this.radio.seekBar == null) {
                int currentPosition = this.radio.audioService.getCurrentPosition();
                // A position of -1 shows "0:00" instead of a formatted time.
                if (currentPosition != -1) {
                    String time = TimeFormatter.format(currentPosition);
                    this.radio.setTimeText(time);
                } else {
                    this.radio.setTimeText("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    // Reposting only while playing is what ends the chain once playback stops.
                    this.radio.timeCurrentView.postDelayed(this.radio.timeUpdater, 1000L);
                }
                return;
            }
            position = this.radio.audioService.getCurrentPosition();
            if (position != -1) {
                this.radio.seekBar.setProgress(position);
                String time = TimeFormatter.format(position);
                this.radio.setTimeText(time);
            } else {
                // The seek bar receives the -1 unchanged, while the text shows "0:00".
                this.radio.seekBar.setProgress(position);
                this.radio.setTimeText("0:00");
            }
            if (this.radio.audioService.isPlaying()) {
                // Same 1000 ms cadence as the branch without a seek bar, but posted through the
                // seek bar.
                this.radio.seekBar.postDelayed(this.radio.timeUpdater, 1000L);
            }
        }
    }
}
