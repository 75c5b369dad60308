/*
 * Connects a Radio38103 screen to the audio cache service. On connect it stores the service taken
 * from the LocalBinder, marks it bound and asks for the screen's own cache file. On disconnect it
 * clears the bound flag and cancels any running track-info task.
 */
package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {
	final Radio38103 radio;
	
	CacheServiceConnectionAlt(Radio38103 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
        // onServiceConnected() gets called when we've successfully bound to the AudioCacheService.  
        // Cast and assign it to our audioCacheService field.
        AudioCacheService cacheService = (AudioCacheService)((LocalBinder)service).getOwner();  
        radio.audioCacheService = cacheService;  
        radio.audioCacheServiceBound = true;
        // This call goes through radio.audioCacheService, so it must come after that field is
        // assigned above.
        radio.audioCacheService.requestCache("Radio38103_cache.dat");
	}
	    
	@Override
	public final void onServiceDisconnected(ComponentName name) {
        radio.audioCacheServiceBound = false;
        if (radio.trackInfoTask != null) {
            // Nulling the field after cancelling lets later null checks on trackInfoTask treat no
            // load as pending.
            radio.trackInfoTask.cancel(true);
            radio.trackInfoTask = null;
        }
    }
};
