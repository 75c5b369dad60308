/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a broadcast. onHandleIntent dispatches on the action. LOAD reads a saved playlist through
 * PlaylistSerializer and checks its age. EXPAND builds a full playlist from four string-array
 * resources through PlaylistBuilder and may then save it. SAVE writes a playlist to a file.
 * Progress is recorded by setStatus in both a volatile field and shared preferences, so the static
 * helpers can read it without the service instance. CANCEL is acted on in onStartCommand on the
 * main thread, where it raises flags that the worker checks.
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

public class Radio38094_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD =
			"com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.action.CANCEL";

	/**
	 * Extras read from incoming intents and reused as keys on the outgoing broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ids of the parallel string arrays used by EXPAND; each defaults to 0 when absent,
	 * so callers must supply all four.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the private preferences file and the key under which setStatus stores the LoadState
	 * name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev265723.app277530.Radio38094.PlaylistManager";
	private static final String PREFS_PROP_STATUS = "STATUS";

	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
	 * in this class clears it, so later LOAD and EXPAND requests to the same instance report
	 * cancellation.
	 */
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the last status written to preferences; onDestroy reads it to decide
	 * whether a save may finish.
	 */
	private volatile LoadState status = LoadState.UNKNOWN;
	/**
	 * The serializer and builder of the current job are held in fields so that onStartCommand and
	 * onDestroy can reach them from the main thread; each new load, save or expand replaces them.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;

	public Radio38094_PlaylistManager() {
		super("Radio38094_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach work that is
	 * already running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			String msg = "onStartCommand() - action: " + action;

			if (Radio38094_PlaylistManager.ACTION_CANCEL.equals(action)) {

				cancelled = true;
				if (playlistSerializer != null) {
					// The serializer's state field is set directly, while the builder is stopped
					// through its cancel method.
					playlistSerializer.state = TaskState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, but onHandleIntent has no case for it, so it is
		// ignored there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// While a save is in progress the serializer is left to finish writing; only loads and
		// saves that have not started yet are cancelled.
		if (status != LoadState.SAVING) {
			if (playlistSerializer != null && (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
				playlistSerializer.state = TaskState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String msg = "onHandleIntent() - action: " + action;
			if (action == null) {
				return;
			}

			final String filename;
			final Playlist playlist;
			switch (action) {
				case Radio38094_PlaylistManager.ACTION_LOAD:
					setStatus(LoadState.LOADING);
					filename = intent.getStringExtra(Radio38094_PlaylistManager.EXTRA_FILENAME);
					// Without the extra, a saved playlist counts as fresh for one day.
					long maxAgeMillis =
							intent.getLongExtra(Radio38094_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (DateUtils.DAY_IN_MILLIS));
					doLoading(filename, maxAgeMillis);

					break;

				case Radio38094_PlaylistManager.ACTION_EXPAND:
					setStatus(LoadState.EXPANDING);
					playlist = intent.getParcelableExtra(Radio38094_PlaylistManager.EXTRA_PLAYLIST);
					// With no playlist, the error is broadcast with neither filename nor playlist
					// id.
					if (playlist == null) {
						setStatus(LoadState.ERROR_EXPANDING);
						broadcastError(null, null);
						break;
					}
					final int filesResId = intent.getIntExtra(Radio38094_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Radio38094_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(Radio38094_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(Radio38094_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Radio38094_PlaylistManager.EXTRA_FILENAME);
					// Only an empty filename turns off the save. If the filename is null and the
					// flag is true, saving is still attempted and savePlaylist reports
					// ERROR_SAVING after the EXPANDED broadcast.
					boolean saveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(Radio38094_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = doExpanding(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId, filename);
					// The checks run in this order: a cancel seen before building was already
					// reported, and a builder cancelled mid-build overrides any playlist it
					// returned.
					if (status == LoadState.CANCELLED_EXPANDING) {
						// doExpanding has already reported the cancellation.
					} else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(playlist.getId());
					} else if (expandedPlaylist != null) {
						setStatus(LoadState.EXPANDED);
						broadcastExpanded(expandedPlaylist, expandedPlaylist.getId());
						// Save the expanded playlist when requested.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(LoadState.ERROR_EXPANDING);
						broadcastError(playlist.getId());
					}

					break;

				// Validation of the playlist and filename happens inside savePlaylist, which
				// broadcasts an error if either is missing.
				case Radio38094_PlaylistManager.ACTION_SAVE:
					setStatus(LoadState.SAVING);
					playlist = intent.getParcelableExtra(Radio38094_PlaylistManager.EXTRA_PLAYLIST);
					filename = intent.getStringExtra(Radio38094_PlaylistManager.EXTRA_FILENAME);
					savePlaylist(playlist, filename);
					break;
			}
		}
	}

	/**
	 * Handle action Loading in the provided background thread with the provided
	 * parameters.
	 */
	private void doLoading(final String filename, final long maxAgeMillis) {
		// A null or empty filename is rejected at once with ERROR_LOADING and no load is
		// attempted.
		if (filename != null && !"".equals(filename)) {
			String msg = "handleLoading: " + '"' + filename + '"' + ", " + maxAgeMillis + ", mCancelled: " + cancelled;
			Playlist playlist = loadSavedPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load returns, so a playlist that did load is
			// discarded and CANCELLED_LOADING is broadcast instead.
			if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) ||
			    (playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(LoadState.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				// On a null result, loadSavedPlaylist has already set STALE, NOT_FOUND or
				// ERROR_LOADING, which broadcastNotLoaded forwards as the status.
				if (playlist != null) {
					broadcastLoaded(playlist, filename);
				} else {
					broadcastNotLoaded(filename);
				}
			}
		} else {
			setStatus(LoadState.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the stored playlist only when it loaded without failure and passes the age check;
	 * otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadSavedPlaylist(final String filename, final long maxAgeMillis) {
		String mmsg;
		mmsg = "loadSavedPlaylist: " + '"' + filename + '"' + ", " + maxAgeMillis;
		Playlist playlist = null;
		mmsg = "Checking for playlist: " + filename;
		// The new serializer is stored in the field before load so that a CANCEL arriving during
		// the read can mark it cancelled.
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				// The current time is taken before loading, so the age is measured from when the
				// request started rather than from when reading finished.
				long now = System.currentTimeMillis();
				playlistSerializer.load(this, filename);
				if (!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {
					mmsg = "mPlaylistSerializer ID = " + playlistSerializer.id;
					long age = now - playlistSerializer.timestamp;
					// A maxAgeMillis of zero or less turns off the freshness check. A negative age
					// (timestamp after now) counts as stale. Example: with the one-day default of
					// 86,400,000 ms, a file saved two hours earlier has an age of 7,200,000 ms and
					// is read.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistSerializer.readPlaylist(this);
						mmsg = "playlist ID = " + playlist.getId();
						mmsg = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
						setStatus(LoadState.FRESH);
					} else {
						mmsg = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
						setStatus(LoadState.STALE);
					}
				} else if (playlistSerializer.hasFailed()) {
					setStatus(LoadState.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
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
	 * Writes the playlist and broadcasts SAVED, or falls through to a single ERROR_SAVING
	 * broadcast when the input is invalid or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		String mmsg;
		mmsg = "savePlaylist(), filename: " + filename;
		mmsg = "playlist: " + playlist;
		final boolean isPlaylistParcelValid =
			(playlist != null)
			&&
			(filename != null)
			&&
			(!"".equals(filename));

		if (isPlaylistParcelValid) {
			// Setting SAVING before the write keeps onDestroy from cancelling this serializer.
			setStatus(LoadState.SAVING);
			mmsg = "Saving playlist to: " + '"' + filename + '"';
			playlistSerializer = new PlaylistSerializer(playlist);
			mmsg = "playlist ID = " + playlist.getId();
			mmsg = "mPlaylistSerializer ID = " + playlistSerializer.id;
			if (playlistSerializer == null) { return; }
			try {
				playlistSerializer.save(this, filename);
				setStatus(LoadState.SAVED);
				broadcastSaved(filename);
				// This early return is the only way to skip the error broadcast at the end.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(LoadState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Builds a complete playlist from the source playlist's settings plus tracks taken from four
	 * parallel resource arrays; returns null if cancelled, if the playlist is null or if no
	 * resources are available.
	 */
	private Playlist doExpanding(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId, String filename) {
		String mmsg;
		mmsg = "handleExpanding: " + '"' + filename + '"' + ", mCancelled: " + cancelled;

		Playlist expandedPlaylist = null;

		if (!cancelled) {
			if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The builder is stored in the field before build runs so that CANCEL can stop
					// it mid-build; onHandleIntent then checks isCancelled.
					playlistBuilder =
							new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
					if (playlistBuilder != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The name is set to the source id, and current index, repeat mode and
						// playlist mode are copied over unchanged, so only the tracks come from
						// resources.
						expandedPlaylist =
							playlistBuilder
								.setName(playlist.getId())
								.setCurrentIndex(playlist.getCurrentIndex())
								.setRepeatMode(playlist.getRepeatMode())
								.setPlaylistMode(playlist.getPlaylistMode())
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						mmsg = "playlist ID = " + playlist.getId() +
						       ", activityClassName = " + playlist.getActivityClassName();
						mmsg = "mPlaylistBuilder ID = " + playlistBuilder.getId();
					}
				}
			}
		} else {
			// Status is set and the error broadcast here, and null is returned, so onHandleIntent
			// sees CANCELLED_EXPANDING and does not report the cancel a second time.
			setStatus(LoadState.CANCELLED_EXPANDING);
			broadcastError(playlist.getId());
		}

		return expandedPlaylist;
	}

	/*
	 * Stores the status in this service and in the shared preferences.
	 */
	private void setStatus(LoadState loadState) {
		status = loadState;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_PROP_STATUS, loadState.name());
				// commit writes synchronously, which is acceptable because callers run on the
				// worker thread, and it means the new value is stored before the matching
				// broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status so other components can check progress without binding to the
	 * service. It returns UNKNOWN when no status was ever stored, and valueOf throws
	 * IllegalArgumentException if the stored name matches no LoadState.
	 */
	static LoadState getStatus(ContextWrapper context) {
		LoadState loadState = LoadState.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_PROP_STATUS)) {
			String statusName = prefs.getString(PREFS_PROP_STATUS, LoadState.UNKNOWN.name());
			loadState = LoadState.valueOf(statusName);
			String mmsg = "got Status from prefs: " + loadState;
		}

		return loadState;
	}

	static boolean isExpanding(ContextWrapper context) {
		LoadState loadState = getStatus(context);
		return loadState == LoadState.EXPANDING;
	}

	/**
	 * True while a request is still in its first phase; a finished or failed job leaves a terminal
	 * state such as FRESH, EXPANDED or ERROR_LOADING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadState loadState = getStatus(context);
		return loadState == LoadState.LOADING || loadState == LoadState.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadState loadState = getStatus(context);
		return loadState == LoadState.SAVING || loadState == LoadState.EXPANDING;
	}

	/**
	 * A null playlist sends nothing; receivers get the playlist and the filename it came from.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		String msg = "broadcastLoaded(), status: " + status;
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Radio38094_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Radio38094_PlaylistManager.EXTRA_PLAYLIST, playlist);
			broadcastIntent.putExtra(Radio38094_PlaylistManager.EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		String msg = "broadcastNotLoaded(), status: " + status;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio38094_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a stale file from a missing or unreadable one.
		broadcastIntent.putExtra(Radio38094_PlaylistManager.EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(Radio38094_PlaylistManager.EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		String msg = "broadcastSaved(), status: " + status;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio38094_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio38094_PlaylistManager.EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The id passed in by onHandleIntent is the expanded playlist's own id, sent so receivers can
	 * match the result to their request.
	 */
	private void broadcastExpanded(Playlist playlist, String sourceID) {
		String msg = "broadcastExpanded(), status: " + status;
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Radio38094_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Radio38094_PlaylistManager.EXTRA_PLAYLIST, playlist);
			broadcastIntent.putExtra(Radio38094_PlaylistManager.EXTRA_PLAYLIST_ID, sourceID);
			sendBroadcast(broadcastIntent);
		}
	}

	/*
	 * Broadcasts an error for the playlist with the given ID, without a filename.
	 */
	private void broadcastError(String sourceID) {
		broadcastError(null, sourceID);
	}

	/*
	 * Broadcasts the current status as an error, with the filename and the playlist ID when known.
	 */
	private void broadcastError(String filename, String sourceID) {
		// The current status name is always included so receivers can tell which phase failed;
		// filename and id are added only when known.
		String msg = "broadcastError(), status: " + status;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio38094_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio38094_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Radio38094_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (sourceID != null) {
			broadcastIntent.putExtra(Radio38094_PlaylistManager.EXTRA_PLAYLIST_ID, sourceID);
		}
		sendBroadcast(broadcastIntent);
	}
}
