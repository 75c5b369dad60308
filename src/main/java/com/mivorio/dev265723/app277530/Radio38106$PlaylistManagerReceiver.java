/*
 * Applies the playlist manager's results to the owning Radio38106. A loaded or expanded playlist
 * replaces the activity's playlist, is synced to the audio service and refreshes the list. A
 * not-loaded result triggers an expansion, and an expansion error hides the refresh progress. The
 * loaded and expanded paths share their steps, except that only a load saves the playlist and
 * updates the playback UI, and only an expansion hides the progress.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio38106$PlaylistManagerReceiver extends BroadcastReceiver {
   final Radio38106 radio;

   public Radio38106$PlaylistManagerReceiver(Radio38106 radio) {
      this.radio = radio;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean playlistLoaded = false;
      String status;
      if("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // playlistLoaded is decided before the activity's playlist is replaced, so it compares
         // the service's playlist with the old one; it is true when the service has no playlist or
         // already holds this one.
         if(this.radio.audioService != null && (this.radio.audioService.getPlaylist() == null || this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist))) {
            playlistLoaded = true;
         } else {
            playlistLoaded = false;
         }

         PlaylistMode mode = this.radio.getPlaylistMode();
         // Repeat is reset to OFF on every reload. The shuffle mode is carried over from
         // getPlaylistMode, which still reads the old playlist here.
         RepeatMode repeatMode = RepeatMode.OFF;
         // A missing PLAYLIST extra leaves the current playlist, the service and the UI untouched.
         Playlist newPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
         if(newPlaylist != null) {
            this.radio.playlist = newPlaylist;
            this.radio.playlist.setRepeatMode(repeatMode);
            this.radio.playlist.setPlaylistMode(mode);
            // This runs after the field has been replaced, so syncServicePlaylist's equals check
            // compares the service's playlist against the new object.
            this.radio.syncServicePlaylist(this.radio.playlist);

            this.radio.refreshList(this.radio.getListView());
            this.radio.savePlaylist();
            // audioService is non-null whenever playlistLoaded is true, because that flag requires
            // it.
            if(playlistLoaded) {
               this.radio.audioService.setPlaylist(this.radio.playlist);
               this.radio.audioService.notifyPlaylistChanged();
            }

            this.radio.updatePlaybackUi();
            // When the service holds this playlist paused, the spinner timer is restarted, as the
            // Paused state broadcast does.
            if(this.radio.audioService != null && this.radio.isPlayingThisPlaylist() && this.radio.audioService.getState() == PlaybackState.Paused && this.radio.progressSpinner != null) {
               this.radio.progressSpinner.start();
            }
         }
      } else if("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // No saved playlist could be used, so an expansion is requested instead.
         this.radio.expandPlaylist();
      } else if("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         if(this.radio.audioService != null && (this.radio.audioService.getPlaylist() == null || this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist))) {
            playlistLoaded = true;
         } else {
            playlistLoaded = false;
         }

         PlaylistMode mode = this.radio.getPlaylistMode();
         RepeatMode repeatMode = RepeatMode.OFF;
         Playlist newPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
         if(newPlaylist != null) {
            this.radio.playlist = newPlaylist;
            this.radio.playlist.setRepeatMode(repeatMode);
            this.radio.playlist.setPlaylistMode(mode);
            this.radio.syncServicePlaylist(this.radio.playlist);

            this.radio.refreshList(this.radio.getListView());
            if(playlistLoaded) {
               this.radio.audioService.setPlaylist(this.radio.playlist);
               this.radio.audioService.notifyPlaylistChanged();
            }
         }

         // Progress is hidden even when the extra is missing, which ends the refresh that
         // expandPlaylist showed.
         this.radio.hideRefreshProgress();
      } else if("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         // Nothing to do once the playlist is saved.
      } else if("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.ERROR".equals(action)) {
         status = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS");
         if(status != null) {
            // valueOf throws for a STATUS that is not a LoadState name; only ERROR_EXPANDING
            // changes the UI.
            LoadState loadState = LoadState.valueOf(status);
            switch(loadState) {
            case ERROR_EXPANDING:
               this.radio.hideRefreshProgress();
               break;
            default:
               break;
            }
         }
      }

   }
}
