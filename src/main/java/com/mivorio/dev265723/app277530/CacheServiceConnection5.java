package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the cache service on bind and asks it for this screen's cache file.
 */
final class CacheServiceConnection5 implements ServiceConnection {
	final Radio38102 radio;
	
	CacheServiceConnection5(Radio38102 radio) {
		this.radio = radio;
	}
	
	@Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // onServiceConnected() gets called when we've successfully bound to the AudioCacheService.  
        // Cast and assign it to our audioCacheService field.
        AudioCacheService cacheService = (AudioCacheService)((LocalBinder)service).getOwner();  
        radio.audioCacheService = cacheService;  
        radio.pendingRestore = true;
        radio.audioCacheService.requestCache("Radio38102_cache.dat");
	}
	    
	@Override
    public final void onServiceDisconnected(ComponentName name) {
        // audioCacheService is left set; only the ready flag says it is gone.
        radio.pendingRestore = false;
        radio.stopCacheStateSync();
    }
};
