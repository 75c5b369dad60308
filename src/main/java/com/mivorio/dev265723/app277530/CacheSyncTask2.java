/*
 * Runs in the background to bring the cache service's per-URL entries into line with the radio's
 * playlist and, when bound, the playback service. Each item's stale cached mark is dropped, queued
 * items are started downloading, and PLAYING or STREAMING entries that are not the service's
 * current item are reset to STOPPED. The current item then takes the service's state. The task
 * returns whether any entry changed, and onPostExecute refreshes the list adapter on the UI thread
 * only in that case.
 */
package com.mivorio.dev265723.app277530;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2
extends AsyncTask {
    /**
     * Must be assigned before execute: doInBackground dereferences it without a null check, and
     * reads the radio's fields from the worker thread.
     */
    Radio38097 radio;

    @Override
    protected final Object doInBackground(Object ... params) {
        boolean changed;
        // Without a playlist or a cache service nothing is checked and the task reports no change.
        if (this.radio.playlist != null && this.radio.audioCacheService != null) {
            // Both storage checks run once per pass rather than once per item.
            boolean storageAvailable = FileUtils.isExternalStorageAvailable();
            boolean storageWritable = FileUtils.isExternalStorageWritable();
            if (this.radio.audioService != null) {
                // samePlaylist tells whether the service holds this same playlist. A match on its current
                // item (isCurrentItem) is acted on only when samePlaylist holds.
                boolean samePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                // When the playlists differ, currentItem is AudioItem.empty(), and every use of
                // isCurrentItem below is guarded by samePlaylist anyway.
                AudioItem currentItem = samePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int n = this.radio.playlist.size();
                changed = false;
                // A cancel stops the loop between items; entries already updated stay updated and
                // changed keeps its value so far.
                for (int i = 0; i < n && !this.isCancelled(); ++i) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item == null) continue;
                    String uri = item.getUri();
                    boolean isCurrentItem = item.equals(currentItem);
                    if (this.radio.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
                        // A cached mark is dropped when storage is unavailable or isCached
                        // returns false for the URL.
                        if (cacheItem.isCached() && !(storageAvailable && this.radio.isCached(uri))) {
                            this.radio.audioCacheService.setCached(uri, false);
                            changed = true;
                        }
                        CacheState cacheState = cacheItem.getStatus();
                        // Example: a QUEUED entry with writable storage is handed to download only
                        // when the item is downloadable and not a live stream; otherwise it stays
                        // queued. Either way changed is not set here.
                        if (storageWritable && cacheState == CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                                this.radio.audioCacheService.download(item.getUri(), false, false);
                            }
                        } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                            this.radio.audioCacheService.setStatus(uri, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // mirror the service's state on the item it is playing
                    if (!samePlaylist || !isCurrentItem) continue;
                    // Streaming takes priority over plain playing; when the service is neither
                    // playing nor paused, no status is written. changed is set even if the entry
                    // already had that status.
                    if (this.radio.audioService.isPlaying()) {
                        if (this.radio.audioService.isStreaming()) {
                            this.radio.audioCacheService.setStatus(uri, CacheState.STREAMING);
                            changed = true;
                            continue;
                        }
                        this.radio.audioCacheService.setStatus(uri, CacheState.PLAYING);
                        changed = true;
                        continue;
                    }
                    if (!this.radio.audioService.isPaused()) continue;
                    this.radio.audioCacheService.setStatus(uri, CacheState.PAUSED);
                    changed = true;
                }
            } else {
                // Without a playback service only stale cached marks are cleared; statuses and
                // downloads are left alone.
                int n = this.radio.playlist.size();
                changed = false;
                for (int i = 0; i < n && !this.isCancelled(); ++i) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item == null) continue;
                    String uri = item.getUri();
                    // An item is skipped unless it has a cache entry marked cached and storage is
                    // unavailable or isCached is false for its URL.
                    if (!this.radio.audioCacheService.contains(uri) || !this.radio.audioCacheService.getItem(uri).isCached() || (storageAvailable && this.radio.isCached(uri))) continue;
                    this.radio.audioCacheService.setCached(uri, false);
                    changed = true;
                }
            }
        } else {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // Skipped when the task was cancelled, even if entries changed before the cancel.
        if (!this.isCancelled() && changed) {
            // The cast assumes the list adapter is a BaseAdapter; a null adapter is tolerated.
            BaseAdapter baseAdapter = (BaseAdapter)this.radio.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
