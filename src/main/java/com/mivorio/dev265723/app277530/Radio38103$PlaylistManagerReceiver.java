/*
 * Applies playlist manager results to the activity. A loaded or expanded playlist replaces the
 * activity's playlist, keeping the current shuffle mode but forcing repeat off, and is passed to
 * the audio service and the list adapter. A failed load triggers an expansion from the resource
 * arrays, and an expansion error hides the refresh progress. Saved broadcasts are received but
 * cause no action.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38103$PlaylistManagerReceiver extends BroadcastReceiver
{

    final Radio38103 activity;

    public Radio38103$PlaylistManagerReceiver(Radio38103 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced because it compares the service's
            // playlist with the old one; it is also true when the service has no playlist.
            boolean wasPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            // Read before the replacement too, because currentPlaylistMode prefers the activity's
            // current playlist.
            PlaylistMode playlistMode = activity.currentPlaylistMode();
            // A missing extra leaves the activity unchanged.
            Playlist p = (Playlist)intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.setupListAdapter(activity.getListView());
                // Only the load path saves here; expansion asks the manager to save through its
                // SAVE_AFTER_EXPANDING extra.
                activity.savePlaylist();
                if (wasPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
                activity.refreshNowPlaying();
                // A paused service starts the visibility countdown, matching what the paused state
                // broadcast does.
                if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
                    activity.stopVisibilityController();
                }
            }
        } else if ("com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no saved playlist to load, the list is rebuilt by expanding the resource
            // arrays.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean wasPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.currentPlaylistMode();
            Playlist p = (Playlist)intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
            if (p != null) {
                activity.playlist = p;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.setupListAdapter(activity.getListView());
                if (wasPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.notifyPlaylistChanged();
                }
            }
            // Runs even when no playlist arrived, so the spinner is removed after any expansion
            // reply.
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // Enum.valueOf throws for a status string that names no LoadState; only
                // ERROR_EXPANDING has an effect.
                LoadState status = LoadState.valueOf(statusText);
                switch (status) {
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
