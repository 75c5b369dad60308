package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service. The binder must be a ServiceBinder whose owner is an AudioCacheService,
 * or the casts throw.
 */
final class CacheServiceConnection implements ServiceConnection {
	private final Radio38093 radio;

	CacheServiceConnection(final Radio38093 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		radio.audioCacheService = (AudioCacheService) (((ServiceBinder) binder).getOwner());
		radio.cacheReady = true;
		// Runs only after the field is set, because the request goes through the service just
		// stored.
		radio.audioCacheService.requestCache("Radio38093_cache.dat");
		Radio38093.currentPlaybackMode();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		radio.cacheReady = false;
		Radio38093.clearCacheState(radio);
		Radio38093.currentPlaybackMode();
	}
}
