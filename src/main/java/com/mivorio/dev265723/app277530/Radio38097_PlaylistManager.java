/*
 * Runs playlist loading, expanding and saving as background work, reports each outcome by
 * broadcast, and records the current status both in a field and in shared preferences. Start
 * intents reach onStartCommand on the main thread, which acts on CANCEL at once and passes every
 * intent to the IntentService queue; onHandleIntent then dispatches LOAD, EXPAND or SAVE on the
 * worker thread, one intent at a time. Each handler calls setStatus before it broadcasts, so a
 * receiver can check the static readStatus helpers and see the state the broadcast describes. The
 * serializer and builder fields are shared between the worker thread and the main-thread cancel
 * and destroy paths.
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

public class Radio38097_PlaylistManager extends IntentService {
	private static final String BROADCAST_BASENAME = "com.mivorio.dev265723.app277530.Radio38097.PlaylistManager";
	private static final String ACTION_BASENAME = BROADCAST_BASENAME + ".action";
	/**
	 * Extras use their own prefix, separate from actions and broadcasts, so senders and receivers
	 * must use these constants rather than rebuild the keys.
	 */
	private static final String EXTRA_BASENAME = "com.mivorio.dev265723.app277530.PlaylistManager.extra";
	public static final String	ACTION_LOAD = ACTION_BASENAME + ".LOAD";
	private static final String ACTION_SAVE = ACTION_BASENAME + ".SAVE";
	private static final String ACTION_CANCEL = ACTION_BASENAME + ".CANCEL";
	protected static final String ACTION_EXPAND = ACTION_BASENAME + ".EXPAND";
	public static final String EXTRA_FILENAME = EXTRA_BASENAME + ".FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASENAME + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASENAME + ".PLAYLIST_ID";
	protected static final String EXTRA_PLAYLIST = EXTRA_BASENAME + ".PLAYLIST";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_BASENAME + ".FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_BASENAME + ".TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASENAME + ".DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASENAME + ".TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASENAME + ".SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_STATUS = EXTRA_BASENAME + ".STATUS";
	//
	public static final String BROADCAST_LOADED = BROADCAST_BASENAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_EXPANDED = BROADCAST_BASENAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_NOT_LOADED = BROADCAST_BASENAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = BROADCAST_BASENAME + ".broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = BROADCAST_BASENAME + ".broadcast.ERROR";
	//
	protected static final String PREFS_NAME = BROADCAST_BASENAME;
	protected static final String PREF_STATUS = "STATUS";
	//
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Once set by a CANCEL intent, this stays true for the rest of this service instance, so later
	 * loads and expands handled by it are reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Status of the current or last operation.
	 */
	private volatile LoadState status = LoadState.UNKNOWN;

	/**
	 * Public no-argument constructor, needed by Android to instantiate the service.
	 */
	public Radio38097_PlaylistManager() {
		super("Radio38097_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the file loads and is young enough, and records FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING. On cancel it returns null and leaves the status unchanged.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistSerializer = new PlaylistSerializer();
		if (null != playlistSerializer) {
			try {
				// The time is taken before reading, so the time spent loading doesn't count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				playlistSerializer.load(this, filename);
				if (playlistSerializer.isCancelled() || playlistSerializer.hasFailed()) {
					// Returns null. A failure is recorded as ERROR_LOADING; a cancel is reported by
					// the caller as CANCELLED_LOADING.
					if (playlistSerializer.hasFailed()) {
						setStatus(LoadState.ERROR_LOADING);
					}
					return playlist;
				}
				long age = now - playlistSerializer.timestamp;
				// A maxAgeMillis of zero or less turns the check off. With the default of 86400000
				// and a file saved 25 hours ago, age is 90000000, which is over the limit, so the
				// status is STALE and null is returned; a timestamp in the future, where age is
				// below zero, is also treated as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(LoadState.STALE);
				} else {
					playlist = playlistSerializer.readPlaylist(this);
					setStatus(LoadState.FRESH);
				}
			} catch (FileNotFoundException e) {
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename); //$NON-NLS-1$
				setStatus(LoadState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadState.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Static, so other components can query the status with their own context; if nothing has been
	 * stored yet, it returns UNKNOWN.
	 */
	static LoadState readStatus(ContextWrapper context) {
		LoadState playlistStatus = LoadState.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != statusPrefs && statusPrefs.contains(PREF_STATUS)) {
			// If the stored name no longer matches a LoadState constant, valueOf throws
			// IllegalArgumentException.
			playlistStatus = LoadState.valueOf(statusPrefs.getString(PREF_STATUS, LoadState.UNKNOWN.name()));//$NON-NLS-1$
		}
		return playlistStatus;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or when save throws
	 * IOException, execution falls through to ERROR_SAVING and an error broadcast. Success returns
	 * early, so those last two steps run only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {//$NON-NLS-1$
			setStatus(LoadState.SAVING);
			playlistSerializer = new PlaylistSerializer(playlist);
			if (null == playlistSerializer) {
				return;
			}
			try {
				playlistSerializer.save(this, filename);
				setStatus(LoadState.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(LoadState.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply so that the preference is written before the caller's next
	 * broadcast, and receivers calling readStatus see the new value.
	 */
	private void setStatus(LoadState newStatus) {
		status = newStatus;
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (null != statusPrefs) {
			SharedPreferences.Editor statusPrefsEdit = statusPrefs.edit();
			if (null != statusPrefsEdit) {
				statusPrefsEdit.putString(PREF_STATUS, newStatus.name());
				statusPrefsEdit.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell the kind of failure, such as
	 * ERROR_LOADING or CANCELLED_EXPANDING; filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * These read the persisted value rather than the field, so they report the last recorded
	 * status from any context, even when no instance of the service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return LoadState.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadState playlistStatus = readStatus(context);
		return LoadState.LOADING == playlistStatus
				|| LoadState.EXPANDING == playlistStatus;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadState playlistStatus = readStatus(context);
		return LoadState.SAVING == playlistStatus
				|| LoadState.EXPANDING == playlistStatus;
	}

	/**
	 * Create the service. Used by Android SDK.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A serializer is not cancelled while the status is SAVING, so a save under way is left to
	 * finish; the serializer is stopped by setting its state directly, and the builder through
	 * cancel().
	 */
	@Override
	public void onDestroy() {
		/* stop active threads */
		if (status != LoadState.SAVING &&
				null != playlistSerializer &&
				(playlistSerializer.isPending() ||
						playlistSerializer.isRunning())) {
			playlistSerializer.state = TaskState.CANCELLED;
		}
		if (null != playlistBuilder &&
				(playlistBuilder.isPending() ||
						playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Handle a service Intent
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent
		if (null != intent) {
			// Any other action is ignored, including CANCEL, which also reaches this queue after
			// onStartCommand has already acted on it.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				handleLoading(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				handleExpanding(intent);
			} else if (ACTION_SAVE.equals(action)) {
				handleSaving(intent);
			}
		}
	}

	private void handleLoading(Intent intent) {
		Playlist playlist = null;
		setStatus(LoadState.LOADING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The default maximum age of 86400000 milliseconds is 24 hours.
		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
		if (null != filename && !"".equals(filename)) {
			playlist = loadSavedPlaylist(filename, maxAgeMillis);
			// The cancel check comes after the load because a CANCEL can arrive on the main thread
			// while the worker is still reading.
			if (!cancelled &&
					(null == playlistSerializer || !playlistSerializer.isCancelled()) &&
					(null == playlistBuilder || !playlistBuilder.isCancelled())) {
				if (playlist != null) {
					broadcastLoaded(playlist, filename);
				} else {
					// A null playlist that was not cancelled gives NOT_LOADED, and its status
					// extra says why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastNotLoaded(filename);
				}
			} else {
				setStatus(LoadState.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(LoadState.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}

	private void handleExpanding(Intent intent) {
		Playlist playlist = null;
		setStatus(LoadState.EXPANDING);
		// The incoming playlist supplies only settings and an ID; its tracks are rebuilt from four
		// string-array resources whose IDs arrive as extras and default to 0.
		Playlist builtPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
		String playlistId = null;
		if (null != builtPlaylist) {
			playlistId = builtPlaylist.getId();
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
					0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
					0);
			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when the flag is set and the filename is not the empty string.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
			if (cancelled) {
				setStatus(LoadState.CANCELLED_EXPANDING);
				broadcastError(null, builtPlaylist.getId());
				return;
			} else if (null != builtPlaylist) {
				Resources resources = this.getResources();
				if (null != resources) {
					playlistBuilder = new PlaylistBuilder(builtPlaylist
							.getId(), builtPlaylist.getActivityClassName());
					if (null != playlistBuilder) {
						playlist = playlistBuilder.setName(builtPlaylist.getId())
								.setCurrentIndex(builtPlaylist.getCurrentIndex())
								.setRepeatMode(builtPlaylist.getRepeatMode())
								.setPlaylistMode(builtPlaylist.getPlaylistMode())
								.addTracks(resources
										.getStringArray(filesResId),
										resources
												.getStringArray(titlesResId),
										resources
												.getStringArray(descResId),
										resources
												.getStringArray(typesResId))
								.build();
						playlistBuilder.getId();
					}
				}
			}
			// The builder can be cancelled from the main thread while build runs, so its state is
			// checked before the result is used.
			if (null != playlistBuilder && playlistBuilder.isCancelled()) {
				setStatus(LoadState.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (null != playlist) {
				// EXPANDED is recorded and broadcast before the optional save, so receivers get
				// the playlist first; savePlaylist then moves the status on to SAVING and then
				// SAVED or ERROR_SAVING.
				setStatus(LoadState.EXPANDED);
				broadcastExpanded(playlist, playlistId);
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(LoadState.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else {
			setStatus(LoadState.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	private void handleSaving(Intent intent) {
		// Sets SAVING before reading the extras so the status changes as soon as the intent is
		// handled; savePlaylist sets it again or records ERROR_SAVING.
		setStatus(LoadState.SAVING);
		Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(playlist, filename);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 *
	 * Intercept CANCEL Intent so the actions can be cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
    	// earlier intent instead of waiting in the queue behind it.
    	if (null != intent) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    		if (null != playlistSerializer) {
	    			playlistSerializer.state = TaskState.CANCELLED;
	    		}
	    		if (null != playlistBuilder) {
	    			playlistBuilder.cancel();
	    		}
				// Asks the service to stop, which leads to onDestroy and its cancel checks.
				stopSelf();
	        }

    	}
		return super.onStartCommand(intent, flags, startId);        
	}

	/**
	 * The loaded broadcast carries the whole playlist as a parcelable together with the filename
	 * it came from.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (null != playlist) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_PLAYLIST, playlist);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

	/**
	 * The ID extra is taken from the built playlist itself, not from the playlistId argument.
	 */
	private void broadcastExpanded(Playlist playlist, String playlistId) {
		if (null != playlist) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_PLAYLIST, playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(broadcast);
		}
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}

}
