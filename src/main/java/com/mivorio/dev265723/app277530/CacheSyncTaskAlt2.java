/*
 * Reconciles the cache service's record for each playlist item off the UI thread, then has the
 * list adapter redraw if any record changed. With a playback service, an item with a cache entry
 * loses its cached mark when storage is unmounted or isCached reports its file gone, is downloaded
 * when queued and storage is writable, and goes from PLAYING or STREAMING to STOPPED unless it is
 * the current item. The current item then gets STREAMING, PLAYING or PAUSED from the playback
 * state. Without a playback service only the cached marks are checked.
 */
package com.mivorio.dev265723.app277530;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskAlt2
extends AsyncTask<Void, Void, Boolean>
{
	/**
	 * Dereferenced without a null check, so it must be set before execute.
	 */
	Radio38105 radio;

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final Boolean doInBackground(Void... params)
	{
		boolean cacheChanged = false;
		if ((radio.playlist != null) && (radio.audioCacheService != null))
		{
			boolean mediaMounted = FileUtils.isExternalStorageAvailable();
			boolean mediaWritable = FileUtils.isExternalStorageWritable();

			if (radio.audioService != null)
			{
				boolean playThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
				// Outside this playlist the current item is AudioItem.empty(); the checks below
				// also require playThisPlaylist, so no item counts as current.
				AudioItem playlistItem = playThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
				int itemCount = radio.playlist.size();
				// Checking isCancelled per item stops the scan early; changes already made stay in
				// the service.
				for (int index = 0; index < itemCount && !isCancelled(); index++)
				{
					AudioItem item = radio.playlist.getItem(index);
					if (item != null)
					{
						String filename = item.getUri();
						boolean playThisItem = item.equals(playlistItem);

						if (radio.audioCacheService.contains(filename))
						{
							CacheItem cacheItem = radio.audioCacheService.getItem(filename);
							// Invalidate cached entries whose file is no longer available
							if (cacheItem.isCached() && (!mediaMounted || !radio.isCached(filename)))
							{
								radio.audioCacheService.setCached(filename, false);
								cacheChanged = true;
							}

							CacheState cacheState = cacheItem.getStatus();
							if (mediaWritable && (cacheState == CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.getTrackType().isLiveStream())
								{
									radio.audioCacheService.download(item.getUri(), false, false);
								}
							}
							else if ((cacheState == CacheState.PLAYING) ||
							         (cacheState == CacheState.STREAMING))
							{
								// Example: item B is marked STREAMING but the service now plays
								// item C of this playlist, so B becomes STOPPED.
								if (!playThisPlaylist || !playThisItem)
								{
									radio.audioCacheService.setStatus(filename, CacheState.STOPPED);
									cacheChanged = true;
								}
							}
						}

						// Runs whether or not the item has a cache entry; a service neither
						// playing nor paused leaves the status unchanged.
						if (playThisPlaylist && playThisItem)
						{
							if (radio.audioService.isPlaying())
							{
								if (radio.audioService.isStreaming())
								{
									radio.audioCacheService.setStatus(filename, CacheState.STREAMING);
									cacheChanged = true;
								}
								else
								{
									radio.audioCacheService.setStatus(filename, CacheState.PLAYING);
									cacheChanged = true;
								}
							}
							else if (radio.audioService.isPaused())
							{
								radio.audioCacheService.setStatus(filename, CacheState.PAUSED);
								cacheChanged = true;
							}
						}
					}
				}
			}
			else
			{
				int itemCount = radio.playlist.size();
				for (int index = 0; index < itemCount && !isCancelled(); index++)
				{
					AudioItem item = radio.playlist.getItem(index);
					if (item != null)
					{
						String filename = item.getUri();
						if (radio.audioCacheService.contains(filename) &&
						    radio.audioCacheService.getItem(filename).isCached() &&
						    (!mediaMounted || !radio.isCached(filename)))
						{
							radio.audioCacheService.setCached(filename, false);
							cacheChanged = true;
						}
					}
				}
			}
		}

		return cacheChanged;
	}

	@Override
	protected final void onPostExecute(Boolean result)
	{
		if (!isCancelled() && result)
		{
			// The list adapter must be a BaseAdapter, or the cast throws.
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}

	}
}
