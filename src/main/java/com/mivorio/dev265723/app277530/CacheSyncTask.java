/*
 * Background task that reconciles the cache service's per-item records with the playlist and with
 * current playback. For each playlist item the cache service knows, it clears the cached flag when
 * the track is no longer on storage, starts downloads for queued items, and moves stale playing or
 * streaming entries to stopped. It also sets the current item's status to streaming, playing or
 * paused. The work returns whether any record changed, and onPostExecute refreshes the list on the
 * UI thread only then. It reads radio's playlist, audioService and audioCacheService, which are
 * set elsewhere.
 */
package com.mivorio.dev265723.app277530;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheSyncTask extends AsyncTask {
	Radio38093 radio;

	@Override
	protected final Object doInBackground(final Object[] params) {
		boolean shouldUpdate = false;
		// Nothing is done unless both the playlist and the cache service exist, so the result is
		// false.
		if (radio.playlist != null && radio.audioCacheService != null) {
			final boolean hasStorage = FileUtils.isExternalStorageAvailable();
			final boolean isWritable = FileUtils.isExternalStorageWritable();
			if (radio.audioService != null) {
				final Playlist playlist = radio.audioService.getPlaylist();
				// When the service plays another playlist, currentItem is AudioItem.empty(), so no
				// item here counts as current.
				final boolean playlistIsActive = radio.playlist.isSamePlaylist(playlist);
				final AudioItem currentItem;
				if (playlistIsActive) {
					currentItem = radio.audioService.getCurrentItem();
				}
				else {
					currentItem = AudioItem.empty();
				}
				final int count = radio.playlist.size();
				for (int index = 0; index < count; index++) {
					// Cancellation is checked per item, so a cancel stops the loop between items,
					// not mid-item.
					if (isCancelled()) {
						break;
					}
					final AudioItem playlistItem = radio.playlist.getItem(index);
					if (playlistItem == null) {
						continue;
					}
					final String itemId = playlistItem.getUri();
					final boolean isCurrentItem = playlistItem.equals(currentItem);
					if (radio.audioCacheService.contains(itemId)) {
						final CacheItem cacheItem = radio.audioCacheService.getItem(itemId);
						if (cacheItem.isCached()) {
							// When storage is unavailable, isInUse is false and the cached flag is
							// cleared.
							final boolean isInUse = hasStorage && radio.isTrackCached(itemId);
							if (!isInUse) {
								radio.audioCacheService.setCached(itemId, false);
								shouldUpdate = true;
							}
						}
						final CacheState cacheState = cacheItem.getStatus();
						// A queued item is downloaded only if storage is writable, the item is
						// downloadable, and the item is not a live stream.
						if (isWritable && cacheState == CacheState.QUEUED) {
							if (playlistItem.isDownloadable() && !playlistItem.getTrackType().isLiveStream()) {
								radio.audioCacheService.download(playlistItem.getUri(), false, false);
							}
						}
						else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
							// A playing or streaming mark is stale unless this is the current item
							// of the active playlist.
							if (!playlistIsActive || !isCurrentItem) {
								radio.audioCacheService.setStatus(itemId, CacheState.STOPPED);
								shouldUpdate = true;
							}
						}
					}
					// The current item's status follows the service: streaming, playing or paused.
					// If none of these holds, the status stays as it was.
					if (playlistIsActive && isCurrentItem) {
						if (radio.audioService.isPlaying()) {
							if (radio.audioService.isStreaming()) {
								radio.audioCacheService.setStatus(itemId, CacheState.STREAMING);
								shouldUpdate = true;
							}
							else {
								radio.audioCacheService.setStatus(itemId, CacheState.PLAYING);
								shouldUpdate = true;
							}
						}
						else if (radio.audioService.isPaused()) {
							radio.audioCacheService.setStatus(itemId, CacheState.PAUSED);
							shouldUpdate = true;
						}
					}
				}
			}
			else {
				// Without a playback service, only the cached flags are reconciled.
				final int count = radio.playlist.size();
				for (int index = 0; index < count; index++) {
					if (isCancelled()) {
						break;
					}
					final AudioItem playlistItem = radio.playlist.getItem(index);
					if (playlistItem == null) {
						continue;
					}
					final String itemId = playlistItem.getUri();
					if (!radio.audioCacheService.contains(itemId)) {
						continue;
					}
					final CacheItem cacheItem = radio.audioCacheService.getItem(itemId);
					if ((cacheItem.isCached()) && !(hasStorage && radio.isTrackCached(itemId))) {
						radio.audioCacheService.setCached(itemId, false);
						shouldUpdate = true;
					}
				}
			}
		}
		else if (radio.playlist != null && radio.audioCacheService == null) {
		}
		return new Boolean(shouldUpdate);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(final Object result) {
		final Boolean shouldUpdate = (Boolean) result;
		// The list is redrawn only when the task was not cancelled and some record changed.
		if (!isCancelled() && shouldUpdate) {
			final ListAdapter listAdapter = radio.getListAdapter();
			if (listAdapter != null) {
				((BaseAdapter) listAdapter).notifyDataSetChanged();
			}
		}
	}
}
