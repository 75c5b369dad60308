/*
 * Applies replies from the playlist manager service to the Radio38105 activity. A playlist that
 * arrives, either loaded from the saved file or newly expanded, replaces the activity's playlist.
 * Its repeat mode is forced to OFF, its shuffle mode comes from the current mode, and it is then
 * handed to the audio service and bound to the list view. A failed load starts an expansion
 * instead. A finished expansion and an expansion error both clear the refresh spinner.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38105$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio38105 activity;

	public Radio38105$PlaylistManagerReceiver(Radio38105 radio) {
		this.activity = radio;
	}

	@Override
	public void onReceive(Context context, Intent serviceIntent) {
		String action = serviceIntent.getAction();

		if ("com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist field is replaced. It is true when the service has no
			// playlist or is playing the activity's old playlist, and only then is the service
			// explicitly given the new playlist and notified again after the list is rebuilt.
			boolean advance = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist()
							.isSamePlaylist(activity.playlist));

			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist playlist = serviceIntent
					.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.attachPlaylistToService(activity.playlist);

				activity.setupList(activity.getListView());
				// Only the load path saves here; the expand request built by expandPlaylist
				// already carries SAVE_AFTER_EXPANDING.
				activity.savePlaylist();

				if (advance) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}

				activity.updatePlaybackUi();
				if (activity.audioService != null) {
					// A fresh list shows a steady clock, so the blink is restarted when the
					// service is paused on this playlist.
					if (activity.isPlayingPlaylist()) {
						if (activity.audioService.getState() == PlaybackState.Paused) {
							activity.startTimeBlink();
						}
					}
				}
			}
		} else if ("com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// A failed load falls back to building the playlist by expansion, which later answers
			// with PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// nothing to do once the playlist is saved
		} else if ("com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean advance = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist()
							.isSamePlaylist(activity.playlist));

			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist playlist = serviceIntent
					.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.attachPlaylistToService(activity.playlist);

				activity.setupList(activity.getListView());
				
				if (advance) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
			}
			// Runs even when the reply carries no playlist, so every expansion reply clears the
			// spinner.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusSpec = serviceIntent
					.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS");

			if (statusSpec != null) {
				// valueOf throws for a status name that is not in LoadState. Only ERROR_EXPANDING
				// has an effect: it clears the spinner started by expandPlaylist.
				LoadState status = LoadState.valueOf(statusSpec);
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
