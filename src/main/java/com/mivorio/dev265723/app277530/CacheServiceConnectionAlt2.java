/*
 * Tracks the cache service binding for Radio38106. On connect it takes the service from the
 * binder, which must be a LocalBinder or the cast throws, sets playbackPending and requests the
 * activity's cache file; on disconnect it clears the flag and cancels any loadTask.
 */
package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt2
implements ServiceConnection
{
	final Radio38106 radio;

	CacheServiceConnectionAlt2(Radio38106 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder)
	{
		// Get the service instance from the binder
		LocalBinder uplink = (LocalBinder) binder;
		radio.audioCacheService = (AudioCacheService) uplink.getOwner();
		radio.playbackPending = true;

		radio.audioCacheService.requestCache("Radio38106_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		radio.playbackPending = false;
		if (radio.loadTask != null)
		{
			radio.loadTask.cancel(true);
			radio.loadTask = null;
		}
	}
}
