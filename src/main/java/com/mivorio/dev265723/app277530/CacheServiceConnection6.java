/*
 * Tracks the cache service binding for Radio38105. On connect it takes the service from the
 * binder, which must be a LocalBinder or the cast throws, sets serviceReady and requests the
 * activity's cache file; on disconnect it clears the flag and cancels any nowPlayingTask.
 */
package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6
implements ServiceConnection
{
	final Radio38105 radio;

	CacheServiceConnection6(Radio38105 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder)
	{
		// Get the service instance from the binder
		LocalBinder uplink = (LocalBinder) binder;
		radio.audioCacheService = (AudioCacheService) uplink.getOwner();
		radio.serviceReady = true;

		radio.audioCacheService.requestCache("Radio38105_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		radio.serviceReady = false;
		if (radio.nowPlayingTask != null)
		{
			radio.nowPlayingTask.cancel(true);
			radio.nowPlayingTask = null;
		}
	}
}
