/*
 * Drives a radio station list screen. It builds or loads a playlist of stations, shows it in a
 * ListView, and sends play, pause, stop, skip and mode commands to a bound AudioService as
 * startService intents. Loading, expanding and saving the playlist is handed to
 * Radio38096_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver; that receiver
 * replaces attachedPlaylist, reattaches the list and passes the playlist to the service.
 * AudioServiceReceiver turns playback broadcasts into title, time, seek bar and button updates,
 * but only while isPlayingPlaylist() holds. Binding and receiver registration happen in onStart
 * and are undone in onStop, so audioService can be null at many points and most methods check it
 * first. Track info is fetched by a background task started from onPrepareDialog, and the fetched
 * fields survive recreation through the saved instance state.
 */
package com.mivorio.dev265723.app277530;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one station list that handles its own control buttons as the OnClickListener;
 * onClick tells the buttons apart by view id.
 */
public class Radio38096 extends SherlockListActivity implements OnClickListener {

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog;
	 * DIALOG_GETTING_INFO is the spinner whose preparation starts the info task, and
	 * DIALOG_TRACK_INFO is filled from the track fields below.
	 */
	private static final int DIALOG_COPY_FILE = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
	/**
	 * Bundle key for the ListView's own parcelable scroll state, written in onSaveInstanceState
	 * and read in onRestoreInstanceState.
	 */
	private static final String LIST_STATE = "listState";

/**
 * -1 means not yet resolved; onCreate fills it from ActivityHelper only when it is still -1, and
 * it selects the navigation spinner entry and supplies the share-text fallback title.
 */
int activityIndex = -1;
	
    /**
     * Playlist behind the list adapter; it can be a different object from the service's playlist,
     * and PlaylistManagerReceiver replaces it whenever a loaded or expanded playlist arrives.
     */
    Playlist attachedPlaylist;
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean changingConfig;
    /**
     * Computed by Playlist.isExpandable in onCreate and kept in the bundle; when true, onRestart
     * reloads or re-expands and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so the refresh action only exists
     * for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Held from restore until the next onResume applies it to the ListView and clears it, so it is
     * applied once.
     */
    private Parcelable listState;
    /**
     * Added to a list row position to get the playlist index in onListItemClick,
     * onCreateContextMenu and onContextItemSelected.
     */
    private int listOffset;
    
	/**
	 * One toast is reused by showToast, so quick repeated mode toggles replace the shown text
	 * instead of queueing a new toast each time.
	 */
	private Toast toast = null;

    /**
     * Control buttons are looked up lazily with findViewById, and each use checks for null in case
     * the layout lacks them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ImageView frostingView;
    /**
     * Refresh menu item found in onCreateOptionsMenu; it stays null until the menu exists or when
     * the refresh item was removed, which is why showProgress falls back to progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before refreshItem existed; onCreateOptionsMenu starts the
     * animation once the item is found, and the flag is saved in the bundle across recreation.
     */
    private boolean progressPending;

    /**
     * Created on the thread that builds the activity, so runnables posted after an info-task
     * failure run on that thread's looper.
     */
    private final Handler handler = new Handler();
    
    // Whether the activity is bound to the audio service.
    boolean serviceBound = false;

    // Set to true when a bind request is made.
    private boolean bindRequested = false;
    
    /**
     * Posted with a one-second delay on timeView by refreshNowPlaying while the service is
     * playing.
     */
    Runnable timeUpdater = new ProgressUpdater3(this);
    private TextView titleView;
    TextView timeView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
     * StatusText and compared with the no_track string in AudioServiceReceiver.
     */
    String statusText;
    /**
     * Found lazily in the Stopped branch of AudioServiceReceiver and cleared in onStop, so
     * position broadcasts only move it after a lookup has happened.
     */
    SeekBar seekBar;
    
    /**
     * These flags gate both the context menu entries and their handlers: ringtone, notification
     * and alarm are off, and share is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action item instead of wiring a
     * ShareActionProvider.
     */
    private boolean shareAvailable = false;

    /**
     * Cancelled with interruption and cleared in onStop if it is still set.
     */
    private PlaylistRefreshTask refreshTask;
    
	/**
	 * Item whose info is requested; set before showDialog(DIALOG_GETTING_INFO), read in
	 * onPrepareDialog to pick the task, and saved as GettingTrackInfo.
	 */
	AudioItem trackItem;
	TrackInfoLoader infoLoader;
	/**
	 * When false, onPrepareDialog leaves the track info dialog fields unchanged, and
	 * onSaveInstanceState skips recording the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and restored
	 * in onCreate with a default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * Running info task, kept so onDestroy can cancel it; set to null again when opening an asset
	 * fails.
	 */
	TrackInfoTask currentTask;
	/**
	 * Values shown in the track info dialog; in onPrepareDialog a null or empty field hides its
	 * heading, line and text, except the title, which falls back to the no_title string.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private View trackInfoView;
    
	/**
	 * Reassigned in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	
	boolean pendingSave = false;
	
	// Service that provides asynchronous media playback
	AudioService audioService;
	/**
	 * One connection object is used by bindService in both onStart and playTrack and by
	 * unbindService in onStop, so each bind and unbind goes through it.
	 */
	private ServiceConnection playerConnection = 
			new PlaybackServiceConnection2(this);
	
	// Service that downloads files to a cache
    boolean cacheBound;
	/**
	 * Checked for null before each cache call; when it is null, the download and delete context
	 * actions fall back to startService intents to AudioCacheService.
	 */
	AudioCacheService audioCacheService;    
    
    // Receiver for Broadcast Intents sent by AudioService
    private AudioServiceReceiver audioServiceReceiver;
    private ServiceConnection playlistConnection = 
			new CacheServiceConnection2(this);

	// Receiver for Broadcast Intents sent by SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver for Radio38096_PlaylistManager broadcasts, registered in onStart and unregistered
     * in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started when playback pauses or a loaded playlist is found paused, and stopped, with
     * timeView made visible again, in the Preparing, Playing and Stopped states.
     */
    CountdownTimer countdownTimer = new CountdownTimer(new BlinkRunnable(this));

    
    /**
     * Builds share text as the listening_to string plus the item title, then a bracketed list of
     * the non-empty album, artist and year fields joined by ", ", then the URI when shouldShareUri
     * is true. For example, a title "Jazz FM" with album "Jazz", an empty artist and year "128k"
     * gives "<listening_to> Jazz FM (Jazz, 128k)". With no title only the URI is used, and a null
     * item, or an empty title and URI, yields "".
     */
    private String getNowPlayingText(AudioItem item) {
    	String text = "";
    	if(item != null) {
			String listeningTo = this.getString(R.string.listening_to);
			String stationName = item.getTitle();
			if(stationName != null && stationName.length() > 0) {
				text = listeningTo + " " + stationName;
				String genre = item.getAlbum();
				String bitrate = item.getArtist();
				String frequency = item.getYear();
				boolean hasGenre = (genre != null && genre.length() > 0);
				boolean hasBitrate = (bitrate != null && bitrate.length() > 0);
				boolean hasFrequency = (frequency != null && frequency.length() > 0);
				// The nested branches put a comma only between fields that are present: only the
				// first present field is written bare, and each later one gets a ", " prefix.
				if(hasGenre || hasBitrate || hasFrequency) {
					text += " (";
					if(hasGenre) {
						text += genre;
						if(hasBitrate) {
							text += ", " + bitrate;
						}
						if(hasFrequency) {
							text += ", " + frequency;
						}
					} else if(hasBitrate) {
						text += bitrate;
						if(hasFrequency) {
							text += ", " + frequency;
						}
					} else {
						text += frequency;
					}
					text += ")";
				}
				// The URI is appended only in the titled branch; the untitled branch already uses
				// the URI as the whole name.
				if(item.shouldShareUri()) {
					if(text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				String trackTitle = item.getUri();
				if(trackTitle != null && trackTitle.length() > 0) {
					text = listeningTo + " " + item.getUri();
				}
			}
		}
    	return text;
    }

	// Set system ringtone, notification sound, or alarm sound to selected track.
	private void setAsSound(int index, int type) {
		// Checks, in this order, that external storage is mounted, that a playlist is attached,
		// that the index is valid and that the item is not a live stream; each failed check shows
		// its own long toast instead of starting the service.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(attachedPlaylist != null) {
				AudioItem selectedItem = null;
				if(attachedPlaylist.isValidIndex(index)) {
					selectedItem = attachedPlaylist.getItem(index);
				}
				if(selectedItem != null) {
					if(selectedItem.getTrackType().isLiveStream()) {
						// getTypeName throws IllegalArgumentException for any code other than the
						// three RingtoneManager types, so callers may pass only those.
						String message = getString(R.string.unable_to_set_live_stream, getTypeName(type)); 
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
			            TelephonyManager telephonyManager = 
			                    ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
			            boolean hasPhoneManager = telephonyManager != null;
			            // A device has a phone only if the telephony service exists and reports a
			            // phone type other than PHONE_TYPE_NONE.
			            boolean isPhonePresent = hasPhoneManager && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			            // Only the ringtone type needs a phone. Notification and alarm sounds pass
			            // even without one: TYPE_ALARM on a device with PHONE_TYPE_NONE starts the
			            // service, while TYPE_RINGTONE there shows the wifi toast.
			            if(isPhonePresent || type != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService gets the item, the playlist's folder and the
							// sound type, and reports back with RINGTONE_SET or ERROR broadcasts
							// to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_FOLDER", attachedPlaylist.getFolder());
							intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
			            } else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			            }
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(type)); 
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	// Ask the playlist manager to load the saved playlist file, passing the
	// maximum age of the file in milliseconds.
	private void loadPlaylist(long maxAgeMillisecs) {
		// The file name must match the one expandPlaylist and savePlaylist use, so the load reads
		// what they write. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
		// the latter makes the receiver expand the playlist instead.
		Intent intent = new Intent(
				"com.mivorio.dev265723.app277530.Radio38096.PlaylistManager.action.LOAD",
				null, this, Radio38096_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38096_playlist.json");
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
    
	// Attach the playlist to the list and restore the saved list position.
	private void setupList(ListView filesList) {
		
    	if(filesList != null) {
			// Set list adapter for the AudioItems.
    		if(getListAdapter() == null) {
    			setListAdapter( 
    					new PlaylistAdapter(
    							this, 
    							attachedPlaylist,
    							R.layout.audio_list_row_radio38096)); 
    		} else {
    			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
    			if(adapter != null) {
    				adapter.setPlaylist(attachedPlaylist);
    			}
    		}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null) {
				// Reads the row and pixel offset written by savePreferences, defaulting to the top
				// of the list.
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				// Restore position in recorded list
				getListView().setSelectionFromTop(index, top);
			}
    	}
	}

	
	/**
	 * Applies the mode to both the attached playlist and the service's playlist, when each exists,
	 * and stores its name under PLAYLIST_MODE, which getPlaylistMode reads as its last fallback.
	 * The toast appears only for a non-empty message, so the options menu passes null to stay
	 * silent.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		if (attachedPlaylist != null) {
			attachedPlaylist.setPlaylistMode(mode);
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
		if(settings != null) {
			Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Stores the mode name under REPEAT_MODE, which is the value the repeat indicator click reads
	 * to choose the next mode in its cycle.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (attachedPlaylist != null) {
			attachedPlaylist.setRepeatMode(mode);
		}
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
		if(settings != null) {
			Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Empty or null messages are ignored. Otherwise the single cached toast gets the new text and
	 * is shown again.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Update the play and pause buttons to reflect the current 
	// player and playback state.
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is visible: pause only when playing and the service's
		// playlist is this activity's, play in every other case.
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play); 
		}
		if(playButton != null) {
			if(isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton= (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Check whether a local copy of the given URI exists in the audio cache.
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	private void playTrack(final int index) {
		if(attachedPlaylist != null) {
			// The adapter reads the attached playlist, so setting the current index first makes
			// the adapter lookup and the service agree on the track.
			attachedPlaylist.setCurrentIndex(index);
		}
    	AudioItem item = 
    			(AudioItem)getListAdapter().getItem(index);
    	if(item != null && audioService != null) {
    		audioService.setPlaylist(attachedPlaylist);
    		audioService.notifyPlaylistChanged();
			audioService.setAutoResume(false);
			// TRACK_INDEX tells the service which entry of the playlist just handed over to start.
			Intent serviceIntent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Clearing titleView makes the next refreshNowPlaying fetch the now-playing text
			// again, since it only sets the title while the view reference is null.
			titleView = null;
			// When not yet bound, the same intent is used to bind; the display refresh is left
			// until a later refreshNowPlaying call.
			if(!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshNowPlaying();
			}
    	}

	}

	/**
	 * Hands a newly arrived playlist to the service while keeping its place. If the service holds
	 * a playlist object other than the attached one, the new playlist must be the same playlist by
	 * isSamePlaylist, or nothing happens. The target index is the service's current index when
	 * that entry still matches the playing item; otherwise it is the playing item's index in the
	 * new playlist, and failing that the index of an entry with the same URI. The service's
	 * playback state is copied across before the handover.
	 */
	private void applyPlaylist(Playlist playlist) {
		if(audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if(currentPlaylist != null) {
				// The receivers assign attachedPlaylist before calling this, so here the service's
				// playlist is compared with the new playlist itself; when they are equal,
				// remapping is skipped and only the state is copied.
				if(!currentPlaylist.equals(this.attachedPlaylist)) {
					if(!currentPlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					int targetIndex = -1;
					AudioItem playingItem = audioService.getCurrentItem(); 
					boolean useCurrentItem = currentIndex != -1 &&
							AudioItem.isSame(currentPlaylist.getItem(currentIndex), playingItem);
					if(useCurrentItem) {
						targetIndex = currentIndex;						
					} else if(playingItem != null) {
						// Trying to remap to playing item
						targetIndex = 
								playlist.indexOf(playingItem);
						if(targetIndex == -1) {
							// Playing item can't be found in new playlist.
							// Look for the same track by its URI.
							targetIndex = 
									playlist.indexOfUri(playingItem.getUri());
						}
					}
					// Every lookup yields -1 on a miss, and this guard then leaves the new
					// playlist's own current index in place.
					if(playlist.isValidIndex(targetIndex)) {
						playlist.setCurrentIndex(targetIndex);
					}
				}
				playlist.setPlaybackState(
						audioService.getState());
			}
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
		}
	}
	
	// Update the current time display.
	void setCurrentTime(String timeText) {
		// The view is looked up once and cached; if the layout lacks it, the time text is silently
		// dropped.
		if(timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current); 
		}
		if(timeView != null) {
			timeView.setText(timeText);
		}
	}

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other code throws.
     */
    private String getTypeName(int typeCode) {
		String typeName = null;
		switch(typeCode) {
	    case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
	    	break;
	    case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
	    	break;
	    case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
	    	break;
	    default:
	    	throw new IllegalArgumentException("Invalid type: " + typeCode);
		}
		return typeName;
	}

	// Update the track title display.
	private void setTrackTitle(String titleText) {
		// statusText is recorded before the view lookup, so the saved instance state keeps the
		// text even when the title view is missing.
		statusText = titleText;
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title); 
		}
		if(titleView != null) {
			titleView.setText(titleText);
		}
	}
    
    // Ask the playlist manager to expand the playlist in the background.
    final void expandPlaylist() {
		// Builds a playlist that carries only its name and settings, with no tracks added here.
		// The manager receives the resource array ids, expands the playlist from them and saves it
		// to the shared file, and the progress animation runs until PLAYLIST_EXPANDED or an ERROR
		// broadcast hides it.
		Intent serviceIntent = new Intent("com.mivorio.dev265723.app277530.Radio38096.PlaylistManager.action.EXPAND", null, 
				this, Radio38096_PlaylistManager.class);
    	final PlaylistBuildMode defaultExpandMode = PlaylistBuildMode.AUTOMATIC;
    	final String playlistName = "Radio38096/radio_playlist_277530_265723_38096";
		Playlist playlist = new PlaylistBuilder(this)
				.setName(playlistName)
				.setBuildMode(defaultExpandMode)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setActivityClassName(this.getClass().getName())
				.build();
		if(playlist != null) {
			serviceIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
			serviceIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID", R.array.Radio38096_track_files);
			serviceIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio38096_track_titles);
			serviceIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio38096_track_descriptions);
			serviceIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio38096_track_types);
			serviceIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38096_playlist.json");
			serviceIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);
			showProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			setupList(getListView());
		}
    }

    // Get the current playlist mode from the attached playlist, else from the
    // service, else the saved mode.
    final PlaylistMode getPlaylistMode() {
    	PlaylistMode mode = null;
    	if (mode == null) {
    		if(attachedPlaylist != null) {
    			mode = attachedPlaylist.getPlaylistMode();
	    	} else if(audioService != null) {
				mode = audioService.getPlaylistMode();
	    	} else {
	    		// PlaylistMode.valueOf throws IllegalArgumentException for a stored name that is
	    		// not a constant; SEQUENTIAL is used only when the key is absent.
	    		mode = PlaylistMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE)
	    				.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
	    	}
    	}
		return mode;
	}		   
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	public void onBackPressed() {
        // Analytics is notified before super runs, because super may finish the activity.
        AnalyticsHelper.onBackPressed(this);
		super.onBackPressed();
	}
    
    @Override
    public void onClick(View view) {
    	if(view != null) {
    		int viewId = view.getId();
    		// Control clicks are told apart by view id; a null view is ignored.
    		if(viewId == R.id.play) {
    			// Give the service the attached playlist and play its
    			// current track.
    			if(audioService != null) {
    				audioService.setPlaylist(attachedPlaylist);
    				audioService.notifyPlaylistChanged();
        			// The play intent carries the attached playlist's current index, or 0 when
        			// none is attached, and player type 3, the same type onStart binds with.
        			Intent serviceIntent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
        			serviceIntent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", 
        					attachedPlaylist != null ? attachedPlaylist.getCurrentIndex() : 0);
        			serviceIntent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
        			startService(serviceIntent);
    			}
    		} else if(viewId == R.id.pause) {
    			if(audioService != null) {
	    			Intent serviceIntent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
					startService(serviceIntent);
    			}
    		} else if(viewId == R.id.stop) {
    			if(audioService != null) {
	    			Intent serviceIntent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
					startService(serviceIntent);
    			}
    		} else if(viewId == R.id.prev) {
    			// isPlayingPlaylist is true only with a non-null audioService, so the service
    			// calls in this branch are reached only when it exists.
    			if(isPlayingPlaylist()) {
		    		Intent serviceIntent = new Intent(audioService.actionRewind(), null, this, audioService.getClass());
	    			startService(serviceIntent);
    			} else if(attachedPlaylist != null) {
    				attachedPlaylist.moveToPrevious();
    	    		BaseAdapter adapter = (BaseAdapter)getListAdapter();
    	    		if(adapter != null) {
    	    			adapter.notifyDataSetChanged();
    	    		}
    	    	} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if(viewId == R.id.next) {
    			if(isPlayingPlaylist()) {
		    		Intent serviceIntent = new Intent(audioService.actionSkip(), null, this, audioService.getClass());
	    			startService(serviceIntent);
    			} else if(attachedPlaylist != null) {
    				attachedPlaylist.moveToNext(AdvanceReason.MANUAL);
    	    		BaseAdapter adapter = (BaseAdapter)getListAdapter();
    	    		if(adapter != null) {
    	    			adapter.notifyDataSetChanged();
    	    		}
    	    	} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		} else if(viewId == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL is treated as shuffle, so the toggle always lands
				// on one of the two modes.
				if(getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if(viewId == R.id.indicator_repeat_box) {
				// The cycle follows the stored preference, not the playlist: OFF goes to
				// ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF.
				switch(RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()))) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				default:
					break;
				}
			}
    	}
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	boolean handled = false;
    	// onCreateContextMenu stores the list row as the item id and the action as the group id,
    	// so the row is converted back to a playlist index with listOffset here.
    	final int menuIndex = item.getItemId();
    	if (menuIndex != -1) {
    		final int index = menuIndex + listOffset;
    		// Every known group reports handled even when its feature flag is off, so such items
    		// are not passed on to super.
    		handled = true;
	    	switch(item.getGroupId()) {
		    case Menu.FIRST:
		    	if(ringtoneEnabled) {
		    		setAsSound(index, RingtoneManager.TYPE_RINGTONE);
		    	}
		    	break;
	    	case Menu.FIRST + 1:
		    	if(notificationEnabled) {
		    		setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
		    	}
		    	break;
	    	case Menu.FIRST + 2:
		    	if(alarmEnabled) {
		    		setAsSound(index, RingtoneManager.TYPE_ALARM);
		    	}
		    	break;
	    	case Menu.FIRST + 3:
		    	if(shareEnabled) {
					Intent intent = null;
		    		if(attachedPlaylist != null) {
						AudioItem selectedItem = attachedPlaylist.getItem(index);
		    			if(selectedItem != null) {
							String text = getNowPlayingText(selectedItem);
							// When the item yields no text, the share falls back to listening_to
							// plus the activity title.
							if(text.length() == 0) {
								String activityTitle = ActivityHelper.getActivityTitle(this, activityIndex);
								text = this.getString(R.string.listening_to) + " " + activityTitle;
							}
							intent = new Intent(Intent.ACTION_SEND);
					    	intent.setType("text/plain");
					    	intent.putExtra(Intent.EXTRA_TEXT, text);
		    			} else {
		    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    			}
		    		} else {
		    			Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
		    		}
					if(intent != null) {
				        startActivity(intent);			        	    		
		    		}
		    	}
		    	break;
			case Menu.FIRST+5:
		    	if(attachedPlaylist != null) {
		    		AudioItem selectedItem = attachedPlaylist.getItem(index);
		    		if(selectedItem != null) {
		    			boolean isLiveStream = selectedItem.getTrackType().isLiveStream();
		    			// trackItem must be set before showDialog, because onPrepareDialog reads
		    			// it to choose and start the info task.
		    			trackItem = selectedItem;
						showDialog(DIALOG_GETTING_INFO);
		    		}
		    	}
		    	break;
			case Menu.FIRST+10:
		    	if(attachedPlaylist != null) {
					AudioItem selectedItem = attachedPlaylist.getItem(index);
					if(selectedItem != null) {
						// Only downloadable, non-live items are fetched. The last argument of
						// download matches the AUTOPLAY extra of the intent fallback: true in this
						// group and false in the next.
						if(selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.download(selectedItem.getUri(), false, true);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", selectedItem.getUri());
								serviceIntent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
						}
		    		}
		    	}
		    	break;
			case Menu.FIRST+11:
		    	if(attachedPlaylist != null) {
					AudioItem selectedItem = attachedPlaylist.getItem(index);
					if(selectedItem != null) {
						if(selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.download(selectedItem.getUri(), false, false);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", selectedItem.getUri());
								serviceIntent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
		    		}
		    	}
		    	break;
			case Menu.FIRST+12:
		    	if(attachedPlaylist != null && audioCacheService != null) {
					AudioItem selectedItem = attachedPlaylist.getItem(index);
					if(selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
		    	}
		    	break;
			case Menu.FIRST+13:
				playTrack(index);
				handled = true;
				break;
			case Menu.FIRST+14:
				playTrack(index);
				handled = true;
				break;
	    	case Menu.FIRST+15:
		    	if(audioService != null && attachedPlaylist != null) {
		    		// Pause acts only when the service holds this playlist and the chosen row is
		    		// its current track; on other rows it does nothing.
		    		boolean isCurrentTrack = attachedPlaylist.isSamePlaylist(audioService.getPlaylist()) && attachedPlaylist.isCurrentIndex(index);
		    		if(isCurrentTrack) {
			    		audioService.notifyPlaylistChanged();
				    	audioService.setAutoResume(false);
		    			Intent serviceIntent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
						startService(serviceIntent);
		    		}
		    	}
		    	break;
	    	case Menu.FIRST+16:
		    	if(audioService != null && attachedPlaylist != null) {
		    		boolean isCurrentTrack = attachedPlaylist.isSamePlaylist(audioService.getPlaylist()) && attachedPlaylist.isCurrentIndex(index);
		    		if(isCurrentTrack) {
			    		audioService.notifyPlaylistChanged();
				    	audioService.setAutoResume(false);
		    			Intent serviceIntent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
						startService(serviceIntent);
		    		}
		    	}
		    	break;
	    	case Menu.FIRST+17:
		    	if(audioService != null && attachedPlaylist != null) {
		    		// Resets the saved cache progress of the chosen URI to 0. The service position
		    		// is reset only for the current track, and rows are redrawn whenever something
		    		// was reset.
		    		boolean isCurrentTrack = attachedPlaylist.isSamePlaylist(audioService.getPlaylist()) && attachedPlaylist.isCurrentIndex(index);
		    		boolean needUpdate = false;
		    		if(isCurrentTrack) {
			    		audioService.notifyPlaylistChanged();
				    	audioService.setAutoResume(false);
		    			audioService.resetPosition();
		    			if(audioCacheService != null) {
		    				audioCacheService.setProgress(
									attachedPlaylist.getUri(index), 
									0);
		    			}
		    			needUpdate = true;
		    		} else {
		    			if(audioCacheService != null) {
		    				audioCacheService.setProgress(
									attachedPlaylist.getUri(index), 
									0);
		    				needUpdate = true;
		    			}
		    		}
		    		if(needUpdate) {
		    			BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    			if(adapter != null) {
		    				adapter.notifyDataSetChanged();
		    			}
		    		}
		    	}
		    	break;
	    	case Menu.FIRST+18:
		    	if(attachedPlaylist != null) {
					AudioItem selectedItem = attachedPlaylist.getItem(index);
					if(selectedItem != null) {
						// Deletes through the cache service when it is known, and otherwise
						// through a DELETE intent carrying the URI.
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.getUri());
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DELETE", null, this, AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", selectedItem.getUri());
							startService(serviceIntent);
						}
					}
		    	}
		    	break;
			default:
				handled = super.onContextItemSelected(item);
				break;
	    	}
    	} else {
			handled = super.onContextItemSelected(item);
			
    	}
    	return handled;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the stub lookup and before getListView below.
        setContentView(R.layout.audio_list);

        // Inflate a custom layout for the controls and clear the
        // inflated ID.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the radio controls layout; NO_ID keeps the inflated view from
        // taking an id of its own, and the stub is hidden if inflation returns nothing.
        if(stub!= null) {
        	stub.setLayoutResource(R.layout.radio_controls);
	        stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
            	stub.setVisibility(View.GONE);
            }
        }
        
        if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
	        pauseButton.setOnClickListener(this);
        }
		if(stopButton == null) {
        	stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
	        stopButton.setOnClickListener(this);
        }

        if(activityIndex == -1) {
	        activityIndex = ActivityHelper.getActivityIndex(this);
        }
		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			ActivityHelper.configureActionBar(actionBar, false);
			ActivityHelper.setupNavigationSpinner(actionBar, activityIndex);
		}
        
        final ListView list = getListView();
        
        registerForContextMenu(list);
        
        View frosting = findViewById(R.id.background_frosting);
        if(frosting != null) {
        	// ARGB colour with alpha 0x7f, a dark grey that is about half opaque.
        	frosting.setBackgroundColor(0x7f333333);
        }
        
		// Restore saved instance state if it exists
        if(savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	trackTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackYear = savedInstanceState.getString("TrackInfoYear");
        	trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if(statusText != null) {
        		setTrackTitle(statusText);
        	}
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		// Starts work only when the playlist manager is idle; otherwise a load or expand is
		// already running and its broadcast will deliver the playlist.
		if(!Radio38096_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio38096_track_types, R.array.Radio38096_track_files);
        	if(playlistExpandable) {
				needRefreshAction = true;
	        	// A max age of 0 is passed when track info is showing or pending; otherwise
	        	// 24*60*60*1000 = 86,400,000 ms, one day.
	        	long loadMillisecs = ((showingTrackInfo || (trackItem != null)) ? 0: 24*60*60*1000);
				loadPlaylist(loadMillisecs);
        	} else {
				// Create a playlist from resources.
				attachedPlaylist = new PlaylistBuilder(this)
				.setName("Radio38096/radio_playlist_277530_265723_38096")
				.addTracks(this, R.array.Radio38096_track_files, R.array.Radio38096_track_titles, R.array.Radio38096_track_descriptions, R.array.Radio38096_track_types)
				.setBuildMode(PlaylistBuildMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setActivityClassName(this.getClass().getName())
				.build();
				// Set this activity's list adapter for the AudioItems.
	    		setupList(list);	
        	}
        } else {
        	// While the manager is busy, the flags are recomputed only on a fresh start; a
        	// recreated activity already has them from the bundle.
        	if(savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this, R.array.Radio38096_track_types, R.array.Radio38096_track_files);
            	if(playlistExpandable) {
    				needRefreshAction = true;
            	}
        	}
        	if(Radio38096_PlaylistManager.isExpanding(this)) {
				// Still expanding. Reconnect the progress animation.
				showProgress();
        	}
        }
        // Lets the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AnalyticsHelper.onCreate(this);
        AdHelper.setup(this);

	}
    
    @Override
    public void onCreateContextMenu (ContextMenu menu, View view, 
    		ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);

    	// Set header with title of selected item.
    	AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
    	final int index = info.position + listOffset;
    	// Entries are added only for a valid playlist index, so an out-of-range row gets an empty
    	// menu apart from what super adds.
    	if(attachedPlaylist != null && attachedPlaylist.isValidIndex(index)) {
    		AudioItem selectedItem = attachedPlaylist.getItem(index);
	    	if(selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				// Each entry uses the raw row position as its item id, and onContextItemSelected
				// adds listOffset back.
				menu.add(Menu.FIRST+5, info.position, 0, R.string.audio_context_menu_track_info);
	    	} else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    	if(ringtoneEnabled) {
				menu.add(Menu.FIRST, info.position, 0, R.string.audio_context_menu_ringtone);
	    	}
	    	if(notificationEnabled) {
				menu.add(Menu.FIRST+1, info.position, 0, R.string.audio_context_menu_notification_sound);
	    	}
	    	if(alarmEnabled) {
				menu.add(Menu.FIRST+2, info.position, 0, R.string.audio_context_menu_alarm_sound);
	    	}
	    	if(shareEnabled) {
	    		menu.add(Menu.FIRST+3, info.position, 0, R.string.audio_context_menu_share);
	    	}
    	}
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
	    case DIALOG_COPY_FILE:
	    	dialog = DialogFactory.create(this);
			break;
	    case DIALOG_GETTING_INFO:
			ProgressDialog progress = 
				new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the spinner goes through CancelTaskListener3, which is given this
			// activity.
			progress.setOnCancelListener(new CancelTaskListener3(this));
			break;
	    case DIALOG_TRACK_INFO:
	    	trackInfoView = 
				LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = 
				new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogClickListener(this))
					.setOnCancelListener(new DismissCancelListener(this))
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareAvailable) {
	    	MenuItem item = menu.findItem(R.id.share);
	    	if(item != null) {
	    		// The provider gets a fixed history file and a share intent built now from the
	    		// current station.
	    		ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				Intent intent = createShareIntent();
	    		provider.setShareIntent(intent);
	    	}
		}
		else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

        // If showProgress ran before the menu existed, progressPending is set and the animation
        // starts as soon as the refresh item is found.
        if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
        	if(progressPending) {
        		showProgress();
	         }
    	} else {
			refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}

		return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        AnalyticsHelper.onDestroy(this);
        super.onDestroy();
        final AudioService service = audioService;
        
        // Cancels the info task so that it does not deliver results to a destroyed activity, then
        // drops the track and service references.
        if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackItem = null;

		audioService = null;
		
		if(frostingView != null) {
			frostingView.setImageDrawable(null);
			frostingView.setBackgroundDrawable(null);
			frostingView = null;
		}
		
    }
    
    @Override
    protected void onListItemClick(ListView listView, View view, int position, 
    		long id) {
    	// Rows that map to a negative playlist index are ignored.
    	final int index = position + listOffset;
    	if(index >= 0) {
    		playTrack(index);    		
    	}
		super.onListItemClick(listView, view, position, id);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	switch(item.getItemId()) {
    	case R.id.stop:
    		if(audioService != null) {
    			startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
    		}
    		handled = true;
    		break;
        case R.id.refresh:
			// The list position is stored before the expand, so setupList can restore it when the
			// expanded playlist arrives.
			savePreferences();
			expandPlaylist();
    		handled = true;
        	break;
    	case R.id.share:
    		handled = true;
			startActivity(createShareIntent());
        	break;
    	case R.id.shuffle_mode_on:
    		setPlaylistMode(PlaylistMode.SHUFFLE, null);
        	break;
    	case R.id.shuffle_mode_off:
    		setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        	break;
    	case R.id.repeat_mode_off:
    		// Music will not be repeated after the track completes.
    		if(attachedPlaylist != null) {
	    		setRepeatMode(RepeatMode.OFF, null);
	    		handled = true;
    		}
        	break;
    	case R.id.repeat_mode_single:
    		// One track will be repeated after the track completes.
    		if(attachedPlaylist != null) {
	    		setRepeatMode(RepeatMode.ONE_TRACK, null);
	    		handled = true;
    		}
        	break;
    	case R.id.repeat_mode_all:
    		// All tracks will be repeated after the track completes.
    		if(attachedPlaylist != null) {
	    		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	    		handled = true;
    		}
	    	break;
	    case R.id.goto_current_track:
	    	if(attachedPlaylist != null) {
		    	final AudioService service = audioService;
	    	}
    		Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
    		handled = true;
	    	break;
    	}
    	// Anything not handled above is first offered to ActivityHelper.handleMenuItem and only
    	// then to the superclass.
    	if (!handled) {
			handled =
					ActivityHelper.handleMenuItem(this, item) ||
					super.onOptionsItemSelected(item);
		}
		return handled;
	}
		
    @Override
	protected void onPause() {
        AnalyticsHelper.pauseSession();
        AnalyticsHelper.onPause(this);
		super.onPause();
		// The list position is saved on every pause, so setupList can restore it even when the
		// process is later restarted.
		savePreferences();
		changingConfig = false;
	}
	
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
		case DIALOG_TRACK_INFO:
			// Fill in the track info fields.
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					if(trackTitle == null || trackTitle.length() == 0) {
						titleText.setText(getString(R.string.no_title));
					} else {
						titleText.setText(trackTitle);
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackArtist == null || trackArtist.length() == 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackAlbum == null || trackAlbum.length() == 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackYear == null || trackYear.length() == 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackShoutcast == null || trackShoutcast.length() == 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackDescription == null || trackDescription.length() == 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll to the saved offset is posted to the scroll view's queue
							// rather than run at once.
							scrollView.post(new ScrollToRunnable(this, scrollView));
						}
					}
				}
			}
			break;
		// The info task starts here, each time the progress dialog is prepared. Live streams use
		// LiveStreamInfoTask, bundled assets AssetInfoLoader and other URIs RemoteTrackInfoTask. Any running
		// task is tracked in currentTask so onDestroy can cancel it.
		case DIALOG_GETTING_INFO:
			final AudioItem infoItem = trackItem;
			if(infoItem != null) {
				if(infoItem.getTrackType().isLiveStream()) {
					trackItem = infoItem;
					StatusDialogCallback streamCallback = new StatusDialogCallback(this, infoItem);
					LiveStreamInfoTask streamTask = new LiveStreamInfoTask(streamCallback);
					currentTask = streamTask;
					streamTask.execute(new String[] { infoItem.getUri() });
				} else {
					trackItem = infoItem;
					InfoDialogCallback callback = new InfoDialogCallback(this, infoItem);
					if(infoItem.isAsset()) {
						AssetInfoLoader assetTask = new AssetInfoLoader(callback);
						currentTask = assetTask;
						try {
							String fileName = infoItem.getUri();
							String folder = attachedPlaylist != null ? attachedPlaylist.getFolder() : null;
							// A folder of "sounds" and a file "a.mp3" give "sounds/a.mp3"; a null
							// or empty folder uses the file name alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch(IOException e) {
							e.printStackTrace();
							currentTask = null;
							trackItem = null;
							if(handler != null) {
								handler.post(new ResetDisplayRunnable(this, infoItem));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						currentTask = remoteTask;
						remoteTask.execute(new String[] { infoItem.getUri() });
					}
				}
			} else {
	        	// With no item to look up, an error runnable is posted instead of starting a task.
	        	if(handler != null) {
	        		handler.post(new TrackInfoErrorRunnable(this));
	        	}
			}
			break;
		}
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. EXPANDED status re-expands, SAVED reloads
        // with a one-day max age, and any other status does nothing.
        if(playlistExpandable) {
			AnalyticsHelper.restartSession();
        	LoadState status = Radio38096_PlaylistManager.getStatus(this);
        	if(status == LoadState.EXPANDED) {
        		expandPlaylist();
        	} else if(status == LoadState.SAVED) {
        		loadPlaylist(24*60*60*1000);
        	}
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
		// Stored for onResume, which applies the scroll state after the list has its adapter
		// again.
		listState = savedInstanceState.getParcelable(LIST_STATE);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then cleared, so later resumes keep the user's current scroll position.
        if(listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
        }
        AnalyticsHelper.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks the teardown as a configuration change; onPause clears the flag again.
        changingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	// The list state is saved both in the bundle and in the field; keys written below must
    	// match the ones onCreate reads.
    	listState = getListView().onSaveInstanceState();
    	outState.putParcelable(LIST_STATE, listState);

    	if(trackItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackItem);
    	}

    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is recorded only while the info dialog is showing; otherwise onCreate
    	// restores the default of 0.
    	if(showingTrackInfo && trackInfoView != null) {
			final View scrollView = 
					trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
    	}
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override 
    protected void onStart() {
		super.onStart();
        AnalyticsHelper.onStart(this);
        final ActionBar actionBar = this.getSupportActionBar();
		// The navigation spinner is reselected on each start, since activityIndex is only resolved
		// once in onCreate.
		ActivityHelper.selectNavigationItem(actionBar, activityIndex);
    	
        sourceType = PodcastPreferences.getPlayerType(this);
        
		// bindRequested stops a second bind when onStart runs again before the connection
		// completes; onStop clears both flags.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			// Binds to SoundboardService with the START action and player type 3, the same type
			// the play button sends.
			Intent serviceIntent = new Intent("com.mivorio.dev265723.app277530.audio.action.START", null, this, SoundboardService.class);
			serviceIntent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}
    	
    	// Add receivers for Service Broadcast Intents.
        if(audioServiceReceiver == null) {
	    	// Each receiver is created and registered only if it is null, and onStop unregisters
	    	// it and sets it to null, so each start registers it once.
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED") ;
	    	filter.addAction("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev265723.app277530.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioServiceReceiver = new AudioServiceReceiver(this);
	    	if(audioServiceReceiver != null) {
	    		registerReceiver(audioServiceReceiver, filter);
	    	}
        }

        if(ringtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new SetRingtoneReceiver(this);
	    	if(ringtoneReceiver != null) {
	    		registerReceiver(ringtoneReceiver, filter);
	    	}
        }

        if(playlistReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.Radio38096.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev265723.app277530.Radio38096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev265723.app277530.Radio38096.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.mivorio.dev265723.app277530.Radio38096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev265723.app277530.Radio38096.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistReceiver = new PlaylistManagerReceiver(this);
	    	if(playlistReceiver != null) {
	    		registerReceiver(playlistReceiver, filter);
	    	}
        }
        // Syncs the display at the end of onStart; it has no effect while audioService is still
        // null.
        refreshNowPlaying();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable) {
            // The playlist is saved on stop unless the manager is already saving or expanding,
            // since expanding saves by itself.
            if (!Radio38096_PlaylistManager.isSavingOrExpanding(this)) {
            	savePlaylist();
            }        	
        }
		// Cancel refresh task if one has been started but not completed.
		if(refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		// Unbinds once a connection was asked for. bindRequested is cleared together with
		// serviceBound so onStart can rebind.
		if(serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

        // Receivers are unregistered in the same onStop that unbinds, so no broadcasts reach the
        // screen between stop and the next start.
        if(audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        if(playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
	    // View references are cleared so they are looked up again after the next start.
	    titleView = null;
	    seekBar = null;
        hideProgress();
        AnalyticsHelper.onStop(this);

    }
    
    @Override
    protected void onUserLeaveHint() {

        final AudioService service = audioService;
    }
    
	final void savePlaylist() {
		// Uses the same JSON file name as loadPlaylist and expandPlaylist, so the next load reads
		// this save.
		Intent serviceIntent = new Intent("com.mivorio.dev265723.app277530.Radio38096.PlaylistManager.action.SAVE", null, 
				this, Radio38096_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38096_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", attachedPlaylist);
		startService(serviceIntent);
	}

    // Display the progress animation of the refresh item.
    private void showProgress() {
    	if(refreshItem != null) {
    		// Show a progress animation.
        	refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	// With the item present, the request is served now and any pending flag is cleared.
        	progressPending = false;
    	} else {
    		// Update refresh item when it's available.
    		progressPending = true;
    	}
    }

    // Display the normal icon of the refresh item.
    final void hideProgress() {
    	if(refreshItem != null) {
        	refreshItem.setActionView(null);
    	}
    	// Clearing the flag here also cancels a request still waiting for the menu.
    	progressPending = false;
    }
    
    // Update the display to reflect the service's current track.
    final void refreshNowPlaying() {
    	if(audioService != null) {
    		// Does nothing unless the service is playing this activity's playlist.
    		boolean isPlayingCurrent = isPlayingPlaylist();
    		if(isPlayingCurrent) {
    			if(audioService.hasCurrentTrack()) {
			    	// The title is set only when titleView is null, which is the case after
			    	// playTrack or onStop cleared it, so the service's text is not fetched on
			    	// every refresh.
			    	if(titleView == null) {
		    			setTrackTitle(audioService.getNowPlayingText());
				    }
			    	int position = audioService.getCurrentPosition();
			    	// A position of -1 shows "0:00"; any other position is formatted by
			    	// TimeFormatter.
			    	if(position != -1) {
			    		setCurrentTime(TimeFormatter.format(position));
			    	} else {
			    		setCurrentTime("0:00");
			    	}
			    	if(audioService.isPlaying()) {
				    	if(timeView != null) {
				            // The updater is scheduled only while actually playing, one second
				            // from now.
				            timeView.postDelayed(timeUpdater, 1000);
				    	}
			    	}
    			} else {
    		    	setCurrentTime("0:00");
    			}
            	updatePlayPauseButtons(audioService.isPlaying());
    		}
    	}
    }
    
    /**
     * Always returns a text/plain ACTION_SEND intent. The text comes from the service's
     * now-playing text unless that equals no_track, then from the attached playlist's current
     * item, and finally from listening_to plus the activity title.
     */
    private Intent createShareIntent() {
    	Intent intent = null;
		// Try to get text from currently playing station, or station in
    	// attached playlist.
		String text = "";
		if(audioService != null && audioService.hasCurrentTrack()) {
			String stationName = audioService.getNowPlayingText();
			if(stationName != null && stationName.length() > 0 && !stationName.equals(this.getString(R.string.no_track))) {
				text = this.getString(R.string.listening_to) + " " + stationName;
			}
			AudioItem item = audioService.getCurrentItem();
			if(item != null && item.shouldShareUri()) {
				if(text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
    	} else if(attachedPlaylist != null) {
	    	int currentTrackIndex = attachedPlaylist.getCurrentIndex();
			// An index of -1 means there is no current item, so the activity-title fallback below
			// is used.
			if(currentTrackIndex != -1) {		
				AudioItem selectedItem = attachedPlaylist.getCurrentItem();
				text = getNowPlayingText(selectedItem);
			}
		}
		if(text.length() == 0) {
			String activityTitle = ActivityHelper.getActivityTitle(this, activityIndex);
			text = this.getString(R.string.listening_to) + " " + activityTitle;
		}
		intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, text);
    	return intent;
    }
    
    private void savePreferences() {
		// With the first visible row 5 whose view top is -12, setupList later calls
		// setSelectionFromTop(5, -12); an empty list saves a top of 0.
		int index = getListView().getFirstVisiblePosition();
		// The top property saves the pixel offset of the index from the top of 
		// the list when the preference was saved.
		View item = getListView().getChildAt(0);
		int top = item == null ? 0 : item.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			Editor editor = preferences.edit();
			if(editor != null) {
		        editor.putInt("listIndex", index);
		        editor.putInt("listTop", top);
		        if (attachedPlaylist != null) {
			        // The playback state name and current index are stored too, but only when a
			        // playlist is attached.
			        editor.putString("playerState", attachedPlaylist.getPlaybackState().name());
			        editor.putInt("currentTrack", attachedPlaylist.getCurrentIndex());
		        }
		        editor.commit();
			}
		}
    }
    
    /**
     * Compares the playlists with isSamePlaylist rather than by identity, so a reloaded copy of
     * the same playlist still counts as playing.
     */
    final boolean isPlayingPlaylist() {
		return audioService != null && attachedPlaylist != null && 
				attachedPlaylist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Static nested receiver that carries an activity field; its onReceive body is empty.
     */
    static class AudioCacheServiceReceiver extends BroadcastReceiver {
    	Radio38096 activity;
    	
		@Override
        public void onReceive(Context context, Intent intent) {
			// Broadcasts from the audio cache service need no handling here.
		}
    	
    }
    
    
    /**
     * Turns playlist manager broadcasts into playlist replacement, list reattachment and progress
     * changes on the owning activity.
     */
    class PlaylistManagerReceiver extends BroadcastReceiver {
    	final Radio38096 activity;
    	
    	public PlaylistManagerReceiver(Radio38096 activity) {
    		this.activity = activity;
    	}

    	@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
        	boolean replacePlaylist;
	        if("com.mivorio.dev265723.app277530.Radio38096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Computed before attachedPlaylist is reassigned, so it asks whether the service
	        	// has no playlist or still holds the old attached playlist; only then is the
	        	// service switched outright.
	        	replacePlaylist = 
	        			(activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().isSamePlaylist(activity.attachedPlaylist)));
				// A loaded playlist always gets repeat OFF and the mode returned by
				// getPlaylistMode before it is attached.
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.getPlaylistMode();
        		Playlist playlist = (Playlist)intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
        		if(playlist != null) {
    	    		activity.attachedPlaylist = playlist;
    	    		// Apply the repeat and playlist mode.
    	    		activity.attachedPlaylist.setRepeatMode(repeatMode);
        			activity.attachedPlaylist.setPlaylistMode(playlistMode);
    				activity.applyPlaylist(activity.attachedPlaylist);
    				activity.setupList(activity.getListView());
    				// The loaded playlist is saved back right away after being attached and shown.
    				activity.savePlaylist();
    	        	if(replacePlaylist) {
    	        		activity.audioService.setPlaylist(activity.attachedPlaylist);
    	        		activity.audioService.notifyPlaylistChanged();
    	        	}
    	        	activity.refreshNowPlaying();
    	        	// When the service is paused on this playlist, the countdown blink starts, as
    	        	// it does on a Paused broadcast.
    	        	if(activity.audioService != null && activity.isPlayingPlaylist()) {
    	        		if(activity.audioService.getState() == PlaybackState.Paused) {
    	        			if(activity.countdownTimer != null) {
			    	    		activity.countdownTimer.start();
    	        			}
    	        		}
    	        	}
    	    		
        		}
	        } else if("com.mivorio.dev265723.app277530.Radio38096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    	// When no saved playlist could be loaded, it is rebuilt by expanding; that
		    	// broadcast then arrives as PLAYLIST_EXPANDED.
		    	activity.expandPlaylist();
	        } else if("com.mivorio.dev265723.app277530.Radio38096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	// Same replacement test as the loaded case, but no save follows, because the
	        	// expand request already asked the manager to save.
	        	replacePlaylist = 
	        			(activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().isSamePlaylist(activity.attachedPlaylist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.getPlaylistMode();
        		Playlist playlist = (Playlist)intent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
        		if(playlist != null) {
    	    		activity.attachedPlaylist = playlist;
    	    		// Apply the repeat and playlist mode.
    	    		activity.attachedPlaylist.setRepeatMode(repeatMode);
        			activity.attachedPlaylist.setPlaylistMode(playlistMode);
    				activity.applyPlaylist(activity.attachedPlaylist);
    				activity.setupList(activity.getListView());
    	        	if(replacePlaylist) {
    	        		activity.audioService.setPlaylist(activity.attachedPlaylist);
    	        		activity.audioService.notifyPlaylistChanged();
    	        	}
        		}
	        	// Progress is hidden even when the broadcast carried no playlist.
	        	activity.hideProgress();
	        } else if("com.mivorio.dev265723.app277530.Radio38096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        	// NOOP
	        } else if("com.mivorio.dev265723.app277530.Radio38096.PlaylistManager.broadcast.ERROR".equals(action)) {
        		String status = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS");
        		if(status != null) {
	        		// The status must be a LoadState constant name; only ERROR_EXPANDING has an
	        		// effect, which is to stop the progress animation.
	        		LoadState state = LoadState.valueOf(status);
       				switch(state) {
		    	    case ERROR_EXPANDING:
		    	    	activity.hideProgress();
		    	    	break;
		    	    default:
		    	    	break;
       				}
        		}
	        }
        }
    }
    
    /**
     * Both ringtone service results are received and ignored.
     */
    class SetRingtoneReceiver extends BroadcastReceiver {
    	
    	final Radio38096 activity;
    	
    	public SetRingtoneReceiver(Radio38096 activity) {
    		this.activity = activity;
    	}

    	@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET".equals(action)) {
        		// NOOP
        	} else if("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR".equals(action)) {
        		// NOOP
		    }
        }
    }
    
    /**
     * Inner class, so bare members such as setTrackTitle, audioService and seekBar refer to the
     * enclosing activity; onStart builds it with that same activity, so they match the activity
     * field.
     */
    class AudioServiceReceiver  extends BroadcastReceiver {
    	final Radio38096 activity;
    	
    	public AudioServiceReceiver(Radio38096 activity) {
    		this.activity = activity;
    	}

    	@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
        	// Only update the controls while the service is playing this
            // activity's playlist.
	    	if(activity.isPlayingPlaylist()) {
	            if("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED".equals(action)) {
			    	String state = 
			    			intent.getStringExtra(
		    					"com.mivorio.dev265723.app277530.extra.STATE");
			    	int player = 
			    			intent.getIntExtra(
		    					"com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 0);
			    	// The state extra must be a PlaybackState constant name; Enum.valueOf throws
			    	// for a missing or unknown name.
			    	final PlaybackState playbackState = PlaybackState.valueOf(state);
			    	switch(playbackState) {
					// Preparing shows the pause button before playback starts, stops the blink,
					// and resets the seek bar and time to zero.
					case Preparing:
			            if(audioService != null) {
			            	setTrackTitle(audioService.getNowPlayingText());
				    	}
				    	updatePlayPauseButtons(true);
				    	if(activity.countdownTimer != null) {
				    		if(activity.timeView != null) {
				    			activity.countdownTimer.stop();
				    			activity.timeView.setVisibility(View.VISIBLE);
				    		}
				    	}
				    	if(seekBar != null) {
				    		seekBar.setProgress(0);
				    	}
				    	setCurrentTime("0:00");
			            break;
					case Playing:
					     	refreshNowPlaying();
					    	updatePlayPauseButtons(true);
						if(activity.countdownTimer != null) {
							if(activity.timeView != null) {
						    	activity.countdownTimer.stop();
						    	activity.timeView.setVisibility(View.VISIBLE);
							}
						}
					    break;
						// Paused shows the play button and starts the blinking countdown.
						case Paused:
							updatePlayPauseButtons(false);
							if(activity.countdownTimer != null) {
						    	activity.countdownTimer.start();
							}
					    	break;
						case Stopped:
							// The seek bar is looked up here, so position broadcasts move it only
							// after a stop has happened.
							if(seekBar == null) {
								seekBar = 
									(SeekBar)findViewById(R.id.seekbar);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if(activity.countdownTimer != null) {
								if(activity.timeView != null) {
							    	activity.countdownTimer.stop();
							    	activity.timeView.setVisibility(View.VISIBLE);
								}
							}
							// The title is cleared on stop unless it already shows no_track.
							if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
			    	}
					// Rows are redrawn after any state change, and only for STATE_CHANGED
					// broadcasts.
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    		if(adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
	            }
	            else if("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED".equals(action)) {
	    			// The time text is updated either way; the seek bar moves only when its
	    			// reference is set.
	    			if(seekBar!= null) {
		            	int position = 
		        				intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
	    				seekBar.setProgress(position);
			            setCurrentTime(TimeFormatter.format(position));
	    			}  else {
		            	int position = 
		        	        intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
			            setCurrentTime(TimeFormatter.format(position));
	    			}
	            } else if("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		        	String nowPlayingText = 
		        			intent.getStringExtra("com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT");
		        	// Empty or missing text becomes no_track. Non-empty text is replaced by ""
		        	// when the service is stopped and the title is not already no_track, so a
		        	// stopped player shows a blank title.
		        	if (nowPlayingText == null || nowPlayingText.length() == 0) {
		        		nowPlayingText = getString(R.string.no_track);
		        	} else if(audioService != null) {
						PlaybackState state = audioService.getState();
						if(state != null && state == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
			        		nowPlayingText = "";
						}
		        	}		        	
		        	setTrackTitle(nowPlayingText);
	            } else if("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED".equals(action)) {
	            } else if("com.mivorio.dev265723.app277530.broadcast.ERROR".equals(action)) {
        			// The error message replaces the title only when the broadcast carries one.
        			String status = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE");
        			if(status != null) {
			        	setTrackTitle(status);
        			}
	        	}
	    	} 
    	}
    }
	
}
