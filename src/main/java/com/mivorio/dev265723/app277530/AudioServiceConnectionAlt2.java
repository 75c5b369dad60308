package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and syncs playlists once connected.
 */
final class AudioServiceConnectionAlt2
implements ServiceConnection
{
	final Radio38106 radio;

	AudioServiceConnectionAlt2(Radio38106 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder)
	{
		// Get the service instance from the binder
		LocalBinder uplink = (LocalBinder) binder;
		radio.audioService = (AudioService) uplink.getOwner();
		radio.serviceBound = true;

		// Update playback UI
		radio.updatePlaybackUi();

		// If the service is paused and it is part of the current playlist
		// resume playback...
		if ((radio.audioService != null) && radio.isPlayingThisPlaylist())
		{
			if (radio.audioService.getState() == PlaybackState.Paused)
			{
				if (radio.progressSpinner != null) radio.progressSpinner.start();
			}
		}

		// Fix playback service playlist to reflect current list...
		if ((radio.playlist != null) && (radio.audioService != null))
		{
			Playlist pl = radio.audioService.getPlaylist();
			// A service with no playlist or an empty one takes this activity's playlist.
			if ((pl == null) || (pl.size() == 0))
			{
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.notifyPlaylistChanged();
				radio.audioService.setRepeatMode(RepeatMode.OFF);
			}
			else if (radio.playlist.isSamePlaylist(pl))
			{
				radio.playlist = pl;
				radio.audioService.notifyPlaylistChanged();
				radio.audioService.setRepeatMode(RepeatMode.OFF);

				PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(pl);
				}
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		// Only the bound flag is cleared; the audioService reference is left in place.
		radio.serviceBound = false;
	}
}
