/*
 * Runs in the background to bring the cache service's record of each playlist item on a Radio38100
 * screen into line with the storage card and the playback service. doInBackground walks the
 * playlist and unmarks cached files that can no longer be read. It resets stale PLAYING or
 * STREAMING states, starts downloads for queued items and copies the service's state onto its
 * current item. It returns whether any record changed. onPostExecute then refreshes the list
 * adapter on the UI thread.
 */
package com.mivorio.dev265723.app277530;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateSyncTask extends AsyncTask<Object, Integer, Object> {

	/**
	 * No constructor sets this, and doInBackground reads it without a null check, so the caller
	 * must assign it before executing the task.
	 */
	Radio38100 radio;
	
	@Override
	protected final Object doInBackground(final Object... params) {
		// Set by every change made to a cache record below; it becomes the task's result.
		boolean itemChanged = false;
		if (radio.playlist != null && radio.audioCacheService != null) {
            boolean cardReadable = FileUtils.isExternalStorageAvailable();
            boolean cardWritable = FileUtils.isExternalStorageWritable();
            if (radio.audioService != null) {
            	// When the service holds another playlist, currentItem is AudioItem.empty(), and
            	// the ourPlaylist checks below keep any item from being treated as current.
            	boolean ourPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
            	AudioItem currentItem = ourPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
            	int playlistSize = radio.playlist.size();
            	// isCancelled is checked before each item, so a cancel ends the walk early, and
            	// null entries are skipped.
            	for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            		AudioItem item = radio.playlist.getItem(i);
            		if (item == null) {
            			continue;
            		}
            		String fileName = item.getUri();
            		boolean isCurrentItem = item.equals(currentItem);
            		if (radio.audioCacheService.contains(fileName)) {
            			CacheItem cacheItem = radio.audioCacheService.getItem(fileName);
            			// A file still marked cached is unmarked when the card can't be read or
            			// isTrackCached no longer finds it.
            			if (cacheItem.isCached() && (!cardReadable || !radio.isTrackCached(fileName))) {
            				radio.audioCacheService.setCached(fileName, false);
            				itemChanged = true;
            			}
            			CacheState status = cacheItem.getStatus();
            			// Example: if the card is writable and the status is QUEUED, a
            			// downloadable item that isn't a live stream starts downloading. Otherwise
            			// a PLAYING or STREAMING item that isn't the service's current item
            			// becomes STOPPED.
            			if (!cardWritable || status != CacheState.QUEUED) {
	            			if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
	                        		&& (!ourPlaylist || !isCurrentItem)) {
	            				radio.audioCacheService.setStatus(fileName, CacheState.STOPPED);
	            				itemChanged = true;
	            			}
            			} else if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
            				radio.audioCacheService.download(item.getUri(), false, false);
            			}
            		}
            		// The current item takes STREAMING, PLAYING or PAUSED from the service and is
            		// left alone when stopped. These writes mark a change on every run during
            		// playback.
            		if (ourPlaylist && isCurrentItem) {
            			if (radio.audioService.isPlaying()) {
		            		if (radio.audioService.isStreaming()) {
		            			radio.audioCacheService.setStatus (fileName, CacheState.STREAMING);
		            			itemChanged = true;
		            		} else {
		            			radio.audioCacheService.setStatus (fileName, CacheState.PLAYING);
		            			itemChanged = true;
		            		}
            			} else if (radio.audioService.isPaused()) {
		            		radio.audioCacheService.setStatus (fileName, CacheState.PAUSED);
		            		itemChanged = true;
            			}
	            	}
            	}
            } else {
            	// Without a playback service only the cached flags are checked, and statuses and
            	// downloads are left untouched.
            	int playlistSize = radio.playlist.size();
				for (int i = 0; i < playlistSize && !isCancelled(); i++) {	
            		AudioItem item = radio.playlist.getItem(i);
            		if (item == null) {
            			continue;
            		}
            		String fileName = item.getUri();
            		if (radio.audioCacheService.contains(fileName)) {
            			if (radio.audioCacheService.getItem(fileName).isCached() 
            					&& (!cardReadable || !radio.isTrackCached(fileName))) {
            				radio.audioCacheService.setCached(fileName, false);
            				itemChanged = true;
            			}
            		}
            	}
            }
		}
		return new Boolean(itemChanged);
	}

	@Override
	protected final void onCancelled() {   
    	// Nothing to do.
	}
	
	@Override
    protected final void onPostExecute(Object result) {
		Boolean itemChanged = (Boolean)result;
    	
		// A cancelled run or one with no changes leaves the list as it is.
		if (isCancelled() || !itemChanged) {
   			return;
   		}
   		
   		// The adapter is cast to BaseAdapter so notifyDataSetChanged can redraw rows with their
   		// new cache states.
   		BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
   		if (adapter != null) {
   			adapter.notifyDataSetChanged();
   		}
    }
}
