package com.mivorio.dev265723.app277530;

final class InfoDialogCallback implements TrackInfoListener {
    final Radio38096 radio;

    final AudioItem item;

    InfoDialogCallback(Radio38096 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fills the track-info fields from a lookup result and then shows dialog 2.
     */
    public final void onTrackInfo(TrackInfo trackInfo) {
        final Radio38096 radio = this.radio;
        radio.removeDialog(3);
        Radio38096.dismissProgress(radio);
        radio.trackInfoTitle = this.item.getTitle();
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Server status text is cleared because a track lookup carries none.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.getDescription();
        Radio38096.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio38096.resetTrackInfoState(radio);
        radio.showDialog(2);
    }
}
