/*
 * Applies the results of playlist load, expand and error broadcasts to Radio38104. A loaded or
 * expanded playlist replaces the activity's playlist, with repeat forced to OFF and the current
 * shuffle mode kept. It is then pushed into the list adapter and, when needed, into the player
 * service. A "not loaded" result starts an expansion, and its result returns here as
 * PLAYLIST_EXPANDED. Expansion results and errors end the refresh spinner started by
 * expandPlaylist.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38104$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio38104 radio;

    public Radio38104$PlaylistManagerReceiver(Radio38104 radio) {
        super();
        this.radio = radio;
    }

	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

			// Must be worked out before radio.playlist is replaced. The service needs the new list
			// when it has none or holds the same playlist the activity showed until now.
			boolean needAudioUpdate = false;
			if (radio.audioService != null) {
		    	Playlist serviceList = radio.audioService.getPlaylist();
	    		if (serviceList == null || serviceList.isSamePlaylist(radio.playlist)) {
	    			needAudioUpdate = true;
	    		}
			}
        	RepeatMode repeatMode = RepeatMode.OFF;
    		// Read before the assignment below, because getPlaylistMode prefers radio.playlist and
    		// would otherwise return the incoming list's own mode.
    		PlaylistMode playlistMode = radio.getPlaylistMode();
			Playlist list = (Playlist) intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
			// A broadcast without a playlist extra changes nothing in this branch.
			if (list != null) {
				radio.playlist = list;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
		        radio.applyPlaylist(radio.playlist);
		        radio.setupListAdapter(radio.getListView());
		        // Only the loaded path saves the playlist; the expanded path asks the manager to
		        // save after expanding instead.
		        radio.savePlaylist();
		        if (needAudioUpdate) {
			        // needAudioUpdate is true only when audioService was non-null above.
			        radio.audioService.setPlaylist(radio.playlist);
			        radio.audioService.notifyPlaylistChanged();
		        }
				radio.refreshPlaybackState();
				if (radio.audioService != null) {
		    		if (radio.isPlayingThisPlaylist()) {
		        		// A paused player still needs the ticker, which refreshPlaybackState does
		        		// not start.
		        		if (radio.audioService.getState() == PlaybackState.Paused) {
		        			radio.startTicker();
		        		}
		    		}
				}
			}

		} else if ("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            // Nothing could be loaded, so the playlist is rebuilt from the track resources; the
            // result comes back as PLAYLIST_EXPANDED.
            radio.expandPlaylist();

		} else if ("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

			boolean needAudioUpdate = false;
			if (radio.audioService != null) {
		    	Playlist serviceList = radio.audioService.getPlaylist();
	    		if (serviceList == null || serviceList.isSamePlaylist(radio.playlist)) {
	    			needAudioUpdate = true;
	    		}
			}
        	RepeatMode repeatMode = RepeatMode.OFF;
    		PlaylistMode playlistMode = radio.getPlaylistMode();
			Playlist list = (Playlist) intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
			if (list != null) {
				radio.playlist = list;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
		        radio.applyPlaylist(radio.playlist);
		        radio.setupListAdapter(radio.getListView());
		        if (needAudioUpdate) {
			        radio.audioService.setPlaylist(radio.playlist);
			        radio.audioService.notifyPlaylistChanged();
		        }
			}
			// Runs even when the broadcast carried no playlist, so the spinner always ends.
			radio.hideRefreshProgress();

		} else if (!"com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.ERROR".equals(action)) {

			// Only broadcasts with the ERROR action reach this branch, because the PLAYLIST_SAVED
			// test is implied by that match. PLAYLIST_SAVED itself falls through with no action.
			// Only the ERROR_EXPANDING status is acted on.
			String statusString = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS");
			LoadState loadState = parseLoadState(statusString);
			if (loadState != null) {
				switch (loadState) {
				case ERROR_EXPANDING:
					radio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}

		}
    }

	/**
	 * Same parsing rule as in the player receiver: null or an unknown name gives null, not an
	 * exception.
	 */
	private static LoadState parseLoadState(String status) {
		if (status == null) {
			return null;
		}
		try {
			return LoadState.valueOf(status);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

}
