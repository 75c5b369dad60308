/*
 * Runs when Radio38097 binds to the playback service. It stores the service, updates the playback
 * UI, and restarts the progress timer if the service is paused on this screen's playlist. An empty
 * or missing service playlist is replaced by the screen's playlist with repeat OFF. If the service
 * already holds the same playlist, the screen and its adapter adopt the service's object instead.
 * Any other playlist stays in the service.
 */
package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryPlaybackServiceConnection implements ServiceConnection {
    final Radio38097 radio;

    SecondaryPlaybackServiceConnection(Radio38097 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        LocalBinder localBinder = (LocalBinder) iBinder;
        this.radio.audioService = (AudioService) localBinder.getOwner();
        this.radio.bound = true;
        this.radio.updatePlaybackUi();
        // A paused service that is playing this screen's playlist gets the blinking clock back on reconnect.
        if (this.radio.audioService != null && this.radio.isCurrentPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused) {
            this.radio.progressTimer.start();
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // With a null or empty service playlist, the screen's playlist becomes the service's,
            // and the service is notified.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.notifyPlaylistChanged();
                this.radio.audioService.setRepeatMode(RepeatMode.OFF);
            } else if (this.radio.playlist.isSamePlaylist(servicePlaylist)) {
                this.radio.playlist = servicePlaylist;
                this.radio.audioService.notifyPlaylistChanged();
                this.radio.audioService.setRepeatMode(RepeatMode.OFF);
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.radio.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
        }
    }

    /**
     * Disconnect resets only the bound flag; the audioService field is left as it was.
     */
    public final void onServiceDisconnected(ComponentName componentName) {
        this.radio.bound = false;
    }
}
