/*
 * Applies the results that the playlist manager service broadcasts after loading, expanding or
 * failing. A loaded or expanded playlist replaces the activity's playlist. It is given repeat mode
 * OFF and the current shuffle order, matched to the audio service's current track, and shown in
 * the list. When the service has no playlist or holds the same one, it is handed to the service
 * again. A missing loaded playlist makes the activity ask for an expansion instead. An expansion
 * finishing, or an expansion error, hides the refresh spinner.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38093$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio38093 activity;

	public Radio38093$PlaylistManagerReceiver(Radio38093 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean alreadyQueued = false;
		final String action = intent.getAction();

		// alreadyQueued has to be worked out before the playlist field is replaced, because it
		// compares the service's playlist with the old one.
		if ("com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			if (activity.audioService != null && (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				alreadyQueued = true;
			}
			// getRepeatMode always returns OFF, so a newly loaded playlist starts without repeat,
			// whatever the repeat button last saved.
			RepeatMode repeatMode = Radio38093.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistOrder();
			Playlist newPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				// Syncing first copies the service's current track index and playback state into
				// the new playlist before it is displayed.
				activity.syncPlaylistWithService(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.savePlaylist();
				// alreadyQueued is only true when audioService was non-null, so this dereference
				// can't fail.
				if (alreadyQueued) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
				activity.updateNowPlaying();
				if (activity.audioService != null && activity.isPlayingThisPlaylist()
						&& activity.audioService.getState() == PlaybackState.Paused) {
					// Playback is paused, so blink the elapsed time again.
					activity.startTimeBlinking();
				}
			}
		} else if ("com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// The playlist needs to be expanded.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same check as for a loaded playlist. This branch does not call savePlaylist, because
			// the expand request already asks the manager to save after expanding.
			if (activity.audioService != null && (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				alreadyQueued = true;
			}
			RepeatMode repeatMode = Radio38093.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistOrder();
			Playlist newPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncPlaylistWithService(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				if (alreadyQueued) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.notifyPlaylistChanged();
				}
			}
			// Get rid of the spinner now that expanding has finished.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Only ERROR_EXPANDING hides the spinner. Any other status leaves the screen as it is,
			// and a missing status is ignored.
			String statusString = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				LoadState status = LoadState.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING :
					activity.hideRefreshProgress();
					break;
				default :
					break;
				}
			}
		}
	}

}
