/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a broadcast. onHandleIntent dispatches by action: loading reads a
 * serialized playlist and rejects it when older than a maximum age, expanding fills a playlist
 * with tracks from four string-array resources and may then save it, and saving writes a playlist
 * through the serializer. Each step's LoadState is held in mStatus and persisted to shared
 * preferences, so the static helpers can read it from other components. Cancel intents are acted
 * on in onStartCommand, which flags mCancelled and cancels the current serializer or builder.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio38102_PlaylistManager extends IntentService {

    // Constants -------------------------------------------------------------------------------------------------------

    private static final String SHARED_PREF_NAME = "com.mivorio.dev265723.app277530.Radio38102.PlaylistManager";
    /**
     * Key under which setStatus stores the LoadState name; getStatus reads it back with
     * LoadState.valueOf, so the stored value must be an exact enum constant name.
     */
    private static final String SHARED_PREF_EXTRA_STATUS = "STATUS";

    /**
     * Actions accepted by this service; LOAD, EXPAND and SAVE are handled on the worker thread,
     * CANCEL is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts; each is sent with CATEGORY_DEFAULT, and every failure or cancellation
     * goes out as ERROR with the status name attached.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS";
    /**
     * Maximum playlist age in milliseconds; onHandleIntent defaults it to 86400000 (24 hours) and
     * a value of zero or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource IDs of the four string arrays read in handleExpanding; a missing extra becomes 0,
     * which getStringArray cannot resolve, so callers must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Fields ----------------------------------------------------------------------------------------------------------

    private volatile PlaylistSerializer mPlaylistSerializer;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and replace these references.
     */
    private volatile PlaylistBuilder mPlaylistBuilder;
    /**
     * Set only in onStartCommand and never cleared here, so after a cancel every later request
     * handled by this instance sees it.
     */
    private volatile boolean mCancelled;

    /**
     * In-memory copy of the status; setStatus keeps it and the persisted preference value in step.
     */
    private volatile LoadState mStatus = LoadState.UNKNOWN;

    // Constructors ----------------------------------------------------------------------------------------------------

    public Radio38102_PlaylistManager() {
        // The name given to the worker thread.
        super("Radio38102_PlaylistManager");
    }

    // Static Methods --------------------------------------------------------------------------------------------------

    static LoadState getStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when no status has ever been stored.
        LoadState status = LoadState.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(SHARED_PREF_EXTRA_STATUS)) {
                // LoadState.valueOf throws IllegalArgumentException if the stored string is not an
                // enum name.
                status = LoadState.valueOf(sharedPref.getString(SHARED_PREF_EXTRA_STATUS, LoadState.UNKNOWN.name()));
                String msg = "got Status from prefs: " + status;
            }
        }
        return status;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call even after the service
     * has stopped; if the process died mid-load, LOADING remains stored until the next status
     * change.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadState status = getStatus(contextWrapper);
        return status == LoadState.LOADING || status == LoadState.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        LoadState status = getStatus(contextWrapper);
        return status == LoadState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadState status = getStatus(contextWrapper);
        return status == LoadState.SAVING || status == LoadState.EXPANDING;
    }

    // Lifecycle Methods -----------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels the serializer only when not saving, so an in-progress write is allowed to finish;
     * the builder is cancelled whenever it is running or pending.
     */
    @Override
    public void onDestroy() {

        // Cancel any running actions..
        if (mStatus != LoadState.SAVING) {
            if (mPlaylistSerializer != null && (mPlaylistSerializer.isRunning() || mPlaylistSerializer.isPending())) {
                // Cancellation of the serializer is signalled by writing its state field directly.
                mPlaylistSerializer.state = TaskState.CANCELLED;
            }
        } else {
            // Don't interrupt saving...
        }
        if (mPlaylistBuilder != null && (mPlaylistBuilder.isRunning() || mPlaylistBuilder.isPending())) {
            mPlaylistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            String msg = "onHandleIntent() - action: " + action;
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                handleLoading(filename, maxAge);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadState.EXPANDING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // Only an empty filename turns saving off here. A missing (null) filename still
                // reads the flag and is rejected later in savePlaylist().
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                handleExpanding(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, save);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself once its arguments pass the checks, so the
                // status is written twice on this path.
                setStatus(LoadState.SAVING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            String msg = "onStartCommand() - action: " + action;
            if (ACTION_CANCEL.equals(action)) {

                // Checked by handleLoading and handleExpanding after their work, so a cancel that
                // arrives mid-task still turns the result into a cancellation broadcast.
                mCancelled = true;

                // If we're waiting for some action to complete by either the serializer or builder, interrupt that.
                if (mPlaylistSerializer != null) {
                    mPlaylistSerializer.state = TaskState.CANCELLED;
                }
                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }

                // delegate cleanup to onDestroy()...
                stopSelf();
            }
        }
        // The superclass queues every intent, including CANCEL, which then reaches onHandleIntent
        // and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    // Service Methods -------------------------------------------------------------------------------------------------

    private Playlist loadSavedPlaylist(String filename, long maxAgeInMilliseconds) {
        // Returns the deserialized playlist only when loading succeeded, was not cancelled and
        // passed the age check; otherwise returns null with the status telling why (STALE,
        // NOT_FOUND, ERROR_LOADING), or leaves the status LOADING when the serializer was
        // cancelled.
        String msg = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeInMilliseconds;
        Playlist playlist = null;
        msg = "Checking for playlist: " + filename;
        // A new serializer replaces the field on each call, so a cancel from onStartCommand
        // reaches the one now loading.
        mPlaylistSerializer = new PlaylistSerializer();
        if (mPlaylistSerializer != null) {
            try {
                long time = System.currentTimeMillis();
                mPlaylistSerializer.load(this, filename);
                // A cancelled load leaves the status unchanged; handleLoading detects the
                // cancellation from the serializer afterwards.
                if (mPlaylistSerializer.isCancelled() || mPlaylistSerializer.hasFailed()) {
                    // Don't build the deserialized playlist...
                    if (mPlaylistSerializer.hasFailed()) {
                        setStatus(LoadState.ERROR_LOADING);
                    }
                } else {
                    msg = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
                    // The time is taken before load, so the load's own duration is not counted.
                    // Example: maxAge 86400000 and a timestamp 90000000 ms earlier give age
                    // 90000000, which exceeds the limit and makes the playlist STALE; a timestamp
                    // later than now gives a negative age and is also rejected.
                    long age = time - mPlaylistSerializer.timestamp;
                    if (maxAgeInMilliseconds > 0L && (age < 0L || age > maxAgeInMilliseconds)) {
                        // The playlist is too old, reject it.
                        msg = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
                        setStatus(LoadState.STALE);
                    } else {
                        // The playlist is deemed fresh enough so build it.
                        playlist = mPlaylistSerializer.readPlaylist(this);
                        msg = "playlist ID = " + playlist.getId();
                        msg = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
                        setStatus(LoadState.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {    // subclass of IOException, so caught first
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null or empty filename fails at once with ERROR_LOADING and never touches the serializer.
     */
    private void handleLoading(String filename, long maxAgeInMilliseconds) {
        if (filename == null || "".equals(filename)) {
            setStatus(LoadState.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        String msg = "handleLoading: \"" + filename + "\", " + maxAgeInMilliseconds + ", mCancelled: " + mCancelled;
        Playlist playlist = Radio38102_PlaylistManager.this.loadSavedPlaylist(filename, maxAgeInMilliseconds);
        // Cancellation wins over any result, so a playlist that loaded just before the cancel is
        // discarded. The builder is also checked because the field may still hold one from an
        // earlier expand.
        if (mCancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) || (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
            setStatus(LoadState.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else {
            if (playlist != null) {
                msg = "broadcastLoaded(), status: " + mStatus;
                if (playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PLAYLIST, playlist);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
            } else {
                msg = "broadcastNotLoaded(), status: " + mStatus;
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING, which also covers a serializer that failed without throwing.
                intent.putExtra(EXTRA_STATUS, mStatus.name());
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * A null playlist fails with ERROR_EXPANDING and no identifiers in the error broadcast, since
     * there is no ID to report.
     */
    private void handleExpanding(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filename, boolean save) {
        if (playlist == null) {
            setStatus(LoadState.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        String playlistId = playlist.getId();
        String msg = "handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled;
        Playlist expandedPlaylist = null;
        // A cancel seen before building skips resource reads entirely.
        if (mCancelled) {
            setStatus(LoadState.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
            return;
        } else {

            // Expand the playlist.
            if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before building so onStartCommand and onDestroy can
                    // cancel it while build runs.
                    mPlaylistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                    if (mPlaylistBuilder != null) {
                        final String[] fileUrls = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The ID, current index, repeat mode and playlist mode are copied from the
                        // incoming playlist; the tracks are added from the resource arrays.
                        expandedPlaylist = mPlaylistBuilder
                                .setName(playlist.getId())
                                .setCurrentIndex(playlist.getCurrentIndex())
                                .setRepeatMode(playlist.getRepeatMode())
                                .setPlaylistMode(playlist.getPlaylistMode())
                                .addTracks(fileUrls, titles, descriptions, trackTypes)
                                .build();
                        msg = "playlist ID = " + playlistId + ", activityClassName = " + playlist.getActivityClassName();
                        msg = "mPlaylistBuilder ID = " + mPlaylistBuilder.getId();
                    }
                }
            }
        }

        // Test if a cancellation was received and take appropriate action.
        if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
            setStatus(LoadState.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else {

            // See if the broadcast is needed...
            if (expandedPlaylist != null) {
                setStatus(LoadState.EXPANDED);
                msg = "broadcastExpanded(), status: " + mStatus;
                if (expandedPlaylist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                    intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                    sendBroadcast(intent);
                }

                // Save the expanded playlist if requested.
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(LoadState.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
    }

    /**
     * Writes the playlist to the named file and broadcasts SAVED; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        String msg = "savePlaylist(), filename: " + filename;
        msg = "playlist: " + playlist;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadState.SAVING);
            msg = "Saving playlist to: \"" + filename + "\"";
            // The saving serializer replaces the field; onDestroy leaves it running because the
            // status is SAVING.
            mPlaylistSerializer = new PlaylistSerializer(playlist);
            msg = "playlist ID = " + playlist.getId();
            msg = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
            if (mPlaylistSerializer == null) {
                return;
            }
            try {
                mPlaylistSerializer.save(this, filename);
                setStatus(LoadState.SAVED);
                msg = "broadcastSaved(), status: " + mStatus;
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(LoadState status) {
        mStatus = status;
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPref.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(SHARED_PREF_EXTRA_STATUS, status.name());
                sharedPreferencesEditor.commit(); // fast (on small amounts of data) but blocks the calling thread (okay here)
            }
        }
    }

    /**
     * The status name is always attached; filename and playlist ID are added only when non-null,
     * so loading and saving errors carry the filename while expanding errors carry the playlist
     * ID.
     */
    private void broadcastError(String filename, String playlistId) {
        String msg = "broadcastError(), status: " + mStatus;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

}
