package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On binding, stores the audio service and reconciles its playlist with this screen's.
 */
final class AudioServiceConnection implements ServiceConnection {
	final Radio38102 radio;
	
	AudioServiceConnection(Radio38102 radio) {
		this.radio = radio;
	}
	 
	@Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // onServiceConnected() gets called when we've successfully bound to the AudioService.  
        // Cast and assign it to our audioService field.
        AudioService audioService = (AudioService)((LocalBinder)service).getOwner();  
        radio.audioService = audioService;
        radio.serviceBound = true;
        radio.refreshPlaybackDisplay();
        // Only a paused service playing this screen's playlist starts the blinking.
        if (radio.audioService!=null && radio.isPlayingThisPlaylist() 
        		&& radio.audioService.getState()==PlaybackState.Paused) {
        	radio.countdownTimer.start();
	    }
        // It's possible that the list of tracks in our playlist has changed since we were last
        // connected to the service. If so, we need to resolve this.
 	    if (radio.playlist!=null && radio.audioService!=null) {
 	       		Playlist servicePlaylist = radio.audioService.getPlaylist();
 	       		// An empty service takes this playlist and is prepared; a non-empty one holding the
 	       		// same playlist wins and replaces both ours and the adapter's.
 	       		if (servicePlaylist==null || servicePlaylist.size()==0) {
 	       			radio.audioService.setPlaylist(radio.playlist);
    	       		radio.audioService.notifyPlaylistChanged();
    	    		radio.audioService.setRepeatMode(RepeatMode.OFF);
	       		} else if (radio.playlist.isSamePlaylist(servicePlaylist)) {
	       			radio.playlist = servicePlaylist;
	       			radio.audioService.notifyPlaylistChanged();
	    			radio.audioService.setRepeatMode(RepeatMode.OFF);
	 	    		PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
	 	    		if (adapter != null) {
	 	    			adapter.setPlaylist (servicePlaylist);
	 	    		}
	       		}
 	    }
    }
	    
	@Override
    public final void onServiceDisconnected(ComponentName name) {
		// Only the bound flag is cleared; audioService still holds the last instance.
		radio.serviceBound = false;
    }
};
