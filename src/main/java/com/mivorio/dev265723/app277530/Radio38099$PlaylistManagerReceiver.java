/*
 * Applies PlaylistManager results to the owning activity. A loaded or expanded playlist replaces
 * the activity's playlist with repeat reset to OFF and the earlier shuffle mode kept, is handed to
 * the service and rebound to the list; a loaded one is also saved and the playback UI refreshed. A
 * failed load falls back to expanding from resources, and a finished expansion or an ERROR with
 * status ERROR_EXPANDING ends the refresh spinner.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38099$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio38099 radio;

	public Radio38099$PlaylistManagerReceiver(Radio38099 radio) {
		this.radio = radio;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist field is replaced, so it asks whether the service held
			// nothing or the previous playlist.
			boolean originalPlaylist = false;
			if(this.radio.audioService != null && (this.radio.audioService.getPlaylist() == null || this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist))) {
				originalPlaylist = true;
			}

			RepeatMode serviceMode = RepeatMode.OFF;
			// Read before replacing the field, so currentPlaylistMode still returns the old
			// playlist's shuffle mode.
			PlaylistMode servicePlaylistMode = this.radio.currentPlaylistMode();
			Playlist loaded = (Playlist)intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
			if(loaded != null) {
				this.radio.playlist = loaded;
				this.radio.playlist.setRepeatMode(serviceMode);
				this.radio.playlist.setPlaylistMode(servicePlaylistMode);
				this.radio.syncServicePlaylist(this.radio.playlist);
				this.radio.bindPlaylistAdapter(this.radio.getListView());
				this.radio.savePlaylist();
				// audioService is non-null here, since originalPlaylist is only set when it was.
				if(originalPlaylist) {
					this.radio.audioService.setPlaylist(this.radio.playlist);
					this.radio.audioService.notifyPlaylistChanged();
				}

				this.radio.updatePlaybackUi();
				// Restarts the countdown while the service sits paused on this playlist, as the
				// audio receiver's Paused branch does.
				if(this.radio.audioService != null && this.radio.isPlayingThisPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused) {
					if(this.radio.countdown != null) {
						this.radio.countdown.start();
					}
				}
			}
		} else if("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// expandPlaylist rebuilds the playlist from resource arrays and shows the refresh
			// spinner.
			this.radio.expandPlaylist();
		} else if("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean originalPlaylist = false;
			if(this.radio.audioService != null && (this.radio.audioService.getPlaylist() == null || this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist))) {
				originalPlaylist = true;
			}

			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = this.radio.currentPlaylistMode();
			Playlist expanded = (Playlist)intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
			if(expanded != null) {
				this.radio.playlist = expanded;
				this.radio.playlist.setRepeatMode(repeatMode);
				this.radio.playlist.setPlaylistMode(playlistMode);
				this.radio.syncServicePlaylist(this.radio.playlist);
				this.radio.bindPlaylistAdapter(this.radio.getListView());
				if(originalPlaylist) {
					this.radio.audioService.setPlaylist(this.radio.playlist);
					this.radio.audioService.notifyPlaylistChanged();
				}
			}

			// Runs even when the broadcast carries no playlist, so the spinner clears after any
			// expansion reply.
			this.radio.hideRefreshProgress();
		} else if(!"com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS");
			// LoadState.valueOf throws on an unknown name; other error statuses leave the spinner
			// as it is.
			if(status != null && LoadState.valueOf(status) == LoadState.ERROR_EXPANDING) {
				this.radio.hideRefreshProgress();
			}
		}

	}
}
