package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioServiceConnection implements ServiceConnection {
	
	final Radio38093 radio;
	
	RadioServiceConnection(Radio38093 radio) {
		this.radio = radio;
	}
	
	@Override
	public void onServiceConnected(ComponentName className,
			IBinder iservice) {
		// We've bound to the service, cast the IBinder and get
		// the AudioService instance
		LocalBinder service = (LocalBinder) iservice;
		// This cast only works for a binder from the same process.
		radio.audioService = (AudioService) service.getOwner();
		radio.serviceBound = true;
		radio.updateNowPlaying();
		// Only a paused service that is playing this playlist starts the blinking.
		if (radio.audioService != null && radio.isPlayingThisPlaylist() 
				&& radio.audioService.getState() == PlaybackState.Paused) {
			radio.startTimeBlinking();
		}
		if (radio.playlist != null && radio.audioService != null) {
			// If the service already holds a playlist, use that one.
			Playlist svcPlaylist = radio.audioService.getPlaylist();
			// An empty service playlist counts as none, so ours replaces it.
			if (svcPlaylist == null || svcPlaylist.size() == 0) {
				// The service wasn't already using a playlist
				radio.audioService.setPlaylist(radio.playlist);	// This makes the playlist in
				// service and Radio38093 identical.
				radio.audioService.notifyPlaylistChanged();
				radio.audioService.setRepeatMode(Radio38093.getRepeatMode());
			}
			else {
				// A matching service playlist is adopted so the activity, service and adapter
				// share one instance. A non-matching one is left as it is.
				if (radio.playlist.isSamePlaylist(svcPlaylist)) {	// Compare playlists
					// Use the playlist from the service
					radio.playlist = svcPlaylist;
					radio.audioService.notifyPlaylistChanged();
					radio.audioService.setRepeatMode(Radio38093.getRepeatMode());
					PlaylistAdapter listAdapter = (PlaylistAdapter) radio.getListAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(svcPlaylist);
					}
				}

			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		radio.serviceBound = false;
	}
}
