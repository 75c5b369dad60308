/*
 * Turns player broadcasts into screen updates on Radio38104. Every branch sits behind
 * isPlayingThisPlaylist(), so broadcasts are ignored unless the service is playing the playlist
 * this activity shows. STATE_CHANGED carries a state name that is parsed into PlaybackState and
 * drives the buttons, seek bar, ticker and title. After that the list adapter is refreshed. Other
 * actions update the position, the now-playing text or an error message. The receiver reads and
 * writes the activity's package-visible fields directly, so it must only run while the activity's
 * views and service reference exist.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio38104$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Fixed at construction; onStart creates one receiver per registration and drops it in onStop.
     */
    final Radio38104 radio;

    public Radio38104$AudioServiceReceiver(Radio38104 radio) {
        super();
        this.radio = radio;
    }

	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The activity counts as playing this playlist only when the service is attached and its
		// playlist isSamePlaylist as the one shown; otherwise each broadcast is dropped.
		if (radio.isPlayingThisPlaylist()) {
			if ("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.STATE");
                intent.getIntExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 0);
                
				// A missing or unknown state name becomes null, and the method returns before the
				// adapter refresh below.
				PlaybackState playbackState = parseState(state);
				if (playbackState == null) {
					return;
				}
				switch (playbackState) {
				case Stopped:
					radio.resetSeekBar();      
					radio.updatePlayPauseButtons(false);
					radio.stopTicker();
			        // Clears the title on stop, but leaves the no_track text alone so that
			        // placeholder stays visible.
			        if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
			        	radio.setTrackTitle("");
			        }
					break;
				// Preparing shows the pause button, stops the ticker and zeroes the seek bar and
				// the time, so a newly loading track starts at 0:00.
				case Preparing:
			        if (radio.audioService != null) {
						radio.setTrackTitle(radio.audioService.getNowPlayingText());
			        }
					radio.updatePlayPauseButtons(true);
					radio.stopTicker();
					if (radio.seekBar != null) {
					    radio.seekBar.setProgress(0);
					}
				    radio.setCurrentTimeText("0:00");
					break;
				case Playing:
				    // refreshPlaybackState re-reads position and title from the service and may
				    // schedule timeUpdater.
				    radio.refreshPlaybackState();
					radio.updatePlayPauseButtons(true);
					radio.stopTicker();
					break;
				case Paused:
					radio.updatePlayPauseButtons(false);
					// Paused is the only state that starts progressTicker; every other handled
					// state stops it.
					radio.startTicker();
					break;
				default:
					break;
				}
				// Redraws the rows after any handled state change, even when the state is not one
				// of the four cases.
				BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED".equals(action)) {
				if (radio.seekBar != null) {
					// The position extra defaults to 0 when absent, so the display then falls back
					// to 0:00. Both branches update the time text, but only one touches the seek
					// bar.
					int position = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(position);
				    radio.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
				    radio.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no_track placeholder instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = radio.getString(R.string.no_track);
				} else if (radio.audioService != null) {
					// While stopped, a non-placeholder title is blanked, matching the Stopped case
					// above.
					if (radio.audioService.getState() == PlaybackState.Stopped) {
				        if (radio.statusText != null
				        		&& !radio.statusText.equals(radio.getString(R.string.no_track))) {
				        	nowPlayingText = "";
				        }
					}
				}
		        radio.setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev265723.app277530.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE");
		        if (message != null) {
			        radio.setTrackTitle(message);
		        }
			}
		}
    }

	/**
	 * Maps a state name to its enum constant with Enum.valueOf. Null, or a name that is not an
	 * exact constant name (the case must match), gives null instead of an exception.
	 */
	private static PlaybackState parseState(String state) {
		if (state == null) {
			return null;
		}
		try {
			return PlaybackState.valueOf(state);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

}
