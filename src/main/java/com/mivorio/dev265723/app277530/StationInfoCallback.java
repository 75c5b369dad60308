/*
 * Receives a server status for a station and fills the radio's track-info fields before showing
 * dialog 2. With a usable status, the title gains the station description and a multi-line status
 * text is built; otherwise only the title is used. Dialog 3 is removed and the task reference
 * cleared first.
 */
package com.mivorio.dev265723.app277530;

final class StationInfoCallback
implements ServerStatusCallback {
    final Radio38098 radio;
    final AudioItem item;

    StationInfoCallback(Radio38098 radio38098, AudioItem audioItem) {
        this.radio = radio38098;
        this.item = audioItem;
    }

    @Override
    public final void onServerStatus(ServerStatus serverStatus) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        // A null status or one equal to ServerStatus.empty() takes the plain-title branch at the
        // end.
        if (serverStatus != null && serverStatus != ServerStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (serverStatus.getDescription().length() > 0) {
                // Example: title "Jazz" and description "Live set" give "Jazz", a blank line, then
                // "Live set".
                this.radio.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + serverStatus.getDescription();
            } else {
                this.radio.trackInfoTitle = this.item.getTitle();
            }
            // Any nonzero status code counts as online.
            String status = serverStatus.getStatus() != 0 ? "Status: online" : "Status: offline";
            // Example output lines: "Status: online", "Current Listeners: 12 (9 unique)", "Peak
            // Listeners: 40", "Max Listeners: 100", "Bitrate: 128".
            StringBuilder stringBuilder = new StringBuilder().append(status).append(lineSeparator).append("Current Listeners: ");
            stringBuilder = stringBuilder.append(serverStatus.getCurrentListeners()).append(" (");
            stringBuilder = stringBuilder.append(serverStatus.getUniqueListeners()).append(" unique)").append(lineSeparator).append("Peak Listeners: ");
            stringBuilder = stringBuilder.append(serverStatus.getPeakListeners()).append(lineSeparator).append("Max Listeners: ");
            stringBuilder = stringBuilder.append(serverStatus.getMaxListeners()).append(lineSeparator).append("Bitrate: ");
            this.radio.trackInfoShoutcast = stringBuilder.append(serverStatus.getBitrate()).toString();
        } else {
            this.radio.trackInfoTitle = this.item.getTitle();
            this.radio.trackInfoShoutcast = "";
        }
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // Cleared before showing the dialog, matching the other track-info callbacks.
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
    }
}
