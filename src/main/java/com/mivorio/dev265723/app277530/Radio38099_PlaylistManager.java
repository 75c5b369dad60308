/*
 * Handles LOAD, EXPAND and SAVE requests for playlists, taken one at a time from intents on the
 * IntentService worker thread, while CANCEL is acted on in onStartCommand before it is queued.
 * Each step records a LoadState in a volatile field and also in private shared preferences under
 * "STATUS", so the static helpers can read progress through any ContextWrapper. Loading reads a
 * serialized playlist and rejects it by age. Expanding builds a full playlist from four
 * string-array resources and can then save it. Results go out as broadcasts with the default
 * category, and the serializer and builder fields are shared with onDestroy and onStartCommand so
 * those callbacks can cancel them.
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
 * An {@link IntentService} subclass for loading, expanding and saving Playlist objects.
 */
public class Radio38099_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a CANCEL intent, and nothing shown resets it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private volatile LoadState status = LoadState.UNKNOWN;

	public Radio38099_PlaylistManager() {
		super("Radio38099_PlaylistManager");
	}

	/**
	 * Returns the saved playlist, or null with the status giving the reason: STALE, NOT_FOUND or
	 * ERROR_LOADING. A fresh serializer is stored in the shared field first, so a CANCEL or
	 * onDestroy can reach it during the read.
	 */
	private Playlist loadSavedPlaylist(String playlistFilename, long playlistMaxAgeMillis) {
		Playlist playlist = null;
		String message = "loadSavedPlaylist: \"" + playlistFilename + "\", " + playlistMaxAgeMillis;
		message = "Checking for playlist: " + playlistFilename;
		playlistSerializer = new PlaylistSerializer();

		if (playlistSerializer != null) {
			try {
				// The time is taken before the file is read, so the age is measured from the start
				// of this load.
				long playlistSaved = System.currentTimeMillis();
				playlistSerializer.load(this, playlistFilename);

				// On cancellation, null is returned with no status set here, so the status stays
				// LOADING. A serializer error sets ERROR_LOADING.
				if (!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {
					message = "mPlaylistSerializer ID = " + playlistSerializer.id;

					// Reject the playlist if a maximum age is set and its age is
					// either negative or exceeds that maximum.
					long age = playlistSaved - playlistSerializer.timestamp;

					// Example with the default maximum of 86,400,000 ms: a timestamp 90,000,000 ms
					// old is STALE, and one 1,000 ms in the future gives age -1000, also STALE. A
					// maximum of zero or less turns the age check off.
					if (playlistMaxAgeMillis > 0 && (age < 0 || age > playlistMaxAgeMillis)) {
						message = "Playlist deemed stale, age: " + age + "ms, rejected: " + playlistFilename;
						setStatus(LoadState.STALE);
					} else {
						playlist = playlistSerializer.readPlaylist(this);
						message = "playlist ID = " + playlist.getId();
						message = "Playlist deemed fresh, age: " + age + "ms, loaded: " + playlistFilename;
						setStatus(LoadState.FRESH);
					}
				} else if (playlistSerializer.hasFailed()) {
					setStatus(LoadState.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + playlistFilename);
				setStatus(LoadState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadState.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus, which persists in preferences beyond this
	 * instance. Returns UNKNOWN when no status was ever written.
	 */
	static LoadState getStatus(ContextWrapper context) {
		LoadState value = LoadState.UNKNOWN;
		String message;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager",
				Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// LoadState name.
				value = LoadState.valueOf(preferences.getString("STATUS", LoadState.UNKNOWN.name()));
				message = "got Status from prefs: " + value;
			}
		}

		return value;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without touching the file. A successful save broadcasts PLAYLIST_SAVED with the filename. An
	 * IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		String message = "savePlaylist(), filename: " + playlistFilename;
		message = "playlist: " + playlist;

		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(LoadState.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		// SAVING is set before writing, and onDestroy skips cancelling the serializer in that
		// state, so a save in progress is left to finish.
		setStatus(LoadState.SAVING);

		message = "Saving playlist to: \"" + playlistFilename + "\"";
		playlistSerializer = new PlaylistSerializer(playlist);
		message = "playlist ID = " + playlist.getId();
		message = "mPlaylistSerializer ID = " + playlistSerializer.id;

		if (playlistSerializer == null)
			return;

		try {
			playlistSerializer.save(this, playlistFilename);
			setStatus(LoadState.SAVED);
			message = "broadcastSaved(), status: " + status;
			final Intent savedIntent = new Intent();
			savedIntent.setAction("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", playlistFilename);
			sendBroadcast(savedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadState.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * The field is updated first, then the name is written with commit, which writes
	 * synchronously, so getStatus sees the new value once this returns.
	 */
	private void setStatus(LoadState status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager",
				Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();

			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", status.name());
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened. Filename and
	 * playlist ID are added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		String message = "broadcastError(), status: " + status;
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS", status.name());

		if (playlistFilename != null)
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", playlistFilename);

		if (playlistId != null)
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == LoadState.EXPANDING)
			return true;

		else
			return false;
	}

	/**
	 * True while a load or expansion is in progress, judged by the persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadState loadingStatus = getStatus(context);

		if (loadingStatus == LoadState.LOADING || loadingStatus == LoadState.EXPANDING)
			return true;

		else
			return false;
	}

	/**
	 * True while a save or expansion is in progress, judged by the persisted status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadState loadingStatus = getStatus(context);

		if (loadingStatus == LoadState.SAVING || loadingStatus == LoadState.EXPANDING)
			return true;

		else
			return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The builder is cancelled whenever it is running or pending. The serializer is marked
	 * cancelled only when the status is not SAVING, so loads stop but saves finish.
	 */
	@Override
	public void onDestroy() {
		if (status != LoadState.SAVING) {
			if (playlistSerializer != null && (playlistSerializer.isRunning() || playlistSerializer.isPending())) {
				playlistSerializer.state = TaskState.CANCELLED;
			}
		}

		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String message;

		if (intent != null) {
			final String action = intent.getAction();
			message = "onHandleIntent() - action: " + action;
			if ("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before anything else so isLoadingOrExpanding reports true while
				// the file is read.
				setStatus(LoadState.LOADING);
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long playlistMaxAgeMillis = intent.getLongExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(LoadState.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					message = "handleLoading: \"" + playlistFilename + "\", " + playlistMaxAgeMillis + ", mCancelled: " + cancelled;
					Playlist playlist = loadSavedPlaylist(playlistFilename, playlistMaxAgeMillis);

					// A cancellation may be flagged on this service, the serializer or the builder
					if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						// This replaces whatever status loadSavedPlaylist set, so receivers see a
						// cancellation even if the playlist was read.
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						if (playlist != null) {
							message = "broadcastLoaded(), status: " + status;

							if (playlist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
								loadedIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", playlistFilename);
								sendBroadcast(loadedIntent);
							}
						} else {
							// notify receivers that the playlist was not loaded
							message = "broadcastNotLoaded(), status: " + status;
							// Sent when loadSavedPlaylist returned null without a cancellation.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here tells receivers why nothing loaded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", playlistFilename);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
			}

			else if ("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPANDING is set first, so isExpanding and the other helpers report it for the
				// whole build.
				setStatus(LoadState.EXPANDING);
				final Playlist unexpandedPlaylist = intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
				final String unexpandedPlaylistId;

				if (unexpandedPlaylist == null) {
					unexpandedPlaylistId = null;
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					unexpandedPlaylistId = unexpandedPlaylist.getId();
					final int filesResId = intent.getIntExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// An empty filename turns saving off here. A null filename still reaches
					// savePlaylist, which rejects it with ERROR_SAVING.
					if ("".equals(playlistFilename))
						saveAfterExpanding = false;

					message = "handleExpanding: \"" + playlistFilename + "\", mCancelled: " + cancelled;

					final Playlist expandedPlaylist;

					// The cancel flag is checked once, before building starts. A cancel that
					// arrives during the build is caught later through the builder.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.getId());
					} else {
						if (unexpandedPlaylist == null)
							expandedPlaylist = null;

						else {
							final Resources resources = getResources();

							if (resources == null)
								expandedPlaylist = null;

							else {
								// The new builder is stored in the shared field before building,
								// so onStartCommand or onDestroy can cancel it during the build.
								playlistBuilder = new PlaylistBuilder(unexpandedPlaylist.getId(), unexpandedPlaylist.getActivityClassName());

								if (playlistBuilder == null)
									expandedPlaylist = null;

								else {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The unexpanded playlist's ID is used as the name, and its
									// current index, repeat mode and playlist mode are copied.
									// Tracks come from the four resource arrays, passed in the
									// order files, titles, descriptions, track types.
									expandedPlaylist = playlistBuilder.setName(unexpandedPlaylist.getId()).setCurrentIndex(unexpandedPlaylist.getCurrentIndex()).setRepeatMode(unexpandedPlaylist.getRepeatMode()).setPlaylistMode(unexpandedPlaylist.getPlaylistMode()).addTracks(files, titles, descriptions, trackTypes).build();
									message = "playlist ID = " + unexpandedPlaylist.getId() + ", activityClassName = " + unexpandedPlaylist.getActivityClassName();
									message = "mPlaylistBuilder ID = " + playlistBuilder.getId();
								}
							}
						}
					}

					if (status == LoadState.CANCELLED_EXPANDING) {
						// The cancellation was already reported above.
					} else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(LoadState.EXPANDED);
						message = "broadcastExpanded(), status: " + status;

						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							expandedIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
							expandedIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}

					else {
						setStatus(LoadState.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
			}

			else if ("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.action.SAVE".equals(action)) {
				// Set here for every SAVE request, so a request with bad input still shows SAVING
				// until savePlaylist sets ERROR_SAVING.
				setStatus(LoadState.SAVING);
				Playlist playlist = intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
				String playlistFilename = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, playlistFilename);
			}

			else if ("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}

		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a request that the
	 * worker thread is still handling. The serializer and builder are flagged directly, and the
	 * intent is still passed on to super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			String message = "onStartCommand() - action: " + action;

			if ("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistSerializer != null)
					playlistSerializer.state = TaskState.CANCELLED;

				if (playlistBuilder != null)
					playlistBuilder.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
