/*
 * Links Radio38097 to the audio cache service. On connect it stores the service that owns the
 * binder, sets audioCacheBound and requests that screen's cache file. Disconnect clears the flag
 * and the reference.
 */
package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryCacheServiceConnection implements ServiceConnection {
    final Radio38097 radio;

    SecondaryCacheServiceConnection(Radio38097 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        LocalBinder localBinder = (LocalBinder) iBinder;
        this.radio.audioCacheService = (AudioCacheService) localBinder.getOwner();
        this.radio.audioCacheBound = true;
        // This file name is different from the one the Radio38096 connection requests.
        this.radio.audioCacheService.requestCache("Radio38097_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName componentName) {
        this.radio.audioCacheBound = false;
        this.radio.audioCacheService = null;
    }
}
