package com.mivorio.dev265723.app277530;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds to the cache service and asks it to load this activity's cache file.
 */
final class CacheConnection
implements ServiceConnection
{
	final Radio38104 radio;

	CacheConnection(Radio38104 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder)
	{
		// Get the service instance from the binder
		LocalBinder uplink = (LocalBinder) binder;
		radio.audioCacheService = (AudioCacheService) uplink.getOwner();
		radio.cacheBound = true;

		// Each activity uses its own cache file name.
		radio.audioCacheService.requestCache("Radio38104_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		radio.cacheBound = false;
		// The cache-sync task reads the service in the background, so it stops here.
		if (radio.loadTask != null)
		{
			radio.loadTask.cancel(true);
			radio.loadTask = null;
		}
	}
}
