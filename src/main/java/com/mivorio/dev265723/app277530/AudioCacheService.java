/*
 * Runs as an Android service that owns an audio cache map and coordinates three helper services
 * around it: FileDownloader fetches audio files, AudioCacheSaver writes the map to a file and
 * AudioCacheLoader reads one back. Work is started with startService intents. Results come back as
 * broadcasts caught by three receivers registered in onCreate, which update the shared fields
 * cache, loadedFile, loadingFile, savingFile and pendingFile and re-announce each outcome under
 * this service's own actions. requestCache switches cache files in order: it saves the current
 * file first and loads the requested one when that save ends. The TrackInfoLoader methods forward
 * to the current map and return neutral defaults once onDestroy has cleared it.
 */
package com.mivorio.dev265723.app277530;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements TrackInfoLoader {

    /**
     * Actions handled by onStartCommand; ACTION_START and ACTION_SET_ITEM start no work there.
     */
    public static final String ACTION_SET_ITEM = "com.mivorio.dev265723.app277530.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev265723.app277530.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev265723.app277530.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev265723.app277530.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_START = "com.mivorio.dev265723.app277530.AudioCache.action.START";
    /**
     * Extra keys shared with the helper services and with this service's broadcasts; the receivers
     * read results back with the same keys.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev265723.app277530.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev265723.app277530.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev265723.app277530.extra.FILENAME";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev265723.app277530.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev265723.app277530.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev265723.app277530.extra.AUTOPLAY";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev265723.app277530.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_STATUS = "com.mivorio.dev265723.app277530.extra.STATUS";
    public static final String EXTRA_FILE = "com.mivorio.dev265723.app277530.extra.FILE";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev265723.app277530.extra.AUDIO_CACHE";
    /**
     * Actions this service broadcasts, each sent with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev265723.app277530.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev265723.app277530.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev265723.app277530.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev265723.app277530.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED = "com.mivorio.dev265723.app277530.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev265723.app277530.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.mivorio.dev265723.app277530.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev265723.app277530.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev265723.app277530.AudioCache.broadcast.CANCELLED";
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and nulled in onDestroy, so it is never registered twice.
     */
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    /**
     * Stored by setListener; the map itself is given a CacheEventListener built around this
     * service instead.
     */
    CacheListener cacheListener;
    /**
     * The loader receiver replaces the whole map when a cache file finishes loading, and onDestroy
     * sets it to null, which is why every accessor below checks for null.
     */
    TrackInfoLoader cache = new AudioCacheMap();
    /**
     * Name of the cache file whose contents are in cache; while it is empty, requestCache loads a
     * requested file directly.
     */
    String loadedFile = "";
    /**
     * Only pendingFile starts empty here; loadingFile and savingFile start null until onCreate
     * sets them to empty. pendingFile holds a file that requestCache wants loaded once the current
     * save ends.
     */
    String loadingFile, savingFile, pendingFile = "";
    /**
     * Each flag is true while a load or save is running and is cleared by the receivers on any
     * matching outcome.
     */
    boolean loading, saving;

    private final Handler handler = new Handler();

    /**
     * Set the listener for cache events.
     */
    @Override
    public void setListener(CacheListener listener) {
        // The listener is kept on the service, not passed to the map.
        this.cacheListener = listener;
    }

    // Start an AudioCacheSaver service to save the cache to the given file.
    private void saveCache(String filename) {
        // The savingFile check stops a second save of a file that is already being saved; a null
        // or empty name, or a missing map, starts nothing.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            // The cast requires the current cache to be an AudioCacheMap, the type it is created
            // as and the type the loader receiver installs.
            saveIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            saveIntent.putExtra(EXTRA_FILENAME, filename);

            // savingFile is set before the saver starts, so the saver receiver can match the reply
            // by filename.
            saving = true;
            savingFile = filename;

            startService(saveIntent);
        }
    }

    // Get the specified cache item.
    @Override
    public final CacheItem getItem(String audioUri) {
        // Each accessor from here on forwards to the current map and returns a neutral value when
        // onDestroy has nulled it: an empty item, an empty path, false or CacheState.NONE.
        if (cache != null)
            return cache.getItem(audioUri);
        else
            return CacheItem.empty();
    }

    // Get the cache path.
    @Override
    public final String getPath() {
        if (cache != null)
            return cache.getPath();
        else
            return "";
    }

    // Set the progress portion of a cache item.
    @Override
    public final void setProgress(String audioUri, int value) {
        // The setters do nothing when there is no map.
        if (cache != null) {
            cache.setProgress(audioUri, value);
        }
    }

    // Set the progress and status of a cache item.
    @Override
    public final void setProgressAndStatus(String audioUri, int progress, CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(audioUri, progress, status);
        }
    }

    // Set the specified file's path.
    @Override
    public final void setPath(String audioUri, String value) {
        if (cache != null) {
            cache.setPath(audioUri, value);
        }
    }

    // Set the item's status.
    @Override
    public final void setStatus(String audioUri, CacheState value) {
        if (cache != null)
            cache.setStatus(audioUri, value);
    }

    // Set the item's cached state.
    @Override
    public final void setCached(String audioUri, boolean b) {
        if (cache != null)
            cache.setCached(audioUri, b);
    }

    // Check if a cache item exists.
    @Override
    public final boolean contains(String audioUri) {
        return (cache != null ? cache.contains(audioUri) : false);
    }

    // Does the specified file exist?
    @Override
    public final boolean hasFile(String fileName) {
        return (cache != null ? cache.hasFile(fileName) : false);
    }

    // Get a cached file status.
    @Override
    public final CacheState getStatus(String fileName) {
        return (cache != null ? cache.getStatus(fileName) : CacheState.NONE);
    }

    // Return the path to the cached file, or an empty string if there is no cache.
    @Override
    public final String getFilePath(String audioUri) {
        return (cache != null ? cache.getFilePath(audioUri) : "");
    }

    // Return the path to the temporary file, or an empty string if there is no cache.
    @Override
    public final String getTempPath(String audioUri) {
        return (cache != null ? cache.getTempPath(audioUri) : "");
    }

    // Create cached file path for specified audio.
    @Override
    public final String createFilePath(String audioUri) {
        if (cache != null) {
            return cache.createFilePath(audioUri);
        } else
            return "";
    }

    // Start an AudioCacheLoader service to read a cache file into an audio cache object.
    // Once the load completes the audio cache service listens for the broadcast and replaces
    // the existing audio cache.
    final void loadCache(String filename) {
        // Asking for the file that is already loading does nothing, so repeated requests do not
        // start a second reader.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra(EXTRA_FILENAME, filename);

            loading = true;
            // The loader receiver checks incoming results against loadingFile; a later call for
            // another file replaces it, and results for the earlier file are then ignored.
            loadingFile = filename;
            startService(loadIntent);

            // Starting the pending file here meets the queued request, so it is cleared to keep
            // the saver receiver from loading it again.
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    // Load the given cache file; if another one is loaded, save that first and load this one afterwards.
    public final void requestCache(String filename) {
        // There are three cases. With nothing loaded, the file loads at once. With another file
        // loaded, the request is queued and the current file saved first, and the saver receiver
        // loads pendingFile when that save ends. With the same file loaded, nothing loads and any
        // older queued request is dropped.
        if (filename != null && filename.length() > 0) {
            if (loadedFile != null && loadedFile.length() != 0) {
                if (!filename.equals(loadedFile)) {
                    // Example: with "a.dat" loaded, requestCache("b.dat") queues "b.dat" and saves
                    // "a.dat". A request for "c.dat" before that save ends only overwrites
                    // pendingFile, because saveCache skips the file already being saved, so
                    // "c.dat" is what loads afterwards.
                    pendingFile = filename;
                    saveCache(loadedFile);
                } else
                    pendingFile = "";
            } else
                loadCache(filename);
        }
    }

    // Cancel the specified download.
    // If it is queued or downloading, ask the downloader to cancel it.
    public final void cancelDownload(String audioUri) {
        if (cache != null && audioUri != null && audioUri.length() > 0) {
            CacheState status = cache.getStatus(audioUri);

            // This method does not change the status itself; the downloader receiver sets
            // CANCELLED if the downloader reports a cancel.
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.mivorio.dev265723.app277530.FileDownloader.action.CANCEL", null, this, FileDownloader.class);

                downloadIntent.putExtra(EXTRA_FROM_URI, audioUri);
                startService(downloadIntent);
            }
        }
    }

    // Download the specified audio file.
    public final boolean download(String audioUri, boolean overwrite, boolean autoplay) {
        // Returns true when the file is already present or a download was started, and false for
        // an empty URI, a missing map or unwritable external storage.
        if (cache != null && audioUri != null && audioUri.length() > 0) {
            // An entry whose file is missing on disk falls through to a fresh download even
            // without overwrite.
            if (!overwrite && cache.hasFile(audioUri)) {
                String toPath = cache.getFilePath(audioUri);

                if (new File(toPath).exists()) {
                    // A file already on disk is marked READY and announced with ALREADY_IN_CACHE
                    // rather than DOWNLOADED, with the same URI, path and autoplay extras.
                    cache.setStatus(audioUri, CacheState.READY);

                    // Notify the caller that the file is already downloaded.
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra(EXTRA_FROM_URI, audioUri);
                    downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
                    downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(downloadedIntent);

                    return true;
                }
            }

            // Download the file if the external storage is writeable.
            if (FileUtils.isExternalStorageWritable()) {
                // The entry is QUEUED before the downloader starts; the downloader receiver moves
                // it on to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR as broadcasts arrive.
                cache.setStatus(audioUri, CacheState.QUEUED);

                // Create the download directory.
                File path = new File(cache.getPath());
                // Creates the cache directory and any missing parents; when the directory already
                // exists, nothing changes.
                path.mkdirs();

                // Get the full file path.
                String toPath = cache.createFilePath(audioUri);
                cache.setPath(audioUri, toPath);

                // Download the file.
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, audioUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(audioUri));
                // Besides the accept header, the overwrite and autoplay flags go to FileDownloader
                // as given; the downloader receiver later reads autoplay from the DOWNLOADED
                // broadcast, with false as its default.
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite);

                // Refuse text/html responses.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(downloadIntent);
                return true;
            }
        }

        return false;
    }

    // Delete the specified audio file.
    public final boolean deleteCachedFile(String audioUri) {
        // Returns true whenever storage is writable and the entry has a file, even when its path
        // is empty and nothing is deleted; otherwise false.
        if (cache != null && audioUri != null && audioUri.length() > 0) {
            if (FileUtils.isExternalStorageWritable()) {
                if (cache.hasFile(audioUri)) {
                    String filePath = cache.getFilePath(audioUri);

                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {
                            // Deletion is handed to FileDeleteTask with a DeleteCallback that
                            // holds this service, the URI and the path.
                            new FileDeleteTask(new DeleteCallback(this, audioUri, filePath)).execute(filePath);
                        } else {
                            // The file is already gone, so the entry is only marked not cached and
                            // READY, and no broadcast is sent.
                            cache.setCached(audioUri, false);
                            cache.setStatus(audioUri, CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    // Send an ERROR broadcast.
    final void broadcastError() {
        // Carries an empty file extra and no message extra, unlike broadcastErrorMessage.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(errorIntent);
    }

    // Send a DELETED broadcast.
    final void broadcastDeleted(String audioUri, String filePath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, audioUri);
        deletedIntent.putExtra(EXTRA_TO_PATH, filePath);
        sendBroadcast(deletedIntent);
    }

    // Send a STATUS_CHANGE broadcast.
    final void broadcastStatusChange(String audioUri, CacheState status) {
        Intent changeIntent = new Intent();
        changeIntent.setAction(BROADCAST_STATUS_CHANGE);
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so receivers get a String, not a
        // CacheState.
        changeIntent.putExtra(EXTRA_STATUS, status.name());
        changeIntent.putExtra(EXTRA_FILE, audioUri);
        sendBroadcast(changeIntent);
    }

    // Send an ERROR broadcast.
    final void broadcastErrorMessage(String errorFile, String errorMessage) {
        // Same ERROR action as broadcastError, but with both the message and the file extras set.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        errorIntent.putExtra(EXTRA_FILE, errorFile);
        sendBroadcast(errorIntent);
    }

    // Send a DOWNLOADING broadcast.
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(downloadingIntent);
    }

    // Send a DOWNLOADED broadcast.
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        downloadedIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(downloadedIntent);
    }

    // Send a CANCELLED broadcast.
    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(cancelledIntent);
    }

    // Send a SAVED broadcast.
    final void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(savedIntent);
    }

    // Send a LOADED broadcast.
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(loadedIntent);
    }

    // Send an ERROR broadcast.
    final void broadcastErrorForFile(String filename) {
        // Sends ERROR with EXTRA_FILE as its only extra; the downloader receiver passes the
        // downloader's error message in as this argument.
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_ERROR);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILE, filename);
        sendBroadcast(savedIntent);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        // Initialize a new cache if needed.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Subscribe to cache events.
        cache.setListener(new CacheEventListener(this));

        // Listen for messages from the file downloader service.
        if (downloaderReceiver == null) {
            // Covers all four downloader outcomes; a receiver registered without a Handler runs on
            // the main thread, as onStartCommand does.
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev265723.app277530.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev265723.app277530.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev265723.app277530.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev265723.app277530.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);

            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }

        }

        // Listen for messages from the cache saving service.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev265723.app277530.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev265723.app277530.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);

            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter);
                // Clearing the saving state here also replaces the initial null in savingFile.
                saving = false;
                savingFile = "";
            }
        }

        // Listen for messages from the cache loading service.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev265723.app277530.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev265723.app277530.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);

            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter);
                // The loading state likewise starts cleared, so the first loadCache call is
                // compared against an empty loadingFile.
                loading = false;
                loadingFile = "";
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Unregistering comes first, so broadcasts that arrive during teardown reach none of this
        // instance's receivers.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Starts one last save of the loaded file; the saver receiver is already gone, so its
        // outcome is not handled here, and an empty loadedFile starts no save.
        saveCache(loadedFile);

        // Clear the listener to avoid later callbacks.
        if (cache != null) {
            cache.setListener(null);
        }

        // From here on, the accessors return defaults and download, deleteCachedFile and
        // cancelDownload return early.
        cache = null;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is compared against each known action in turn; an unknown action does
        // nothing.
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Nothing to do.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename == null || filename.length() == 0) {
                // A missing or empty filename falls back to the fixed default cache file name, as
                // in the load branch.
                filename = "com.mivorio.dev265723.app277530_cache.dat";
            }

            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if (filename == null || filename.length() == 0) {
                filename = "com.mivorio.dev265723.app277530_cache.dat";
            }

            // Unlike requestCache, a direct load does not save the currently loaded file first.
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Overwrite and autoplay default to false when the intent omits them, and the boolean
            // result is not used.
            download(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false)
            );
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service unless new start intents are delivered.
        return Service.START_NOT_STICKY;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }
}
