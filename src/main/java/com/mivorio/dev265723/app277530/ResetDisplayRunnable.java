/*
 * Opens the track info dialog using only the item's own title and description. It removes dialog
 * 3, clears the pending task and item, blanks artist, album, year and shoutcast text, resets the
 * scroll offset to zero and shows dialog 2.
 */
package com.mivorio.dev265723.app277530;

final class ResetDisplayRunnable implements Runnable {
    final Radio38096 radio;

    final AudioItem item;

    ResetDisplayRunnable(Radio38096 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void run() {
        final Radio38096 radio = this.radio;
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.trackItem = null;
        radio.trackTitle = this.item.getTitle();
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = this.item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
