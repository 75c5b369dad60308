/*
 * Runs playlist load, expand and save jobs as an IntentService and reports each outcome as a
 * broadcast intent. Requests arrive as intents whose action picks the job. onHandleIntent runs
 * them one at a time on the worker thread, while cancellation is caught earlier, on the main
 * thread, in onStartCommand. Each step goes through setStatus, which keeps the current LoadState
 * in a field and in shared preferences. The static readStatus helpers let other components read
 * that status without binding to the service. The builder and serializer fields hold the running
 * job so the main thread can cancel it.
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

public class Radio38093_PlaylistManager extends IntentService {
    private static final String TAG = "PlaylistManager";

    /**
     * Preferences file and key where setStatus stores the current LoadState name, as written by
     * status.name(), for readStatus to read back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev265723.app277530.Radio38093.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Request actions. LOAD, EXPAND and SAVE are queued for onHandleIntent; CANCEL takes effect in
     * onStartCommand before it is queued.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.action.CANCEL";
    /**
     * Result actions sent by the broadcast helpers below, each with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries a LoadState name, set only on NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is only ever set to true, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * The in-memory copy of the status that setStatus also persists. onDestroy reads it to decide
     * whether a serializer may be cancelled.
     */
    private volatile LoadState status = LoadState.UNKNOWN;

    /**
     * Replaced for each expand job and kept in a field so onStartCommand and onDestroy can cancel
     * a build that is still running.
     */
    private volatile PlaylistBuilder builder;

    /**
     * Replaced for each load or save job, for the same reason as builder; cancelling sets its
     * state field directly.
     */
    private volatile PlaylistSerializer serializer;

    public Radio38093_PlaylistManager() {
        super("Radio38093_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancel is handled here because onHandleIntent works through the queue in order, so a queued
     * CANCEL would only run after the job it should stop. The intent is still passed to super,
     * which queues it, but its branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            final String msg = "onStartCommand() - action: " + action;
                      if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (serializer != null) serializer.state = TaskState.CANCELLED;
                if (builder != null) builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write can finish. A load is marked
        // cancelled, and any pending or running build is cancelled in every case.
        if (status != LoadState.SAVING) {
            if (serializer != null && (serializer.isPending() || serializer.isRunning())) {
                serializer.state = TaskState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String msg1 = "onHandleIntent() - action: " + action;
                      // LOAD: reads a saved playlist. If no max age is given it defaults to
                      // 86400000 ms, which is 24 hours.
                      if (ACTION_LOAD.equals(action)) {
                setStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra(Radio38093_PlaylistManager.EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(Radio38093_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final String msg2 = "handleLoading: \"" + filename + "\", " + maxAge + ", mCancelled: " + cancelled;
                       Playlist playlist = loadSavedPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (serializer != null && serializer.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        // This covers STALE, NOT_FOUND, and ERROR_LOADING, which includes a
                        // failed serializer. The status extra tells receivers which one happened.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND: rebuilds a playlist's tracks from four string-array resources whose ids
                // come in as extras, each defaulting to 0.
                setStatus(LoadState.EXPANDING);
                Playlist expandedPlaylist = null;
                final Playlist playlist = intent.getParcelableExtra(Radio38093_PlaylistManager.EXTRA_PLAYLIST);
                if (playlist == null) {
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String id = playlist.getId();
                    final int filesResourceId = intent.getIntExtra(Radio38093_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(Radio38093_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(Radio38093_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(Radio38093_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Radio38093_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio38093_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    final String msg2 = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;
                       // A cancel that came in before this job started ends it before any
                       // resources are read.
                       if (cancelled) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks and build run, so a cancel from
                            // the main thread can reach this builder while it is working.
                            builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // Name, current index, repeat mode and playlist mode are copied
                                // from the incoming playlist. The four arrays are handed to
                                // addTracks together.
                                expandedPlaylist = builder.
                                        setName(playlist.getId()).
                                        setCurrentIndex(playlist.getCurrentIndex()).
                                        setRepeatMode(playlist.getRepeatMode()).
                                        setPlaylistMode(playlist.getPlaylistMode()).
                                        addTracks(files, titles, descriptions, trackTypes).build();
                                final String msg3 = "playlist ID = " + playlist.getId() + ", activityClassName = "
                                        + playlist.getActivityClassName();
                                final String msg4 = "mPlaylistBuilder ID = " + builder.getId();
                            }
                        }
                    }
                    // A builder cancel takes priority over a result it may have produced, and the
                    // error then carries only the playlist id.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadState.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        // The expanded broadcast goes out first. A save then moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING, with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE: status is set to SAVING before savePlaylist, which sets it again and then
                // to SAVED or ERROR_SAVING.
                setStatus(LoadState.SAVING);
                final Playlist playlist = intent.getParcelableExtra(Radio38093_PlaylistManager.EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(Radio38093_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the saved playlist only when it loads, is not cancelled or failed, and is fresh. In
     * every other case it returns null and records STALE, NOT_FOUND or ERROR_LOADING. A cancel
     * leaves the status unchanged for the caller to report.
     */
    private Playlist loadSavedPlaylist(final String filename, long maxAge) {
        final String msg = "loadSavedPlaylist: \"" + filename + "\", " + maxAge;
        Playlist playlist = null;
        final String msg1 = "Checking for playlist: " + filename;
        // Assigned to the field before load so onStartCommand or onDestroy can mark this load as
        // cancelled.
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // The time is taken before load, so the time spent loading is not counted in the
                // playlist's age.
                final long stamp = System.currentTimeMillis();
                serializer.load(this, filename);
                // If the serializer was cancelled or failed, the playlist stays null. A failure
                // sets ERROR_LOADING here, and a cancel is reported by the caller.
                if (!serializer.isCancelled() && !serializer.hasFailed()) {
                    final String msg2 = "mPlaylistSerializer ID = " + serializer.id;
                       long age = (stamp - serializer.timestamp);
                    // A maxAge of 0 or less turns the check off. Example: with maxAge 86400000 and
                    // a file saved 90000000 ms before stamp, age 90000000 > maxAge gives STALE. A
                    // negative age, meaning a save timestamp later than now, is also rejected.
                    if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                        playlist = null;
                        final String msg3 = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
                        setStatus(LoadState.STALE);
                    } else {
                        playlist = serializer.readPlaylist(this);
                        final String msg3 = "playlist ID = " + playlist.getId();
                        final String msg4 = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
                        setStatus(LoadState.FRESH);
                    }
                } else if (serializer.hasFailed()) {
                    setStatus(LoadState.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                playlist = null;
                Log.w(TAG, "File not found, VAVAVOOM: " + filename);
                setStatus(LoadState.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(LoadState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends the playlist and filename but no status; a null playlist sends nothing.
     */
    private void broadcastLoaded(final Playlist playlist, final String filename) {
        final String msg = "broadcastLoaded(), status: " + status;
          if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    /**
     * The status extra is the current field value set by loadSavedPlaylist, so receivers can tell
     * STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastNotLoaded(final String filename) {
        final String msg = "broadcastNotLoaded(), status: " + status;
          Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * The playlist id goes in its own extra next to the playlist, and a null playlist sends
     * nothing.
     */
    private void broadcastExpanded(final Playlist playlist) {
        final String msg = "broadcastExpanded(), status: " + status;
          if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }

    /**
     * Runs synchronously on the worker thread. A null playlist, or a null or empty filename, gives
     * ERROR_SAVING without creating a serializer.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        final String msg = "savePlaylist(), filename: " + filename;
          final String msg1 = "playlist: " + playlist;
          if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadState.SAVING);
            final String msg4 = "Saving playlist to: \"" + filename + "\"";
            // Replaces any load serializer in the field. Because status is now SAVING, onDestroy
            // will not mark this one cancelled.
            serializer = new PlaylistSerializer(playlist);
            final String msg2 = "playlist ID = " + playlist.getId();
            final String msg3 = "mPlaylistSerializer ID = " + serializer.id;
               if (serializer != null) {
                try {
                    // Only an IOException from save is turned into ERROR_SAVING and an error
                    // broadcast. On success, SAVED and the saved broadcast follow.
                    serializer.save(this, filename);
                    setStatus(LoadState.SAVED);
                    broadcastSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(LoadState.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastSaved(final String filename) {
        final String msg = "broadcastSaved(), status: " + status;
          Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Always carries the status name. The filename and id extras are added only when non-null, so
     * receivers must handle either one being missing.
     */
    private void broadcastError(final String filename, final String id) {
        final String msg = "broadcastError(), status: " + status;
          Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
        sendBroadcast(intent);
    }

    /**
     * The field is updated first for code in this process. commit writes synchronously, so once it
     * returns the new value can be read through readStatus.
     */
    private void setStatus(final LoadState status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key has never been written. Otherwise it converts the stored name
     * back with valueOf; every value stored in this class comes from setStatus's status.name().
     */
    static LoadState readStatus(final ContextWrapper context) {
        LoadState status = LoadState.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_STATUS)) {
                final String name = settings.getString(PREFS_STATUS, LoadState.UNKNOWN.name());
                status = LoadState.valueOf(name);
                final String msg = "got Status from prefs: " + status;
                          }
        }
        return status;
    }

    /**
     * True while a load or expand job is marked in progress, judged only from the persisted
     * status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        LoadState status = readStatus(context);
        return status == LoadState.LOADING || status == LoadState.EXPANDING;
    }

    /**
     * True only while the persisted status is EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper context) {
        LoadState status = readStatus(context);
        return status == LoadState.EXPANDING;
    }

    /**
     * True while the persisted status is SAVING or EXPANDING. This includes SAVING set by an
     * expand followed by a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        LoadState status = readStatus(context);
        return status == LoadState.SAVING || status == LoadState.EXPANDING;
    }
}
