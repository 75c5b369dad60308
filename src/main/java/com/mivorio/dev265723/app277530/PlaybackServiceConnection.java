/*
 * Handles binding to the playback service for Radio38094. On connect, it stores the service, marks
 * it bound, refreshes the now-playing display and reconciles the activity's playlist with the
 * service's. On disconnect, it only clears serviceBound and keeps the audioService reference.
 */
package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

final class PlaybackServiceConnection implements ServiceConnection {
	private final Radio38094 radio;

	PlaybackServiceConnection(final Radio38094 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		// The binder must be a LocalBinder owned by an AudioService, or the casts throw.
		radio.audioService = (AudioService) (((LocalBinder) binder).getOwner());
		radio.serviceBound = true;
		radio.updateNowPlaying();
		if (radio.audioService != null) {
			if (radio.isPlayingThisPlaylist()) {
				// playbackProgress is started only when this activity's playlist is the one in the
				// service and playback is paused.
				if (radio.audioService.getState() == PlaybackState.Paused) {
					radio.playbackProgress.start();
				}
			}
		}
		if (radio.playlist != null && radio.audioService != null) {
			final Playlist audioPlaylist = radio.audioService.getPlaylist();
			// An absent or empty service playlist is replaced by the activity's playlist, with
			// repeat turned off.
			if (audioPlaylist == null || audioPlaylist.size() == 0) {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.notifyPlaylistChanged();
				radio.audioService.setRepeatMode(RepeatMode.OFF);
			}
			else if (radio.playlist.isSamePlaylist(audioPlaylist)) {
				radio.playlist = audioPlaylist;
				radio.audioService.notifyPlaylistChanged();
				radio.audioService.setRepeatMode(RepeatMode.OFF);
				final ListAdapter adapter = radio.getListAdapter();
				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(audioPlaylist);
				}
			}
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		radio.serviceBound = false;
	}
}
