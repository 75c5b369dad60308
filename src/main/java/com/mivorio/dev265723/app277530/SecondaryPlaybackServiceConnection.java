package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryPlaybackServiceConnection implements ServiceConnection {
    final Radio38097 radio;

    SecondaryPlaybackServiceConnection(Radio38097 radio) {
        this.radio = radio;
    }

    /**
     * Stores the bound playback service and aligns its playlist with this screen's.
     */
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        LocalBinder localBinder = (LocalBinder) iBinder;
        this.radio.audioService = (AudioService) localBinder.getOwner();
        this.radio.bound = true;
        Radio38097.resetNowPlayingState();
        this.radio.updatePlaybackUi();
        // A paused service that is playing this screen's playlist is resumed on reconnect.
        if (this.radio.audioService != null && this.radio.isCurrentPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused) {
            Radio38097.resumePausedPlayback(this.radio);
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // A service with no playlist, or an empty one, takes this screen's playlist.
            if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refresh();
                this.radio.audioService.setCurrentTrack(Radio38097.getSelectedTrack());
            } else if (this.radio.playlist.matches(servicePlaylist)) {
                this.radio.playlist = servicePlaylist;
                this.radio.audioService.refresh();
                this.radio.audioService.setCurrentTrack(Radio38097.getSelectedTrack());
                Radio38097.getSelectedTrack();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.radio.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            Radio38097.getSelectedTrack();
        }
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        this.radio.bound = false;
    }
}
