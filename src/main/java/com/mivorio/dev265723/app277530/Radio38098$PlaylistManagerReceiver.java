/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist replaces
 * activity.playlist, has its repeat mode reset to OFF and its shuffle mode copied from the
 * activity, and goes through applyPlaylist before the list is redrawn. The service gets the new
 * list only if it held no playlist or held the same one before the swap. A missing saved list
 * starts an expansion, and an expansion error or a finished expansion hides the refresh spinner.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38098$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio38098 activity;

    public Radio38098$PlaylistManagerReceiver(Radio38098 radio38098) {
        this.activity = radio38098;
    }

    /**
     * Turns the STATUS extra into a LoadState. Null or an unknown name gives null, so the error
     * branch does nothing.
     */
    private static LoadState parseStatus(String name) {
        if (name == null) {
            return null;
        }
        try {
            return LoadState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // Worked out before activity.playlist is replaced, because isSamePlaylist has to
            // compare the service's list against the old activity list. If the list were swapped
            // first, the check would compare against the new list instead.
            boolean wasPlaying = (this.activity.audioService != null)
                    && ((this.activity.audioService
                    .getPlaylist() == null) || (this.activity.audioService
                    .getPlaylist()
                    .isSamePlaylist(this.activity.playlist)));

            // Repeat is forced to OFF on every loaded list, whatever the REPEAT_MODE preference
            // holds, while the playlist mode comes from getPlaylistMode.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            Playlist loadedList = (Playlist) intent
                    .getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
            if (loadedList != null) {
                this.activity.playlist = loadedList;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                // applyPlaylist carries the service's current track index and playback state over
                // to the new list when the service holds the same playlist, before the adapter is
                // pointed at it.
                Radio38098.applyPlaylist(this.activity,
                        this.activity.playlist);
                this.activity.populateList(this.activity.getListView());
                // Only a freshly loaded list is written back through the manager's SAVE action,
                // and the expanded branch below does not save here.
                this.activity.savePlaylist();
                if (wasPlaying) {
                    this.activity.audioService
                            .setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }
                this.activity.updatePlaybackUi();
                // After a load the UI is rebuilt, and if the service is paused on this playlist
                // the blink controller restarts, because updatePlaybackUi does not start it.
                if ((this.activity.audioService != null)
                        && (this.activity.isPlaylistPlaying())
                        && (this.activity.audioService
                        .getState() == PlaybackState.Paused)
                        && (this.activity.progressController != null)) {
                    this.activity.progressController.start();
                }
            }
        } else if ("com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // No saved list was usable, so the playlist is rebuilt from the resource arrays. The
            // result comes back as PLAYLIST_EXPANDED.
            this.activity.expandPlaylist();
        } else if ("com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Same ordering rule as the loaded branch: the service comparison has to run before
            // activity.playlist is reassigned.
            boolean wasPlaying = (this.activity.audioService != null)
                    && ((this.activity.audioService
                    .getPlaylist() == null) || (this.activity.audioService
                    .getPlaylist()
                    .isSamePlaylist(this.activity.playlist)));

            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            Playlist loadedList = (Playlist) intent
                    .getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
            if (loadedList != null) {
                this.activity.playlist = loadedList;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                Radio38098.applyPlaylist(this.activity,
                        this.activity.playlist);
                this.activity.populateList(this.activity.getListView());
                if (wasPlaying) {
                    this.activity.audioService
                            .setPlaylist(this.activity.playlist);
                    this.activity.audioService.notifyPlaylistChanged();
                }
            }
            // The spinner is hidden even when the broadcast carried no playlist, so a failed
            // expansion does not leave it spinning.
            this.activity.hideRefreshProgress();
        } else {
            // PLAYLIST_SAVED needs no UI change.
            if ("com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            }
            if ("com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent
                        .getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS");
                LoadState status = parseStatus(statusStr);
                // Of the error statuses, only ERROR_EXPANDING has handling, which stops the
                // refresh spinner that expandPlaylist started.
                if (status != null)
                    switch (status) {
                        case ERROR_EXPANDING:
                            this.activity.hideRefreshProgress();
                    }
            }
        }
    }
}
