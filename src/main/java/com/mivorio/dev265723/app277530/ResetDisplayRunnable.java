package com.mivorio.dev265723.app277530;

final class ResetDisplayRunnable implements Runnable {
    final Radio38096 radio;

    final AudioItem item;

    ResetDisplayRunnable(Radio38096 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description, and every other field blank.
     */
    public final void run() {
        final Radio38096 radio = this.radio;
        radio.removeDialog(3);
        Radio38096.dismissProgress(radio);
        // The state reset runs here before the fields are set, unlike the callbacks.
        Radio38096.resetTrackInfoState(radio);
        radio.trackInfoTitle = this.item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.getDescription();
        Radio38096.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
