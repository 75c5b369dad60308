/*
 * Handles the end of a background cache save for the owning AudioCacheService. Saved, cancelled
 * and error outcomes differ only in the broadcast they send. Only a result for the file in
 * savingFile counts; the saving state is then cleared, and any file queued in pendingFile by
 * requestCache is loaded next. A switch of cache files therefore goes ahead whether or not the
 * save succeeded.
 */
package com.mivorio.dev265723.app277530;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    // Instance constructor
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev265723.app277530.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // A result for another file is ignored, so a stale save can neither end the current
            // one nor trigger the pending load.
            if ((filename != null) && (filename.equals(service.savingFile))) {
                service.broadcastSaved(filename);
                service.saving = false;
                // Clearing savingFile before the pending load lets saveCache start a new save of
                // the same file later.
                service.savingFile = "";
                if ((service.pendingFile != null) && (service.pendingFile.length() > 0)) {
                    // Example: requestCache("b.dat") while "a.dat" is loaded set pendingFile to
                    // "b.dat" and saved "a.dat"; this SAVED for "a.dat" now starts loading
                    // "b.dat".
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.mivorio.dev265723.app277530.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((filename != null) && (filename.equals(service.savingFile))) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                // The pending load goes ahead after a cancelled save as well.
                if ((service.pendingFile != null) && (service.pendingFile.length() > 0)) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.mivorio.dev265723.app277530.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((filename != null) && (filename.equals(service.savingFile))) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                // The pending load also goes ahead after a failed save, once the error has been
                // broadcast.
                if ((service.pendingFile != null) && (service.pendingFile.length() > 0)) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
