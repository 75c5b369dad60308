/*
 * Runs load, expand and save requests for playlists one intent at a time on the IntentService
 * worker thread, and ends each request with a broadcast. onHandleIntent picks the handler by
 * action and first sets an in-progress status. Each handler then records a final status and sends
 * the matching broadcast, whose extras receivers read. Every status goes both into a volatile
 * field and into a private preferences file, so the static query methods can read it from other
 * components without binding. A CANCEL intent is acted on in onStartCommand on the main thread
 * while work is still running on the worker thread. There it sets flags that the handlers check
 * after their slow steps.
 */
package com.mivorio.dev265723.app277530;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through broadcasts.
 */
public class Radio38105_PlaylistManager extends IntentService {

    /**
     * Replaced by a new instance on every load and every save. It is volatile so that
     * onStartCommand and onDestroy on the main thread see the current instance and can mark it
     * cancelled.
     */
    private volatile PlaylistSerializer playlistSerializer;
    /**
     * Created anew for each expand request, and cancelled from the main thread by onStartCommand
     * or onDestroy.
     */
    private volatile PlaylistBuilder playlistBuilder;

    /**
     * Set only by a CANCEL intent and never cleared within this instance, so every later load or
     * expand handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    // also persisted in the shared preferences, see setStatus()
    private volatile LoadState status = LoadState.UNKNOWN;


    /**
     * The name passed up is used for the worker thread; the system needs this public no-argument
     * constructor to create the service.
     */
    public Radio38105_PlaylistManager() {
        super("Radio38105_PlaylistManager");
    }

    /**
     * A null or empty filename fails at once with ERROR_LOADING and no file access. Otherwise the
     * load runs, and a cancel from any of three sources outranks the result. If not cancelled, a
     * playlist gives PLAYLIST_LOADED and null gives PLAYLIST_NOT_LOADED, which carries the reason
     * loadSavedPlaylist recorded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the serializer
     * was cancelled.
     */
    private void handleLoading(String filename, long maxAgeMillis) {
        if (filename != null && !"".equals(filename)) {
            if (BuildConfig.DEBUG) { Log.d(Constants.TAG, "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + cancelled); }
            Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAgeMillis);
            // Checked after the load returns, because the CANCEL can arrive while the serializer
            // is still reading.
            if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(LoadState.CANCELLED_LOADING);
                broadcastError(filename);
            } else {
                if (loadedPlaylist != null) {
                    broadcastLoaded(loadedPlaylist, filename);
                } else {
                    // The status extra tells the receiver why nothing was loaded, e.g. STALE
                    // versus NOT_FOUND.
                    broadcastNotLoaded(filename);
                }
            }
        } else {
            setStatus(LoadState.ERROR_LOADING);
            broadcastError(filename);
        }
    }

    /**
     * Returns a playlist only when the saved file loads without failure or cancel and passes the
     * age test; every other path returns null, after setting a status unless the serializer was
     * cancelled.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
        if (BuildConfig.DEBUG) { Log.d(Constants.TAG, "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis); }
        Playlist pl = null;
        String msg = "Checking for playlist: " + filename;
        if (BuildConfig.DEBUG) { Log.d(Constants.TAG, msg); }
        // Stored in the field before load() so that a CANCEL handled in onStartCommand can reach
        // this instance and set its state.
        playlistSerializer = new PlaylistSerializer();
        if (playlistSerializer != null) {
            try {
                // Taken before load() so that the time spent loading does not count toward the
                // age.
                long currentTime = System.currentTimeMillis();
                playlistSerializer.load(this, filename);
                // On cancel no status is set here, so the status stays LOADING; a serializer error
                // sets ERROR_LOADING. Either way null is returned.
                if (!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {
                    if (BuildConfig.DEBUG) { Log.d(Constants.TAG, "mPlaylistSerializer ID = " + playlistSerializer.id); }
                    long ageMillis = currentTime - playlistSerializer.timestamp;
                    // A maxAgeMillis of zero or less turns the age test off. Example with the
                    // default 86400000: a timestamp 90000000 ms old gives age 90000000 > 86400000,
                    // so the playlist is STALE. A timestamp in the future gives a negative age and
                    // is also rejected.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        msg = "Playlist deemed stale, age: " + ageMillis + "ms, rejected: " + filename;
                        if (BuildConfig.DEBUG) { Log.d(Constants.TAG, msg); }
                        setStatus(LoadState.STALE);
                    } else {
                        pl = playlistSerializer.readPlaylist(this);
                        if (BuildConfig.DEBUG) { Log.d(Constants.TAG, "playlist ID = " + pl.getId()); }
                        msg = "Playlist deemed fresh, age: " + ageMillis + "ms, loaded: " + filename;
                        if (BuildConfig.DEBUG) { Log.d(Constants.TAG, msg); }
                        setStatus(LoadState.FRESH);
                    }
                } else if (playlistSerializer.hasFailed()) {
                    setStatus(LoadState.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Builds a new playlist from four string-array resources, keeping the given playlist's id,
     * current index, repeat mode and playlist mode. Saving runs after the expanded broadcast only
     * when saveAfterExpanding is set.
     */
    private void handleExpanding(Playlist playlist, String filename, int filesResId, int titlesResId,
                                 int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        // A null playlist gives ERROR_EXPANDING and an error broadcast with neither a filename nor
        // a playlist id.
        if (playlist == null) {
            setStatus(LoadState.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        String playlistId = playlist.getId();
        if (BuildConfig.DEBUG) { Log.d(Constants.TAG, "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled); }
        Playlist expandedPlaylist = null;
        // Checked before any resources are read, so a cancel that came in earlier skips building
        // entirely.
        if (cancelled) {
            setStatus(LoadState.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
            return;
        } else {
            Resources res = getResources();
            // If resources are unavailable, expandedPlaylist stays null and the code below reports
            // ERROR_EXPANDING.
            if (res != null) {
                playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                if (playlistBuilder != null) {
                    // Missing id extras arrive as 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and that
                    // exception propagates out of this method.
                    String[] basicAudioFiles = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // The name is set from the playlist id, and the index and modes are copied so
                    // the expanded playlist keeps the playback position.
                    expandedPlaylist = playlistBuilder.setName(playlist.getId()).setCurrentIndex(playlist.getCurrentIndex()).setRepeatMode(playlist.getRepeatMode()).setPlaylistMode(playlist.getPlaylistMode()).addTracks(basicAudioFiles, titles, descriptions, trackTypes).build();
                    if (BuildConfig.DEBUG) {
                        Log.d(Constants.TAG, "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName());
                        Log.d(Constants.TAG, "mPlaylistBuilder ID = " + playlistBuilder.getId());
                        Log.d(Constants.TAG, "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName());
                    }
                }
            }
        }
        // Checked after build() because a cancel may arrive while building. A cancelled builder
        // wins even when expandedPlaylist is non-null.
        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            setStatus(LoadState.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else {
            if (expandedPlaylist != null) {
                setStatus(LoadState.EXPANDED);
                broadcastExpanded(expandedPlaylist);
                // Saving follows the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED before
                // PLAYLIST_SAVED or the error. savePlaylist then overwrites the status with SAVING
                // and later SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(LoadState.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
    }

    /**
     * Updates the field first, because the broadcasts read it. It then persists the enum name with
     * commit(), which writes synchronously, so getStatus in another component sees the new value
     * once this returns.
     */
    private void setStatus(LoadState status) {
        this.status = status;
        // This file name must match the one getStatus reads, or the static queries will always
        // report UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev265723.app277530.Radio38105.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * valueOf() throws IllegalArgumentException if the stored name is not an enum constant.
     * Renaming a LoadState value therefore breaks reading a status saved under the old
     * name. Returns UNKNOWN when nothing has been stored yet.
     */
    static LoadState getStatus(ContextWrapper contextWrapper) {
        LoadState status = LoadState.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev265723.app277530.Radio38105.PlaylistManager", Context.MODE_PRIVATE);
        // contains() comes first, so the UNKNOWN default passed to getString is only a fallback
        // and an empty file yields UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {
            status = LoadState.valueOf(prefs.getString("STATUS", LoadState.UNKNOWN.name()));
            if (BuildConfig.DEBUG) { Log.d(Constants.TAG, "got Status from prefs: " + status); }
        }
        return status;
    }

    /**
     * Used by load and save failures, which have a filename but no playlist id.
     */
    private void broadcastError(String filename) {
        broadcastError(filename, null);
    }

    /**
     * Always carries the current status name. The filename and playlist id are added only when
     * non-null, so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        if(BuildConfig.DEBUG ) { Log.i(Constants.TAG, "broadcastError(), status: " + status); }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio38105_PlaylistManager.PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Read from the field at send time, so callers set the final status before broadcasting,
        // as every caller here does.
        broadcastIntent.putExtra(Radio38105_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio38105_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio38105_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the playlist itself as a Parcelable plus the filename, with no status extra; nothing
     * is sent for a null playlist.
     */
    private void broadcastLoaded(Playlist loadedPlaylist, String filename) {
        if(BuildConfig.DEBUG ) { Log.i(Constants.TAG, "broadcastLoaded(), status: " + status); }
        if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Radio38105_PlaylistManager.PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Radio38105_PlaylistManager.EXTRA_PLAYLIST, loadedPlaylist);
            broadcastIntent.putExtra(Radio38105_PlaylistManager.EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Carries the status, which is how the receiver tells a stale file from a missing one.
     */
    private void broadcastNotLoaded(String filename) {
        if(BuildConfig.DEBUG ) { Log.i(Constants.TAG, "broadcastNotLoaded(), status: " + status); }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio38105_PlaylistManager.PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio38105_PlaylistManager.EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(Radio38105_PlaylistManager.EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the playlist and its id but not the filename used for saving.
     */
    private void broadcastExpanded(Playlist expandedPlaylist) {
        if(BuildConfig.DEBUG ) { Log.i(Constants.TAG, "broadcastExpanded(), status: " + status); }
        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Radio38105_PlaylistManager.PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Radio38105_PlaylistManager.EXTRA_PLAYLIST, expandedPlaylist);
            broadcastIntent.putExtra(Radio38105_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Only the filename is sent; the saved playlist is not included.
     */
    private void broadcastSaved(String filename) {
        if(BuildConfig.DEBUG ) { Log.i(Constants.TAG, "broadcastSaved(), status: " + status); }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio38105_PlaylistManager.PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio38105_PlaylistManager.EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The SAVING status has already been set by onHandleIntent before this runs.
     */
    private void handleSaving(Playlist playlist, String filename) {
        savePlaylist(playlist, filename);
    }

    /**
     * Runs on the worker thread, one queued intent at a time. Each branch sets its in-progress
     * status first, so isLoadingOrExpanding and isSavingOrExpanding report it while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (BuildConfig.DEBUG) { Log.i(Constants.TAG, "onHandleIntent() - action: " + action); }
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra(Radio38105_PlaylistManager.EXTRA_FILENAME);
                // When the extra is missing, the default is 86400000 ms, i.e. 24 hours.
                long maxAgeMillis = intent.getLongExtra(Radio38105_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                handleLoading(filename, maxAgeMillis);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadState.EXPANDING);
                Playlist playlist = intent.getParcelableExtra(Radio38105_PlaylistManager.EXTRA_PLAYLIST);
                // Each missing resource-id extra defaults to 0.
                int filesResId = intent.getIntExtra(Radio38105_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Radio38105_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Radio38105_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Radio38105_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Radio38105_PlaylistManager.EXTRA_FILENAME);
                // Only an empty filename turns saving off here. A null filename still passes, and
                // savePlaylist() then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(Radio38105_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                handleExpanding(playlist, filename, filesResId, titlesResId, descriptionsResId, trackTypesResId, saveAfterExpanding);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadState.SAVING);
                final Playlist playlist = intent.getParcelableExtra(Radio38105_PlaylistManager.EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(Radio38105_PlaylistManager.EXTRA_FILENAME);
                handleSaving(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // super.onStartCommand still queues the CANCEL intent, so it also reaches this
                // method after any earlier work and is ignored here.
                return; // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. That is what lets a CANCEL reach a load
     * or expand already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (BuildConfig.DEBUG) { Log.i(Constants.TAG, "onStartCommand() - action: " + action); }
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistSerializer != null) {
                    // The serializer is cancelled by setting its state field directly, while the
                    // builder is cancelled through cancel().
                    playlistSerializer.state = TaskState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which again marks any pending or
                // running serializer or builder as cancelled.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * On shutdown, a pending or running serializer is cancelled unless the status is SAVING, so an
     * in-progress save is left to finish. The builder is cancelled whenever it is pending or
     * running.
     */
    @Override
    public void onDestroy() {
        if (status != LoadState.SAVING && playlistSerializer != null && (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
            playlistSerializer.state = TaskState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The status helpers read the persisted value, not the field. They return whatever was last
     * committed, so a run that ends before its final setStatus leaves LOADING, EXPANDING or SAVING
     * stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadState currentStatus = getStatus(contextWrapper);
        return (currentStatus == LoadState.LOADING || currentStatus == LoadState.EXPANDING);
    }

    /**
     * Returns true while a save is in progress or while an expand, which may save afterwards, is
     * underway.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadState currentStatus = getStatus(contextWrapper);
        return (currentStatus == LoadState.SAVING || currentStatus == LoadState.EXPANDING);
    }

    /**
     * Returns true only while an expand is in progress.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        LoadState currentStatus = getStatus(contextWrapper);
        return currentStatus == LoadState.EXPANDING;
    }

    /**
     * Saving needs a non-null playlist and a non-empty filename. Success records SAVED, sends
     * PLAYLIST_SAVED and returns early. Every other path falls through to ERROR_SAVING and an
     * error broadcast; a null filename sends that error without a filename extra.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (BuildConfig.DEBUG) { Log.d(Constants.TAG, "savePlaylist(), filename: " + filename); Log.d(Constants.TAG, "playlist: " + playlist); }
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadState.SAVING);
            if (BuildConfig.DEBUG) { Log.d(Constants.TAG, "Saving playlist to: \"" + filename + "\""); }
            // Replaces any serializer left from a load, so the SAVING exemption in onDestroy
            // applies to this instance.
            playlistSerializer = new PlaylistSerializer(playlist);
            if (BuildConfig.DEBUG) { Log.d(Constants.TAG, "playlist ID = " + playlist.getId()); }
            if (BuildConfig.DEBUG) { Log.d(Constants.TAG, "mPlaylistSerializer ID = " + playlistSerializer.id); }
            if (playlistSerializer != null) {
                try {
                    playlistSerializer.save(this, filename);
                    setStatus(LoadState.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the ERROR_SAVING tail at the end of the method.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(LoadState.ERROR_SAVING);
        broadcastError(filename);
    }

    // Action name constants
    private static final String ACTION_LOAD = "com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.action.LOAD";
    /**
     * Private, so these action strings are matched only by onHandleIntent and onStartCommand in
     * this class.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.action.CANCEL";

    // Extra name constants
    private static final String EXTRA_PLAYLIST = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST";
    /**
     * STATUS, FILENAME, PLAYLIST and PLAYLIST_ID are also put on outgoing broadcasts; the
     * resource-id, save and max-age extras are read only from incoming requests.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast name constants
    public static final String PLAYLIST_LOADED = "com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Public so receivers can build intent filters; every broadcast is sent with CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_ERROR = "com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.ERROR";
    public static final String PLAYLIST_EXPANDED = "com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.PLAYLIST_SAVED";
}
