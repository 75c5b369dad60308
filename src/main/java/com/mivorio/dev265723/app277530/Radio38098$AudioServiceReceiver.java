/*
 * Turns the playback service's broadcasts into updates on the Radio38098 screen, and only while
 * isPlaylistPlaying() is true, meaning the activity's playlist is the one the service holds. A
 * state change sets the play/pause buttons, the seek bar, the time label and the blink controller,
 * then redraws the list so row state is current. Position broadcasts move the seek bar and time
 * label. Now-playing text and error broadcasts replace the track title. The receiver writes
 * straight into the activity's package-visible fields and calls its helpers, so it depends on
 * those fields keeping their names and meanings.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio38098$AudioServiceReceiver extends BroadcastReceiver {
    final Radio38098 activity;

    public Radio38098$AudioServiceReceiver(Radio38098 radio38098) {
        this.activity = radio38098;
    }

    /**
     * Maps the STATE extra to a PlaybackState constant. A missing extra or a name that matches no
     * constant gives null instead of an exception, and onReceive then skips the switch and only
     * refreshes the list.
     */
    private static PlaybackState parseState(String name) {
        if (name == null) {
            return null;
        }
        try {
            return PlaybackState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every action is ignored unless the activity's playlist is the service's playlist, so
        // broadcasts about another screen's list never touch this UI.
        if (activity.isPlaylistPlaying()) {
            if ("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateName = intent
                        .getStringExtra("com.mivorio.dev265723.app277530.extra.STATE");
                int playerType = intent
                        .getIntExtra(
                                "com.mivorio.dev265723.app277530.extra.PLAYER_TYPE",
                                0);
                // An unknown state still falls through to the adapter refresh below, because only
                // the switch is guarded.
                PlaybackState state = parseState(stateName);
                if (state != null)
                switch (state) {
                    // While preparing, the pause button is requested, but updatePlayButtons shows
                    // it only when the playlists match. The blink controller is stopped and the
                    // label made visible so the timer does not blink, and the position resets to
                    // 0:00.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity
                                    .setTrackTitle(activity.audioService
                                            .getNowPlayingText());
                        }
                        activity.updatePlayButtons(true);
                        if ((activity.progressController != null)
                                && (activity.timeCurrentView != null)) {
                            activity.progressController.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        break;
                    // The seek bar is looked up here if it has not been cached yet, because onStop
                    // clears it and a Stopped broadcast can arrive before anything else looks it
                    // up again.
                    case Stopped:
                        if (activity.seekBar == null) {
                            activity.seekBar = ((SeekBar) activity
                                    .findViewById(R.id.seekbar));
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        activity.updatePlayButtons(false);
                        if ((activity.progressController != null)
                                && (activity.timeCurrentView != null)) {
                            activity.progressController.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it holds real text. A null title or the
                        // no_track placeholder is left as it is, so the placeholder survives a
                        // stop.
                        if ((activity.statusText == null)
                                || (activity.statusText
                                .equals(activity.getString(R.string.no_track)))) {
                            break;
                        }
                        activity.setTrackTitle("");
                        break;
                    // updatePlaybackUi sets the time and schedules the once-a-second time update.
                    // Stopping the controller then keeps the time label steady while audio plays.
                    case Playing:
                        activity.updatePlaybackUi();
                        activity.updatePlayButtons(true);
                        if ((activity.progressController != null)
                                && (activity.timeCurrentView != null)) {
                            activity.progressController.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing starts the controller, which drives BlinkIndicatorRunnable, and the
                    // play button comes back.
                    case Paused:
                        activity.updatePlayButtons(false);
                        if (activity.progressController != null) {
                            activity.progressController.start();
                        }
                        break;
                }
                // Runs after every STATE_CHANGED, so list rows that depend on playback state
                // redraw.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Both branches format the same SEEK_POSITION extra, which defaults to 0. The seek
                // bar moves only when it is cached, but the time label updates either way.
                if (activity.seekBar != null) {
                    int position = intent
                            .getIntExtra(
                                    "com.mivorio.dev265723.app277530.extra.SEEK_POSITION",
                                    0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent
                            .getIntExtra(
                                    "com.mivorio.dev265723.app277530.extra.SEEK_POSITION",
                                    0);
                    activity.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String statusText = intent
                        .getStringExtra("com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. Otherwise, if the service
                // is Stopped and the current title is real text, an empty string is shown instead.
                // For example, if the service has stopped while the title reads "Song", an
                // incoming "Song 2" is shown as an empty title.
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = activity
                            .getString(R.string.no_track);
                } else if ((activity.audioService != null)
                        && (activity.audioService
                        .getState() == PlaybackState.Stopped)
                        && (activity.statusText != null)
                        && (!activity.statusText
                        .equals(activity.getString(R.string.no_track)))) {
                    statusText = "";
                }
                activity.setTrackTitle(statusText);
            } else if (!"com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                if ("com.mivorio.dev265723.app277530.broadcast.ERROR"
                        .equals(action)) {
                    String errorMsg = intent
                            .getStringExtra("com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE");
                    if (errorMsg != null)
                        activity.setTrackTitle(errorMsg);
                }
            }
        }
    }
}
