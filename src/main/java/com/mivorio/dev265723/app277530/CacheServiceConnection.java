package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service. The binder must be a LocalBinder whose owner is an AudioCacheService,
 * or the casts throw.
 */
final class CacheServiceConnection implements ServiceConnection {
	private final Radio38093 radio;

	CacheServiceConnection(final Radio38093 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		radio.audioCacheService = (AudioCacheService) (((LocalBinder) binder).getOwner());
		radio.cacheReady = true;
		// Runs only after the field is set, because the request goes through the service just
		// stored.
		radio.audioCacheService.requestCache("Radio38093_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		radio.cacheReady = false;
		radio.audioCacheService = null;
	}
}
