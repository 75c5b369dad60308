/*
 * Runs playlist jobs on a background worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file and checks its age. EXPAND builds a full playlist from string-array
 * resources and can save the result. SAVE writes a playlist to a file. Each step records a
 * LoadState both in a field and in private shared preferences, so the static isLoading, isSaving
 * and isExpanding checks can read it from any context. Outcomes go out as broadcast intents
 * carrying the playlist, file name, id or status name. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it flags the serializer and builder the worker thread
 * is using.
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

public class Radio38100_PlaylistManager extends IntentService {

	/**
	 * Latest state set by setStatus; it also becomes the STATUS extra of the not-loaded and error
	 * broadcasts. It is volatile because onDestroy reads it on the main thread while jobs write it
	 * on the worker thread.
	 */
	private volatile LoadState status = LoadState.UNKNOWN;
	/**
	 * Serializer of the current load or save job; onStartCommand and onDestroy mark it CANCELLED
	 * from the main thread.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Set by a CANCEL intent; nothing here clears it, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	public Radio38100_PlaylistManager() {
		// The name given to IntentService labels its worker thread.
		super("Radio38100_PlaylistManager");
	}

	/**
	 * Loads a saved playlist, rejecting it if it is older than maxAgeMillis.
	 * 
	 * @param filename name of the saved playlist file
	 * @param maxAgeMillis maximum accepted age; 0 or less accepts any age
	 * @return the loaded playlist, or null if none was loaded
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		playlistSerializer = new PlaylistSerializer();

		if(playlistSerializer != null) {
			try {
				// Age is measured from when the read began, not from when it ended.
				long tLoadStart = System.currentTimeMillis();

				playlistSerializer.load(
						this,
						filename);
				
				// A cancelled read leaves the status at LOADING and returns null; a failed read sets ERROR_LOADING.
				if(!playlistSerializer.isCancelled()) {
					if(!playlistSerializer.hasFailed()) {
						// Age of the save: for example, a timestamp 90,000,000 ms before the load
						// start gives 90,000,000, which is over the one-day default of 86,400,000,
						// so the playlist is STALE.
						long tExperation = tLoadStart - playlistSerializer.timestamp;
						// If saved playlist has expired: 
						if(0 < maxAgeMillis && (0 > tExperation || tExperation > maxAgeMillis)) {
							setStatus(LoadState.STALE);
						} else {
							// de-serialize
							playlist = playlistSerializer.readPlaylist(this);

							setStatus(LoadState.FRESH);
						}
					} else {
						setStatus(LoadState.ERROR_LOADING);
					}
				}
			} catch(FileNotFoundException e) {
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " +filename);
				// User needs to refresh
				setStatus(LoadState.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(LoadState.ERROR_LOADING);
	        }
		}

		return playlist;
	}

	/**
	 * Reads the status that setStatus last committed, so other components can see the state
	 * without binding to the service; a missing key gives UNKNOWN.
	 */
	static LoadState readStatus(ContextWrapper context) {
		LoadState status = LoadState.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.mivorio.dev265723.app277530.Radio38100.PlaylistManager",
				Context.MODE_PRIVATE);
		if(null != sharedPrefs) {
			if(sharedPrefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// LoadState name.
				status = LoadState.valueOf(
						sharedPrefs.getString("STATUS",
								LoadState.UNKNOWN.name()));
			}
		}
        return status;
	}

	/**
	 * Updates the field first, then commits synchronously, so a receiver of a broadcast sent right
	 * after this call already reads the new value through readStatus.
	 */
	private void setStatus(LoadState status) {
		this.status = status;
		// Write to prefs as well
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.mivorio.dev265723.app277530.Radio38100.PlaylistManager",
				Context.MODE_PRIVATE);
		if(null != sharedPrefs) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}
	
	/**
	 * True only during an expansion.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return LoadState.EXPANDING == readStatus(context);
	}
	
	static boolean isLoading(ContextWrapper context) {
		LoadState s = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both return true while an
		// expansion runs.
		return LoadState.LOADING == s || LoadState.EXPANDING == s;
	}
	
	static boolean isSaving(ContextWrapper context) {
		LoadState s = readStatus(context);
		return LoadState.SAVING== s || LoadState.EXPANDING == s;
	}	

	/**
	 * Sends exactly one broadcast: loaded with the playlist, not-loaded carrying the status
	 * loadSavedPlaylist set, or error with CANCELLED_LOADING.
	 */
	private void handleLoading(
			String filename,
			long maxAgeMillis) {

		// Load playlist, and send broadcast that we've retrieved a playlist
		Playlist playlist = loadSavedPlaylist(
				filename,
				maxAgeMillis);
		

		// A CANCEL that arrives during the read is caught here through the flag or the serializer
		// state; a builder kept from an earlier expansion in this instance is checked too.
		if(!cancelled &&
				(null == playlistSerializer ||
				!playlistSerializer.isCancelled()) &&
				(null == playlistBuilder ||
				!playlistBuilder.isCancelled())) {
			if(null != playlist) {
				broadcastLoaded(playlist, filename);
			} else {
				broadcastNotLoaded(filename);
			}
		} else {
			setStatus(LoadState.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Builds the full playlist from four parallel string arrays named by the resource ids, keeping
	 * the id, current index, repeat mode and playlist mode of the given playlist.
	 */
	private void handleExpanding(
			Playlist playlist,
			int playlistFilesResId,
			int playlistTitlesResId,
			int playlistTitleDescriptionsResId,
			int playlistTrackTypesResId,
			String savedPlaylistFilename,
			boolean saveExpandedPlaylist) {

		String activityClassName = null;
		String playlistId = playlist.getId();
		Playlist expandedPlaylist = null;

		if(cancelled) {
			setStatus(LoadState.CANCELLED_EXPANDING);
			broadcastError(null, playlist.getId());
			return;

		} else if(null != playlist) {
			activityClassName = playlist.getActivityClassName();
			Resources resources = getResources();
			if(null != resources) {
				// Stored in the field so that onStartCommand and onDestroy can cancel the build
				// while it runs.
				playlistBuilder = new PlaylistBuilder(
						playlistId,
						activityClassName);
				if(null != playlistBuilder) {
					

					// Get View Resources 
					String[] playlistFiles = resources.getStringArray(playlistFilesResId);

					String[] playlistTitles = resources.getStringArray(playlistTitlesResId);

					String[] playlistTitleDescriptions = resources.getStringArray(playlistTitleDescriptionsResId);

					String[] playlistTrackTypesResIdymbols = resources.getStringArray(playlistTrackTypesResId);

					// The builder is named by the given playlist's id, so the expanded playlist
					// matches the id sent in the broadcasts.
					expandedPlaylist = playlistBuilder
							.setName(playlist.getId())
							.setCurrentIndex(playlist.getCurrentIndex())
							.setRepeatMode(playlist.getRepeatMode())
							.setPlaylistMode(playlist.getPlaylistMode())
							.addTracks(
							playlistFiles,
							playlistTitles,
							playlistTitleDescriptions,
							playlistTrackTypesResIdymbols)
							.build();
				}
			} 
		}

		// Cancellation is checked before the result, so a build cancelled midway reports
		// CANCELLED_EXPANDING even if build returned a playlist.
		if(null != playlistBuilder &&
				playlistBuilder.isCancelled()) {
			setStatus(LoadState.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		} else if(null != expandedPlaylist) {
			setStatus(LoadState.EXPANDED);
			broadcastExpanded(expandedPlaylist);

			// The EXPANDED broadcast goes out before saving, so receivers get the playlist without
			// waiting for the file write; a SAVED or error broadcast follows.
			if(saveExpandedPlaylist) {
				savePlaylist(
						expandedPlaylist,
						savedPlaylistFilename);
			}
		} else {
			// Reached when no playlist was built, for example when getResources returned null.
			setStatus(LoadState.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status moves from SAVING to SAVED or ERROR_SAVING, and a matching broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(null != playlist &&
				null != filename &&
				!"".equals(filename)) {
			setStatus(LoadState.SAVING);
			
			// A new serializer replaces any earlier one in the field, so a CANCEL from
			// onStartCommand reaches this save.
			playlistSerializer = new PlaylistSerializer(playlist);

			if(null != playlistSerializer) {
				try {
					playlistSerializer.save(this, filename);
					setStatus(LoadState.SAVED);
					broadcastSaved(filename);

				} catch (IOException e) {
    	            e.printStackTrace();
    	            setStatus(LoadState.ERROR_SAVING);
    	            broadcastError(filename, null);
    	        }
    	    }
    	} else {
			setStatus(LoadState.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }
	
	// Helper to write "saved" broadcast Intent
	private void broadcastSaved(String path) {
		// Each broadcast helper builds an implicit intent with the default category, so any
		// receiver registered for the action gets it.
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", path);

		sendBroadcast(broadcast);
	}

	private void broadcastLoaded(
			Playlist playlist,
			String filename) {
		if(null != playlist) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// The playlist goes as a parcelable extra, the same form onHandleIntent reads back
			// from EXPAND and SAVE intents.
			broadcast.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
			broadcast.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", filename);

			sendBroadcast(broadcast);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
		broadcast.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS", status.name());
		broadcast.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", filename);

		sendBroadcast(broadcast);
	}

	private void broadcastExpanded(Playlist playlist) {
		if(null != playlist) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			broadcast.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
			broadcast.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

			sendBroadcast(broadcast);
		}
	}

	/**
	 * Either argument may be null, and then that extra is left out; the status extra is always
	 * present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS", status.name());
		if(null != filename) {
			broadcast.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", filename);
		}

		if(null != playlistId) {
			broadcast.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread, so stopping during a job only flags the serializer or builder that
	 * is pending or running.
	 */
	@Override
	public void onDestroy() {
		// A playlist that is being saved is left to finish
		if(LoadState.SAVING != status) {
			if(null != playlistSerializer && (
					playlistSerializer.isPending() ||
							playlistSerializer.isRunning())) {
				// Sets the state field directly, the same way onStartCommand cancels a serializer.
				playlistSerializer.state = TaskState.CANCELLED;
			}
		}

		if(null != playlistBuilder && (
				playlistBuilder.isPending() ||
				playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
        super.onDestroy();

	}

	/**
	 * onHandleIntent() gets called,
	 * and given the action and extras, will decide what to do.
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(null != intent) {

			final String action = intent.getAction();

			// Load
			if ("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.action.LOAD".equals(action)) {
				// Status is set before the filename is checked, so even a bad request first shows
				// as LOADING.
				setStatus(LoadState.LOADING);

				final String filename = intent.getStringExtra(
						"com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME");

				// Defaults to 86,400,000 ms, one day, when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if(null != filename &&
						!"".equals(filename)
						) {
					handleLoading(
							filename,
							maxAgeMillis);
				} else {
					setStatus(LoadState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand
				setStatus(LoadState.EXPANDING);

				Playlist playlist = intent.getParcelableExtra(
						"com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");

				if(null != playlist) {
					// Missing resource ids default to 0.
					int playlistFilesResId = intent.getIntExtra(
							"com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID", 0);

					int playlistTitlesResId = intent.getIntExtra(
							"com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID", 0);

					int playlistTitleDescriptionsResId = intent.getIntExtra(
							"com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					int playlistTrackTypesResId = intent.getIntExtra(
							"com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String savedPlaylistFilename = intent.getStringExtra(
							"com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME");

					// An empty filename turns saving off even if SAVE_AFTER_EXPANDING is true.
					boolean saveExpandedPlaylist = !"".equals(savedPlaylistFilename) 
							&& intent.getBooleanExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					handleExpanding(
							playlist,
							playlistFilesResId,
							playlistTitlesResId,
							playlistTitleDescriptionsResId,
							playlistTrackTypesResId,
							savedPlaylistFilename,
							saveExpandedPlaylist);
				} else {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(LoadState.SAVING);

				Playlist playlist = intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
				String filename = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier job is still running. The CANCEL intent itself is still passed on and then ignored
	 * by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(null != playlistSerializer) {
					playlistSerializer.state = TaskState.CANCELLED;
				}
				if(null != playlistBuilder) {
					playlistBuilder.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// task still pending or running.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
