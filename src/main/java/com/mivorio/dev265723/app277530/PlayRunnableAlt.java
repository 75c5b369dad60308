/*
 * Shows the track-info dialog (id 2) with only the item's title and description, after removing
 * dialog 3 and clearing the task, the item and the other text fields.
 */
package com.mivorio.dev265723.app277530;

final class PlayRunnableAlt
implements Runnable {
    final Radio38098 radio;
    final AudioItem item;

    PlayRunnableAlt(Radio38098 radio38098, AudioItem audioItem) {
        this.radio = radio38098;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        // Reset so the dialog opens at the top rather than at a previous scroll offset.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
