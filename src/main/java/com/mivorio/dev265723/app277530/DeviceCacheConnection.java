/*
 * Tracks binding to the audio cache service for Radio38094. On connect, it stores the service,
 * sets resumeOnStart and asks the service to load this activity's cache file. On disconnect, it
 * clears the flag and the reference.
 */
package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class DeviceCacheConnection implements ServiceConnection {
	private final Radio38094 radio;

	DeviceCacheConnection(final Radio38094 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		// The binder must be a LocalBinder owned by an AudioCacheService, or the casts throw.
		radio.audioCacheService = (AudioCacheService) (((LocalBinder) binder).getOwner());
		radio.resumeOnStart = true;
		radio.audioCacheService.requestCache("Radio38094_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		radio.resumeOnStart = false;
		radio.audioCacheService = null;
	}
}
