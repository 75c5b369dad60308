/*
 * Connection for the audio cache service on Radio38099: on connect it takes the service from the
 * binder, sets playbackActive and requests this activity's cache file; on disconnect it clears the
 * flag and drops the service reference.
 */
package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4
implements ServiceConnection {
	final Radio38099 radio;

	CacheServiceConnection4(Radio38099 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The casts throw unless the binder is a LocalBinder whose owner is an AudioCacheService.
		LocalBinder serviceBinder = (LocalBinder) binder;
		radio.audioCacheService = (AudioCacheService) serviceBinder.getOwner();
		radio.playbackActive = true;
		radio.audioCacheService.requestCache("Radio38099_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		radio.playbackActive = false;
		radio.audioCacheService = null;
	}
}
