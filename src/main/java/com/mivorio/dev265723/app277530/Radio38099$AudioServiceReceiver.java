/*
 * Turns audio-service broadcasts into screen updates on the owning activity, reading and writing
 * its package-visible fields and methods directly. Nothing happens unless that activity's playlist
 * is the one the service holds. STATE_CHANGED sets buttons, countdown, seek bar and time text for
 * the new state, then redraws the list rows; POSITION_CHANGED moves the seek bar and time;
 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the track title. The activity registers it in onStart
 * and unregisters it in onStop, which also nulls the seek bar field, so each branch tolerates
 * missing views.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio38099$AudioServiceReceiver extends BroadcastReceiver {
	final Radio38099 radio;

	public Radio38099$AudioServiceReceiver(Radio38099 radio) {
		this.radio = radio;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The comparison uses isSamePlaylist, so broadcasts about a playlist started elsewhere
		// leave this screen untouched, errors included.
		if(this.radio.isPlayingThisPlaylist()) {
			BaseAdapter adapter;
			if("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.STATE");
				intent.getIntExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws on null or an
				// unknown name.
				switch(PlaybackState.valueOf(state)) {
				case Preparing:
					if(this.radio.audioService != null) {
						this.radio.setTrackTitle(this.radio.audioService.getNowPlayingText());
					}

					this.radio.updatePlayPauseButtons(true);
					// Stopping the countdown and showing the time text undoes what the Paused
					// branch starts.
					if(this.radio.countdown != null && this.radio.timeText != null) {
						this.radio.countdown.stop();
						this.radio.timeText.setVisibility(View.VISIBLE);
					}

					if(this.radio.seekBar != null) {
						this.radio.seekBar.setProgress(0);
					}

					this.radio.setTimeText("0:00");
					break;
				case Playing:
					this.radio.updatePlaybackUi();
					this.radio.updatePlayPauseButtons(true);
					if(this.radio.countdown != null && this.radio.timeText != null) {
						this.radio.countdown.stop();
						this.radio.timeText.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					this.radio.updatePlayPauseButtons(false);
					if(this.radio.countdown != null) {
						this.radio.countdown.start();
					}
					break;
				case Stopped:
					// onStop clears the seek bar field, so a later Stopped broadcast looks it up
					// again before resetting it to zero.
					if(this.radio.seekBar == null) {
						this.radio.seekBar = (SeekBar)this.radio.findViewById(R.id.seekbar);
					}

					if(this.radio.seekBar != null) {
						this.radio.seekBar.setProgress(0);
					}

					this.radio.setTimeText("0:00");
					this.radio.updatePlayPauseButtons(false);
					if(this.radio.countdown != null && this.radio.timeText != null) {
						this.radio.countdown.stop();
						this.radio.timeText.setVisibility(View.VISIBLE);
					}

					// statusText holds the last title given to setTrackTitle; the title is blanked
					// unless it already reads the no-track string.
					if(this.radio.statusText != null && !this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
						this.radio.setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change, including states with no case above.
				adapter = (BaseAdapter)this.radio.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED".equals(action)) {
				if(this.radio.seekBar != null) {
					int nowPlaying = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
					this.radio.seekBar.setProgress(nowPlaying);
					this.radio.setTimeText(TimeFormatter.format(nowPlaying));
				} else {
					String seekPosition = TimeFormatter.format(intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0));
					this.radio.setTimeText(seekPosition);
				}
			} else if("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string; a real text is blanked while
				// the service is stopped, unless the title already reads no-track.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = this.radio.getString(R.string.no_track);
				} else if(this.radio.audioService != null && this.radio.audioService.getState() == PlaybackState.Stopped && this.radio.statusText != null && !this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				this.radio.setTrackTitle(nowPlayingText);
			} else if(!"com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev265723.app277530.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					this.radio.setTrackTitle(errorMessage);
				}
			}
		}

	}
}
