/*
 * List activity for one radio playlist that controls playback in a bound AudioService. Commands go
 * to the service as intents, while the service's playlist, state and position are read directly.
 * The playlist is either built from resource arrays or loaded, expanded and saved through
 * Radio38104_PlaylistManager. Results arrive through three receivers that onStart registers and
 * onStop removes; these receivers update the package-visible fields and views here. Context and
 * options menus add per-track actions (ringtone, share, track info, cache download, play, pause,
 * stop) and shuffle/repeat modes. Those modes are stored in the shared "AudioActivity"
 * preferences.
 */
package com.mivorio.dev265723.app277530;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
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

public class Radio38104 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Ringtone kinds for setAsRingtone and getRingtoneTypeName. Context-menu groups 1 and 2 reuse
	 * these values, but the alarm entry uses group 3 and is mapped to TYPE_ALARM (4) in
	 * onContextItemSelected.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

    /**
     * Both the play button and the onStart bind send the value 3 under this key.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev265723.app277530.extra.PLAYER_TYPE";

	/**
	 * Keys in the activity's own preferences for list scroll: savePreferences writes them and
	 * setupListAdapter reads them back.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String LIST_TOP_KEY = "listTop";

	/**
	 * -1 means not yet resolved. onCreate replaces it from ActivityHelper.getActivityIndex, and
	 * the value is then used for navigation and for the activity title in share text.
	 */
	int themeColor = -1;
	
	/**
	 * The playlist shown in the list. PlaylistManagerReceiver replaces it after a load or
	 * expansion, and it is compared with the service's playlist to decide whether player events
	 * concern this screen.
	 */
	Playlist playlist;

	/**
	 * Null whenever no service is attached, and always after onDestroy, so each use checks it
	 * first.
	 */
	AudioService audioService;
	private ServiceConnection playerConnection = new PlayerConnection(this);
	/**
	 * serviceBindRequested is set before bindService so that a pending connection is not bound
	 * twice. onStop unbinds when either flag is set and clears both.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;

    /**
     * Added to row positions to get playlist indexes. Nothing in this class assigns it, so it
     * stays 0 and a row position equals its playlist index.
     */
    private int listOffset;
	/**
	 * Each flag gates a context-menu entry; onCreateContextMenu and onContextItemSelected test the
	 * same flag.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item rather than wiring a
	 * ShareActionProvider.
	 */
	private boolean shareProviderEnabled = false;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configurationChanging;

	/**
	 * The trackInfo* strings hold metadata shown by dialog 2. They are written to the saved state
	 * and read back in onCreate, so the dialog content survives recreation.
	 */
	boolean trackInfoAvailable = false;
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView, captured only while the dialog is showing and
	 * restored in onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched for dialog 3. Saving it as "GettingTrackInfo" lets onCreate
	 * see that a fetch was running.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True when the track resources need expansion by the playlist manager. It decides loading in
	 * onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * List scroll state taken from onRestoreInstanceState, applied once in onResume and then
	 * cleared.
	 */
	private Parcelable listState;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Started only while the player is paused and stopped in the other states.
	 */
	CountdownTimer progressTicker = new CountdownTimer(new ProgressTickCallback(this));
	/**
	 * Posted on currentTimeView with a 1000 ms delay by refreshPlaybackState while the service is
	 * playing.
	 */
	Runnable timeUpdater = new TimeUpdateRunnable(this);
	/**
	 * Package-visible so the player receiver can move them. The views are looked up lazily, and
	 * seekBar is cleared in onStop.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView albumArtView;

	/**
	 * True when the spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu shows it once the item appears.
	 */
	private boolean refreshInProgress;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * One toast reused for all status messages, so a new message replaces the text of the previous
	 * one.
	 */
	private Toast statusToast = null;

	/**
	 * Cancelled and dropped in onStop.
	 */
	CacheSyncTask3 loadTask;
	/**
	 * Posts error and no-item runnables from onPrepareDialog so they run after the dialog
	 * preparation returns.
	 */
	private final Handler handler = new Handler();
	
	boolean cacheBound;
	AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new CacheConnection(this);
	
	TrackInfoLoader trackInfoLoader;
	/**
	 * Last text given to setTrackTitle. The receivers compare it with the no_track string, and it
	 * is saved as "StatusText".
	 */
	String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Non-null exactly between registration in onStart and unregistration in onStop, which keeps
	 * each receiver from being registered twice.
	 */
	private Radio38104$AudioServiceReceiver audioServiceReceiver;
	private Radio38104$SetRingtoneReceiver setRingtoneReceiver;
	private Radio38104$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Builds "<listening_to> title (artist, album, year)" from an item, leaving out empty parts.
	 * The parentheses appear only when at least one of the three exists, and the item URI is
	 * appended when the item asks to share it. A null item gives "", which callers replace with
	 * the activity title.
	 */
	private String buildNowPlayingText(AudioItem item) {
    	String text = "";
    	if (item != null) {
	    	String listeningTo = getString(R.string.listening_to);
	    	String title = item.getTitle();
	    	if (title != null && title.length() > 0) {
	    		text = listeningTo + " " + title;
	    		String artist = item.getArtist();
	    		String album = item.getAlbum();
	    		String year = item.getYear();
	    		boolean hasArtist = (artist != null && artist.length() > 0);
	    		boolean hasAlbum = (album != null && album.length() > 0);
	    		boolean hasYear = (year != null && year.length() > 0);
	    		// Example: title "Song", artist "A", no album, year "1999" gives "<listening_to>
	    		// Song (A, 1999)". With only an album "B" it gives "<listening_to> Song (B)".
	    		if (hasArtist || hasAlbum || hasYear) {
	    			text += " (";
		    		if (hasArtist) {
		    			text += artist;
		    			if (hasAlbum) {
		    				text += ", " + album;
		    			}
		    			if (hasYear) {
		    				text += ", " + year;
		    			}
		    		} else if (hasAlbum) {
		    			text += album;
		    			if (hasYear) {
		    				text += ", " + year;
		    			}
		    		} else if (hasYear) {
		    			text += year;
		    		}
		    		text += ")";
	    		}
	    		if (item.shouldShareUri()) {
	    			if (text.length() > 0) {
	    				text += " ";
	    			}
	    			text += item.getUri();
	    		}
	    	} else {
	    		// Without a title, the URI alone is used. An item with neither a title nor a URI
	    		// gives "".
	    		String uri = item.getUri();
	    		if (uri != null && uri.length() > 0) {
	    			text = listeningTo + " " + item.getUri();
	    		}
	    	}
    	}
    	return text;
    }

    /**
     * Asks SetRingtoneService to install the track at location as the given sound type. External
     * storage must be mounted, a playlist attached, the index valid and the track not a live
     * stream. Each failed check shows a long toast instead.
     */
    private void setAsRingtone(int location, int type) {
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            if (playlist != null) {
	            AudioItem item = null;
	        	if (playlist.isValidIndex(location)) {
	        		item = playlist.getItem(location);
	        	}
	            if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // isGSM is false only when a TelephonyManager exists and reports
                        // PHONE_TYPE_NONE. A missing manager therefore counts as a phone.
                        boolean isGSM = !(telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        // Notification and alarm sounds are allowed on any device; a ringtone
                        // needs a phone type.
                        if (isGSM || type != TYPE_RINGTONE) {
                            // The item, the playlist folder and the type go to the service.
                            // SetRingtoneReceiver is registered for the service's RINGTONE_SET and
                            // ERROR actions.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
	            } else {
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
            } else {
            	Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
        	Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing maxAge in milliseconds.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED result.
     */
    private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
                "com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.action.LOAD",
                null,
                this,
				Radio38104_PlaylistManager.class
        );
    	intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38104_playlist.json");
    	intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so list state tied
	 * to the adapter is kept. A null list does nothing.
	 */
	void setupListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(
						new PlaylistAdapter(
								this,
                                playlist,
                                R.layout.audio_list_row_radio38104
                        )
				);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the scroll saved by savePreferences: row index and pixel offset, both
			// defaulting to 0. It uses getListView(), not the argument, which only serves as the
			// null check.
			SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int index = pref.getInt(LIST_INDEX_KEY, 0);
				int top = pref.getInt(LIST_TOP_KEY, 0);
                ListView listView = getListView();
				listView.setSelectionFromTop(index, top);
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist when they exist.
	 * It stores the mode name so that getPlaylistMode can restore it when neither exists. A null
	 * or empty message shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode newMode, String message) {
    	if (playlist != null) {
    		playlist.setPlaylistMode(newMode);
    	}
    	Playlist servicePlaylist = null;
    	if (audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
    	}
    	if (servicePlaylist != null) {
    		servicePlaylist.setPlaylistMode(newMode);
    	}
    	// The same "AudioActivity" preferences file holds PLAYLIST_MODE and REPEAT_MODE;
    	// getPlaylistMode and the repeat button read them back.
    	SharedPreferences pref = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
    	if (pref != null) {
    		SharedPreferences.Editor edit = pref.edit();
    		if (edit != null) {
    			edit.putString("PLAYLIST_MODE", newMode.name());
    			// commit writes synchronously, so a read right after this sees the new value.
    			edit.commit();
    		}
    	}
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

    /**
     * Same pattern as setPlaylistMode, but the service receives the mode through setRepeatMode
     * rather than on its playlist.
     */
    private void setRepeatMode(RepeatMode newMode, String message) {
    	if (audioService != null) {
    		audioService.setRepeatMode(newMode);
    	}
    	if (playlist != null) {
    		playlist.setRepeatMode(newMode);
    	}
    	SharedPreferences pref = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
    	if (pref != null) {
    		SharedPreferences.Editor edit = pref.edit();
    		if (edit != null) {
    			edit.putString("REPEAT_MODE", newMode.name());
    			edit.commit();
    		}
    	}
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and then only
     * retexted and shown.
     */
    private void showToast(String message) {
    	if (message != null && message.length() > 0) {
        	if (statusToast == null) {
        		statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if (statusToast != null) {
	        	statusToast.setText(message);
	            statusToast.show();
        	}
    	}
    }

    /**
     * Shows the pause button only while playing this screen's playlist, and the play button
     * otherwise. Both views are looked up lazily, and a missing view is skipped.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
    	boolean show = (isPlaying && isPlayingThisPlaylist());
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (show) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (show) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

    // True if the given track has a cached copy on disk
    boolean isTrackCached(String uri) {
    	// The cache service maps the URI to a file path, so this is false while no cache service
    	// is attached or the URI is empty.
    	return audioCacheService != null && uri != null && uri.length() > 0
    			&& new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts playback of the track at location. The activity's playlist is pushed to the service
     * first, so the index refers to it. getListAdapter() must be non-null here.
     */
    private void playTrack(int location) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(location);
    	}
    	// The item itself is not used further; it only confirms the position has a row.
    	AudioItem item = (AudioItem) getListAdapter().getItem(location);
    	if (item != null && audioService != null) {
	    	audioService.setPlaylist(playlist);
	    	audioService.notifyPlaylistChanged();
	    	// Turns off auto-resume before the explicit play request.
	    	audioService.setAutoResume(false);
	    	Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
	    	intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", location);
	    	startService(intent);
			// Clearing the cached view makes the next refreshPlaybackState set the title again
			// from the service.
			trackTitleView = null;
			// The bind request is flagged first so that onStart does not bind again while the
			// connection is pending.
			if (!serviceBound) {
				// Start playing after connection is made
				serviceBindRequested = true;
	        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Already connected to the service, so force a view update
	    		refreshPlaybackState();	    		
			}
    	}
    }

    // Brings the service's playlist in line with a newly loaded playlist
    void applyPlaylist(Playlist newPlaylist) {
    	// Nothing happens without a service or a new playlist. When the service holds no playlist,
    	// the new one is installed directly.
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			// When the service already holds the activity's current playlist, the index search
    			// is skipped and only the state is copied.
    			if (!servicePlaylist.equals((Object) playlist)) {
    				// If the service is playing an unrelated playlist, it is left untouched.
    				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				// The service's index is kept when it still points at the service's current
    				// item. Otherwise the current item is looked up in the new list, first as an
    				// item and then by URI, and -1 means it was not found.
    				int index = servicePlaylist.getCurrentIndex();
    				if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						index = newPlaylist.indexOf(currentItem);
    						if (index == -1) {
    							index = newPlaylist.indexOfUri(currentItem.getUri());
    						}
    					} else {
    						index = -1;
    					}
    				}
    				// Invalid indexes such as -1 leave the new playlist's own current index
    				// unchanged.
    				if (newPlaylist.isValidIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			// Copies the service's playback state so the list rows show the right state for
    			// the current track.
    			newPlaylist.setPlaybackState(audioService.getState());
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.notifyPlaylistChanged();
    	}
    }

    /**
     * Looks the view up lazily; nothing is shown if the layout has no time view.
     */
    void setCurrentTimeText(String text) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }

    /**
     * Only the three TYPE_* values are accepted; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
    	String name;
    	switch (type) {
    	case TYPE_RINGTONE:
    		name = getString(R.string.ringtone);
    		break;
    	case TYPE_NOTIFICATION:
    		name = getString(R.string.notification_sound);
    		break;
    	case TYPE_ALARM:
    		name = getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return name;
    }

    /**
     * Records the text even when no title view exists, so the receivers and saved state still see
     * the last status.
     */
    void setTrackTitle(String text) {
    	this.statusText = text;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays, then shows
     * the refresh spinner. The result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast in
     * PlaylistManagerReceiver, which hides the spinner.
     */
    final void expandPlaylist() {
    	Intent intent = new Intent(
    			"com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.action.EXPAND",
    			null,
    			this,
    			Radio38104_PlaylistManager.class
    	);
    	// The builder receives no tracks here; it carries the name, modes and activity class, and
    	// the track arrays travel as resource ids in the extras.
    	Playlist expandable = new PlaylistBuilder(this)
    			.setName("Radio38104/radio_playlist_277530_265723_38104")
    			.setBuildMode(PlaylistBuildMode.AUTOMATIC)
    			.setPlaylistMode(getPlaylistMode())
    			.setRepeatMode(RepeatMode.OFF)
    			.setActivityClassName(getClass().getName())
    			.build();
    	if (expandable != null) {
    		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", expandable);
    		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID",
    				R.array.Radio38104_track_files);
    		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID",
    				R.array.Radio38104_track_titles);
    		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    				R.array.Radio38104_track_descriptions);
    		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    				R.array.Radio38104_track_types);
    		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME",
    				"Radio38104_playlist.json");
    		// The manager is asked to save after expanding, so the receiver's expanded path does
    		// not save again.
    		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		startService(intent);
    		showRefreshProgress();
    	} else {
    		// If the builder returns null, the list is still set up with whatever playlist is
    		// current.
    		Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
    		setupListAdapter(getListView());
    	}
    }

    /**
     * Prefers the activity's playlist, then the service, then the stored name, which defaults to
     * SEQUENTIAL. A stored string that is not a constant name makes valueOf throw
     * IllegalArgumentException; setPlaylistMode only stores name() values.
     */
    final PlaylistMode getPlaylistMode() {
    	PlaylistMode mode = null;
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.getPlaylistMode();
    		} else if (audioService != null) {
    			mode = audioService.getPlaylistMode();
    		} else {
    			mode = PlaylistMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE)
    					.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    		}
    	}
    	return mode;
    }

    /**
     * Stores the first visible row and the pixel top of the first child, which setupListAdapter
     * restores with setSelectionFromTop. With an empty list the top is 0.
     */
    private void savePreferences() {
    	int index = getListView().getFirstVisiblePosition();
    	View firstChild = getListView().getChildAt(0);
    	int top = firstChild == null ? 0 : firstChild.getTop();
    	SharedPreferences pref = getPreferences(MODE_PRIVATE);
    	if (pref != null) {
    		SharedPreferences.Editor edit = pref.edit();
    		if (edit != null) {
    			edit.putInt(LIST_INDEX_KEY, index);
    			edit.putInt(LIST_TOP_KEY, top);
    			if (playlist != null) {
    				// Playback state and current index are stored only when a playlist exists.
    				edit.putString("playerState", playlist.getPlaybackState().name());
    				edit.putInt("currentTrack", playlist.getCurrentIndex());
    			}
    			edit.commit();
    		}
    	}
    }

    /**
     * True only with a service, a playlist and isSamePlaylist matching the service's playlist.
     * Most player controls branch on this.
     */
    final boolean isPlayingThisPlaylist() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a plain-text ACTION_SEND intent. It prefers the service's now-playing text, then the
     * activity playlist's current item through buildNowPlayingText, and falls back to
     * "<listening_to> <activity title>".
     */
    private Intent createShareIntent() {
    	String text = "";
    	if (audioService != null && audioService.hasCurrentTrack()) {
    		String nowPlaying = audioService.getNowPlayingText();
    		// The no_track placeholder is not shared as if it were a title. The URI may still be
    		// added on its own.
    		if (nowPlaying != null && nowPlaying.length() > 0
    				&& !nowPlaying.equals(getString(R.string.no_track))) {
    			text = getString(R.string.listening_to) + " " + nowPlaying;
    		}
    		AudioItem item = audioService.getCurrentItem();
    		if (item != null && item.shouldShareUri()) {
    			if (text.length() > 0) {
    				text += " ";
    			}
    			text += item.getUri();
    		}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		text = buildNowPlayingText(playlist.getCurrentItem());
    	}
    	// Any path that produced no text gets the activity-title fallback, so the share text is
    	// never empty.
    	if (text.length() == 0) {
    		String activityTitle = ActivityHelper.getActivityTitle(this, themeColor);
    		text = getString(R.string.listening_to) + " " + activityTitle;
    	}
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, text);
    	return intent;
    }

    // Stops the ticker and makes sure the current time is visible
    void stopTicker() {
    	// Nothing happens until the time view has been looked up, so the ticker is not stopped
    	// before then.
    	if (progressTicker != null && currentTimeView != null) {
    		progressTicker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * With no menu item yet, the request is remembered in refreshInProgress. Once the spinner is
     * shown, the flag is cleared so onCreateOptionsMenu does not apply it twice.
     */
    private void showRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		refreshInProgress = false;
    	} else {
    		// Menu not created yet, start the progress once it is
    		refreshInProgress = true;
    	}
    }

    /**
     * The flag is cleared even without a menu item, which cancels any deferred spinner.
     */
    final void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
    	refreshInProgress = false;
    }

    /**
     * Zeroes the seek bar if the layout has one, and always sets the time to 0:00.
     */
    void resetSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	setCurrentTimeText("0:00");
    }

    /**
     * Pulls the title, position and playing flag from the service and applies them to the views.
     * It runs only while this screen's playlist is the one in the service.
     */
    final void refreshPlaybackState() {
    	if (audioService != null && isPlayingThisPlaylist()) {
    		if (audioService.hasCurrentTrack()) {
    			// The title is set only when the view reference was cleared, as playTrack and
    			// onStop do, so broadcast-driven titles are not overwritten on every refresh.
    			if (trackTitleView == null) {
    				setTrackTitle(audioService.getNowPlayingText());
    			}
    			int position = audioService.getCurrentPosition();
    			// A position of -1 means none is known and shows as 0:00.
    			if (position != -1) {
    				setCurrentTimeText(TimeFormatter.format(position));
    			} else {
    				setCurrentTimeText("0:00");
    			}
    			// Schedules timeUpdater one second ahead, only while playing.
    			if (audioService.isPlaying() && currentTimeView != null) {
    				currentTimeView.postDelayed(timeUpdater, 1000L);
    			}
    		} else {
    			setCurrentTimeText("0:00");
    		}
    		updatePlayPauseButtons(audioService.isPlaying());
    	}
    }

    /**
     * Sends the current playlist to the manager to be written to the playlist file; the manager
     * answers with PLAYLIST_SAVED, which the receiver does not act on.
     */
    final void savePlaylist() {
    	Intent intent = new Intent(
    			"com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.action.SAVE",
    			null,
    			this,
    			Radio38104_PlaylistManager.class
    	);
    	intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38104_playlist.json");
    	intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
    	startService(intent);
    }

    /**
     * Called only for the paused state; stopTicker undoes it.
     */
    void startTicker() {
    	if (progressTicker != null) {
    		progressTicker.start();
    	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
		AnalyticsHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons and the shuffle and repeat indicators. Play, pause and stop
	 * send intents to the service class and need an attached service. Prev and next move only the
	 * local playlist when the service is not playing it.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
			    if (audioService != null) {
			    	audioService.setPlaylist(playlist);
			    	audioService.notifyPlaylistChanged();
					Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
					// Plays the playlist's current index, or index 0 when no playlist is attached.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", index);
                    // Same player-type value that onStart sends when binding.
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			    	startService(intent);
                }
				break;
			case R.id.pause:
			    if (audioService != null) {
			    	Intent intent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
			    	startService(intent);
			    }
				break;
			case R.id.stop:
			    if (audioService != null) {
			    	Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
			    	startService(intent);
			    }
				break;
			case R.id.prev:
			    // When the service plays this playlist, the service rewinds. Otherwise only the
			    // local current index moves, and the rows are redrawn to show it.
			    if (isPlayingThisPlaylist()) {
			    	Intent intent = new Intent(audioService.actionRewind(), null, this, audioService.getClass());
			    	startService(intent);
			    } else if (playlist != null) {
			    	playlist.moveToPrevious();
			    	BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
			    } else {
			    	Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
			    }
				break;
			case R.id.next:
			    if (isPlayingThisPlaylist()) {
			    	Intent intent = new Intent(audioService.actionSkip(), null, this, audioService.getClass());
			    	startService(intent);
			    } else if (playlist != null) {
			    	playlist.moveToNext(AdvanceReason.MANUAL);
			    	BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
			    } else {
			    	Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
			    }
				break;
			case R.id.indicator_shuffle_box:
		    	// Toggles between SEQUENTIAL and SHUFFLE from the current mode and confirms with a
		    	// toast.
		    	if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
		    	} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
		    	}
				break;
			case R.id.indicator_repeat_box:
		    	// Cycles the stored repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
		    	// starting from OFF when nothing is stored.
		    	switch (RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE)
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
				break;
			}
		}
	}

	/**
	 * Handles context-menu entries whose group id selects the action and whose item id carries the
	 * list row. Any group id this switch does not handle goes to the superclass. Every handled
	 * group reports the item as processed, even when its guard skips the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean processed;

		int itemIndex = menuItem.getItemId();
		// onCreateContextMenu uses the row position as the item id, so -1 here marks an item this
		// activity did not add.
		if (itemIndex != -1) {
            // Example: with listOffset 0, row 3 acts on playlist index 3.
            int location = listOffset + itemIndex;
			AudioItem item = null;
			Intent intent = null;
			switch (menuItem.getGroupId()) {
			case TYPE_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(location, TYPE_RINGTONE);
				}
				break;
			case TYPE_NOTIFICATION:
				if (notificationSoundEnabled) {
					setAsRingtone(location, TYPE_NOTIFICATION);
				}
				break;
			// Group 3 is the alarm entry and maps to TYPE_ALARM (4).
			case 3:
				if (alarmSoundEnabled) {
					setAsRingtone(location, TYPE_ALARM);
				}
				break;
			// Shares the chosen row's text rather than the playing track, with the same
			// activity-title fallback as createShareIntent.
			case 4:
				if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(location);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String activityTitle = ActivityHelper.getActivityTitle(this, themeColor);
                                text = getString(R.string.listening_to) + " " + activityTitle;
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_attached_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
					if (shareIntent != null) {
					    startActivity(shareIntent);
					}
				}
				break;
			// Remembers the item and shows progress dialog 3; onPrepareDialog starts the info
			// fetch for trackInfoItem.
			case 6:
    			if (playlist != null) {
       				item = playlist.getItem(location);
        			if (item != null) {
        				item.getTrackType().isLiveStream();
    		        	trackInfoItem = item;
        				showDialog(3);
        			}
    			}
				break;
			// Cancels the item's cache download only while the cache service is attached.
			case 13:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(location);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.getUri());
                    }
                }
				break;
			// Deletes the cached file directly when the cache service is attached, otherwise by a
			// DELETE intent to it.
			case 19:
                if (playlist != null) {
                    item = playlist.getItem(location);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.getUri());
                        } else {
                            intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", item.getUri());
                            startService(intent);
                        }
                    }
                }
				break;
			// Resets stored progress. For the service's current track, the player position is
			// reset too. Other tracks only have their cache progress zeroed, which needs the cache
			// service.
			case 18:
            	if (audioService != null && playlist != null) {
                	boolean changedPlayer = false;
            		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(location)) {
                		audioService.notifyPlaylistChanged();
                		audioService.setAutoResume(false);
        				audioService.resetPosition();
        				if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(location), 0);
        				}
        				changedPlayer = true;
            		} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(location), 0);
						changedPlayer = true;
        			}
                	if (changedPlayer) {
    					BaseAdapter adapter = (BaseAdapter) getListAdapter();
    					if (adapter != null) {
    						adapter.notifyDataSetChanged();
    					}
                	}
            	}
				break;
			// Stop (group 17) and pause (group 16) act only on the service's current track of this
			// playlist; other rows do nothing.
			case 17:
		    	if (audioService != null && playlist != null) {
		    		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(location)) {
		        		audioService.notifyPlaylistChanged();
		        		audioService.setAutoResume(false);
		    	    	Intent stopIntent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
		    		    startService(stopIntent);
		    		}
		    	}
				break;
			case 16:
		    	if (audioService != null && playlist != null) {
		    		if (playlist.isSamePlaylist(audioService.getPlaylist()) ) {
		    			if (playlist.isCurrentIndex(location)) {
			        		audioService.notifyPlaylistChanged();
			        		audioService.setAutoResume(false);
			    	    	Intent pauseIntent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
			    		    startService(pauseIntent);
		    			}
		    		}
		    	}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
				playTrack(location);
				break;
			case 15:
				playTrack(location);
				break;
			// Downloads skip items that are not downloadable or are live streams. Group 12
			// downloads without autoplay and group 11 with autoplay, in both the direct call and
			// the intent.
			case 12:
                if (playlist != null) {
                    item = playlist.getItem(location);
                    if (item != null && item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.getUri(), false, false);
                        } else {
                            intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", item.getUri());
                            intent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
				break;
			case 11:
                if (playlist != null) {
                    item = playlist.getItem(location);
                    if (item != null && item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.getUri(), false, true);
                        } else {
                            intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", item.getUri());
                            intent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			processed = true;
		} else {
			processed = super.onContextItemSelected(menuItem);
		}
		return processed;
	}

	/**
	 * Inflates the list layout and controls, wires the buttons and restores saved state. It then
	 * either waits on a running playlist manager job, asks the manager to load (expandable
	 * playlists), or builds the playlist straight from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean restoreTrackInfo = false;

        setContentView(R.layout.audio_list);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
            // the findViewById calls below rely on.
            controlStub.setInflatedId(-1);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                // Should never fail but just in case hide it
                // to prevent null pointer exceptions from cascading
                controlStub.setVisibility(View.GONE);
            }
        }

		// Setup button listeners
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		if (themeColor == -1) {
			themeColor = ActivityHelper.getActivityIndex(Radio38104.this);
		}

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityHelper.configureActionBar(actionBar, false);
            ActivityHelper.setupNavigationSpinner(actionBar, themeColor);
        }

		ListView list = getListView();

		// Long presses on rows open onCreateContextMenu.
		registerForContextMenu(list);

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}

		// Restore state if needed
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoreTrackInfo = showingTrackInfo;
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoreTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last status line without waiting for a player broadcast.
			if (statusText != null) {
	        	setTrackTitle(statusText);
	        }

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set the playlist
		if (Radio38104_PlaylistManager.isLoadingOrExpanding(this)) {
			// After recreation these flags come from the saved state, so they are computed only on
			// a fresh create.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio38104_track_types,
                        R.array.Radio38104_track_files
                );
				needRefreshAction = playlistExpandable;
			}
			// Only expansion shows the spinner; a plain load does not.
			if (Radio38104_PlaylistManager.isExpanding(this)) {
	    		showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio38104_track_types,
                    R.array.Radio38104_track_files
            );
			if (playlistExpandable) {
				// This will call setupListAdapter
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAge = 24 * 60 * 60 * 1000L;	// 24 hours
				// When track info is being shown or restored, maxAge 0 is passed instead.
				if (showingTrackInfo || restoreTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
	            // Non-expandable playlists are built synchronously, and the adapter is attached at
	            // once.
	            playlist = new PlaylistBuilder(this)
		        		.setName("Radio38104/radio_playlist_277530_265723_38104")
		        		.addTracks(
				                this,
				                R.array.Radio38104_track_files,
				                R.array.Radio38104_track_titles,
				                R.array.Radio38104_track_descriptions,
				                R.array.Radio38104_track_types
	        			)
		        		.setBuildMode(PlaylistBuildMode.AUTOMATIC)
	        			.setPlaylistMode(getPlaylistMode())
		        		.setRepeatMode(RepeatMode.OFF)
		        		.setActivityClassName(getClass().getName())
			        	.build();
				setupListAdapter(list);
			}
		}

		// Change volume buttons to change volume for audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
    	AnalyticsHelper.onCreate(this);
		AdHelper.setup(this);
	}

	/**
	 * Adds per-row actions only for rows that map to a valid playlist index. Group ids 6, 1, 2, 3
	 * and 4 are decoded in onContextItemSelected, and the row position goes in as the item id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int location = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(location)) {

			AudioItem item = playlist.getItem(location);
			if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Track info is offered only when the item exists. Otherwise a generic header is
                // used.
                menu.add(
                        6,
                        info.position,
                        android.view.Menu.NONE,
                        R.string.audio_context_menu_track_info
                );
			} else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				menu.add(
                        1,
                        info.position,
                        android.view.Menu.NONE,
                        R.string.audio_context_menu_ringtone
                );
			}
			if (notificationSoundEnabled) {
				menu.add(
                        2,
                        info.position,
                        android.view.Menu.NONE,
                        R.string.audio_context_menu_notification_sound
                );
			}
			if (alarmSoundEnabled) {
				menu.add(
                        3,
                        info.position,
                        android.view.Menu.NONE,
                        R.string.audio_context_menu_alarm_sound
                );
			}
			if (shareEnabled) {
				menu.add(
                        4,
                        info.position,
                        android.view.Menu.NONE,
                        R.string.audio_context_menu_share
                );
			}
		}
	}

	/**
	 * Dialog 0 comes from DialogFactory, 2 is the track-info view filled in onPrepareDialog, and 3
	 * is the indeterminate progress shown while info loads. Other ids go to the superclass.
	 */
	@Override
    protected Dialog onCreateDialog(int which) {
    	Dialog dialog = null;
    	switch (which) {
    	case 0:
    		dialog = DialogFactory.create(this);
    		break;
    	case 2:
            LayoutInflater factory1 = LayoutInflater.from(this);
            trackInfoView = factory1.inflate(R.layout.audio_track_info, null);
	        dialog = new AlertDialog.Builder(this)
	        	.setTitle(R.string.track_info_dialog_title)
	            .setView(trackInfoView)
	            .setPositiveButton(R.string.ok, new OkClickListener2(this))
	            .setOnCancelListener(new DialogCancelListener(this))
	            .create();
    		break;
    	case 3:
	        ProgressDialog progressDialog = new ProgressDialog(this);
	        dialog = progressDialog;
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new ProgressCancelListener(this));
	        break;
		default:
    		dialog = super.onCreateDialog(which);
		}
	    return dialog;
    }
	
	/**
	 * Builds the options menu. The share provider gets a current share intent only when enabled.
	 * The refresh item is kept only when needRefreshAction is set, and a deferred spinner is
	 * replayed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // Holding the item lets showRefreshProgress and hideRefreshProgress swap its action view
        // later.
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
    		if (refreshInProgress) {
    			showRefreshProgress();
    		}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
    	return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the running info task and drops references to the service, the track item and the
	 * album art drawables.
	 */
	@Override
	protected void onDestroy() {
		AnalyticsHelper.onDestroy(this);
		super.onDestroy();
    	AudioService tempService = audioService;
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	trackInfoItem = null;
    	audioService = null;
    	if (albumArtView != null) {
    		albumArtView.setImageDrawable(null);
    		albumArtView.setBackgroundDrawable(null);
    		albumArtView = null;
    	}
	}

	/**
	 * Any non-negative location starts playback of that track.
	 */
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int location = listOffset + position;
		if (location >= 0) {
        	playTrack(location);
        }
        super.onListItemClick(l, v, position, id);
    }

	/**
	 * Handles the activity's own items first. Anything left unprocessed goes to
	 * ActivityHelper.handleMenuItem and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean processed = false;
        switch (menuItem.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
            	Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
            	startService(intent);
            }
        	processed = true;
            break;
        case R.id.refresh:
			savePreferences();
			expandPlaylist();
        	processed = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
        	processed = true;
			break;
        // The shuffle items leave processed false, so they also pass to ActivityHelper and the
        // superclass.
        case R.id.shuffle_mode_on:
        	setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
        	setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;
        // Repeat items count as handled only when a playlist exists.
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.OFF, null);
        		processed = true;
        	}
            break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
        		processed = true;
        	}
            break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
        		processed = true;
        	}
            break;
        case R.id.goto_current_track:
        	if (playlist != null && audioService != null) {
        		processed = true;
        	}
        	Toast.makeText(
                    this,
                    R.string.no_current_track_available,
                    Toast.LENGTH_LONG
            ).show();
        	processed = true;
        	break;
        }
        if (!processed) {
        	processed = ActivityHelper.handleMenuItem(this, menuItem);
            if (!processed) {
        		processed = super.onOptionsItemSelected(menuItem);
            }
        }
        return processed;
    }

	/**
	 * Saves the list scroll and the playlist position every time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
    	AnalyticsHelper.pauseSession();
    	AnalyticsHelper.onPause(this);
		super.onPause();
		savePreferences();
		configurationChanging = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo* fields, or starts the info fetch for dialog 3. For dialog
	 * 2 the work only happens while showingTrackInfo is set and the view was inflated.
	 */
	@Override
    protected void onPrepareDialog(int which, Dialog dialog) {
    	super.onPrepareDialog(which, dialog);
	    switch (which) {
	    case 2:
	        if (showingTrackInfo && trackInfoView != null) {
		        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
		        if (text != null) {
		        	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				        text.setText(trackInfoTitle);
		        	} else {
				        text.setText(getString(R.string.no_title));
		        	}
		        }
		        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        // Each field follows one rule: heading, line and text are shown when the value is
		        // non-empty, and all three are hidden otherwise. The artist, album, year,
		        // shoutcast and description blocks below repeat it.
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (artistHeading != null) {
		        		artistHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (artistLine != null) {
		        		artistLine.setVisibility(View.VISIBLE);
		        	}
		        	if (artistText != null) {
		        		artistText.setText(trackInfoArtist);
		        		artistText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (artistHeading != null) {
		        		artistHeading.setVisibility(View.GONE);
		        	}
		        	if (artistLine != null) {
		        		artistLine.setVisibility(View.GONE);
		        	}
		        	if (artistText != null) {
		        		artistText.setVisibility(View.GONE);
		        	}
		        }
		        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
		        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (albumHeading != null) {
		        		albumHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (albumLine != null) {
		        		albumLine.setVisibility(View.VISIBLE);
		        	}
		        	if (albumText != null) {
		        		albumText.setText(trackInfoAlbum);
		        		albumText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (albumHeading != null) {
		        		albumHeading.setVisibility(View.GONE);
		        	}
		        	if (albumLine != null) {
		        		albumLine.setVisibility(View.GONE);
		        	}
		        	if (albumText != null) {
		        		albumText.setVisibility(View.GONE);
		        	}
		        }
		        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
		        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (yearHeading != null) {
		        		yearHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (yearLine != null) {
		        		yearLine.setVisibility(View.VISIBLE);
		        	}
		        	if (yearText != null) {
		        		yearText.setText(trackInfoYear);
		        		yearText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (yearHeading != null) {
		        		yearHeading.setVisibility(View.GONE);
		        	}
		        	if (yearLine != null) {
		        		yearLine.setVisibility(View.GONE);
		        	}
		        	if (yearText != null) {
		        		yearText.setVisibility(View.GONE);
		        	}
		        }
		        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (shoutcastHeading != null) {
		        		shoutcastHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (shoutcastLine != null) {
		        		shoutcastLine.setVisibility(View.VISIBLE);
		        	}
		        	if (shoutcastText != null) {
		        		shoutcastText.setText(trackInfoShoutcast);
		        		shoutcastText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (shoutcastHeading != null) {
		        		shoutcastHeading.setVisibility(View.GONE);
		        	}
		        	if (shoutcastLine != null) {
		        		shoutcastLine.setVisibility(View.GONE);
		        	}
		        	if (shoutcastText != null) {
		        		shoutcastText.setVisibility(View.GONE);
		        	}
		        }
		        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (descriptionHeading != null) {
		        		descriptionHeading.setVisibility(View.VISIBLE);
		        	}
		        	if (descriptionLine != null) {
		        		descriptionLine.setVisibility(View.VISIBLE);
		        	}
		        	if (descriptionText != null) {
		        		descriptionText.setText(trackInfoDescription);
		        		descriptionText.setVisibility(View.VISIBLE);
		        		// Posted so the scroll position is applied after the dialog has laid out
		        		// its text.
		        		ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		        		if (scrollView != null) {
			        		scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
		        		}
		        	}
		        } else {
		        	if (descriptionHeading != null) {
		        		descriptionHeading.setVisibility(View.GONE);
		        	}
		        	if (descriptionLine != null) {
		        		descriptionLine.setVisibility(View.GONE);
		        	}
		        	if (descriptionText != null) {
		        		descriptionText.setVisibility(View.GONE);
		        	}
		        }
	        }
	        break;

	    // Chooses the fetch task by track kind: live streams and remote URIs are fetched by URI,
	    // while assets are read through an asset file descriptor. The task is kept in
	    // trackInfoTask so onDestroy can cancel it.
	    case 3:
	    	AudioItem item = trackInfoItem;
	    	if (item != null) {
    			if (item.getTrackType().isLiveStream()) {

                    trackInfoItem = item;

                    LiveStreamCallback outerCallback = new LiveStreamCallback(
                            this,
                            item
                    );

                    LiveStreamInfoTask infoTask = new LiveStreamInfoTask(outerCallback);
                    trackInfoTask = infoTask;
                    infoTask.execute(item.getUri());
    			} else {
                    trackInfoItem = item;

                    TrackInfoCallback5 outerCallback = new TrackInfoCallback5(
                            this,
                            item
                    );

                    if (item.isAsset()) {
                        AssetInfoLoader assetTask = new AssetInfoLoader(outerCallback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.getUri();
                            // A non-empty playlist folder prefixes the asset path, so folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3".
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(outerCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.getUri());
                    }
    			}
	    	} else {
				// With no item to fetch, a no-item runnable is posted instead.
				if (handler != null) {
					handler.post(new ShowNoItemRunnable(this));
				}
	    	}
	    	break;
	    }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * For expandable playlists, an expanded status is expanded again and a saved status is
	 * reloaded with a 24-hour maxAge. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AnalyticsHelper.restartSession();
			LoadState loadStatus = Radio38104_PlaylistManager.getStatus(this);
			if (loadStatus == LoadState.EXPANDED) {
				expandPlaylist();
			} else if (loadStatus == LoadState.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;	// 24 hours
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Applies the list state saved by onSaveInstanceState once, after the adapter is in place,
	 * then drops it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
    	AnalyticsHelper.onResume(this);
	}
	
	/**
	 * Marks a configuration change; onPause clears the flag again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll, the track-info fields, the spinner and refresh flags and the status
	 * text under the keys onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise the last
		// stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service if no binding exists or is pending, registers the three receivers,
	 * then syncs the views with the service.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		AnalyticsHelper.onStart(this);

        ActionBar ab = getSupportActionBar();
        ActivityHelper.selectNavigationItem(ab, themeColor);

        this.playerType = PodcastPreferences.getPlayerType(this);

		// The bind uses SoundboardService with player type 3. The pending flag is set first so
		// that a second onStart before the connection does not bind again.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev265723.app277530.audio.action.START", null, this, SoundboardService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(
                    intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE
            );
	    }

		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// it, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED"
            );
			filter.addAction("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev265723.app277530.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio38104$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET"
            );
			filter.addAction("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new Radio38104$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
	        }
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38104.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new Radio38104$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
	        }
		}

		// Called here so the views reflect a service that was already attached.
		refreshPlaybackState();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * load task, unbinds, unregisters the receivers and clears cached views so they are looked up
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio38104_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Also unbinds a request that never connected, matching the bindService call in onStart or
		// playTrack.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The next setTrackTitle and resetSeekBar look these views up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		AnalyticsHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService tempService = audioService;
	}
}
