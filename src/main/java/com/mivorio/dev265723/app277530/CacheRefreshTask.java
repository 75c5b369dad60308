/*
 * Background task that matches the cache service's per-item flags and states against storage and
 * against what the audio service is playing, then refreshes the list adapter on the UI thread if
 * anything changed. Without an audio service it only clears cached flags; with one it also starts
 * queued downloads, stops items the service has moved past, and marks the service's current item
 * as streaming, playing or paused.
 */
package com.mivorio.dev265723.app277530;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask
extends AsyncTask<Object, Object, Object> {
	/**
	 * Must be set before the task runs; doInBackground reads it with no null check.
	 */
	Radio38099 radio;

	/**
	 * Brings the cache states of the playlist items in line with storage
	 * and the service's playback; returns whether anything changed.
	 */
	@Override
	protected final Object doInBackground(Object[] params) {
		// With no playlist or no cache service nothing is checked, and the result is false either
		// way, since a non-null playlist here implies the cache service is null.
		if (radio.playlist == null || radio.audioCacheService == null) {
			boolean haveCache = false;
			if (radio.playlist != null) {
				haveCache = radio.audioCacheService != null;
			}
			return new Boolean(haveCache);
		}
		boolean externalAvailable = FileUtils.isExternalStorageAvailable();
		boolean externalWritable = FileUtils.isExternalStorageWritable();
		boolean changed = false;
		// With no audio service nothing is playing, so only the cached flags are checked.
		if (radio.audioService == null) {
			int i = 0;
			int playlistCount = radio.playlist.size();
			while (i < playlistCount) {
				// Cancellation is checked once per item and returns whatever has changed so far.
				if (isCancelled()) {
					return new Boolean(changed);
				}
				AudioItem item = radio.playlist.getItem(i);
				if (item != null) {
					String itemId = item.getUri();
					if (radio.audioCacheService.contains(itemId)) {
						CacheItem cacheItem = radio.audioCacheService.getItem(itemId);
						if (cacheItem.isCached()) {
							// A cached flag stays only for tracks whose file is cached while external storage
							// is available.
							boolean protectedTrack = externalAvailable && radio.isCached(itemId);
							if (!protectedTrack) {
								radio.audioCacheService.setCached(itemId, false);
								changed = true;
							}
						}
					}
				}
				i++;
			}
			return new Boolean(changed);
		}
		Playlist serviceList = radio.audioService.getPlaylist();
		boolean samePlaylist = radio.playlist.isSamePlaylist(serviceList);
		// When the service holds another playlist, AudioItem.empty() is compared instead, so no
		// entry counts as the service's current item unless it equals that empty item.
		AudioItem serviceItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
		int i = 0;
		int playlistCount = radio.playlist.size();
		while (i < playlistCount) {
			if (isCancelled()) {
				return new Boolean(changed);
			}
			AudioItem item = radio.playlist.getItem(i);
			if (item != null) {
				String itemId = item.getUri();
				// Computed before the cache lookup because the live-state update below applies
				// even to items the cache service does not hold.
				boolean serviceMatch = item.equals(serviceItem);
				if (radio.audioCacheService.contains(itemId)) {
					CacheItem cacheItem = radio.audioCacheService.getItem(itemId);
					if (cacheItem.isCached()) {
						boolean protectedTrack = externalAvailable && radio.isCached(itemId);
						if (!protectedTrack) {
							radio.audioCacheService.setCached(itemId, false);
							changed = true;
						}
					}
					CacheState status = cacheItem.getStatus();
					// Queued items download only on writable storage, when downloadable and not
					// a live stream.
					if (externalWritable && status == CacheState.QUEUED) {
						if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
							radio.audioCacheService.download(item.getUri(), false, false);
						}
					} else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
						// A playing or streaming entry is set to stopped once the service plays
						// another item or another playlist.
						if (!samePlaylist || !serviceMatch) {
							radio.audioCacheService.setStatus(itemId, CacheState.STOPPED);
							changed = true;
						}
					}
				}
				// The service's current item has its state rewritten on every pass and counts as a
				// change even if unchanged, so the list redraws whenever the service is playing or
				// paused.
				if (samePlaylist && serviceMatch) {
					if (radio.audioService.isPlaying()) {
						if (radio.audioService.isStreaming()) {
							radio.audioCacheService.setStatus(itemId, CacheState.STREAMING);
							changed = true;
						} else {
							radio.audioCacheService.setStatus(itemId, CacheState.PLAYING);
							changed = true;
						}
					} else if (radio.audioService.isPaused()) {
						radio.audioCacheService.setStatus(itemId, CacheState.PAUSED);
						changed = true;
					}
				}
			}
			i++;
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		// Every path in doInBackground returns a Boolean, so this unboxing cannot see null; the
		// list refreshes only if the task was not cancelled and something changed.
		boolean changed = (Boolean) result;
		if (!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
