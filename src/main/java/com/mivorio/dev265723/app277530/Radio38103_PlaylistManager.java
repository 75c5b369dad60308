/*
 * A background IntentService that loads, expands, saves and cancels playlist work. Each queued
 * request runs on the IntentService worker thread through onHandleIntent, while ACTION_CANCEL is
 * also acted on at once in onStartCommand on the main thread, which is why the cancel flag and the
 * task fields are volatile. Each state change goes through setStatus, which keeps the LoadState in
 * a field and in private SharedPreferences so other components can query it through readStatus and
 * the isLoading, isExpanding and isSaving helpers. Results go out as broadcasts in
 * CATEGORY_DEFAULT, and an expand can chain into a save.
 */
package com.mivorio.dev265723.app277530;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * The PlaylistManager IntentService loads, expands and saves Playlists in the background.
 * 
 * Notifies activities via Broadcasts of events: BROADCAST_ERROR, BROADCAST_LOADED, BROADCAST_NOT_LOADED, BROADCAST_EXPANDED, BROADCAST_SAVED
 *
 */
public class Radio38103_PlaylistManager extends IntentService {

	// Debug logging switch; off in release builds.
	private static final boolean D = false;
	private static final String TAG = "PlaylistManager";

	// Actions
    public static final String ACTION_LOAD   = "com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE   = "com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand before queuing; the queued copy does nothing in onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.action.CANCEL";

	// Broadcast action strings.
    public static final String ACTION_BROADCAST_LOADED       = "com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent with EXTRA_STATUS and EXTRA_FILENAME when a load ends without a playlist and without
     * cancellation.
     */
    public static final String ACTION_BROADCAST_NOT_LOADED   = "com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_EXPANDED     = "com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_SAVED        = "com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS always, and EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when the caller
	 * knows them.
	 */
	public static final String ACTION_BROADCAST_ERROR        = "com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.ERROR";

	// Broadcast extra field strings.
	public static final String EXTRA_STATUS = "com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST";
	
	// Extra field names for passing in intents.
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras hold string-array resource ids and are read with a default of 0 when
	 * absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Mirrors the last value passed to setStatus; read on the main thread in onDestroy, so it is
	 * volatile.
	 */
	private volatile LoadState status = LoadState.UNKNOWN;
	/**
	 * The status is stored in this preferences file under the key "STATUS".
	 */
	public static final String PREFS_NAME = "com.mivorio.dev265723.app277530.Radio38103.PlaylistManager";

	/**
	 * Set on the main thread by ACTION_CANCEL and never reset in this class, so it stays true for
	 * the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each expand, load and save; kept in fields so cancel and onDestroy can reach the
	 * task that is running.
	 */
	private volatile PlaylistBuilder playlistBuilder;
	private volatile PlaylistSerializer playlistSerializer;
	
	public Radio38103_PlaylistManager() {
		// The name given to the worker thread.
		super("Radio38103_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Uses the in-memory status: while a save is in progress the serializer is left to finish,
		// but a builder is still cancelled.
		if (status != LoadState.SAVING) { // Ignore saves, we don't cancel these.
			if ( playlistSerializer != null && ( playlistSerializer.isPending() || playlistSerializer.isRunning() ) ) {
				// The serializer is cancelled by writing its state field directly.
				playlistSerializer.state = TaskState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Load a Playlist on a background thread.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxPlaylistAgeMs) {
		if (D) Log.d(TAG, "loadSavedPlaylist: \"" + filename + "\", " + maxPlaylistAgeMs);
		Playlist playlist = null;
		if (D)	Log.d(TAG, "Checking for playlist: " + filename);
		// A new serializer is created for every load, replacing any earlier one in the shared
		// field.
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer != null) {
			try {
				// Time is taken before the read, so the age is measured from the start of the
				// request.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistSerializer.load(this, filename);
				// If the serializer failed without throwing, status is set to ERROR_LOADING and
				// the NOT_LOADED broadcast carries that.
				if (!playlistSerializer.isCancelled() && playlistSerializer.hasFailed()) {
					setStatus(LoadState.ERROR_LOADING);
				} else if (!playlistSerializer.isCancelled()) {
					if (D) Log.d(TAG, "mPlaylistSerializer ID = " + playlistSerializer.id);
					// Example: with maxPlaylistAgeMs 86,400,000 (one day) and a timestamp
					// 90,000,000 ms old, age exceeds the limit and the playlist is STALE; a
					// timestamp in the future gives a negative age and is also STALE; a limit of 0
					// or less turns the check off.
					final long ageMillis = currentTimeMillis - playlistSerializer.timestamp;
					if (maxPlaylistAgeMs > 0 && (ageMillis < 0 || ageMillis > maxPlaylistAgeMs)) {
						if (D) Log.d(TAG, "Playlist deemed stale, age: " + ageMillis + "ms, rejected: " + filename);
						setStatus(LoadState.STALE);
					} else {
						// The playlist body is only read once the age check has passed.
						playlist = playlistSerializer.readPlaylist( this );
						if (D) Log.d(TAG, "playlist ID = " + playlist.getId());
						if (D) Log.d(TAG, "Playlist deemed fresh, age: " + ageMillis + "ms, loaded: " + filename);
						setStatus(LoadState.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
				setStatus(LoadState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadState.ERROR_LOADING);
			}
		}
		// Null for every outcome except FRESH; the status set above tells the caller why.
		return playlist;
	}

	/**
	 * Save a Playlist on a background thread.
	 */
	private void savePlaylist(Playlist playlist, String savedPlaylistFile) {
		if (D) Log.d(TAG, "savePlaylist(), filename: " + savedPlaylistFile);
		if (D) Log.d(TAG, "playlist: " + playlist);
		// Nothing is written for a null playlist or a null or empty filename; only the error is
		// broadcast.
		if (playlist == null || savedPlaylistFile == null || "".equals(savedPlaylistFile)) {
			setStatus(LoadState.ERROR_SAVING);
			broadcastError(savedPlaylistFile, null);
			return;
		}

		// Written before the serializer starts so that isSaving and onDestroy see the save in
		// progress.
		setStatus(LoadState.SAVING);
		if (D)	Log.d(TAG, "Saving playlist to: \"" + savedPlaylistFile + "\"");
		playlistSerializer = new PlaylistSerializer( playlist );
		if (D) Log.d(TAG, "playlist ID = " + playlist.getId());
		if (D) Log.d(TAG, "mPlaylistSerializer ID = " + playlistSerializer.id);
		if (playlistSerializer != null) {
			try {
				playlistSerializer.save(this, savedPlaylistFile);
				// On success the broadcast carries only the filename, not the playlist.
				setStatus(LoadState.SAVED);
				if (D) Log.d(TAG, "broadcastSaved(), status: " + status);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFile);
				this.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadState.ERROR_SAVING);
				broadcastError(savedPlaylistFile, null);
			}
		}
	}

	/**
	 * Utility method to broadcast an "ERROR" event, containing the current <code>status</code>
	 * and, when given, the <code>filename</code> and <code>playlistId</code>.
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status is read when the broadcast is built, so callers must set the error status
		// first.
		if (D) Log.d(TAG, "broadcastError(), status: " + status);
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously and blocks the calling thread, which here is the worker
	 * thread.
	 */
	private void setStatus(LoadState status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when the key was never written; LoadState.valueOf throws
	 * IllegalArgumentException if the stored text is not a LoadState name.
	 */
	static LoadState readStatus(ContextWrapper context) {
		LoadState status = LoadState.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = LoadState.valueOf(settings.getString("STATUS", LoadState.UNKNOWN.name()));
			if (D) Log.v(TAG, "got Status from prefs: " + status);
		}
		return status;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		final LoadState s = readStatus(context);
		return ( s == LoadState.LOADING || s == LoadState.EXPANDING );
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadState.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here as well, whether or not the expansion will be followed by a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		final LoadState s = readStatus(context);
		return ( s == LoadState.SAVING || s == LoadState.EXPANDING );
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the current
		// task without waiting behind queued requests; stopSelf() then leads to onDestroy, which
		// cancels what is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if (D) Log.d(TAG, "onStartCommand() - action: " + action);
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistSerializer != null) {
					playlistSerializer.state = TaskState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, the cancel included, is still handed to the superclass and so queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (D) Log.d(TAG, "onHandleIntent() - action: " + action);
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so it is briefly visible even
				// for a request that fails validation.
				setStatus(LoadState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(LoadState.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					if (D) Log.d(TAG, "handleLoading: \"" + filename + "\", " + maxAgeMs + ", mCancelled: " + cancelled);
					final Playlist playlist = loadSavedPlaylist(filename, maxAgeMs);
					// Cancellation takes priority over the result, even if a playlist was read;
					// playlistBuilder here is whatever the last expand request left, if any.
					if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// LOADED carries the playlist as a parcelable together with the filename.
						if (playlist != null) {
							if (D) Log.d(TAG, "broadcastLoaded(), status: " + status);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								this.sendBroadcast(broadcastIntent);
							}
						} else {
							if (D) Log.d(TAG, "broadcastNotLoaded(), status: " + status);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains why there is no playlist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// A missing or null playlist extra ends the request with ERROR_EXPANDING and no
				// ids in the error.
				setStatus(LoadState.EXPANDING);
				final Playlist playlist = (Playlist) intent.getParcelableExtra(Radio38103_PlaylistManager.EXTRA_PLAYLIST);
				if (playlist == null) {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.getId();
					// An absent id stays 0, which is not a valid resource id, so getStringArray
					// below throws Resources.NotFoundException.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false; with the
					// flag true, savePlaylist then rejects it with ERROR_SAVING and an error
					// broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (D) Log.d(TAG, "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled);
					Playlist expandedPlaylist = null;
					// PlaylistManager Cancellation
					if (cancelled) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the shared field before building so that a cancel arriving
							// meanwhile can reach it.
							playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (playlistBuilder != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								// The expanded playlist keeps the original id as its name, plus
								// its current index, repeat mode and playlist mode, and takes its
								// tracks from the four resource arrays.
								expandedPlaylist = playlistBuilder.setName( playlist.getId() ).
											setCurrentIndex( playlist.getCurrentIndex() ).
											setRepeatMode( playlist.getRepeatMode() ).
											setPlaylistMode( playlist.getPlaylistMode() ).
											addTracks( files, titles, descriptions, trackTypes ).
											build();
								if (D) Log.d(TAG, "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName());
								if (D) Log.d(TAG, "mPlaylistBuilder ID = " + playlistBuilder.getId());
								if (D) Log.d(TAG, "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName());
							}
						}
					}
					// When the earlier cancel branch ran, it has already reported the
					// cancellation, so only one error is sent.
					if (status == LoadState.CANCELLED_EXPANDING) {
						// Already reported above.
					} else if ( (playlistBuilder != null && playlistBuilder.isCancelled()) ) {
						// The builder was cancelled while the build was running.
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// After the EXPANDED broadcast an optional save follows, which moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(LoadState.EXPANDED);
						if (D) Log.d(TAG, "broadcastExpanded(), status: " + status);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							this.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when no playlist was built, for example when getResources()
						// returned null.
						setStatus(LoadState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the playlist
				// or filename is missing.
				setStatus(LoadState.SAVING);
				final Playlist playlist = (Playlist) intent.getParcelableExtra(Radio38103_PlaylistManager.EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

}
