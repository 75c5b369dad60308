/*
 * Runs playlist work on the background worker thread of an IntentService. It loads a saved
 * playlist from local storage, expands a compact playlist into a full one from string-array
 * resources, and saves a playlist to a file. The Intent action picks the branch in onHandleIntent,
 * and each result goes back to callers as a broadcast carrying the filename, playlist ID or status
 * name as extras. Every stage records a LoadState through setStatus, which also writes it to
 * SharedPreferences, so the static helpers can read it from any ContextWrapper. A cancel request
 * is caught in onStartCommand before it is queued: it sets a volatile flag and stops the current
 * serializer and builder, and the worker checks these after its steps.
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

public class Radio38096_PlaylistManager extends IntentService {

    /**
     * Prefix for the action, broadcast and preference-file names. The EXTRA_ names below use their
     * own fixed prefix rather than KEY, so callers must use these constants instead of building
     * names from KEY.
     */
    static final String KEY = "com.mivorio.dev265723.app277530.Radio38096.PlaylistManager";

    public static final String ACTION_CANCEL = KEY + ".action.CANCEL";
    public static final String ACTION_LOAD = KEY + ".action.LOAD";
    public static final String ACTION_SAVE = KEY + ".action.SAVE";
    public static final String ACTION_EXPAND = KEY + ".action.EXPAND";

    public static final String EXTRA_PLAYLIST = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS";
    /**
     * Actions of the result broadcasts, each sent with CATEGORY_DEFAULT. Receivers must match
     * these exact strings.
     */
    private static final String BROADCAST_ERROR = KEY + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = KEY + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = KEY + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = KEY + ".broadcast.PLAYLIST_SAVED";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This fits in int arithmetic before it widens to long.
     * It is the default when a LOAD intent has no max-age extra.
     */
    private static final long STALE_PLAYLIST_IN_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
    /**
     * The preference file shares its name with KEY. The status stored there outlives this service
     * instance, so callers can still read it after the service stops.
     */
    static final String PREFERENCES_KEY = KEY;
    private static final String PREF_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * writes this field on the worker thread.
     */
    private volatile LoadState status = LoadState.UNKNOWN; // do not lookup directly, use static getStatus(ContextWrapper wrapper) method
    /**
     * Set on the main thread by a CANCEL request and read by the worker thread between steps.
     */
    private volatile boolean cancelled;
    /**
     * Holds the serializer of the current load or save so that cancel and onDestroy can reach the
     * job in progress. Each load or save replaces it with a new one.
     */
    private volatile PlaylistSerializer playlistSerializer;
    /**
     * Holds the builder of the latest expand so that cancel and onDestroy can stop it. Each expand
     * replaces it.
     */
    private volatile PlaylistBuilder playlistBuilder;

    /**
     * Constructor
     */
    public Radio38096_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Radio38096_PlaylistManager");
    }

    /******************************************************************************************
     * Convenience methods for status monitoring
     *****************************************************************************************/
    static boolean isExpanding(ContextWrapper wrapper) {

        // Reads the persisted status rather than the instance field, so a caller with no reference
        // to the service can still ask.
        return LoadState.EXPANDING == getStatus(wrapper);
    }

    /**
     * EXPANDING counts as loading here and as saving in the next helper, because an expand may be
     * followed by a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {

        LoadState currentStatus = getStatus(wrapper);
        return currentStatus == LoadState.LOADING || currentStatus == LoadState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {

        LoadState currentStatus = getStatus(wrapper);
        return currentStatus == LoadState.SAVING || currentStatus == LoadState.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String METHOD_TAG = "onHandleIntent()";

        if (intent != null) {
            final String action = intent.getAction();
            final String actionInfo = METHOD_TAG + " - action: " + action;

            // Load path: LOADING, then one of the outcomes FRESH, STALE, NOT_FOUND, ERROR_LOADING
            // or CANCELLED_LOADING, each followed by exactly one broadcast.
            if (ACTION_LOAD.equals(action)) {
                // The playlist is being loaded from local storage.
                setStatus(LoadState.LOADING);

                // result to return to the calling agent - see Intent extra data items
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of zero or below turns off the staleness test in loadSavedPlaylist,
                // because that test needs 0 < maxAgeMilliSecs.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, STALE_PLAYLIST_IN_MILLISECS);

                // A null or empty filename never reaches the serializer and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    // call helper method to do the work
                    final Playlist playlist = loadSavedPlaylist(filename, maxAgeMilliSecs);

                    // A cancel can arrive while the load is running, so three signals are checked:
                    // the flag, the serializer and any builder left from an earlier expand. A
                    // cancel overrides whatever status loadSavedPlaylist set.
                    if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // handle interruptions as if there was an error
                        setStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        // send the result to the calling Activity or Fragment
                        if (playlist != null) {
                            // A null playlist means stale, not found or failed. The NOT_LOADED
                            // broadcast carries the status name so receivers can tell these cases
                            // apart.
                            broadcastLoadedPlaylist(playlist, filename);
                        } else {
                            broadcastNotLoadedPlaylist(filename);
                        }
                    }

                } else {

                    // broadcastError reads this.status for its extra, so setStatus must run before
                    // every broadcastError call.
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // indicate expanding is in process
                setStatus(LoadState.EXPANDING);

                // result to return to the calling agent - see Intent extra data items
                Playlist unexpandedPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);

                // A missing playlist extra ends in ERROR_EXPANDING with neither a filename nor an
                // ID in the error broadcast.
                if (unexpandedPlaylist != null) {
                    final String playlistId = unexpandedPlaylist.getId();
                    // Callers must supply all four resource IDs. A missing one defaults to 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename does not clear this flag; savePlaylist then rejects the
                    // name and reports ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // call helper method to do the work
                    Playlist expandedPlaylist = null;

                    // A snapshot of the flag, so the outcome check below matches this decision
                    // even if a cancel arrives during the build.
                    final boolean cancelledBeforeBuild = cancelled;
                    if (cancelledBeforeBuild) {
                        // handle interruptions as if there was an error
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.getId());

                    } else if (unexpandedPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before the build, so a CANCEL handled on the
                            // main thread can call cancel() on it while it runs.
                            playlistBuilder = new PlaylistBuilder(unexpandedPlaylist.getId(), unexpandedPlaylist.getActivityClassName());
                            if (playlistBuilder != null) {
                                // The four arrays are read in the same order that addTracks takes
                                // them: files, titles, descriptions, track types.
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                // The name becomes the playlist ID, and the current index, repeat
                                // mode and playlist mode are copied, so the expanded playlist
                                // keeps the compact one's position and modes.
                                expandedPlaylist = playlistBuilder.
                                        setName(unexpandedPlaylist.getId()).
                                        setCurrentIndex(unexpandedPlaylist.getCurrentIndex()).
                                        setRepeatMode(unexpandedPlaylist.getRepeatMode()).
                                        setPlaylistMode(unexpandedPlaylist.getPlaylistMode()).
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();

                                final String playlistInfo = "playlist ID = " + unexpandedPlaylist.getId() + ", activityClassName = " + unexpandedPlaylist.getActivityClassName();
                                final String builderInfo = "mPlaylistBuilder ID = " + playlistBuilder.getId();
                            }
                        }
                    }

                    if (cancelledBeforeBuild) {
                        // already reported as CANCELLED_EXPANDING above
                    } else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        // handle interruptions as if there was an error
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        // If a save follows, the status moves on to SAVING and then SAVED or
                        // ERROR_SAVING. A receiver that calls getStatus after the expanded
                        // broadcast may therefore see those later states.
                        setStatus(LoadState.EXPANDED);

                        // send the result to the calling Activity or Fragment
                        broadcastExpandedPlaylist(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // Reached when getResources returned null or build() returned null.
                        setStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Marks the request as SAVING as soon as it is handled, before savePlaylist checks
                // its inputs.
                setStatus(LoadState.SAVING);
                // savePlaylist checks the playlist and filename itself and broadcasts an error if
                // either is missing.
                savePlaylist((Playlist) intent.getParcelableExtra(EXTRA_PLAYLIST), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before they are queued for onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String METHOD_TAG = "onStartCommand()";

        if (intent != null) {
            final String action = intent.getAction();
            final String actionInfo = METHOD_TAG + " - action: " + action;

            // Runs on the main thread as soon as the intent arrives, while the worker may still be
            // inside a load, expand or save.
            if (ACTION_CANCEL.equals(action)) {
                // Set before the tasks are stopped so the worker sees it at its next check.
                cancelled = true;
                // set the playlist serializer to the cancelled state
                if (playlistSerializer != null)
                {
                    // The serializer is cancelled by setting its state field directly, and
                    // isCancelled() is what the worker later tests.
                    playlistSerializer.state = TaskState.CANCELLED;
                }

                // cancel the playlist builder task
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // stopSelf() asks the service to stop. IntentService's onDestroy then quits its
                // worker looper, so queued requests that have not started are dropped.
                stopSelf();
            }
        }

        // The super call still queues CANCEL for onHandleIntent, where that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a previously saved playlist from local storage.
     *
     * @param filename           savedPlaylist filename
     * @param maxAgeMilliSecs milliseconds
     *                           max-age for loaded playlist (in milliseconds)
     *                           - if positive and age > this value then playlist is deemed stale
     * @return Playlist, or null if it could not be loaded or was stale
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMilliSecs) {

        final String METHOD_TAG = "loadSavedPlaylist";
        final String callInfo = METHOD_TAG + ": \"" + filename + "\", " + maxAgeMilliSecs;

        Playlist playlist = null;

        // A new serializer for each load, stored in the field so that onStartCommand and onDestroy
        // can mark it cancelled.
        playlistSerializer = new PlaylistSerializer();
        if (playlistSerializer != null) {
            try {
                // The time is read before the file load, so the load's own duration does not count
                // toward the age.
                final long currentTimeMillis = System.currentTimeMillis();

                playlistSerializer.load(this, filename);

                // The playlist is read only while the serializer is neither stopped nor finished;
                // otherwise null is returned. A failed read sets ERROR_LOADING; a cancel keeps the
                // earlier status.
                if (!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {

                    final String serializerInfo = "mPlaylistSerializer ID = " + playlistSerializer.id;

                    final long timestamp = playlistSerializer.timestamp;
                    final long age = currentTimeMillis - timestamp;

                    // For example, with max 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age > max gives STALE. A timestamp later than now gives a negative age and
                    // is also STALE. With max 0 the playlist is always accepted.
                    if (0 < maxAgeMilliSecs && (0 > age || age > maxAgeMilliSecs)) {
                        // Reject the playlist due to age, or system time changed backwards
                        final String staleInfo = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
                        setStatus(LoadState.STALE);

                    } else {
                        // all is good
                        playlist = playlistSerializer.readPlaylist(this);
                        final String playlistInfo = "playlist ID = " + playlist.getId();
                        final String freshInfo = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
                        setStatus(LoadState.FRESH);
                    }
                } else if (playlistSerializer.hasFailed()) {
                    setStatus(LoadState.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // before the general one. It reports NOT_FOUND rather than ERROR_LOADING.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(LoadState.NOT_FOUND);

            } catch (IOException ioe) {
                // Any other read error returns null with ERROR_LOADING.
                ioe.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * @param context for shared preferences
     * @return LoadState of the most recent instance of this service
     */
    static LoadState getStatus(ContextWrapper context) {

        // UNKNOWN is returned when setStatus has never written a value.
        LoadState status = LoadState.UNKNOWN;

        // This uses the same private file and key that setStatus writes.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {

            // valueOf accepts only exact constant names. setStatus stores status.name(), so the
            // values it writes read back to the same constant.
            status = LoadState.valueOf(preferences.getString(PREF_STATUS, LoadState.UNKNOWN.name()));
            final String statusInfo = "got Status from prefs: " + status;
        }

        return status;
    }

    /******************************************************************************************
     * I/O Helpers
     *****************************************************************************************/

    private void savePlaylist(Playlist playlist, String filename) {

        final String METHOD_TAG = "savePlaylist()";
        final String callInfo = METHOD_TAG + ", filename: " + filename;
        final String playlistText = "playlist: " + playlist;

        boolean saved = false;

        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // save the playlist
            setStatus(LoadState.SAVING);
            final String savingInfo = "Saving playlist to: \"" + filename + "\"";

            // Replaces any serializer left from a load, so a later cancel or onDestroy acts on
            // this save.
            playlistSerializer = new PlaylistSerializer(playlist);
            final String playlistInfo = "playlist ID = " + playlist.getId();
            final String serializerInfo = "mPlaylistSerializer ID = " + playlistSerializer.id;

            if (playlistSerializer != null) {
                try {
                    playlistSerializer.save(this, filename);
                    // SAVED is set only when save() returns without throwing.
                    setStatus(LoadState.SAVED);
                    saved = true;

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // A rejected input or an IOException both end here with ERROR_SAVING. The filename is
        // added to the error broadcast only when it is not null.
        if (saved) {
            broadcastSaved(filename);
        } else {
            setStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /******************************************************************************************
     * Broadcast messages back to the caller
     *****************************************************************************************/

    /**
     * caches the status in this instance, and then stores it in the SharedPreferences
     */
    private void setStatus(LoadState status) {

        // cache the status in the instance variable
        this.status = status;

        // commit() writes synchronously, so the new status is already stored when the following
        // broadcast reaches receivers that call getStatus.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {

                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastLoadedPlaylist(Playlist playlist, String filename) {

        final String METHOD_TAG = "broadcastLoaded()";
        final String statusInfo = METHOD_TAG + ", status: " + status;

        // A null playlist sends no broadcast at all.
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra(EXTRA_PLAYLIST, playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(broadcast);
        }
    }

    private void broadcastNotLoadedPlaylist(String filename) {

        final String METHOD_TAG = "broadcastNotLoaded()";
        final String statusInfo = METHOD_TAG + ", status: " + status;

        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {

        final String METHOD_TAG = "broadcastSaved()";
        final String statusInfo = METHOD_TAG + ", status: " + status;

        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(broadcast);
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {

        final String METHOD_TAG = "broadcastExpanded()";
        final String statusInfo = METHOD_TAG + ", status: " + status;

        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra(EXTRA_PLAYLIST, playlist);
            // The ID goes out under the same extra key that expand errors use, so one receiver can
            // match both outcomes to a playlist.
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

            sendBroadcast(broadcast);
        }
    }

    /**
     * The status name is always included. Load and save errors pass a filename, while expand
     * errors pass a playlist ID, and each extra is added only when it is not null.
     */
    private void broadcastError(String filename, String playlistId) {

        final String METHOD_TAG = "broadcastError()";
        final String statusInfo = METHOD_TAG + ", status: " + status;

        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    /**
     * Cancels any unfinished serializer or builder work
     */
    @Override
    public void onDestroy() {

        // A serializer that is saving is left to finish. Any other pending or running serializer
        // work is marked cancelled.
        if (status != LoadState.SAVING) {
            if (null != playlistSerializer) {
                if (playlistSerializer.isPending() || playlistSerializer.isRunning()) {
                    playlistSerializer.state = TaskState.CANCELLED;
                }
            }
        }

        // The builder is cancelled whatever the status is.
        if (null != playlistBuilder) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }
}
