/*
 * Turns audio service broadcasts into updates on the Radio38100 screen. State changes switch the
 * play and pause buttons, reset the seek bar and time, and start or stop the blinking time.
 * Position broadcasts move the seek bar and time text, and now-playing text and error broadcasts
 * set the track title. Every update is skipped unless the screen's playlist is the one the service
 * is playing. The receiver writes straight into the activity's package-visible fields, such as
 * seekBar, timeCurrentView and statusText, and uses its helpers, so it must be given a non-null
 * activity.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

// Receives notifications from the audio service and updates the UI.
public class Radio38100$AudioServiceReceiver extends BroadcastReceiver
{
    final Radio38100 radio;
    
    // Creates a new AudioServiceReceiver.
    public Radio38100$AudioServiceReceiver(Radio38100 newRadio)
    {
        super();
        radio = newRadio;
    }
    
    // This method handles the broadcasts sent by the audio service.
    @Override
    public void onReceive(Context ctx, Intent msg)
    {
        // A null action matches none of the branches below, because each comparison calls equals
        // on the constant string.
        String action = msg.getAction();
        
        // If this screen isn't playing the current playlist, then there's
        // nothing to update. Leave.
        if (radio.isPlayingPlaylist())
        {
            if ("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED".equals(action))
            {
                String state = msg.getStringExtra("com.mivorio.dev265723.app277530.extra.STATE");
                msg.getIntExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // the service must always send a valid name.
                PlaybackState s = PlaybackState.valueOf(state);
                
                // Update the UI to show which buttons should be shown
                // based on the current state.
                switch (s)
                {
                    case Stopped:
                    {
                        // Reset the seek bar and the time.
                        if (radio.seekBar == null)
                        {
                            // onStop clears seekBar, so it is looked up again here. The other
                            // branches simply skip the seek bar while it is null.
                            radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
                        }
                        if (radio.seekBar != null)
                        {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        radio.updatePlayPauseButtons(false);
                        
                        // Stop blinking the time.
                        if (radio.seekUpdater != null && radio.timeCurrentView != null)
                        {
                            // Stopping the blinker and forcing the view visible keeps the time
                            // from being left hidden mid-blink. Preparing and Playing do the same.
                            radio.seekUpdater.stop();
                            radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it shows something other than the
                        // no-track text, so that text stays on screen.
                        if (radio.statusText != null
                                && !radio.statusText.equals(radio.getString(R.string.no_track)))
                        {
                            radio.setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing:
                    {
                        // Show the title of the track that is being prepared.
                        if (radio.audioService != null)
                        {
                            radio.setTrackTitle(radio.audioService.getNowPlayingText());
                        }
                        // updatePlayPauseButtons shows pause only when isPlayingPlaylist is also
                        // true, which the outer check already guarantees here.
                        radio.updatePlayPauseButtons(true);
                        if (radio.seekUpdater != null && radio.timeCurrentView != null)
                        {
                            radio.seekUpdater.stop();
                            radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (radio.seekBar != null)
                        {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // This shows the service's position as the time and, while the service is
                        // playing, posts progressUpdater to run after 1000 ms.
                        radio.updateNowPlayingUi();
                        radio.updatePlayPauseButtons(true);
                        
                        // Stop blinking the time.
                        if (radio.seekUpdater != null && radio.timeCurrentView != null)
                        {
                            radio.seekUpdater.stop();
                            radio.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        // Paused leaves the seek bar and time at their last values and blinks the
                        // time through seekUpdater instead of resetting it.
                        radio.updatePlayPauseButtons(false);
                        if (radio.seekUpdater != null)
                        {
                            // Blink the time until playback resumes.
                            radio.seekUpdater.start();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                
                // Update the state icons in the list.
                BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                // This runs after every STATE_CHANGED broadcast, including states the switch
                // ignores, so the list rows redraw their state icons.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED".equals(action))
            {
                if (radio.seekBar != null)
                {
                    int position = msg.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
                    
                    // Set the progress bar's position based on the media player's
                    // current position.
                    radio.seekBar.setProgress(position);
                    // The same position feeds both the seek bar progress and the formatted time,
                    // so the two stay in step.
                    radio.setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    // Without a seek bar, only the time text is updated. The value is the same
                    // SEEK_POSITION extra, despite the variable's name.
                    int duration = msg.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
                    radio.setTimeText(TimeFormatter.format(duration));
                }                
            }
            else if ("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = msg.getStringExtra("com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is shown as the no-track string. For example, if the
                // service is Stopped and the title shows "Song A", a new text "Song B" is replaced
                // with "" instead.
                if (text == null || text.length() == 0)
                {
                    text = radio.getString(R.string.no_track);
                }
                else if (radio.audioService != null
                        && radio.audioService.getState() == PlaybackState.Stopped
                        && radio.statusText != null
                        && !radio.statusText.equals(radio.getString(R.string.no_track)))
                {
                    text = "";
                }
                radio.setTrackTitle(text);
            }
            else if ("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev265723.app277530.broadcast.ERROR".equals(action))
            {
                // Show the error as the track title.
                String errMsg = msg.getStringExtra("com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE");
                // A broadcast with no error message leaves the current title unchanged.
                if (errMsg != null)
                {
                    radio.setTrackTitle(errMsg);
                }
            }
        }
    }
}
