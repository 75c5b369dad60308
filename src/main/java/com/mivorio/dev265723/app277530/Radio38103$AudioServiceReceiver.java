/*
 * Updates the activity's playback display from audio service broadcasts. State changes switch the
 * play and pause buttons, the visibility countdown, the seek bar and the title; position updates
 * move the seek bar and elapsed time; text and error broadcasts replace the title. Every broadcast
 * is ignored unless the service is playing the activity's own playlist. The receiver reads and
 * writes the activity's fields directly, so it depends on those package-visible members and on
 * getting only the actions the activity registers it for.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio38103$AudioServiceReceiver extends BroadcastReceiver
{

    final Radio38103 activity;

    public Radio38103$AudioServiceReceiver(Radio38103 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (activity.isPlayingThisPlaylist()) {
            if ("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.STATE");
                intent.getIntExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the pause button and resets the shown progress to 0:00 before
                // playback begins.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.startVisibilityController();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setElapsedTimeText("0:00");
                    break;

                case Stopped:
                    activity.resetProgress();
                    activity.updatePlayPauseButtons(false);
                    activity.startVisibilityController();
                    // The title is cleared on stop unless it already shows the no-track text.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;

                case Playing:
                    activity.refreshNowPlaying();
                    activity.updatePlayPauseButtons(true);
                    activity.startVisibilityController();
                    break;

                // Pausing shows play, hides pause and starts the countdown, the one state here
                // that starts it rather than stopping it.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.stopVisibilityController();
                    break;

                default:
                    break;
                }
                // Every state change redraws the list so its rows reflect the new state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the elapsed time; only the seek bar needs the null check.
                if (activity.seekBar != null) {
                    int dur = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(dur);
                    activity.setElapsedTimeText(TimeFormatter.format(dur));
                } else {
                    int dur = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
                    activity.setElapsedTimeText(TimeFormatter.format(dur));
                }
            } else if ("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. If a new text arrives while
                // the service is stopped and the title shows something other than no-track, an
                // empty title is shown instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                activity.setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev265723.app277530.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded explicitly, so only ERROR reaches here; a null message
                // leaves the title as it was.
                String error = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE");
                if (error != null) {
                    activity.setTrackTitle(error);
                }
            }
        }
    }
}
