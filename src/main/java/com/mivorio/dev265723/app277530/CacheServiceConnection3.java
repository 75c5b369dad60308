/*
 * Links the radio to the audio cache service: on connect it stores the service from the
 * LocalBinder, sets cacheAutoplay and requests the cache file; on disconnect it clears both
 * fields.
 */
package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3
implements ServiceConnection {
    final Radio38098 radio;

    CacheServiceConnection3(Radio38098 radio38098) {
        this.radio = radio38098;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast assumes the binder is a LocalBinder whose owner is an AudioCacheService; any
        // other binder throws ClassCastException.
        this.radio.audioCacheService = (AudioCacheService)((LocalBinder)iBinder).getOwner();
        this.radio.cacheAutoplay = true;
        this.radio.audioCacheService.requestCache("Radio38098_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // cacheAutoplay is cleared before the service reference.
        this.radio.cacheAutoplay = false;
        this.radio.audioCacheService = null;
    }
}
