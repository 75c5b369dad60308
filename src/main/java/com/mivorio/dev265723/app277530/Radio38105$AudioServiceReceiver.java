/*
 * Turns playback broadcasts from the audio service into UI updates on the owning Radio38105
 * screen. An intent is ignored unless the service is playing this screen's playlist, so broadcasts
 * about another playlist leave this screen unchanged. STATE_CHANGED sets the play and pause
 * buttons, the seek bar and the blinking clock, then redraws the list rows. POSITION_CHANGED moves
 * the seek bar and the clock. NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the title line. The
 * receiver owns no views; it only reads the activity's fields and calls its methods.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio38105$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Set once by the constructor, and never null after that; all UI work goes through this
	 * activity.
	 */
	final Radio38105 activity;

	public Radio38105$AudioServiceReceiver(Radio38105 radio) {
		this.activity = radio;
	}

	@Override
	public void onReceive(Context context, Intent serviceIntent) {
		String action = serviceIntent.getAction();

		if (activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED".equals(action)) {
				String stateSpec = serviceIntent
						.getStringExtra("com.mivorio.dev265723.app277530.extra.STATE");
				int typeSpec = serviceIntent.getIntExtra(
						"com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
				// and NullPointerException if the STATE extra is absent.
				PlaybackState newState = PlaybackState.valueOf(stateSpec);

				switch (newState) {
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;

					case Stopped:
						activity.resetProgress();
						activity.updatePlayPauseButtons(false);
						activity.stopTimeBlink();

						// The title is blanked only when it shows something other than the
						// no-track placeholder. A null statusText leaves the title as it is.
						boolean hadText = activity.statusText != null
								&& !activity.statusText.equals(activity.getString(R.string.no_track));
						if (hadText) {
							activity.setTrackTitle("");
						}
						break;

					case Playing:
						activity.updatePlaybackUi();
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						break;

					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startTimeBlink();
						break;

					default:
						break;
				}
				// Runs after every state change, including states the switch ignores, so rows
				// redraw against the new playback state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is null between onStop and the next lookup, but the clock text still
				// updates. A missing SEEK_POSITION extra reads as 0.
				if (activity.seekBar != null) {
					int newPosition = serviceIntent.getIntExtra(
							"com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(newPosition);
					activity.setCurrentTime(TimeFormatter.format(newPosition));
				} else {
					int newPosition = serviceIntent.getIntExtra(
							"com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
					activity.setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = serviceIntent
						.getStringExtra("com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT");
				// Absent or empty text falls back to the no-track string. Non-empty text becomes
				// an empty title when the service is Stopped and the title shows something other
				// than the placeholder, which matches the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null
							&& activity.audioService.getState() == PlaybackState.Stopped) {
						boolean hadText = activity.statusText != null
								&& !activity.statusText.equals(activity.getString(
										R.string.no_track));

						if (hadText) nowPlayingText = "";
					}
				}
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED".equals(action)) {
				// track changes need no handling here
			} else if ("com.mivorio.dev265723.app277530.broadcast.ERROR".equals(action)) {
				String errorMessage = serviceIntent
						.getStringExtra("com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE");
				// A null error message leaves the current title in place.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
