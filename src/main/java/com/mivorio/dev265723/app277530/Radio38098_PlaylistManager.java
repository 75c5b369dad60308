/*
 * Runs playlist work for other components on the background worker thread that IntentService
 * provides, and reports each outcome by broadcast. onHandleIntent dispatches on the action: LOAD
 * reads a stored playlist through PlaylistSerializer and checks its age, EXPAND builds a full
 * playlist from four string-array resources with PlaylistBuilder and can then save it, and SAVE
 * writes a playlist passed as a parcelable extra. Every state change goes through setStatus, which
 * keeps the volatile field and a SharedPreferences entry in step, so the static isLoading,
 * isSaving and isExpanding helpers can read the state without touching this instance. CANCEL is
 * acted on in onStartCommand rather than in the queue, setting flags that the worker checks once
 * its current step returns.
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

public class Radio38098_PlaylistManager extends IntentService {

	// Intent actions
	public static final String ACTION_CANCEL =
			"com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD =
			"com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.action.SAVE";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.ERROR";

	// Extras
	public static final String EXTRA_FILE_NAME =
			"com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST =
			"com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS: 24 * 60 * 60 * 1000 =
	 * 86,400,000 ms.
	 */
	private static final long VALIDITY_PERIOD_FULL_DAY_MILLISECS = 24L * 60L * 60L * 1000L; // once a day
	private static final String TAG = "PlaylistManager";

	// Settings
	private static final String MY_PLAYLIST_MANAGER_SHARED_PREFS =
			"com.mivorio.dev265723.app277530.Radio38098.PlaylistManager";
	/**
	 * Key of the single preference entry, which holds the LoadState constant's name() and is
	 * parsed back with valueOf.
	 */
	private static final String MY_PLAYLIST_MANAGER_PREF_STATUS = "STATUS";

	/**
	 * Written by onStartCommand and read by the worker thread, so it is volatile; nothing in this
	 * class sets it back to false, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistBuilder mPlaylistBuilder;
	private volatile PlaylistSerializer mPlaylistSerializer;
	/**
	 * Last state passed to setStatus; error and not-loaded broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile LoadState status = LoadState.UNKNOWN;

	public Radio38098_PlaylistManager() {
		super("Radio38098_PlaylistManager");
	}

	/**
	 * Load a playlist from file.
	 *
	 * @param filename Name of the file to use for loading
	 * @param maxAgeMillisecs Maximum age; older playlists are rejected (0 or less disables the check)
	 * @return The loaded playlist (or null)
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMillisecs) {
		String msg = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillisecs;
		if (BuildConfig.DEBUG) Log.d(TAG, msg);

		// Status is set per outcome: FRESH when read, STALE when too old, NOT_FOUND or
		// ERROR_LOADING on failure; a cancelled serializer sets nothing here and leaves LOADING,
		// and the caller detects the cancellation itself.
		Playlist playlist = null;
		msg = "Checking for playlist: " + filename;
		if (BuildConfig.DEBUG) Log.d(TAG, msg);

		// Load the stored playlist
		mPlaylistSerializer = new PlaylistSerializer();
		if (mPlaylistSerializer != null) {
			try {
				// The time is taken before the file is read, so the age is measured up to the
				// start of loading.
				long now = System.currentTimeMillis();
				mPlaylistSerializer.load(this, filename);
				// An empty or invalid file leaves the playlist null and sets ERROR_LOADING.
				if ((!mPlaylistSerializer.isCancelled()) &&
						(!mPlaylistSerializer.hasFailed())) {
					if (BuildConfig.DEBUG) Log.i(TAG, "mPlaylistSerializer ID = " + mPlaylistSerializer.id);
					long age = now - mPlaylistSerializer.timestamp;
					// With the default 86,400,000 ms, a playlist saved 3,600,000 ms ago has age
					// 3,600,000 and is fresh; one saved 90,000,000 ms ago is stale, and a
					// timestamp in the future gives a negative age and is also rejected unless the
					// check is disabled by 0 or less.
					if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = mPlaylistSerializer.readPlaylist(this);
						if (BuildConfig.DEBUG) Log.i(TAG, "playlist ID = " + playlist.getId());
						msg = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
						if (BuildConfig.DEBUG) Log.i(TAG, msg);
						setStatus(LoadState.FRESH);
					} else {
						msg = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
						if (BuildConfig.DEBUG) Log.i(TAG, msg);
						setStatus(LoadState.STALE);
					}
				} else if (!mPlaylistSerializer.isCancelled()) {
					setStatus(LoadState.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise never be reached.
				Log.w(TAG, "File not found, VAVAVOOM: " + filename);
				setStatus(LoadState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadState.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string matches no constant, so renaming LoadState constants would break values
	 * already on disk.
	 */
	static LoadState readStatus(ContextWrapper context) {
		LoadState result = LoadState.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(MY_PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(MY_PLAYLIST_MANAGER_PREF_STATUS)) {
			String defVal = LoadState.UNKNOWN.name();
			String newVal = settings.getString(MY_PLAYLIST_MANAGER_PREF_STATUS, defVal);
			result = LoadState.valueOf(newVal);
			String msg = "got Status from prefs: " + result;
			if (BuildConfig.DEBUG) Log.i(TAG, msg);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		String msg = "savePlaylist(), filename: " + filename;
		if (BuildConfig.DEBUG) Log.d(TAG, msg);
		msg = "playlist: " + playlist;
		if (BuildConfig.DEBUG) Log.d(TAG, msg);

		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// SAVING is set before writing so that onDestroy, which skips cancelling the
			// serializer while the status is SAVING, does not abort this write.
			setStatus(LoadState.SAVING);
			msg = "Saving playlist to: \"" + filename + "\"";
			if (BuildConfig.DEBUG) Log.d(TAG, msg);
			// Create a serializer to save the playlist data:
			mPlaylistSerializer = new PlaylistSerializer(playlist);
			if (BuildConfig.DEBUG) Log.i(TAG, "playlist ID = " + playlist.getId());
			if (BuildConfig.DEBUG) Log.i(TAG, "mPlaylistSerializer ID = " + mPlaylistSerializer.id);
			if (mPlaylistSerializer == null) {
				return;
			}
			try {
				mPlaylistSerializer.save(this, filename);
				// SAVED and the success broadcast are only reached when save returns without an
				// IOException; on that exception success stays false and ERROR_SAVING is set
				// below.
				setStatus(LoadState.SAVED);
				msg = "broadcastSaved(), status: " + status;
				if (BuildConfig.DEBUG) Log.d(TAG, msg);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILE_NAME, filename);
				sendBroadcast(intent);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(LoadState.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first, then persisted with commit(), which writes synchronously, so
	 * another component calling readStatus sees the new state once this returns.
	 */
	private void setStatus(LoadState newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(MY_PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(MY_PLAYLIST_MANAGER_PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers set the specific error or cancel state
	 * before calling this; filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		String msg = "broadcastError(), status: " + status;
		if (BuildConfig.DEBUG) Log.d(TAG, msg);
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILE_NAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		LoadState status = readStatus(context);
		return status == LoadState.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		LoadState status = readStatus(context);
		// EXPANDING counts as loading, and in isSaving also as saving, because an expand can
		// finish with a save.
		return status == LoadState.LOADING || status == LoadState.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		LoadState status = readStatus(context);
		return status == LoadState.SAVING || status == LoadState.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (BuildConfig.DEBUG) Log.i(TAG, "onCreate()");
	}

	@Override
	public void onDestroy() {
		if (BuildConfig.DEBUG) Log.i(TAG, "onDestroy()");
		// The serializer is only marked cancelled when no save is in progress; the builder is
		// cancelled in either case if it is pending or running.
		if (status != LoadState.SAVING) {
			if ((mPlaylistSerializer != null) &&
					(mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())) {
				mPlaylistSerializer.state = TaskState.CANCELLED;
			}
		}
		if ((mPlaylistBuilder != null) &&
				(mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
			mPlaylistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String msg = "onHandleIntent() - action: " + action;
			if (BuildConfig.DEBUG) Log.i(TAG, msg);

			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				// A missing extra falls back to the one-day limit, not to 0, so the age check is
				// on by default.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, VALIDITY_PERIOD_FULL_DAY_MILLISECS);
				// A null or empty filename is reported as ERROR_LOADING without trying to read
				// anything.
				if ((filename != null) && (!"".equals(filename))) {
					msg = "handleLoading: \"" + filename + "\", " + maxAgeMillisecs + ", mCancelled: " + cancelled;
					if (BuildConfig.DEBUG) Log.d(TAG, msg);
					Playlist playlist = loadSavedPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over any result: the shared flag, a cancelled serializer,
					// or a cancelled builder still held from an earlier EXPAND in this instance
					// all yield CANCELLED_LOADING, even if a playlist was read.
					if (cancelled ||
							(mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) ||
							(mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							msg = "broadcastLoaded(), status: " + status;
							if (BuildConfig.DEBUG) Log.d(TAG, msg);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
								broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The status sent here is whatever loadSavedPlaylist left, such as
							// STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
							msg = "broadcastNotLoaded(), status: " + status;
							if (BuildConfig.DEBUG) Log.d(TAG, msg);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILE_NAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(LoadState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadState.EXPANDING);
				final Playlist INITIAL_PLAYLIST = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (INITIAL_PLAYLIST != null) {
					final String INITIAL_PLAYLIST_ID = INITIAL_PLAYLIST.getId();
					// A missing resource extra gives 0, which is not a valid resource ID, so the
					// getStringArray call for it would throw.
					final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String FILENAME = intent.getStringExtra(EXTRA_FILE_NAME);
					// Saving needs both the extra set to true and a filename that is not empty; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean SAVE_AFTER_EXPANDING = !"".equals(FILENAME) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					msg = "handleExpanding: \"" + FILENAME + "\", mCancelled: " + cancelled;
					if (BuildConfig.DEBUG) Log.d(TAG, msg);

					Playlist playlist = null;
					// A cancel that arrived before this intent was handled is reported without
					// building anything; status CANCELLED_EXPANDING then makes the checks below
					// skip every other outcome.
					if (cancelled) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, INITIAL_PLAYLIST.getId());
					} else if (INITIAL_PLAYLIST != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Prepare the expansion of music resources:
							mPlaylistBuilder = new PlaylistBuilder(INITIAL_PLAYLIST.getId(),
									INITIAL_PLAYLIST.getActivityClassName());
							if (mPlaylistBuilder != null) {
								// The four arrays are read from resources and handed to addTracks
								// in the order files, titles, descriptions, types.
								String[] files = resources.getStringArray(FILES_RES_ID);
								String[] titles = resources.getStringArray(TITLES_RES_ID);
								String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
								String[] types = resources.getStringArray(TRACK_TYPES_RES_ID);
								// Expand the playlist:
								playlist = mPlaylistBuilder
										.setName(INITIAL_PLAYLIST.getId())
										.setCurrentIndex(INITIAL_PLAYLIST.getCurrentIndex())
										.setRepeatMode(INITIAL_PLAYLIST.getRepeatMode())
										.setPlaylistMode(INITIAL_PLAYLIST.getPlaylistMode())
										.addTracks(files, titles, descriptions, types)
										.build();
								if (BuildConfig.DEBUG) Log.i(TAG, "playlist ID = " + INITIAL_PLAYLIST.getId() + ", activityClassName = " + INITIAL_PLAYLIST.getActivityClassName());
								if (BuildConfig.DEBUG) Log.i(TAG, "mPlaylistBuilder ID = " + mPlaylistBuilder.getId());
								if (BuildConfig.DEBUG) Log.i(TAG, "expandedPlaylist ID = " + playlist.getId() + ", activityClassName = " + INITIAL_PLAYLIST.getActivityClassName());
							}
						}
					}
					// Order matters: an already reported cancel comes first, then a builder
					// cancelled during build, then success, and anything else, including missing
					// resources, is an expand error.
					if (status == LoadState.CANCELLED_EXPANDING) {
						// The cancellation was already reported above.
					} else if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, INITIAL_PLAYLIST_ID);
					} else if (playlist != null) {
						setStatus(LoadState.EXPANDED);
						msg = "broadcastExpanded(), status: " + status;
						if (BuildConfig.DEBUG) Log.d(TAG, msg);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see the
						// expanded playlist before any SAVED or save error broadcast.
						if (SAVE_AFTER_EXPANDING) savePlaylist(playlist, FILENAME);
					} else {
						setStatus(LoadState.ERROR_EXPANDING);
						broadcastError(null, INITIAL_PLAYLIST_ID);
					}
				} else {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the extras are read; savePlaylist sets it again and handles
				// a missing playlist or filename as ERROR_SAVING.
				setStatus(LoadState.SAVING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			String msg = "onStartCommand() - action: " + action;
			if (BuildConfig.DEBUG) Log.i(TAG, msg);

			// Handled here because onStartCommand is called on the main thread as soon as the
			// intent arrives, while onHandleIntent would only see it after the queued work ahead
			// of it; stopSelf leads to onDestroy, which cancels running tasks again.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (mPlaylistSerializer != null)
					mPlaylistSerializer.state = TaskState.CANCELLED;
				if (mPlaylistBuilder != null)
					mPlaylistBuilder.cancel();
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
}
