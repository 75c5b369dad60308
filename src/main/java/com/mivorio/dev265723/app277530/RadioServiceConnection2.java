package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioServiceConnection2
implements ServiceConnection {
	final Radio38099 radio;

	RadioServiceConnection2(Radio38099 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a LocalBinder owned by an AudioService, or the casts throw.
		LocalBinder serviceBinder = (LocalBinder) binder;
		radio.audioService = (AudioService) serviceBinder.getOwner();
		radio.bound = true;
		radio.updatePlaybackUi();
		// A paused service already playing this playlist resumes as soon as the connection comes
		// up.
		if (radio.audioService != null
				&& radio.isPlayingThisPlaylist()
				&& radio.audioService.getState() == PlaybackState.Paused) {
			radio.countdown.start();
		}
		// An empty service gets this playlist; the same one is adopted, and the activity and
		// adapter switch to it.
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
		radio.bound = false;
	}
}
