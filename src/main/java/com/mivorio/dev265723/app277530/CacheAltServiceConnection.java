/*
 * Connection for the audio cache service: on connect it takes the service from the binder, marks
 * the cache ready and asks it for this activity's cache file. On disconnect it clears the ready
 * flag and cancels any pending track-info task with interruption.
 */
package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheAltServiceConnection
implements ServiceConnection {
	final Radio38100 radio;

	CacheAltServiceConnection(Radio38100 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The casts throw unless the binder is a LocalBinder whose owner is an AudioCacheService.
		LocalBinder serviceBinder = (LocalBinder) binder;
		radio.audioCacheService = (AudioCacheService) serviceBinder.getOwner();
		radio.audioCacheReady = true;
		radio.audioCacheService.requestCache("Radio38100_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		radio.audioCacheReady = false;
		if (radio.trackInfoTask != null) {
			radio.trackInfoTask.cancel(true);
			radio.trackInfoTask = null;
		}
	}
}
