/*
 * Turns playback broadcasts from the audio service into screen updates on the owning activity.
 * State changes switch the play and pause buttons, start or stop playbackProgress, reset the seek
 * bar and set the title. Position updates move the seek bar and elapsed time, and now-playing text
 * or error broadcasts set the track title. Every branch runs only while the activity's playlist is
 * the one the service is playing, so broadcasts about another playlist leave this screen
 * untouched. The receiver writes the activity's package-visible fields directly, and those fields
 * can be null, so it checks them before use.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio38094$AudioServiceReceiver extends BroadcastReceiver {
    final Radio38094 activity;

    /**
     * Keeps the activity that created this receiver; the activity builds one in onStart and
     * unregisters it in onStop, so callbacks only arrive between those two calls.
     */
    public Radio38094$AudioServiceReceiver(Radio38094 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getAction();
        // isPlayingThisPlaylist is false when the service is not bound, there is no local
        // playlist, or the service plays a different playlist; in those cases the whole broadcast
        // is dropped, including seek positions and errors.
        if (activity.isPlayingThisPlaylist()) {
            // These UI changes will occur only when active playlist is the current selected playlist

            if ("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED".equals(type)) {
                String stateName = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.STATE");
                intent.getIntExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the STATE extra is missing, so every
                // STATE_CHANGED sender has to include a valid state name.
                switch (PlaybackState.valueOf(stateName)) {
                    // A new track is loading: its title is fetched from the service, pause is
                    // shown, and the seek bar and elapsed time restart at zero before any position
                    // broadcast arrives.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        // Passing true shows pause only if isPlayingThisPlaylist still holds
                        // inside updatePlayPauseButtons, which the check above already
                        // established.
                        activity.updatePlayPauseButtons(true);
                        if (activity.playbackProgress != null) {
                            if (activity.timeCurrentView != null) {
                                // The Paused branch starts playbackProgress; stopping it here and
                                // setting the time view VISIBLE returns the elapsed time to a
                                // steady, shown state. Both fields must be non-null for this reset
                                // to run.
                                activity.playbackProgress.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setElapsedTime("0:00");
                        break;
                    case Playing:
                        // updateNowPlaying refreshes the elapsed time from the service's position
                        // and, while it is playing, posts positionUpdater one second later.
                        activity.updateNowPlaying();
                        activity.updatePlayPauseButtons(true);
                        if (activity.playbackProgress != null) {
                            if (activity.timeCurrentView != null) {
                                activity.playbackProgress.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.playbackProgress != null) {
                            // playbackProgress is started only here; Preparing, Playing and
                            // Stopped stop it again, and the playlist receiver restarts it after a
                            // reload while paused.
                            activity.playbackProgress.start();
                        }
                        break;
                    case Stopped:
                        // reset seek bar and elapsed time
                        if (activity.seekBar == null) {
                            // onStop clears the seekBar field, so it is looked up again here
                            // before being reset; if the layout has no seek bar the reset is
                            // skipped.
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setElapsedTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.playbackProgress != null) {
                            if (activity.timeCurrentView != null) {
                                activity.playbackProgress.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked unless it already shows the no-track string (or was
                        // never set), so that message survives a stop while any track name is
                        // cleared.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Redraw the list to show the new play icon
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED".equals(type)) {
                // The seek bar receives the raw SEEK_POSITION value, so its maximum must use the
                // same unit; the label formats that same number with TimeFormatter. A missing
                // extra reads as 0, which moves both back to the start.
                if (activity.seekBar != null) {
                    // a new position update arrives
                    int time = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(time);
                    activity.setElapsedTime(TimeFormatter.format(time));
                } else {
                    // no seek bar; only update the elapsed time
                    int time = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
                    activity.setElapsedTime(TimeFormatter.format(time));
                }
            } else if ("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(type)) {
                // Missing or empty text falls back to the no-track string. Non-empty text is shown
                // as is, except while the service is Stopped and the current title is something
                // other than the no-track string: then the title is blanked. Example: stopped,
                // showing "Song A", broadcast "Song B" gives an empty title.
                String statusText = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT");
                String newText;
                if (statusText != null && statusText.length() != 0) {
                    newText = statusText;
                    // while stopped, clear the text unless it is the "no track" message
                    if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
                            && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(newText);
            } else if ("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED".equals(type)) {
                // nothing to do for track changes
            } else if ("com.mivorio.dev265723.app277530.broadcast.ERROR".equals(type)) {
                // display the status text
                String statusText = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if (statusText != null) {
                    activity.setTrackTitle(statusText);
                }
            }
        }
    }
}
