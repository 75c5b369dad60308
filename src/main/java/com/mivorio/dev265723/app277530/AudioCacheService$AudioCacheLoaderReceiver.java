/*
 * Applies the results of a background cache-file load to the owning AudioCacheService. Each of the
 * three loader outcomes counts only when its filename matches the load in progress. A successful
 * load swaps in the parcelled cache map, attaches a CacheEventListener to it and announces the
 * load. Every accepted outcome clears the loading state so that loadCache can start another read.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    /**
     * Set once at construction; every branch reads and writes the service's fields at the moment
     * the broadcast arrives.
     */
    final AudioCacheService service;

    // Instance constructor
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev265723.app277530.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // Results for any other filename, such as a load replaced by a newer request, are
            // dropped without touching service state.
            if ((filename != null) && (filename.equals(service.loadingFile))) {
                service.loadedFile = filename;
                service.cache = ((AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE));

                // A queued request for the file that just loaded is already met, so it is cleared
                // to keep the saver receiver from loading it again.
                if (filename.equals(service.pendingFile))
                    service.pendingFile = "";

                // The listener goes on the map that just arrived, so events from the new map reach
                // the service.
                service.cache.setListener(new CacheEventListener(service));

                service.broadcastLoaded(filename);

                service.loading = false;
                // Resetting loadingFile to empty lets loadCache accept the same filename again
                // later.
                service.loadingFile = "";
            }
        } else if ("com.mivorio.dev265723.app277530.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((filename != null) && (filename.equals(service.loadingFile))) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.mivorio.dev265723.app277530.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((filename != null) && (filename.equals(service.loadingFile))) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
