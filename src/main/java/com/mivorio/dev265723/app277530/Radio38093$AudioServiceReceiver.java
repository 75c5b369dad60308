/*
 * Applies the audio service's playback broadcasts to the activity's controls, but only while the
 * service is playing the activity's own playlist. Each action updates different parts of the
 * screen: state changes switch the play/pause buttons, the time blinking and the title; position
 * changes move the seek bar and the elapsed time; text changes and errors set the track title. All
 * screen work goes through the package-private helpers and fields of the activity passed to the
 * constructor.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio38093$AudioServiceReceiver extends BroadcastReceiver {

	final Radio38093 activity;

	public Radio38093$AudioServiceReceiver(Radio38093 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// Broadcasts about any other playlist are ignored, so another screen's playback can't
		// overwrite this screen's controls.
		if (activity.isPlayingThisPlaylist()) {
			if ("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.STATE");
				intent.getIntExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant, because valueOf throws for a
				// missing or unknown name.
				switch (PlaybackState.valueOf(stateName)) {
				case Preparing :
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlinking();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
					break;

				// The title is cleared on stop unless it already shows the no-track text, which is
				// left in place.
				case Stopped :
					activity.resetProgress();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlinking();
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;

				case Playing :
					activity.updateNowPlaying();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlinking();
					break;

				// Paused is the only state that starts blinking the elapsed time; every other
				// handled state stops it.
				case Paused :
					activity.updatePlayPauseButtons(false);
					activity.startTimeBlinking();
					break;

				default :
					break;
				}
				// Rows are redrawn after any state change so their playing indicators follow the
				// new state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED".equals(action)) {
				// The elapsed time is updated even when the seek bar is missing; a missing
				// position extra counts as 0, which resets both.
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeCurrent(Radio38093.formatTime(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
					activity.setTimeCurrent(Radio38093.formatTime(position));
				}
			} else if ("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String description = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. Non-empty text is blanked while the
				// service is stopped, unless the title already shows the no-track text.
				if (description == null || description.length() == 0) {
					description = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
						if (activity.statusText != null && ! activity.statusText.equals(activity.getString(R.string.no_track))) {
							description = "";
						}
					}
				}
				activity.setTrackTitle(description);
			} else if ("com.mivorio.dev265723.app277530.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}

}
