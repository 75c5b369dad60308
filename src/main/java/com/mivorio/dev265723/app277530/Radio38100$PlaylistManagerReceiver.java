package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

/**
 * Applies the playlist manager's results to the activity: loaded, not loaded, expanded, saved and
 * error.
 */
public class Radio38100$PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * The activity that receives the playlist manager's broadcasts.
     */
    final Radio38100 radio;
    
    // Creates a new playlist manager broadcast receiver.
    public Radio38100$PlaylistManagerReceiver(Radio38100 newRadio)
    {
        super();
        radio = newRadio;
    }
    // Handles the broadcast sent by the playlist manager. 
    @Override
    public void onReceive(Context ctx, Intent msg)
    {
        // Was the playlist loaded? If so, update the playlist and adapter.
        String action = msg.getAction();
        if ("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before radio.playlist is replaced, since afterwards the comparison would be
            // against the new playlist. It is also true when the service has no playlist at all.
            boolean wasPlayingPlaylist = radio.audioService != null
                && (radio.audioService.getPlaylist() == null
                        || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
            Playlist p = (Playlist)msg.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
            if (p != null)
            {
                // Apply the default repeat and playlist modes to the new playlist.
                radio.playlist = p;
                radio.playlist.setRepeatMode(RepeatMode.OFF);
                radio.playlist.setPlaylistMode(radio.getPlaylistMode());
                
                radio.syncServicePlaylist(radio.playlist);
                
                // Get the list view, which we need to update the adapter and get the
                // scroll position.
                ListView lv = radio.getListView();
                radio.updateListAdapter(lv);
                // Writes the loaded playlist back under the playlist manager's file name.
                radio.savePlaylist();
                if (wasPlayingPlaylist)
                {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.notifyPlaylistChanged();
                }
                
                // If this playlist is playing, update the playing track.
                radio.updateNowPlayingUi();
                if (radio.audioService != null && radio.isPlayingPlaylist())
                {
                    // A paused service makes the time blink, as in AudioServiceReceiver.
                    if (radio.audioService.getState() == PlaybackState.Paused)
                    {
                        // Blink the time until playback resumes.
                        if (radio.seekUpdater != null)
                        {
                            radio.seekUpdater.start();
                        }
                    }
                }
            }
        }
        // If the playlist was not loaded, then try and expand the playlist.
        else if ("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // With no usable saved file, the playlist is expanded, which also shows the spinner.
            radio.expandPlaylist();
        }
        else if ("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean wasPlayingPlaylist = radio.audioService != null
                && (radio.audioService.getPlaylist() == null
                        || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
            Playlist p = (Playlist)msg.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
            if (p != null)
            {
                // Apply the default repeat and playlist modes to the new playlist.
                radio.playlist = p;
                radio.playlist.setRepeatMode(RepeatMode.OFF);
                radio.playlist.setPlaylistMode(radio.getPlaylistMode());
                
                radio.syncServicePlaylist(radio.playlist);
                
                // Get the list view, which we need to update the adapter and get the
                // scroll position.
                ListView lv = radio.getListView();
                radio.updateListAdapter(lv);
                if (wasPlayingPlaylist)
                {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.notifyPlaylistChanged();
                }
            }
            // The spinner is hidden even when the broadcast carried no playlist.
            radio.hideRefreshProgress();
        }
        else if ("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
            // Nothing to do when the playlist was saved.
        }
        else if ("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // Stop the refresh progress if expanding failed.
            String stateName = msg.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS");
            if (stateName != null)
            {
                // valueOf throws IllegalArgumentException for a status name the enum does not
                // know.
                LoadState state = LoadState.valueOf(stateName);
                switch (state)
                {
                    // Only an expansion error stops the spinner. Other errors leave it unchanged.
                    case ERROR_EXPANDING:
                    {
                        radio.hideRefreshProgress();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }
}
