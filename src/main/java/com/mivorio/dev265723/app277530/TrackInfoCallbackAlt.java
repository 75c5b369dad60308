package com.mivorio.dev265723.app277530;

/**
 * Handles the track-info lookup result for the radio: removes dialog 3, clears trackInfoTask and
 * trackInfoItem, copies artist, album and year when present, and shows dialog 2 from the top.
 */
final class TrackInfoCallbackAlt
implements TrackInfoListener {
    final Radio38098 radio;
    final AudioItem item;

    TrackInfoCallbackAlt(Radio38098 radio38098, AudioItem audioItem) {
        this.radio = radio38098;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        // With no result the three fields are emptied, so no earlier track's values remain.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.getArtist();
            this.radio.trackInfoAlbum = trackInfo.getAlbum();
            this.radio.trackInfoYear = trackInfo.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
