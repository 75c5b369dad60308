/*
 * Turns a fetched server status for one item into the track info dialog on Radio38097. It removes
 * dialog 3, builds the title and status text, blanks artist, album and year, resets the scroll
 * offset and shows dialog 2.
 */
package com.mivorio.dev265723.app277530;

final class SecondaryStatusInfoCallback implements ServerStatusCallback {
    final Radio38097 radio;

    final AudioItem item;

    SecondaryStatusInfoCallback(Radio38097 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void onServerStatus(ServerStatus serverStatus) {
        final Radio38097 radio = this.radio;
        radio.removeDialog(3);
        radio.infoTask = null;
        // A null result, or the same object that ServerStatus.empty() returns, shows only the item
        // title and no status block.
        if (serverStatus == null || serverStatus == ServerStatus.empty()) {
            radio.trackInfoTitle = this.item.getTitle();
            radio.trackInfoShoutcast = "";
        } else {
            // Lines are joined with the platform line separator. A non-empty server description is
            // placed under the title after one blank line: title, separator, separator, then the
            // description.
            String property = System.getProperty("line.separator");
            if (serverStatus.getDescription().length() > 0) {
                radio.trackInfoTitle = this.item.getTitle() + property + property + serverStatus.getDescription();
            } else {
                radio.trackInfoTitle = this.item.getTitle();
            }
            // Any nonzero status counts as online. The block then lists current listeners with the
            // unique count in parentheses, then peak listeners, max listeners and bitrate, one per
            // line.
            StringBuilder sb = new StringBuilder(serverStatus.getStatus() != 0 ? "Status: online" : "Status: offline");
            sb.append(property);
            sb.append("Current Listeners: ");
            sb.append(serverStatus.getCurrentListeners());
            sb.append(" (");
            sb.append(serverStatus.getUniqueListeners());
            sb.append(" unique)");
            sb.append(property);
            sb.append("Peak Listeners: ");
            sb.append(serverStatus.getPeakListeners());
            sb.append(property);
            sb.append("Max Listeners: ");
            sb.append(serverStatus.getMaxListeners());
            sb.append(property);
            sb.append("Bitrate: ");
            sb.append(serverStatus.getBitrate());
            radio.trackInfoShoutcast = sb.toString();
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // The description always comes from the item, not from the server status.
        radio.trackInfoDescription = this.item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
