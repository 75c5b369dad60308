/*
 * Shows a playlist of audio tracks with playback controls and forwards user actions to a bound
 * AudioService. On creation the playlist is either built from resource arrays or requested from
 * the PlaylistManager service; PlaylistManager and audio-service broadcasts arrive through
 * receivers registered in onStart and removed in onStop, which call back into the package-visible
 * fields and methods here. Commands reach the service as startService intents, while setPlaylist
 * and notifyPlaylistChanged keep its playlist in step with the one on screen. Shuffle and repeat
 * choices persist in shared preferences, and the list scroll position in the activity's own
 * preferences.
 */
package com.mivorio.dev265723.app277530;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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

public class Radio38099 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * One day in milliseconds (86,400,000 ms = 24 h), passed as the saved playlist's maximum age
	 * by onCreate and onRestart; onCreate passes 0 instead while track info is shown or being
	 * fetched.
	 */
	static final long PLAYLIST_MAX_AGE = 86400000L;
	/**
	 * Created with the activity object, so posted runnables run on that thread, the main thread
	 * for an activity; onPrepareDialog posts its track-info failure handlers here.
	 */
	private final Handler handler = new Handler();
	/**
	 * The playlist on screen; null until built in onCreate or delivered by the playlist receiver,
	 * which replaces it wholesale.
	 */
	Playlist playlist;
	/**
	 * The item whose track info is being fetched; it is saved as GettingTrackInfo so a recreated
	 * activity knows a lookup was pending, and cleared when opening an asset fails and in
	 * onDestroy.
	 */
	AudioItem currentItem;
	/**
	 * Null until set and again after onDestroy, so callers here check it before each use.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageView frostingImage;
	/**
	 * Looked up lazily by setTimeText; progressUpdater is posted on it while playing.
	 */
	TextView timeText;
	private TextView titleText;
	/**
	 * Nulled in onStop and looked up again by the audio receiver's Stopped branch.
	 */
	SeekBar seekBar;
	/**
	 * The refresh action item, kept only when needsRefreshAction held as the menu was built;
	 * swapping its action view shows or hides the spinner.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
	 * show it later; it is also carried across recreation.
	 */
	private boolean refreshing;
	private Toast toast = null;
	/**
	 * onStart binds only when bound and bindRequested are both false, so a pending bind is not
	 * repeated; onStop unbinds when either is true and clears both.
	 */
	boolean bound = false;
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = false;
	/**
	 * Added to list positions to turn them into playlist indexes in onListItemClick,
	 * onCreateContextMenu and onContextItemSelected.
	 */
	private int playlistOffset = 0;
	boolean active = false;
	/**
	 * The last text passed to setTrackTitle; saved as StatusText and compared with the no-track
	 * string by the audio receiver.
	 */
	String statusText;
	/**
	 * -1 means not looked up yet; onCreate fills it from ActivityHelper.
	 */
	int activityIndex = -1;
	private Radio38099$AudioServiceReceiver audioServiceReceiver;
	private Radio38099$SetRingtoneReceiver ringtoneReceiver;
	private Radio38099$PlaylistManagerReceiver playlistReceiver;
	private CacheRefreshTask refreshTask;
	TrackInfoLoader pendingTask;
	private boolean playlistExpandable;
	/**
	 * Scroll offset of the track-info dialog; written to the saved state only while that dialog
	 * shows, so onCreate otherwise reads 0.
	 */
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Track-info values shown by dialog 2; each is saved and restored with the instance state, and
	 * a null or empty value hides its row.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean needsRefreshAction;
	/**
	 * Set true in onRetainNonConfigurationInstance and false in onPause.
	 */
	private boolean configurationRetained;
	/**
	 * List view state read in onRestoreInstanceState and applied once in onResume.
	 */
	private Parcelable listState;
	private ServiceConnection audioConnection = new RadioServiceConnection2(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection4(this);
	/**
	 * Started when playback pauses and stopped when it prepares, plays or stops, by the audio and
	 * playlist receivers.
	 */
	CountdownTimer countdown = new CountdownTimer(new BlinkRunnable2(this));
	/**
	 * Posted one second ahead on the time text by updatePlaybackUi while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdater4(this);
	boolean playbackActive;

	/**
	 * Builds share text as the listening_to string, the title, a parenthesised list of the
	 * non-empty album, artist and description, and the URI when shouldShareUri allows. For title
	 * "Song", no album, artist "Band" and description "Live" the result is "<listening_to> Song
	 * (Band, Live)". With no title it falls back to listening_to plus the URI, and it returns ""
	 * for a null item or one with neither title nor URI; callers then use the activity title.
	 */
	private String describeTrack(AudioItem item) {
		String info = "";
		if(item != null) {
			String listeningTo = getString(R.string.listening_to);
			String title = item.getTitle();
			if(title != null && title.length() > 0) {
				info = listeningTo + " " + title;
				String album = item.getAlbum();
				String artist = item.getArtist();
				String description = item.getDescription();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDescription = description != null && description.length() > 0;
				// Parentheses appear only when at least one part exists; parts keep the order
				// album, artist, description, joined by ", ".
				if(hasAlbum || hasArtist || hasDescription) {
					info = info + " (";
					if(hasAlbum) {
						info = info + album;
						if(hasArtist) {
							info = info + ", " + artist;
						}

						if(hasDescription) {
							info = info + ", " + description;
						}
					} else if(hasArtist) {
						info = info + artist;
						if(hasDescription) {
							info = info + ", " + description;
						}
					} else if(hasDescription) {
						info = info + description;
					}

					info = info + ")";
				}

				if(item.shouldShareUri()) {
					if(info.length() > 0) {
						info = info + " ";
					}

					info = info + item.getUri();
				}
			} else {
				String description = item.getUri();
				if(description != null && description.length() > 0) {
					info = listeningTo + " " + item.getUri();
				}
			}
		}

		return info;
	}

	/**
	 * Sends the track at position to SetRingtoneService as a ringtone (1), notification sound (2)
	 * or alarm (4), together with the playlist folder. Checks run in order: storage mounted,
	 * playlist present, valid index, not a live stream and, for ringtones, a phone radio; the
	 * first failure shows a toast and stops. The ringtone receiver accepts the resulting
	 * broadcasts.
	 */
	private void setTrackAs(int position, int soundType) {
		String storageState = Environment.getExternalStorageState();
		// Any state other than fully mounted, read-only included, counts as no storage;
		// soundTypeName throws for a type other than 1, 2 or 4 while building this message.
		if("mounted".equals(storageState)) {
			if(this.playlist != null) {
				AudioItem item = null;
				if(this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}

				if(item != null) {
					if(item.getTrackType().isLiveStream()) {
						String error = this.getString(R.string.unable_to_set_live_stream, soundTypeName(soundType));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
						boolean validType = true;
						// Ringtones need a phone radio.
						if(soundType == 1 && telephonyManager != null) {
							if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
								validType = false;
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							}
						}

						if(validType) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
							intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_TYPE", soundType);
							this.startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String error = this.getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Starts a PlaylistManager LOAD of the saved playlist file, the same file name that
	 * savePlaylist and expandPlaylist send; maxAge is in milliseconds. The playlist receiver
	 * handles the LOADED and NOT_LOADED broadcasts for this flow, expanding from resources on the
	 * latter.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.action.LOAD", null, this, Radio38099_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38099_playlist.json");
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, so
	 * reloads keep one adapter. It then scrolls to the row and pixel offset stored by
	 * savePosition, defaulting to 0 and 0; a null listView skips everything.
	 */
	void bindPlaylistAdapter(ListView listView) {
		if(listView != null) {
			if(this.getListAdapter() == null) {
				this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio38099));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
				if(adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
			if(pref != null) {
				int index = pref.getInt("listIndex", 0);
				int top = pref.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}

		}
	}

	// Hands a loaded playlist to the service, keeping the service's current track and state.
	void syncServicePlaylist(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				// When equals reports the service playlist matches the activity's, no index is
				// carried over and only the playback state is copied.
				if(!servicePlaylist.equals(this.playlist)) {
					// A different playlist by isSamePlaylist returns early, leaving the service on
					// its own playlist.
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service index is kept if it still points at the service's current item;
					// otherwise that item is searched for in the new playlist, by item and then by
					// URI. For example, with service index -1 and the playing track at 5 in the
					// new playlist, index becomes 5.
					if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if(current != null) {
							index = newPlaylist.indexOf(current);
							if(index == -1) {
								index = newPlaylist.indexOfUri(current.getUri());
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one outside the new playlist leaves its own current index
					// unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copying the service state lets the rows show what the service is doing.
				newPlaylist.setPlaybackState(this.audioService.getState());
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.notifyPlaylistChanged();
		}
	}

	// True when the cache holds a file for this URI.
	boolean isCached(String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Applies a shuffle mode to both the activity's and the service's playlist and stores it as
	 * PLAYLIST_MODE, which currentPlaylistMode falls back to when neither exists. commit writes
	 * synchronously, and a non-empty message is shown as a toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if(this.playlist != null) {
			this.playlist.setPlaylistMode(mode);
		}

		Playlist servicePlaylist = null;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if(servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}

		SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if(edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Gives the repeat mode to the service and the activity's playlist and stores it as
	 * REPEAT_MODE, which the repeat toggle in onClick reads to pick the next mode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if(this.playlist != null) {
			this.playlist.setRepeatMode(mode);
		}

		SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if(edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Reuses one Toast, replacing its text, rather than creating one per message; null or empty
	 * text shows nothing.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	/**
	 * Of the play and pause buttons, one is shown and the other gone. showPause only counts while
	 * the service plays this playlist, so with another playlist playing the play button stays
	 * visible; buttons are looked up lazily and skipped when absent.
	 */
	void updatePlayPauseButtons(boolean showPause) {
		boolean isPlayingThisPlaylist = showPause && this.isPlayingThisPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(isPlayingThisPlaylist) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(isPlayingThisPlaylist) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Selects index in the activity's playlist, hands the playlist to the service with auto-resume
	 * off, and starts the service's play action with TRACK_INDEX; without an item or a service
	 * only the selection changes.
	 */
	private void playTrack(int index) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		// The adapter is asked with the playlist index as its position, so it must already be set.
		AudioItem item = (AudioItem)this.getListAdapter().getItem(index);
		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.notifyPlaylistChanged();
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.actionPlay(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing titleText makes updatePlaybackUi read the new track's title from the
			// service.
			this.titleText = null;
			// Without a connection the same play intent also binds; otherwise the screen is
			// refreshed at once.
			if(!this.bound) {
				this.bindRequested = true;
				this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}
		}

	}

	void setTimeText(String timeString) {
		if(this.timeText == null) {
			this.timeText = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.timeText != null) {
			this.timeText.setText(timeString);
		}

	}

	/**
	 * Maps the sound-type codes used by setTrackAs to display names; any code other than 1, 2 or 4
	 * throws IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		String typeName;
		switch(type) {
		case 1:
			typeName = this.getString(R.string.ringtone);
			break;
		case 2:
			typeName = this.getString(R.string.notification_sound);
			break;
		case 4:
			typeName = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * statusText is updated even when the title view is missing, so the receivers and saved state
	 * see the latest title.
	 */
	void setTrackTitle(String trackTitle) {
		this.statusText = trackTitle;
		if(this.titleText == null) {
			this.titleText = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.titleText != null) {
			this.titleText.setText(trackTitle);
		}

	}

	/**
	 * Builds a playlist without tracks, carrying the fixed name, automatic build mode, current
	 * shuffle mode and repeat off, and sends it to PlaylistManager with the resource-array IDs for
	 * files, titles, descriptions and types plus SAVE_AFTER_EXPANDING. The spinner stays until the
	 * playlist receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status; if the builder
	 * returns null, the current playlist is rebound after a toast.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.action.EXPAND", null, this, Radio38099_PlaylistManager.class);
		Playlist playlist = (new PlaylistBuilder(this)).setName("Radio38099/radio_playlist_277530_265723_38099").setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(this.currentPlaylistMode()).setRepeatMode(RepeatMode.OFF).setActivityClassName(this.getClass().getName()).build();
		if(playlist != null) {
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID", R.array.Radio38099_track_files);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio38099_track_titles);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio38099_track_descriptions);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio38099_track_types);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38099_playlist.json");
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(intent);
			this.showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			this.bindPlaylistAdapter(this.getListView());
		}
	}

	/**
	 * Takes the shuffle mode from the first source present: the activity's playlist, then the
	 * service, then the stored PLAYLIST_MODE preference defaulting to SEQUENTIAL; an unknown
	 * stored name makes valueOf throw.
	 */
	final PlaylistMode currentPlaylistMode() {
		PlaylistMode mode = null;
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.getPlaylistMode();
			} else if(this.audioService != null) {
				mode = this.audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.valueOf(this.getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
			}
		}

		return mode;
	}

	/**
	 * Saves the first visible row and its top pixel offset for bindPlaylistAdapter, plus the
	 * playlist's playback state and current index. If row 7 is topmost and scrolled 20 px above
	 * the list edge, listIndex is 7 and listTop -20; with no child view the offset stored is 0.
	 */
	private void savePosition() {
		int index = this.getListView().getFirstVisiblePosition();
		View v = this.getListView().getChildAt(0);
		int top = v == null?0:v.getTop();
		SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if(edit != null) {
				edit.putInt("listIndex", index);
				edit.putInt("listTop", top);
				if(this.playlist != null) {
					edit.putString("playerState", this.playlist.getPlaybackState().name());
					edit.putInt("currentTrack", this.playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}

	}

	/**
	 * False when there is no service or no playlist; otherwise isSamePlaylist decides.
	 */
	final boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Picks share text in order: the service's now-playing text unless it is the no-track string,
	 * plus the current URI where shouldShareUri allows; else describeTrack of the playlist's
	 * selected item; else listening_to plus the activity title. The result is a plain-text
	 * ACTION_SEND intent.
	 */
	private Intent buildShareIntent() {
		String activeInfo = "";
		if(this.audioService != null && this.audioService.hasCurrentTrack()) {
			String nowPlayingInfo = this.audioService.getNowPlayingText();
			if(nowPlayingInfo != null && nowPlayingInfo.length() > 0 && !nowPlayingInfo.equals(this.getString(R.string.no_track))) {
				activeInfo = this.getString(R.string.listening_to) + " " + nowPlayingInfo;
			}

			AudioItem item = this.audioService.getCurrentItem();
			if(item != null && item.shouldShareUri()) {
				if(activeInfo.length() > 0) {
					activeInfo = activeInfo + " ";
				}

				activeInfo = activeInfo + item.getUri();
			}
		} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			activeInfo = this.describeTrack(this.playlist.getCurrentItem());
		}

		if(activeInfo.length() == 0) {
			String activityTitle = ActivityHelper.getActivityTitle(this, this.activityIndex);
			activeInfo = this.getString(R.string.listening_to) + " " + activityTitle;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, activeInfo);
		return intent;
	}

	/**
	 * With the refresh item present the spinner shows at once; otherwise refreshing keeps the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if(this.refreshItem != null) {
			this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.refreshing = false;
		} else {
			this.refreshing = true;
		}

	}

	/**
	 * Clears both the visible spinner and any pending request.
	 */
	final void hideRefreshProgress() {
		if(this.refreshItem != null) {
			this.refreshItem.setActionView((View)null);
		}

		this.refreshing = false;
	}

	/**
	 * Refreshes title, time and buttons only when the service holds this playlist. The title is
	 * reloaded only when titleText is null, which playTrack and onStop arrange; a position of -1
	 * shows "0:00", any other is formatted by TimeFormatter. While playing, progressUpdater is
	 * posted one second later on the time text.
	 */
	final void updatePlaybackUi() {
		if(this.audioService != null && this.isPlayingThisPlaylist()) {
			if(this.audioService.hasCurrentTrack()) {
				if(this.titleText == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getCurrentPosition();
				String timeString;
				if(position != -1) {
					timeString = TimeFormatter.format(position);
					this.setTimeText(timeString);
				} else {
					this.setTimeText("0:00");
				}

				if(this.audioService.isPlaying() && this.timeText != null) {
					this.timeText.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}

	}

	/**
	 * Sends the current playlist to PlaylistManager to be saved under the file name loadPlaylist
	 * reads; the playlist receiver calls it after a load, and onStop for expandable playlists.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.action.SAVE", null, this, Radio38099_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38099_playlist.json");
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", this.playlist);
		this.startService(intent);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		AnalyticsHelper.onBackPressed(this);
		super.onBackPressed();
	}

	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			// Play pushes the playlist to the service and plays its current index, or 0 without a
			// playlist, with player type 3 as in onStart's bind.
			if(id == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.notifyPlaylistChanged();
					Intent intent = new Intent(this.audioService.actionPlay(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
					intent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
					this.startService(intent);
				}
			} else {
				if(id == R.id.pause) {
					if(this.audioService != null) {
						this.startService(new Intent(this.audioService.actionPause(), null, this, this.audioService.getClass()));
					}
				} else if(id == R.id.stop) {
					if(this.audioService != null) {
						this.startService(new Intent(this.audioService.actionStop(), null, this, this.audioService.getClass()));
					}
				} else if(id == R.id.prev) {
					// When the service holds this playlist, previous and next go to the service;
					// otherwise only the on-screen selection moves and the rows are redrawn.
					if(this.isPlayingThisPlaylist()) {
						this.startService(new Intent(this.audioService.actionRewind(), null, this, this.audioService.getClass()));
					} else if(this.playlist != null) {
						this.playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if(id == R.id.next) {
					if(this.isPlayingThisPlaylist()) {
						this.startService(new Intent(this.audioService.actionSkip(), null, this, this.audioService.getClass()));
					} else if(this.playlist != null) {
						this.playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if(id == R.id.indicator_shuffle_box) {
					// Any mode other than SEQUENTIAL counts as shuffle on, so this press turns it
					// off.
					if(this.currentPlaylistMode() == PlaylistMode.SEQUENTIAL) {
						this.setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
					} else {
						this.setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
					}
				} else if(id == R.id.indicator_repeat_box) {
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
					// stored preference rather than the playlist; a stored name outside RepeatMode
					// makes valueOf throw.
					RepeatMode mode = RepeatMode.valueOf(this.getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
					switch(mode) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
						break;
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
						break;
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF, "Repeat is off.");
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Item ids are list positions, as onCreateContextMenu adds them, and playlistOffset turns them
	 * back into playlist indexes; the group id picks the action. Handled groups return true even
	 * when their checks leave nothing done, while other groups, or an id of -1, go to the
	 * superclass.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean changed = false;
		int itemId = item.getItemId();
		if(itemId != -1) {
			int position = this.playlistOffset + itemId;
			Intent intent;
			switch(item.getGroupId()) {
			case 1:
				if(this.ringtoneAllowed) {
					this.setTrackAs(position, 1);
				}
				break;
			case 2:
				if(this.notificationAllowed) {
					this.setTrackAs(position, 2);
				}
				break;
			// Group 3 is the alarm entry, which setTrackAs knows as code 4.
			case 3:
				if(this.alarmAllowed) {
					this.setTrackAs(position, 4);
				}
				break;
			case 4:
				if(this.shareAllowed) {
					intent = null;
					if(this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(position);
						if(selectedItem != null) {
							// An item with neither title nor URI yields "", so the activity title
							// is shared instead.
							String shareText = describeTrack(selectedItem);
							if(shareText.length() == 0) {
								String activityTitle = ActivityHelper.getActivityTitle(this, this.activityIndex);
								shareText = this.getString(R.string.listening_to) + " " + activityTitle;
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			case 6:
				if(this.playlist != null) {
					AudioItem track = this.playlist.getItem(position);
					if(track != null) {
						track.getTrackType().isLiveStream();
						this.currentItem = track;
						// Dialog 3 is the progress dialog; onPrepareDialog starts the lookup for
						// currentItem.
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if(this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(position);
					// Only downloadable, non-live items are fetched; group 11 asks for autoplay
					// and group 12 does not.
					if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.download(selectedItem.getUri(), false, true);
							// The break skips the intent fallback, which runs only while the cache
							// service is not bound.
							break;
						}

						intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
						intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", selectedItem.getUri());
						intent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", true);
						this.startService(intent);
					}
				}
				break;
			case 12:
				if(this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.getUri(), false, false);
							break;
						}

						intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
						intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", false);
						this.startService(intent);
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service and has no intent fallback.
				if(this.playlist != null && this.audioCacheService != null) {
					AudioItem audio = this.playlist.getItem(position);
					if(audio != null) {
						this.audioCacheService.cancelDownload(audio.getUri());
					}
				}
				break;
			case 14:
			case 15:
				this.playTrack(position);
				break;
			case 16:
				// Pause and stop act only when the chosen row is the service's current track in
				// this playlist.
				if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.notifyPlaylistChanged();
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.actionPause(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.notifyPlaylistChanged();
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.actionStop(), null, this, this.audioService.getClass()));
				}
				break;
			case 18:
				if(this.audioService != null && this.playlist != null) {
					// For the current track the service position is reset too; otherwise only the
					// cached progress is set to 0, which needs the cache service.
					if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.notifyPlaylistChanged();
						this.audioService.setAutoResume(false);
						this.audioService.resetPosition();
						if(this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						}

						changed = true;
					} else if(this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
						changed = true;
					}

					// Rows are redrawn only when some progress was reset.
					if(changed) {
						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(this.playlist != null) {
					AudioItem file = this.playlist.getItem(position);
					if(file != null) {
						if(this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(file.getUri());
							break;
						}

						intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DELETE", null, this, AudioCacheService.class);
						intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", file.getUri());
						this.startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		View controls;
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the ID from their own layout.
			stub.setInflatedId(-1);
			controls = stub.inflate();
			if(controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if(this.stopButton == null) {
			this.stopButton = (ImageButton)this.findViewById(R.id.stop);
		}

		if(this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		if(this.activityIndex == -1) {
			this.activityIndex = ActivityHelper.getActivityIndex(this);
		}

		ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			ActivityHelper.configureActionBar(actionBar, false);
			ActivityHelper.setupNavigationSpinner(actionBar, this.activityIndex);
		}

		ListView listView = this.getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		this.registerForContextMenu(listView);
		controls = this.findViewById(R.id.background_frosting);
		if(controls != null) {
			controls.setBackgroundColor(2134061875);
		}

		boolean gettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote; a saved currentItem means a track-info lookup
		// was under way.
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.currentItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.currentItem != null) {
				gettingTrackInfo = true;
			}

			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// With PlaylistManager idle, an expandable playlist is loaded from its saved file and a
		// fixed one is built from resource arrays at once. When it is busy the reply reaches the
		// playlist receiver later, so a fresh start only sets the flags and the spinner shows
		// while expanding.
		if(!Radio38099_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean playlistExpanded = Playlist.isExpandable(this, R.array.Radio38099_track_types, R.array.Radio38099_track_files);
			this.playlistExpandable = playlistExpanded;
			if(this.playlistExpandable) {
				this.needsRefreshAction = true;
				// A zero age is requested when the track-info dialog is showing or pending;
				// otherwise PLAYLIST_MAX_AGE is passed.
				long maxAge = !this.showingTrackInfo && !gettingTrackInfo?PLAYLIST_MAX_AGE:0L;
				this.loadPlaylist(maxAge);
			} else {
				this.playlist = (new PlaylistBuilder(this)).setName("Radio38099/radio_playlist_277530_265723_38099").addTracks(this, R.array.Radio38099_track_files, R.array.Radio38099_track_titles, R.array.Radio38099_track_descriptions, R.array.Radio38099_track_types).setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(this.currentPlaylistMode()).setRepeatMode(RepeatMode.OFF).setActivityClassName(this.getClass().getName()).build();
				this.bindPlaylistAdapter(listView);
			}
		} else {
			if(savedInstanceState == null) {
				boolean prevPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio38099_track_types, R.array.Radio38099_track_files);
				this.playlistExpandable = prevPlaylistExpandable;
				this.needsRefreshAction = prevPlaylistExpandable;
			}

			if(Radio38099_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// Hardware volume keys then adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AnalyticsHelper.onCreate(this);
		AdHelper.setup(this);
	}

	/**
	 * Adds track info and each allowed ringtone, notification, alarm and share entry, using the
	 * list position as item id and the action as group for onContextItemSelected; nothing is added
	 * when the position falls outside the playlist.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + this.playlistOffset;
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneAllowed) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationAllowed) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmAllowed) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareAllowed) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Dialog 3 is an indeterminate progress dialog while track info loads, dialog 2 holds
	 * trackInfoView for the results, and dialog 0 comes from DialogFactory; onPrepareDialog fills
	 * 2 and starts the work for 3.
	 */
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DismissFlagClickListener(this)).setOnCancelListener(new DismissFlagCancelListener(this)).create();
		case 3:
			android.app.ProgressDialog dialog = new android.app.ProgressDialog(this);
			dialog.setMessage(this.getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new CancelLoadCancelListener(this));
			return dialog;
		default:
			return super.onCreateDialog(id);
		case 0:
			return DialogFactory.create(this);
		}
	}

	/**
	 * The share item is kept only with showShareAction and gets a share intent built now; the
	 * refresh item is kept only with needsRefreshAction, and a spinner requested earlier is shown
	 * once it exists.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater menuInflater = this.getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if(this.showShareAction) {
			com.actionbarsherlock.view.MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider p = (ShareActionProvider)shareItem.getActionProvider();
				p.setShareHistoryFileName("share_history.xml");
				p.setShareIntent(this.buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate(R.menu.default_options_menu, menu);
		if(this.needsRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if(this.refreshing) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track-info task and drops the item, service and image references.
	 */
	protected void onDestroy() {
		AnalyticsHelper.onDestroy(this);
		super.onDestroy();
		AudioService service = this.audioService;
		if(this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.currentItem = null;
		this.audioService = null;
		if(this.frostingImage != null) {
			this.frostingImage.setImageDrawable(null);
			this.frostingImage.setBackgroundDrawable(null);
			this.frostingImage = null;
		}

	}

	/**
	 * Row positions are shifted by playlistOffset; a negative index plays nothing.
	 */
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		int index = position + this.playlistOffset;
		if(index >= 0) {
			this.playTrack(index);
		}

		super.onListItemClick(listView, v, position, id);
	}

	/**
	 * Menu ids are matched here first, then by ActivityHelper, then by the superclass; a case that
	 * leaves handled false passes the item on. Refresh saves the scroll position before expanding,
	 * so the rebound list returns to it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.stop:
			if(this.audioService != null) {
				this.startService(new Intent(this.audioService.actionStop(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			this.savePosition();
			this.expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			this.startActivity(this.buildShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// The no-current-track toast is shown in every case.
		case R.id.goto_current_track:
			if(this.playlist != null) {
				AudioService playIndex = this.audioService;
			}

			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}

		return handled || ActivityHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state each time the screen is left.
	 */
	protected void onPause() {
		AnalyticsHelper.pauseSession();
		AnalyticsHelper.onPause(this);
		super.onPause();
		this.savePosition();
		this.configurationRetained = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Each optional field below shows its heading, divider and text only when non-empty;
			// the title falls back to the no-title string.
			if(this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					if(this.trackTitle != null && this.trackTitle.length() > 0) {
						titleView.setText(this.trackTitle);
					} else {
						titleView.setText(this.getString(R.string.no_title));
					}
				}

				View header = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackArtist != null && this.trackArtist.length() > 0) {
					if(header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(header != null) {
						header.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
					if(header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(header != null) {
						header.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackYear != null && this.trackYear.length() > 0) {
					if(header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(header != null) {
						header.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
					if(header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(header != null) {
						header.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				header = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackDescription != null && this.trackDescription.length() > 0) {
					if(header != null) {
						header.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.trackDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new ScrollToTopRunnable(this, scrollView));
						}
					}
				} else {
					if(header != null) {
						header.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Dialog 3 starts the lookup for currentItem: live streams go to LiveStreamInfoTask,
			// assets to AssetInfoLoader and other items to RemoteTrackInfoTask, each stored in
			// trackInfoTask so onDestroy can cancel it.
			AudioItem error;
			if(this.currentItem == null) {
				error = null;
			} else {
				error = this.currentItem;
			}

			if(error != null) {
				if(error.getTrackType().isLiveStream()) {
					this.currentItem = error;
					RadioStatsListener track = new RadioStatsListener(this, error);
					LiveStreamInfoTask t = new LiveStreamInfoTask(track);
					this.trackInfoTask = t;
					t.execute(new String[]{error.getUri()});
				} else {
					this.currentItem = error;
					TrackInfoCallback2 trackcallback = new TrackInfoCallback2(this, error);
					String trackError;
					if(error.isAsset()) {
						AssetInfoLoader assetTask = new AssetInfoLoader(trackcallback);
						this.trackInfoTask = assetTask;

						try {
							String uri = error.getUri();
							// Asset paths get the playlist folder as prefix when one is set;
							// folder "music" and URI "a.mp3" open "music/a.mp3".
							String path = this.playlist != null ? this.playlist.getFolder() : null;
							trackError = uri;
							if(path != null && !"".equals(path)) {
								trackError = path + "/" + uri;
							}

							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(trackError)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.currentItem = null;
							if(this.handler != null) {
								this.handler.post(new TrackInfoResetRunnable(this, error));
							}
						}
					} else {
						RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(trackcallback);
						this.trackInfoTask = fileTask;
						fileTask.execute(new String[]{error.getUri()});
					}
				}
			} else if(this.handler != null) {
				// With no item to look up, the error runnable is posted instead.
				this.handler.post(new TrackInfoErrorRunnable2(this));
			}
		}

	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists the PlaylistManager status picks the reload: EXPANDED expands
	 * again, SAVED loads the file with PLAYLIST_MAX_AGE, and other statuses do nothing.
	 */
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AnalyticsHelper.restartSession();
			LoadState playlistStatus = Radio38099_PlaylistManager.getStatus(this);
			if(playlistStatus == LoadState.EXPANDED) {
				this.expandPlaylist();
			} else if(playlistStatus == LoadState.SAVED) {
				this.loadPlaylist(PLAYLIST_MAX_AGE);
			}
		}

	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * The saved list state is applied once and cleared, so later resumes keep the live scroll.
	 */
	protected void onResume() {
		super.onResume();
		if(this.listState != null) {
			this.getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}

		AnalyticsHelper.onResume(this);
	}

	public Object onRetainNonConfigurationInstance() {
		this.configurationRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate and onRestoreInstanceState read back; TrackInfoScrollY is written
	 * only while track info is showing.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);
		if(this.currentItem != null) {
			outState.putParcelable("GettingTrackInfo", this.currentItem);
		}

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
		outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to SoundboardService with the START action unless a bind exists or is pending, and
	 * registers each receiver once; onStop nulls the receiver fields, so the next onStart
	 * registers them again.
	 */
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.onStart(this);
		ActionBar actionBar = this.getSupportActionBar();
		ActivityHelper.selectNavigationItem(actionBar, this.activityIndex);
		this.playerType = PodcastPreferences.getPlayerType(this);
		if(!this.bound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev265723.app277530.audio.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
		}

		if(this.audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev265723.app277530.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Radio38099$AudioServiceReceiver(this);
			if(this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
			}
		}

		if(this.ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new Radio38099$SetRingtoneReceiver(this);
			if(this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, setRingtoneFilter);
			}
		}

		if(this.playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev265723.app277530.Radio38099.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new Radio38099$PlaylistManagerReceiver(this);
			if(this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}

		// Does nothing until audioService is set, so a first start relies on later broadcasts or
		// calls.
		this.updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless PlaylistManager is already saving or expanding, cancels
	 * the refresh task, unbinds and unregisters all three receivers.
	 */
	protected void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Radio38099_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if(this.refreshTask != null) {
			this.refreshTask.cancel(true);
			this.refreshTask = null;
		}

		if(this.bound || this.bindRequested) {
			this.unbindService(this.audioConnection);
			this.bound = false;
			this.bindRequested = false;
		}

		if(this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Dropping these views makes the next lookups fetch them again and lets updatePlaybackUi
		// reload the title.
		this.titleText = null;
		this.seekBar = null;
		this.hideRefreshProgress();
		AnalyticsHelper.onStop(this);
	}

	protected void onUserLeaveHint() {
		AudioService service = this.audioService;
	}
}
