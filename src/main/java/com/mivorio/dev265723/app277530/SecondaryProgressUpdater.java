/*
 * Updates Radio38097's position display from the playback service. It reposts itself every 1000 ms
 * while the service is playing, and stops rescheduling once playback stops.
 */
package com.mivorio.dev265723.app277530;

final class SecondaryProgressUpdater implements Runnable {
    final Radio38097 radio;

    SecondaryProgressUpdater(Radio38097 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (this.radio.audioService != null) {
            int position;
            if (this.radio.seekBar != null) {
                position = this.radio.audioService.getCurrentPosition();
                // -1 is shown as "0:00" in the time text, but the seek bar still receives -1 as
                // its progress.
                if (position != -1) {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setCurrentTime("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    // Each run posts positionUpdater again through the seek bar, which keeps the
                    // once-a-second loop alive.
                    this.radio.seekBar.postDelayed(this.radio.positionUpdater, 1000);
                    return;
                }
                return;
            }
            // Without a seek bar, only the time text is updated, and the repost goes through
            // currentTimeView instead.
            position = this.radio.audioService.getCurrentPosition();
            if (position != -1) {
                this.radio.setCurrentTime(TimeFormatter.format(position));
            } else {
                this.radio.setCurrentTime("0:00");
            }
            if (this.radio.audioService.isPlaying()) {
                this.radio.currentTimeView.postDelayed(this.radio.positionUpdater, 1000);
            }
        }
    }
}
