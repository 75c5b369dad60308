/*
 * Downloads one URL per queued intent into a file and reports each stage as a broadcast:
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. onHandleIntent runs on the IntentService
 * worker thread, reads the extras and calls downloadFile. downloadFile picks the target file,
 * holds a Wi-Fi lock and streams the body through NetworkUtils with a FileDownloadCallback kept in
 * task. Cancellation arrives on the main thread through onStartCommand or onDestroy, which set
 * both the volatile cancelled flag and the callback's own flag. The worker checks cancelled after
 * downloadFile returns.
 */
package com.mivorio.dev265723.app277530;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Callback for the download in progress, replaced on each download; cancel paths set its
     * cancelled field so a running transfer can see the request.
     */
    FileDownloadCallback task;

    /**
     * Written on the main thread and read on the worker thread, so it is volatile for visibility.
     */
    private volatile boolean cancelled;
    /**
     * URI of the intent currently being handled; onStartCommand compares a CANCEL's URI against
     * it.
     */
    private volatile String sourceUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when either argument is null, or after an IOException once an ERROR broadcast
     * has gone out. Returns an existing file untouched when overwriting is off, and otherwise
     * returns the target file even if no connection was opened.
     */
    private File downloadFile(String fromUri, String toPath, String acceptTypes, Collection unaceptableMimeTypes, boolean overwriteIfExists) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File outFile = new File(toPath);
        // When toPath is a directory, a name is guessed from the URL, so the directory /sdcard/x
        // with a URI ending in song.mp3 becomes /sdcard/x/song.mp3.
        if (outFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException("Could not determine filename.");
            }
            outFile = new File(outFile, fileName);
        }

        if (!overwriteIfExists && outFile.exists()) {
            return outFile;
        }

        // Keeps the Wi-Fi radio active for the length of the transfer.
        WifiManager.WifiLock lock = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                // Turning off reference counting means the single release in finally frees the
                // lock however many acquires happened.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String destinationPath = outFile.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev265723.app277530.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev265723.app277530.extra.TO_PATH", destinationPath);
            sendBroadcast(intent);

            // Assigned before the transfer starts so a cancel arriving mid-download can reach this
            // callback.
            task = new FileDownloadCallback(this, fromUri);
            FileDownloadCallback callback = task;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection conn = NetworkUtils.openConnection(fromUri, acceptTypes, null, 30000, 60000);
            if (conn != null) {
                // A rejected content type is thrown as a FileNotFoundException, an IOException, so
                // it takes the catch path: ERROR broadcast and a null return.
                if (unaceptableMimeTypes != null && NetworkUtils.hasContentType(conn, unaceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                NetworkUtils.download(conn, outFile, callback);
            }
            return outFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
        } finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev265723.app277530.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev265723.app277530.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * Sends the bytes transferred so far and the total as long extras, keyed by the source URI.
     */
    final void broadcastProgress(String fromUri, long progress, long max) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev265723.app277530.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev265723.app277530.extra.PROGRESS_BYTES", progress);
        intent.putExtra("com.mivorio.dev265723.app277530.extra.TOTAL_BYTES", max);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Marks any download still in flight as cancelled when the service is torn down, for
        // example after stopSelf in a CANCEL.
        cancelled = true;
        if (task != null) {
            task.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has acted on a CANCEL already; here it is no download with missing parameters.
        if ("com.mivorio.dev265723.app277530.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.TO_PATH");
        String acceptTypes = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev265723.app277530.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwriteIfExists = intent.getBooleanExtra("com.mivorio.dev265723.app277530.extra.OVERWRITE", true);


        if (sourceUri != null && toPath != null) {
            File downloadedFile = downloadFile(sourceUri, toPath, acceptTypes, unacceptableTypes, overwriteIfExists);
            // Cancellation is checked first, so a cancelled download never reports DOWNLOADED,
            // even when a file was returned.
            if (cancelled) {
                broadcastCancelled(sourceUri);
            } else if (downloadedFile != null) {
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", false);
                String fromUri = sourceUri;
                String destinationPath = downloadedFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev265723.app277530.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev265723.app277530.extra.TO_PATH", destinationPath);
                broadcastIntent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
            }
        } else {
            // sourceUri may itself be null here, in which case the error carries a null URI.
            broadcastError(sourceUri, "Invalid Parameters");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev265723.app277530.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.FROM_URI");
                    // No URI cancels whatever is running; otherwise only the matching download.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
                        cancelled = true;
                        if (task != null) {
                            task.cancelled = true;
                        }
                        // Reports the URI currently being handled, which may be null if nothing
                        // has run yet.
                        broadcastCancelled(sourceUri);
                        stopSelf();
                    }
                }
            }
        }
        // The superclass still queues the intent, CANCEL included, which is why onHandleIntent
        // must skip CANCEL actions.
        return super.onStartCommand(intent, flags, startId);
    }
}
