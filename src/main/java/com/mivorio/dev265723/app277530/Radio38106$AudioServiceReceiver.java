/*
 * Turns the audio service's broadcasts into updates of the owning Radio38106 screen. The playback
 * state drives the play and pause buttons, the spinner timer and the elapsed-time label. Position
 * broadcasts move the seek bar, and text or error broadcasts replace the track title. Every
 * broadcast is ignored unless the activity's playlist is the one the service is playing. The
 * receiver writes straight into the activity's package-visible fields and calls its helpers. It is
 * registered without a handler, so it runs on the main thread between the activity's onStart and
 * onStop.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio38106$AudioServiceReceiver extends BroadcastReceiver {
   final Radio38106 radio;

   public Radio38106$AudioServiceReceiver(Radio38106 radio) {
      this.radio = radio;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Checking ownership first keeps playback of another playlist from changing this screen's
      // controls.
      if(this.radio.isPlayingThisPlaylist()) {
         if("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED".equals(action)) {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // when the STATE extra is missing, so senders must always include a valid
            // PlaybackState name.
            PlaybackState newState = PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev265723.app277530.extra.STATE"));
            intent.getIntExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 0);
            switch(newState) {
            case Playing:
               this.radio.updatePlaybackUi();
               this.radio.updatePlayPauseButtons(true);
               // Both views are checked because either may not have been looked up yet; the time
               // label is forced visible whenever the spinner is stopped.
               if(this.radio.progressSpinner != null && this.radio.currentTimeView != null) {
                  this.radio.progressSpinner.stop();
                  this.radio.currentTimeView.setVisibility(View.VISIBLE);
               }
               break;
            case Paused:
               this.radio.updatePlayPauseButtons(false);
               // Paused is the only state that starts the spinner timer; Playing, Stopped and
               // Preparing stop it.
               if(this.radio.progressSpinner != null) {
                  this.radio.progressSpinner.start();
               }
               break;
            case Stopped:
               // seekBar may be null, so it is looked up before the position is reset to zero.
               if(this.radio.seekBar == null) {
                  this.radio.seekBar = (SeekBar)this.radio.findViewById(R.id.seekbar);
               }

               if(this.radio.seekBar != null) {
                  this.radio.seekBar.setProgress(0);
               }

               this.radio.setElapsedText("0:00");
               this.radio.updatePlayPauseButtons(false);
               if(this.radio.progressSpinner != null && this.radio.currentTimeView != null) {
                  this.radio.progressSpinner.stop();
                  this.radio.currentTimeView.setVisibility(View.VISIBLE);
               }

               // The title is cleared only when it is not already the no-track string, so that
               // placeholder stays on screen after a stop.
               if(this.radio.statusText != null && !this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
                  this.radio.setTrackTitle("");
               }
               break;
            case Preparing:
               // Preparing shows the service's now-playing text at once and resets the position to
               // 0:00 for the new track.
               if(this.radio.audioService != null) {
                  this.radio.setTrackTitle(this.radio.audioService.getNowPlayingText());
               }

               this.radio.updatePlayPauseButtons(true);
               if(this.radio.progressSpinner != null && this.radio.currentTimeView != null) {
                  this.radio.progressSpinner.stop();
                  this.radio.currentTimeView.setVisibility(View.VISIBLE);
               }

               if(this.radio.seekBar != null) {
                  this.radio.seekBar.setProgress(0);
               }

               this.radio.setElapsedText("0:00");
               break;
            default:
               break;
            }

            // Every state change, including states without a branch, makes the list rebuild its
            // rows against the new state.
            BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED".equals(action)) {
            if(this.radio.seekBar != null) {
               // The same SEEK_POSITION value sets the seek bar progress and, through
               // TimeFormatter, the label; with no seek bar only the label changes.
               int progress = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
               this.radio.seekBar.setProgress(progress);
               String elapsedText = TimeFormatter.format(progress);
               this.radio.setElapsedText(elapsedText);
            } else {
               int elapsedTime = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
               String elapsedText1 = TimeFormatter.format(elapsedTime);
               this.radio.setElapsedText(elapsedText1);
            }
         } else if("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT");
            // A missing or empty text falls back to the no-track string. A non-empty text is
            // blanked when the service is Stopped and the title is not already that placeholder,
            // which matches the Stopped branch above.
            if(nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = this.radio.getString(R.string.no_track);
            } else if(this.radio.audioService != null && this.radio.audioService.getState() == PlaybackState.Stopped && this.radio.statusText != null && !this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
               nowPlayingText = "";
            }

            this.radio.setTrackTitle(nowPlayingText);
         } else if(!"com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED".equals(action)) {
            if("com.mivorio.dev265723.app277530.broadcast.ERROR".equals(action)) {
               String message = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE");
               if(message != null) {
                  this.radio.setTrackTitle(message);
               }
            }
         }
      }

   }
}
