/*
 * Reconciles Radio38096's attached playlist with the cache service's records and the playback
 * service on a background thread, then redraws the list if any record changed. Cached flags that
 * storage no longer confirms are reset. Queued, downloadable, non-live tracks are downloaded, and
 * play marks move to whichever item the service is currently on. When no playback service is
 * bound, only the cached-flag reset is done. It returns a Boolean that onPostExecute reads.
 */
package com.mivorio.dev265723.app277530;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistRefreshTask extends AsyncTask {
    Radio38096 radio;

    protected final void onCancelled() {
    }

    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // If there is no attached playlist or no cache service, the task reports false and changes
        // nothing.
        if (this.radio.attachedPlaylist != null && this.radio.audioCacheService != null) {
            boolean storageAvailable = FileUtils.isExternalStorageAvailable();
            boolean storageWritable = FileUtils.isExternalStorageWritable();
            if (this.radio.audioService != null) {
                // When the service holds a different playlist, the current item is
                // AudioItem.empty() rather than the service's item, so the marks below do not
                // follow an unrelated playlist.
                boolean samePlaylist = this.radio.attachedPlaylist.isSamePlaylist(this.radio.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.radio.attachedPlaylist.size();
                changed = false;
                // Stops early between items once cancelled; null entries are skipped.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = this.radio.attachedPlaylist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String key = audioItem.getUri();
                    boolean isCurrent = audioItem.equals(currentItem);
                    if (this.radio.audioCacheService.contains(key)) {
                        CacheItem cacheItem = this.radio.audioCacheService.getItem(key);
                        // A record still marked cached loses the mark if storage is unavailable or
                        // radio.isCached reports the key absent.
                        if (cacheItem.isCached() && !(storageAvailable && this.radio.isCached(key))) {
                            this.radio.audioCacheService.setCached(key, false);
                            changed = true;
                        }
                        CacheState status = cacheItem.getStatus();
                        // Downloads start only with writable storage, for queued items that are
                        // downloadable and not live streams. A queued status blocks the STOPPED
                        // branch below.
                        if (storageWritable && status == CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                                this.radio.audioCacheService.download(audioItem.getUri(), false, false);
                            }
                        } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                            this.radio.audioCacheService.setStatus(key, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current item's status follows the service: STREAMING or PLAYING while it
                    // plays, PAUSED while paused. This applies whether or not the cache held a
                    // record for it.
                    if (samePlaylist && isCurrent) {
                        if (this.radio.audioService.isPlaying()) {
                            if (this.radio.audioService.isStreaming()) {
                                this.radio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                changed = true;
                            } else {
                                this.radio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (this.radio.audioService.isPaused()) {
                            this.radio.audioCacheService.setStatus(key, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Cache-only path: without a playback service, status marks stay as they were.
                int count = this.radio.attachedPlaylist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = this.radio.attachedPlaylist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String key = audioItem.getUri();
                    if (this.radio.audioCacheService.contains(key) && this.radio.audioCacheService.getItem(key).isCached()
                            && !(storageAvailable && this.radio.isCached(key))) {
                        this.radio.audioCacheService.setCached(key, false);
                        changed = true;
                    }
                }
            }
        } else {
            if (this.radio.attachedPlaylist != null) {
                AudioCacheService audioCacheService = this.radio.audioCacheService;
            }
            changed = false;
        }
        return new Boolean(changed);
    }

    protected final void onPostExecute(Object obj) {
        Boolean result = (Boolean) obj;
        // No redraw happens after a cancel or when nothing changed.
        if (!isCancelled() && result.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) this.radio.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
