/*
 * Builds Radio38096's track info dialog from a server status fetched for one item. The dialog
 * shows the title, an optional server description and a block of listener figures. Dialog 3 is
 * removed first and dialog 2 shown at the end. Artist, album and year are always blanked on this
 * path.
 */
package com.mivorio.dev265723.app277530;

final class StatusDialogCallback implements ServerStatusCallback {
    final Radio38096 radio;

    final AudioItem item;

    StatusDialogCallback(Radio38096 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void onServerStatus(ServerStatus serverStatus) {
        final Radio38096 radio = this.radio;
        radio.removeDialog(3);
        radio.currentTask = null;
        // When there is no status, or the result is the same object as ServerStatus.empty(), the
        // dialog shows just the item title with empty shoutcast text.
        if (serverStatus == null || serverStatus == ServerStatus.empty()) {
            radio.trackTitle = this.item.getTitle();
            radio.trackShoutcast = "";
        } else {
            String property = System.getProperty("line.separator");
            // A non-empty description goes under the title after a blank line made of two platform
            // line separators.
            if (serverStatus.getDescription().length() > 0) {
                radio.trackTitle = this.item.getTitle() + property + property + serverStatus.getDescription();
            } else {
                radio.trackTitle = this.item.getTitle();
            }
            // A status of 0 reads as offline, and anything else as online. Listener counts, peak,
            // max and bitrate follow, each on its own line, for example "Bitrate: " followed by
            // the number.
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
            radio.trackShoutcast = sb.toString();
        }
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackDescription = this.item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // trackItem is cleared so that no lookup remains pending once the dialog is shown.
        radio.trackItem = null;
        radio.showDialog(2);
    }
}
