/*
 * Handles binding of the playback service for the radio: stores the service, marks it bound and
 * refreshes the playback UI. The progress controller is started when the playlist is playing and
 * the service is paused. If the service holds the same, non-empty playlist, the radio and its
 * adapter adopt the service's instance; if it holds none or an empty one, the radio's playlist is
 * pushed to it. Repeat mode is set to OFF in both cases.
 */
package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection3
implements ServiceConnection {
    final Radio38098 radio;

    PlaybackServiceConnection3(Radio38098 radio38098) {
        this.radio = radio38098;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Assumes a LocalBinder whose owner is an AudioService; another binder type throws
        // ClassCastException.
        this.radio.audioService = (AudioService)((LocalBinder)iBinder).getOwner();
        this.radio.serviceBound = true;
        // Runs before the playlist checks, so the UI first reflects the service's existing state.
        this.radio.updatePlaybackUi();
        if (this.radio.audioService != null && this.radio.isPlaylistPlaying() && this.radio.audioService.getState() == PlaybackState.Paused) {
            this.radio.progressController.start();
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist playlist = this.radio.audioService.getPlaylist();
            // A null or empty service playlist falls to the else branch, which hands over the
            // radio's playlist.
            if (playlist != null && playlist.size() != 0) {
                // adopt the service's playlist when it holds the same one
                if (this.radio.playlist.isSamePlaylist(playlist)) {
                    // Adopting the service's instance keeps the radio, the adapter and the service
                    // working on one playlist object.
                    this.radio.playlist = playlist;
                    this.radio.audioService.notifyPlaylistChanged();
                    AudioService audioService = this.radio.audioService;
                    audioService.setRepeatMode(RepeatMode.OFF);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.radio.getListAdapter();
                    // A missing adapter is tolerated; the radio still holds the adopted playlist.
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
            } else {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.notifyPlaylistChanged();
                AudioService audioService = this.radio.audioService;
                audioService.setRepeatMode(RepeatMode.OFF);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared; audioService keeps its last reference.
        this.radio.serviceBound = false;
    }
}
