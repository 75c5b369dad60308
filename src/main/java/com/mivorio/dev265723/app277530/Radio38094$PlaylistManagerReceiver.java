/*
 * Applies playlist-manager results to the owning activity. A loaded or expanded playlist from the
 * PLAYLIST extra replaces the activity's playlist, gets repeat OFF and the activity's current
 * playlist mode, is handed to the audio service through attachPlaylistToService, and is redrawn in
 * the list. A load also saves the playlist back and restarts playbackProgress if the service is
 * paused, while an expansion hides the refresh spinner. A failed load triggers a fresh expansion,
 * and an ERROR_EXPANDING status only hides the spinner.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38094$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio38094 activity;

    public Radio38094$PlaylistManagerReceiver(Radio38094 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getAction();

        if ("com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(type)) {
            // wasPlaying must be computed before activity.playlist is replaced, because it
            // compares the service's playlist with the old one; it is also true when the bound
            // service has no playlist yet.
            boolean wasPlaying = (activity.audioService != null
                    && (  activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) ) );
            // Both load paths reset repeat to OFF on the new playlist, whatever REPEAT_MODE the
            // activity has stored in preferences.
            RepeatMode repeatMode = RepeatMode.OFF;
            // Read before the swap below, so the mode comes from the old playlist, or from the
            // service or preferences when there was none.
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // If playing a song in this playlist, replace the current service playlist
                activity.attachPlaylistToService(activity.playlist);

                activity.refreshListView(activity.getListView());
                // Writing the playlist back right after a load stores it with the repeat and
                // playlist modes just applied.
                activity.savePlaylist();

                // wasPlaying implies audioService was non-null when it was computed; the service
                // is given the new playlist and told it changed.
                if (wasPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                activity.updateNowPlaying();
                // Sync status if paused
                if (activity.audioService != null && activity.isPlayingThisPlaylist()) {
                    // After the list is rebuilt, a paused service gets playbackProgress running
                    // again, as the audio receiver's Paused branch would.
                    if (activity.audioService.getState() == PlaybackState.Paused) {
                        if (activity.playbackProgress != null) {
                            activity.playbackProgress.start();
                        }
                    }
                }
            }
        } else if ("com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(type)) {
            // reexpand playlist
            activity.expandPlaylist();
        } else if ("com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(type)) {
            // Same sequence as for a loaded playlist, but without saving or the paused resync; the
            // spinner is hidden afterwards even when the extra held no playlist.
            boolean wasPlaying = (activity.audioService != null
                    && (  activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) ) );
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist playlist = intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // If playing a song in this playlist, replace the current service playlist
                activity.attachPlaylistToService(activity.playlist);

                activity.refreshListView(activity.getListView());

                if (wasPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }
            // Stop showing the progress spinner
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(type)) {
            // ignore
        } else if ("com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.ERROR".equals(type)) {
            // STATUS must name a LoadState constant or valueOf throws; only ERROR_EXPANDING has an
            // effect, hiding the spinner that expandPlaylist showed. A missing STATUS does
            // nothing.
            String status = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS");
            if (status != null) {
                LoadState loadState = LoadState.valueOf(status);
                switch (loadState) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
