/*
 * Loads, expands and saves playlists in the background: each request arrives as an Intent and each
 * outcome goes out as a broadcast. onHandleIntent runs LOAD, EXPAND and SAVE one at a time on the
 * IntentService worker thread. onStartCommand handles CANCEL on the main thread and flags the
 * serializer and builder the worker may be using. Every status change goes through setStatus,
 * which keeps the volatile field and a private SharedPreferences entry in step, so the static
 * queries can report progress to other components. The broadcast helpers attach that status name
 * to results and errors.
 */
package com.mivorio.dev265723.app277530;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio38104_PlaylistManager extends IntentService {

    private static final String TAG = "PlaylistManager";

    /**
     * These fields are volatile because the main thread (onStartCommand, onDestroy) writes them
     * while the worker thread in onHandleIntent reads them. serializer and builder hold whichever
     * task was created most recently.
     */
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;
    /**
     * Mirrors the stored STATUS preference and stays UNKNOWN until the first setStatus call.
     */
    private volatile LoadState status = LoadState.UNKNOWN;
    /**
     * Only onStartCommand sets this, and nothing in this class clears it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    public Radio38104_PlaylistManager() {
        super(Radio38104_PlaylistManager.class.getSimpleName());
    }

    /**
     * Reads the status that setStatus last committed and returns UNKNOWN when no entry exists yet.
     * valueOf needs a LoadState constant name, which holds here because setStatus only ever stores
     * status.name().
     */
    static LoadState getStatus(ContextWrapper context) {
        LoadState status = LoadState.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
                ("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusPref = prefs.getString("STATUS", LoadState.UNKNOWN.name());
                status = LoadState.valueOf(statusPref);
                if (BuildConfig.DEBUG) {
                    Log.i(TAG, "got Status from prefs: " + status);
                }
            }
        }
        return status;
    }

    /**
     * Each of these three queries reads the stored status once, so one call sees one consistent
     * value. EXPANDING satisfies both isLoadingOrExpanding and isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadState status = getStatus(context);
        return (status == LoadState.LOADING || status == LoadState.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadState status = getStatus(context);
        return (status == LoadState.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadState status = getStatus(context);
        return (status == LoadState.SAVING || status == LoadState.EXPANDING);
    }

    /**
     * Sets the field first and then commits synchronously, so a getStatus call made after this
     * returns already sees the new value.
     */
    private void setStatus(LoadState status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences
                ("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save is not marked cancelled here, so an in-progress save may finish. Loads are
        // flagged, while any pending or running builder is cancelled whatever the status.
        if (status != LoadState.SAVING) {
            if (serializer != null &&
                    (serializer.isPending() || serializer.isRunning())) {
                serializer.state = TaskState.CANCELLED;
            }
        }
        if (builder != null &&
                (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "onHandleIntent() - action: " + action);
            }
            // LOAD sets LOADING before anything else, so isLoadingOrExpanding reports true for the
            // whole load.
            if ("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LoadState.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to one day. Zero or a negative value turns the
                // age check off in loadSavedPlaylist.
                final long maxAge = intent.getLongExtra
                        ("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    if (BuildConfig.DEBUG) {
                        Log.i(TAG, "handleLoading: \"" + filename + "\", "
                                + maxAge + ", mCancelled: " + cancelled);
                    }
                    // The status that loadSavedPlaylist leaves behind (STALE, NOT_FOUND or
                    // ERROR_LOADING) is what the NOT_LOADED broadcast carries.
                    // Receivers use it to tell a stale file from a missing one.
                    loadedPlaylist = loadSavedPlaylist(filename, maxAge);
                    // Cancellation is checked only after the load returns, because a CANCEL can
                    // land on the main thread at any point during it. This check overrides
                    // whatever status the load left behind.
                    if (!cancelled &&
                            ((serializer == null) || !serializer.isCancelled()) &&
                                ((builder == null) || !builder.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (BuildConfig.DEBUG) {
                                Log.i(TAG, "broadcastLoaded(), status: " + status);
                            }
                            if (loadedPlaylist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                resultIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", loadedPlaylist);
                                resultIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(resultIntent);
                            }
                        } else {
                            if (BuildConfig.DEBUG) {
                                Log.i(TAG, "broadcastNotLoaded(), status: " + status);
                            }
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS", status.name());
                            resultIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(resultIntent);
                        }
                    } else {
                        // The playlist, if one was read, is dropped and the error broadcast
                        // reports CANCELLED_LOADING.
                        setStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the serializer. When it is null,
                    // broadcastError omits the FILENAME extra.
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadState.EXPANDING);
                // Without the playlist extra nothing can be expanded, so the else branch reports
                // ERROR_EXPANDING with neither a filename nor an ID.
                Playlist originalPlaylist = intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
                if (originalPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistID = originalPlaylist.getId();
                    // Each missing id extra defaults to 0. The getStringArray calls below need all
                    // four extras to name string-array resources.
                    final int filesArrayResId = intent.getIntExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME");
                    // Example: a null filename gives !"".equals(null), which is true, so the
                    // SAVE_AFTER_EXPANDING extra decides; savePlaylist then rejects the null name
                    // with ERROR_SAVING. Only an empty string turns saving off here.
                    boolean saveAfterExpanding = (!("".equals(filename)) &&
                            intent.getBooleanExtra(
                                    "com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (BuildConfig.DEBUG) {
                        Log.i(TAG, "handleExpanding: \"" + filename +
                                "\", mCancelled: " + cancelled);
                    }
                    if (!cancelled) {
                        if (originalPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder is stored in the field before building, so a CANCEL
                                // arriving mid-build can reach it through onStartCommand or
                                // onDestroy.
                                builder = new PlaylistBuilder(originalPlaylist.getId(), originalPlaylist.getActivityClassName());
                                if (builder != null) {
                                    String[] files = res.getStringArray(filesArrayResId);
                                    String[] titles = res.getStringArray(titlesArrayResId);
                                    String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                    String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                                    // The builder copies the id, index, repeat mode and playlist
                                    // mode from the original and adds tracks from the four arrays.
                                    // The original's tracks are not passed in.
                                    expandedPlaylist = builder.setName(originalPlaylist.getId())
                                            .setCurrentIndex(originalPlaylist.getCurrentIndex())
                                            .setRepeatMode(originalPlaylist.getRepeatMode())
                                            .setPlaylistMode(originalPlaylist.getPlaylistMode())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                    if (BuildConfig.DEBUG) {
                                        Log.i(TAG, "playlist ID = " +
                                                originalPlaylist.getId() + ", activityClassName = " +
                                                originalPlaylist.getActivityClassName());
                                        Log.i(TAG, "mPlaylistBuilder ID = " +
                                                builder.getId());
                                        Log.i(TAG, "expandedPlaylist ID = " +
                                                expandedPlaylist.getId() + ", activityClassName = " +
                                                originalPlaylist.getActivityClassName());
                                    }
                                }
                            }
                        }
                    } else {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    if (status == LoadState.CANCELLED_EXPANDING) {
                        // The cancellation was already reported above.
                    } else if ((builder != null) && builder.isCancelled()) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set before the broadcast, so receivers querying getStatus
                        // see it.
                        setStatus(LoadState.EXPANDED);
                        if (BuildConfig.DEBUG) {
                            Log.i(TAG, "broadcastExpanded(), status: " + status);
                        }
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
                            resultIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(resultIntent);
                        }
                        // The save runs only after PLAYLIST_EXPANDED has gone out. savePlaylist
                        // then sends its own SAVED or ERROR broadcast and overwrites EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING also stops onDestroy from marking this serializer cancelled.
                setStatus(LoadState.SAVING);
                Playlist playlist = intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
                final String filename = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "onStartCommand() - action: " + action);
            }
            // CANCEL is handled here because onStartCommand runs on the main thread immediately,
            // whereas onHandleIntent would see it only after the queued LOAD, EXPAND or SAVE had
            // finished.
            if ("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (serializer != null) {
                    serializer.state = TaskState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues every intent, CANCEL included, so onHandleIntent receives it
        // later and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis);
        }
        Playlist loadedPlaylist = null;
        if (BuildConfig.DEBUG) {
            Log.i(TAG, "Checking for playlist: " + filename);
        }
        // Each load replaces the serializer field, so a later CANCEL flags this new instance.
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // The time is captured before load(), so the time spent loading is not counted in
                // the file's age.
                final long TIME_NOW = System.currentTimeMillis();
                serializer.load(this, filename);
                // If the serializer was cancelled or reports an error, no playlist is returned. A
                // cancelled load leaves the status at LOADING and an error sets ERROR_LOADING.
                if (!serializer.isCancelled() && !serializer.hasFailed()) {
                    if (BuildConfig.DEBUG) {
                        Log.i(TAG, "mPlaylistSerializer ID = " + serializer.id);
                    }
                    long age = TIME_NOW - serializer.timestamp;
                    // Example: with the default one-day limit, a timestamp three hours old gives
                    // age 10800000, which is fresh; twenty-five hours old is stale. A timestamp
                    // later than now gives a negative age and counts as stale unless the check is
                    // off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        loadedPlaylist = serializer.readPlaylist(this);
                        if (BuildConfig.DEBUG) {
                            Log.i(TAG, "playlist ID = " + loadedPlaylist.getId());
                            Log.i(TAG, "Playlist deemed fresh, age: " +
                                    age + "ms, loaded: " + filename);
                        }
                        setStatus(LoadState.FRESH);
                    } else {
                        if (BuildConfig.DEBUG) {
                            Log.i(TAG, "Playlist deemed stale, age: " +
                                    age + "ms, rejected: " + filename);
                        }
                        setStatus(LoadState.STALE);
                    }
                } else if (!serializer.isCancelled()) {
                    setStatus(LoadState.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                Log.w(TAG, "File not found, VAVAVOOM: " + filename);
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException eii) {
                eii.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, "savePlaylist(), filename: " + filename);
            Log.i(TAG, "playlist: " + playlist);
        }
        // An invalid request reports ERROR_SAVING without creating a serializer.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadState.SAVING);
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "Saving playlist to: \"" + filename + "\"");
            }
            // The new serializer replaces the field, so a CANCEL during the save reaches it, and
            // onDestroy skips it while the status is SAVING.
            serializer = new PlaylistSerializer(playlist);
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "playlist ID = " + playlist.getId());
                Log.i(TAG, "mPlaylistSerializer ID = " + serializer.id);
            }
            if (serializer != null) {
                try {
                    // SAVED and its broadcast follow only if save() returns without throwing
                    // IOException. An IOException reports ERROR_SAVING with the filename.
                    serializer.save(this, filename);
                    setStatus(LoadState.SAVED);
                    broadcastSaved(filename);
                } catch (IOException eii) {
                    eii.printStackTrace();
                    setStatus(LoadState.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, "broadcastSaved(), status: " + status);
        }
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.PLAYLIST_SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(resultIntent);
    }

    /**
     * Every failure and cancellation path uses this single broadcast, so receivers tell the cases
     * apart by the STATUS extra, which holds the current status name. FILENAME and PLAYLIST_ID are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, "broadcastError(), status: " + status);
        }

        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            resultIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(resultIntent);
    }

}
