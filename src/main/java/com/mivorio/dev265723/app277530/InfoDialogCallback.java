/*
 * Receives fetched track info for one item. It removes dialog 3, fills the radio's track fields
 * and shows dialog 2. A null result leaves artist, album and year as empty strings.
 */
package com.mivorio.dev265723.app277530;

final class InfoDialogCallback implements TrackInfoListener {
    final Radio38096 radio;

    final AudioItem item;

    InfoDialogCallback(Radio38096 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo trackInfo) {
        final Radio38096 radio = this.radio;
        radio.removeDialog(3);
        radio.currentTask = null;
        // Title and description always come from the item itself, never from the fetched info.
        radio.trackTitle = this.item.getTitle();
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.getArtist();
            radio.trackAlbum = trackInfo.getAlbum();
            radio.trackYear = trackInfo.getYear();
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // This path has no server status, so the shoutcast text is always blank.
        radio.trackShoutcast = "";
        radio.trackDescription = this.item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackItem = null;
        radio.showDialog(2);
    }
}
