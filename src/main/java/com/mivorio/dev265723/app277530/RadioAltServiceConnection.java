package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioAltServiceConnection
implements ServiceConnection {
	final Radio38100 radio;

	RadioAltServiceConnection(Radio38100 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a LocalBinder owned by an AudioService, or the casts throw.
		LocalBinder serviceBinder = (LocalBinder) binder;
		radio.audioService = (AudioService) serviceBinder.getOwner();
		radio.serviceBound = true;
		radio.updateNowPlayingUi();
		// A paused service already playing this playlist starts the time blinking as soon as the
		// connection comes up.
		if (radio.audioService != null
				&& radio.isPlayingPlaylist()
				&& radio.audioService.getState() == PlaybackState.Paused) {
			radio.seekUpdater.start();
		}
		// An empty service gets this playlist; one holding the same playlist wins instead, and the
		// activity and adapter switch to it.
		if (radio.playlist != null && radio.audioService != null) {
			Playlist playlist = radio.audioService.getPlaylist();
			if (playlist == null || playlist.size() == 0) {
				// The service has no playlist yet, so hand it ours
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.notifyPlaylistChanged();
				radio.audioService.setRepeatMode(RepeatMode.OFF);
			} else if (radio.playlist.isSamePlaylist(playlist)) {
				radio.playlist = playlist;
				radio.audioService.notifyPlaylistChanged();
				radio.audioService.setRepeatMode(RepeatMode.OFF);
				PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		radio.serviceBound = false;
	}
}
