/*
 * Links the radio screen to the audio cache service. On connect it casts the binder, stores the
 * service that owns the binder, sets cacheBound and asks for this screen's own cache file. On
 * disconnect it clears the flag and the reference.
 */
package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Radio38096 radio;

    CacheServiceConnection2(Radio38096 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        LocalBinder localBinder = (LocalBinder) iBinder;
        this.radio.audioCacheService = (AudioCacheService) localBinder.getOwner();
        this.radio.cacheBound = true;
        this.radio.audioCacheService.requestCache("Radio38096_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        this.radio.cacheBound = false;
        this.radio.audioCacheService = null;
    }
}
