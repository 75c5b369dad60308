/*
 * Copies FileDownloader progress into the owning service's cache and re-broadcasts it under the
 * service's own actions. A message is applied only when its source URI is non-empty and already
 * has an entry in the cache, so a download for an unknown URI changes nothing. Downloading and
 * downloaded messages update the entry and are forwarded with their target path. Cancelled
 * messages only set the status, and errors set the status and forward either the supplied message
 * or a plain error broadcast.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The download receiver subscribes to FileDownloader messages that indicate
 * download state.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * Set once at construction; each branch reads service.cache when the broadcast arrives, so it
     * follows a map that a cache load has replaced.
     */
    final AudioCacheService service;

    // Instance constructor
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev265723.app277530.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri))) {
                String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                service.cache.setStatus(fromUri, CacheState.DOWNLOADING);

                service.broadcastDownloading(fromUri, toPath);
            }
        }

        // This is a plain if rather than else-if, but the actions are distinct strings, so at most
        // one branch runs per intent.
        if ("com.mivorio.dev265723.app277530.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri))) {
                String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                // The entry is flagged as cached before its status turns to DOWNLOADED.
                service.cache.setCached(fromUri, true);
                service.cache.setStatus(fromUri, CacheState.DOWNLOADED);

                // Autoplay defaults to false when the downloader omits it and is passed on
                // unchanged.
                boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

                service.broadcastDownloaded(fromUri, toPath, autoPlay);
            }
        } else if ("com.mivorio.dev265723.app277530.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            if ((fromUri != null) && (fromUri.length() > 0) &&
                    (service.cache.contains(fromUri))) {
                // A cancel sends no service broadcast; only the entry's status changes.
                service.cache.setStatus(fromUri, CacheState.CANCELLED);
            }

        } else if ("com.mivorio.dev265723.app277530.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

            if ((fromUri != null) && (fromUri.length() > 0) && (service.cache.contains(fromUri))) {
                service.cache.setStatus(fromUri, CacheState.ERROR);

                String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);

                // A missing or empty message falls back to the generic error broadcast, which
                // carries an empty file extra.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    service.broadcastErrorForFile(errorMessage);
                } else
                    service.broadcastError();
            }
        }
    }
}
