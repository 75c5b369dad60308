/*
 * Shows one radio playlist as a list and drives its playback through a bound audio service.
 * onStart binds the service and registers three broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them. In between, those receivers call back into
 * package-private helpers here such as setTrackTitle, updatePlayPauseButtons and
 * refreshListAdapter. The playlist is either built directly from resource arrays or, when
 * expandable, loaded and expanded by the playlist manager service, whose broadcasts replace the
 * playlist field. Buttons, list rows and menus turn into intents started on the audio or cache
 * service. Shuffle and repeat choices are stored in a shared preferences file that
 * getPlaylistOrder and the repeat button read back.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * Lists the radio streams of a playlist and controls their playback.
 */
public class Radio38093 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * These strings are the bundle keys that onSaveInstanceState writes and onCreate reads back.
	 * Renaming one silently drops state saved under the old key.
	 */
	private static final String LIST_STATE_KEY = "listState";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String IS_LOADING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String IS_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * Dialog ids passed to showDialog. onCreateDialog and onPrepareDialog switch on them, and id 0
	 * is built by DialogFactory.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int ITEM_INFO_PROGRESS_DIALOG = 3;
	/**
	 * Extra name for the player type. The play button and the bind intent in onStart both send the
	 * value 3 under it.
	 */
	private static final String PLAYER_TYPE_KEY = "com.mivorio.dev265723.app277530.extra.PLAYER_TYPE";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
	 */
	private static final long CACHE_PLAYLIST_MAX_AGE = 86400000; // One day

	/**
	 * -1 means not yet resolved. onCreate fills it once from ActivityHelper, and it is then used
	 * for the navigation spinner and the share title.
	 */
	int themeId = -1;

	TextView timeCurrentView;
	private View trackInfoView;
	/**
	 * serviceBindRequested records that bindService was already called, so onStart and playTrack
	 * don't bind twice. onStop unbinds when either flag is set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * The playlist shown in the list. It is replaced whenever the playlist manager broadcasts a
	 * loaded or expanded playlist.
	 */
	Playlist playlist;
	int trackInfoScrollY;
	private TextView trackTitleView;
	private ImageView coverImage;
	SeekBar seekBar;
	/**
	 * Null until the service connection supplies it, and again after onDestroy. Callers either
	 * check it or go through isPlayingThisPlaylist, which does the check.
	 */
	AudioService audioService;
	/**
	 * Last text passed to setTrackTitle. It is saved across rotation and compared with the
	 * no-track string by the receiver.
	 */
	String statusText;
	boolean showingTrackInfo;
	private PlayerType streamType = PlayerType.STREAM;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is loading. While it is non-null, onSaveInstanceState stores it, so a
	 * restored activity knows the load was in progress.
	 */
	AudioItem infoItem;
	/**
	 * The running info task. onDestroy cancels it.
	 */
	TrackInfoTask loadTask;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private ServiceConnection audioServiceConnection = new RadioServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
	private Radio38093$AudioServiceReceiver audioServiceReceiver;
	private Radio38093$SetRingtoneReceiver setRingtoneReceiver;
	private Radio38093$PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask expandTask;
	boolean cacheReady;
	AudioCacheService audioCacheService;
	/**
	 * These flags gate both the context menu entries and their handlers. As initialised here, only
	 * sharing is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareProviderEnabled = false;

	boolean playlistToolsEnabled = false;

	TrackInfoLoader trackInfoLoader;
	/**
	 * Drives the blinking of the elapsed time while paused. startTimeBlinking and stopTimeBlinking
	 * are its only controls here.
	 */
	CountdownTimer countdownTimer = new CountdownTimer(new VisibilityBlinker(this));

	private boolean playlistExpandable;
	private boolean changingConfiguration;
	/**
	 * List scroll state taken in onRestoreInstanceState and applied once in onResume, then
	 * cleared.
	 */
	private Parcelable listState;
	
	/**
	 * A pending request to show the refresh spinner once the menu item exists. onCreateOptionsMenu
	 * consumes it, and it survives rotation through the saved bundle.
	 */
	private boolean progressVisible;
	/**
	 * Whether the options menu keeps the refresh action. It is only set for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;

	/**
	 * Created with the activity, so runnables posted to it run on the main thread. It is used to
	 * report info-loading results.
	 */
	private final Handler mainHandler = new Handler();

	static String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Always OFF. The playlist receiver and the builders use it, so loaded playlists ignore the
	 * saved REPEAT_MODE.
	 */
	static RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}

	/**
	 * Each control becomes an intent started on the audio service, using that service's own action
	 * names. Clicks are ignored while the service isn't connected, except that prev and next then
	 * move the local selection.
	 */
	@Override
	public void onClick(View button) {

		if (button != null) {
			int buttonId = button.getId();
			if (buttonId == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist before playing so it plays these tracks.
					// TRACK_INDEX is the selected index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent serviceIntent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
					int selectedItemIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", selectedItemIndex);
					serviceIntent.putExtra(PLAYER_TYPE_KEY, 3);
					startService(serviceIntent);
				}
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.actionPause(), null, this, audioService.getClass()));
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
				}
			} else if (buttonId == R.id.prev) {
				// When the service plays this playlist it rewinds. Otherwise only the local
				// selection moves back and the rows are redrawn to show it.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.actionRewind(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(Radio38093.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (buttonId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.actionSkip(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(Radio38093.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (buttonId == R.id.indicator_shuffle_box) {
				// Toggles between the two orders: SEQUENTIAL becomes SHUFFLE, and anything else
				// becomes SEQUENTIAL.
				PlaylistMode playlistOrder = getPlaylistOrder();
				if (playlistOrder == PlaylistMode.SEQUENTIAL) {
					setPlaylistOrder(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistOrder(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (buttonId == R.id.indicator_repeat_box) {
				// The next mode comes from the saved preference, not the service. It cycles OFF →
				// ONE_TRACK → ALL_TRACKS → OFF, and a missing preference counts as OFF.
				SharedPreferences repeatPreferences = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", Context.MODE_PRIVATE);
				RepeatMode repeatMode = RepeatMode.valueOf(repeatPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
				case OFF :
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK :
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				case ALL_TRACKS :
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				default :
					break;
				}
			}
		}
	}

	/**
	 * The item id carries the list row and the group id picks the action. A row becomes a playlist
	 * index by adding listOffset, as in onCreateContextMenu. Items without a row (-1) and unknown
	 * groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();

		if (position != -1) {
			position += listOffset;
			switch (item.getGroupId()) {

			// Group 1 is the group onCreateContextMenu adds under RingtoneManager.TYPE_RINGTONE.
			// Group 2 is the notification group, and groups 3 and 4 match the literal groups used
			// there for alarm and share.
			case 1 :
				if (ringtoneAllowed) {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2 :
				if (notificationSoundAllowed) {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3 :
				if (alarmSoundAllowed) {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4 :
				if (shareAllowed) {
					AudioItem audioItem;
					String shareText;
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								// No track title or description.  Use the name of the activity.
								String activityTitle = ActivityHelper.getActivityTitle(this, themeId);
								shareText = getString(R.string.listening_to) + " " + activityTitle;
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast toast = Toast.makeText(Radio38093.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
							shareIntent = null;
						}
					} else {
						Toast toast = Toast.makeText(Radio38093.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG);
						toast.show();
						shareIntent = null;
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6 :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.getTrackType().isLiveStream()) {
							infoItem = audioItem;
							showDialog(ITEM_INFO_PROGRESS_DIALOG);
						} else {
							infoItem = audioItem;
							showDialog(ITEM_INFO_PROGRESS_DIALOG);
						}
					}
				}
				break;

			// Downloads a non-live, downloadable item and asks for it to play afterwards. The
			// bound cache service is called directly, and when it isn't bound the same request
			// goes out as a DOWNLOAD intent with AUTOPLAY true.
			case 11 :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, true);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
								cacheIntent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
				}
				break;

			// Same as group 11 except that AUTOPLAY is false, in both the direct call and the
			// intent.
			case 12 :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
								cacheIntent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;

			// Cancelling needs the bound cache service, since there is no intent fallback here.
			case 13 :
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;

			// Groups 14 and 15 both start playback at the row.
			case 14 :
				playTrack(position);
				break;

			case 15 :
				playTrack(position);
				break;

			// Pauses only when the row is the current track of the playlist the service holds.
			// Auto-resume is turned off first.
			case 16 : // Pause
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						isCurrentTrack = playlist.isCurrentIndex(position);
					}
					if (isCurrentTrack) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.actionPause(), null, this, audioService.getClass()));
					}
				}
				break;

			// The same current-track rule as pause, but the service is stopped.
			case 17 : // Stop
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						isCurrentTrack = playlist.isCurrentIndex(position);
					}
					if (isCurrentTrack) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
					}
				}
				break;

			// For the current track, the service position and the cached progress both go to 0.
			// For any other row, only the cached progress resets, and that needs the cache
			// service. Rows are redrawn only if something was reset.
			case 18 : // Reset
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						isCurrentTrack = playlist.isCurrentIndex(position);
					}
					boolean refreshList = false;

					if (isCurrentTrack) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						refreshList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						refreshList = true;
					}
					
					if (refreshList) {
						// Redraw the rows so the reset position shows.
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the item's cached file, through the bound cache service or else through a
			// DELETE intent to it.
			case 19 : // Delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DELETE", null, this, AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;

			default :
				handled = super.onContextItemSelected(item);
			} 
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}
	
	/**
	 * No code here assigns it, so it stays 0 and list rows map one-to-one onto playlist indices.
	 */
	private int listOffset;
	/**
	 * Set by onCreateOptionsMenu while the refresh action is kept, and null otherwise. Spinner
	 * display depends on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set as sound for ringtone, notification or alarm.
	 * @param position The index of the item in the playlist.
	 * @param soundType The type of sound (ringtone, notification, alarm).
	 */
	private void setAsSound(int position, final int soundType) {

		// Check if we have write access to the external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {		
			
			// The index is checked before getItem. An invalid index and a null item both end in
			// the same error toast.
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				
				if (audioItem == null) {
					Toast toast = Toast.makeText(Radio38093.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				} else {
					// A live stream can't become a sound. The toast names the requested sound
					// type.
					if (audioItem.getTrackType().isLiveStream()) {
						Toast toast = Toast.makeText(Radio38093.this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
						toast.show();
						
					} else {
						// A missing telephony service is treated as a phone being present. Only
						// PHONE_TYPE_NONE marks the device as having no phone.
						TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						boolean phoneAvailable = true;
						if (manager != null) {
							if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
								// This isn't a telephone!
								phoneAvailable = false;
							}
						}
					
						// Only the ringtone is refused on a device without phone; notification and
						// alarm sounds still go ahead.
						if (! phoneAvailable && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast toast = Toast.makeText(Radio38093.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						} else {
							// The service gets the item, the playlist's folder and the sound type.
							// Its result comes back as a broadcast to SetRingtoneReceiver.
							Intent setRingtoneIntent = new Intent(Radio38093.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setRingtoneIntent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(setRingtoneIntent);
						}
					}
				}
			} else {
				Toast toast = Toast.makeText(Radio38093.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			// getSoundTypeName throws for other types, but only the three RingtoneManager types
			// reach here.
			Toast toast = Toast.makeText(Radio38093.this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Start a service to load the playlist.
	 * @param maxAge The maximum acceptable age of the loaded playlist in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager to load the stored playlist file no older than maxAge. The
		// outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on the playlist receiver. The
		// file name must match the one used by expandPlaylist and savePlaylist.
		Intent loadIntent = new Intent("com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.action.LOAD", null, this,
				Radio38093_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38093_playlist.json");
		loadIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Refresh the list adapter from the {@link #playlist}.  Does not start a service to build it!
	 * <p>Also restores the saved scroll position of the list.
	 * @param listView The list view to refresh.
	 */
	void refreshListAdapter(ListView listView) {
		// The parameter is only checked for null; the scroll restore uses getListView().
		if (listView != null) {
			if (getListAdapter() == null) {
				// The first call creates the adapter with the row layout. Later calls hand the new
				// playlist to the existing adapter.
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio38093));
			} else {
				// One way or another, we need to update the list adapter with the new playlist.
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				// These values are written by savePlaylistState. With nothing stored, index 0 and
				// top 0 show the list from its start.
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);

				getListView().setSelectionFromTop(index, top);
			}
		}
	}
	
	/**
	 * The order is applied to both the local playlist and the one the service plays, then stored
	 * as PLAYLIST_MODE. Menu calls pass a null message, so no toast appears.
	 */
	private void setPlaylistOrder(PlaylistMode order, String message) {
		Playlist playingPlaylist = null;
		if (playlist != null) {
			playlist.setPlaylistMode(order);
		}
		AudioService service = audioService;
		if (service != null) {
			playingPlaylist = service.getPlaylist();
		}
		if (playingPlaylist != null) {
			playingPlaylist.setPlaylistMode(order);
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat goes to the service itself and to the local playlist, then is stored as REPEAT_MODE
	 * for the repeat button to read.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * One toast is reused, so quick repeated taps replace its text instead of stacking separate
	 * toasts.
	 */
	private Toast toast = null;
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when playback is running and the service is playing this
	 * playlist; otherwise play shows. The buttons are looked up lazily, in case this runs before
	 * onCreate has cached them.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying;
		if (showPause) {
			showPause = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and the file at the cache
	 * path exists.
	 */
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Stores the first visible row and its pixel offset. For example, row 5 scrolled 20 px past
	 * the top gives index 5 and top -20, which setSelectionFromTop restores exactly. The
	 * playlist's playback state and current index are stored too. It runs on pause and before a
	 * refresh.
	 */
	private void savePlaylistState() {
		ListView listView = getListView();
		int index = listView.getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		int top = (firstView == null ? 0 : firstView.getTop());
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					String playerState = playlist.getPlaybackState().name();
					editor.putString(PLAYER_STATE_KEY, playerState);
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Marks the row current, hands the playlist to the service and starts playback at that index.
	 * The row's item comes from the adapter, so the adapter must already be set.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
			
			intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateNowPlaying write the new track's title,
			// since it only sets the title when this view is null.
			trackTitleView = null;
			if (! serviceBound) {
				serviceBindRequested = true;
				// Binding with the play intent covers the case where no connection was made in
				// onStart.
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track
	 * selected in it when the service plays the same playlist.
	 */
	void syncPlaylistWithService(Playlist newPlaylist) {
		// When the service plays a different playlist, the method returns without touching the
		// service. When the service's playlist equals the activity's field, the index search is
		// skipped. Otherwise the service's current index is kept if it still points at the
		// service's current item, and else that item is found in the new list, first by item and
		// then by uri. For example, a current item that moved from index 3 to 5 becomes index 5.
		// An index of -1 leaves the new playlist's selection unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				if (!playingPlaylist.equals(playlist)) {
					if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int current = playingPlaylist.getCurrentIndex();
					if (current == -1 || !AudioItem.isSame(playingPlaylist.getItem(current), audioService.getCurrentItem())) {
						AudioItem itemToFind = audioService.getCurrentItem();
						if (itemToFind != null) {
							current = newPlaylist.indexOf(itemToFind);
							if (current == -1) {
								current = newPlaylist.indexOfUri(itemToFind.getUri());
							}
						} else {
							current = -1;
						}
					}
					if (newPlaylist.isValidIndex(current)) {
						newPlaylist.setCurrentIndex(current);
					}
				}
				// The service's state is copied even when the index search was skipped, so the
				// list shows the real playback state.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}
	
	/**
	 * The gate used by the receivers, the buttons and updateNowPlaying. It is false whenever the
	 * service or the playlist is missing.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * The view is looked up on first use because the receivers can call this before the view has
	 * been found.
	 */
	void setTimeCurrent(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		
		switch (soundType) {
		
		case RingtoneManager.TYPE_RINGTONE :
			name = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION :
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM :
			name = getString(R.string.alarm_sound);
			break;

		default :
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return name;
	}

	/**
	 * With a title, this gives the listening prefix, the title and an optional bracket of album,
	 * artist and year, for example album empty, artist "Band", year "1999" → "<listening_to> Song
	 * (Band, 1999)". The uri is appended when the item allows sharing it. Without a title, the
	 * text falls back to the prefix plus the uri, and an item with neither gives "".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String listening = getString(R.string.listening_to);
			String title = audioItem.getTitle();
			if (title != null && title.length() > 0) {
				nowPlayingText = listening + " " + title;
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String yearText = audioItem.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (yearText != null && yearText.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + yearText;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + yearText;
						}
					} else if (hasYear) {
						nowPlayingText += yearText;
					}
					nowPlayingText += ")";
				}
				if (audioItem.shouldShareUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.getUri();
				}
			} else {
				String description = audioItem.getUri();
				if (description != null && description.length() > 0) {
					nowPlayingText = listening + " " + audioItem.getUri();
				}
			}
		}
		
		return nowPlayingText;
	}

	/**
	 * statusText is kept even when the view is missing, so the text still survives rotation and
	 * can be compared by the receivers.
	 */
	void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		AnalyticsHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The stub is swapped for the radio control layout. Clearing the inflated id keeps the
		// layout's own ids, which the button lookups below depend on.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		if (themeId == -1) {
			themeId = ActivityHelper.getActivityIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.configureActionBar(actionBar, false);
			ActivityHelper.setupNavigationSpinner(actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		boolean startProgressOnRestore = false;
		// Restores the track-info dialog data, title and refresh flags after a configuration
		// change. A track-info load or dialog in progress sets startProgressOnRestore.
		if (savedInstanceState != null) {
			// Re-load state changed by orientation change

			showingTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO_KEY);
			infoItem = (AudioItem)savedInstanceState.getParcelable(IS_LOADING_TRACK_INFO_KEY);
			startProgressOnRestore = (infoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
	        progressVisible = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
	        needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		// When the manager is idle, an expandable playlist is loaded from its stored file, and any
		// other playlist is built directly. When the manager is busy, its coming broadcast
		// delivers the playlist, and only the flags and spinner are set up here.
		if (!Radio38093_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio38093_track_types, R.array.Radio38093_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Restoring track info asks for a max age of 0 instead of one day.
				long maxCacheAge = showingTrackInfo || startProgressOnRestore ? 0 : CACHE_PLAYLIST_MAX_AGE;
				loadPlaylist(maxCacheAge);
			} else {
				// This playlist can't be expanded, so build it directly from the resources.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder.setName("Radio38093/radio_playlist_277530_265723_38093")
						.addTracks(this, R.array.Radio38093_track_files, R.array.Radio38093_track_titles, R.array.Radio38093_track_descriptions, R.array.Radio38093_track_types)
						.setBuildMode(PlaylistBuildMode.AUTOMATIC)
						.setPlaylistMode(getPlaylistOrder())
						.setRepeatMode(RepeatMode.OFF)
						.setActivityClassName(getClass().getName())
						.build();
				refreshListAdapter(listView);
			}
		} else {
			// Flags restored from the bundle are kept. On a fresh start they are computed here,
			// because the branch above was skipped.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio38093_track_types, R.array.Radio38093_track_files);
			}
			if (Radio38093_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AnalyticsHelper.onCreate(this);
		AdHelper.setup(this);
	}

	/**
	 * Item ids are the raw list rows and group ids match the cases in onContextItemSelected.
	 * Entries appear only for a valid index, and track info only when the item exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = adapterMenuInfo.position + listOffset;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.getTitle());
				contextMenu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				contextMenu.add(RingtoneManager.TYPE_RINGTONE, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				contextMenu.add(RingtoneManager.TYPE_NOTIFICATION, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				contextMenu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Track info gets a custom view kept in trackInfoView so onPrepareDialog can fill it. The
	 * progress dialog's cancel listener handles cancelling the info load.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		case 0 :
			dialog = DialogFactory.create(this);
			break;

		case TRACK_INFO_DIALOG :
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(R.string.ok, new ClickDismissListener(this))
			.setOnCancelListener(new CancelListener(this))
			.create();
			break;

		case ITEM_INFO_PROGRESS_DIALOG :
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskListener(this));
			break;

		default :
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean handled = false;

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With the share provider on, the share item gets an intent built now. Otherwise the item
		// is removed and sharing goes only through the context menu.
		if (shareProviderEnabled) {
			Menu customMenu = menu;
			MenuItem shareItem = customMenu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				Intent intent = buildShareIntent();
				shareProvider.setShareIntent(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item stays only for expandable playlists. A spinner requested before the
		// menu existed is shown now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressVisible) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		if (! handled) {
			handled = super.onCreateOptionsMenu(menu);
		}
		
		return handled;
	}

	/**
	 * The text comes from the service's current track when there is one. Otherwise it comes from
	 * the locally selected item, and as a last resort it is the listening prefix plus the activity
	 * title. The no-track placeholder is never shared as a title.
	 */
	private Intent buildShareIntent() {
		String trackTitle = "";
		
		if (audioService != null && audioService.hasCurrentTrack()) {
			String description = audioService.getNowPlayingText();
			if (description != null && description.length() > 0) {
				if (!description.equals(getString(R.string.no_track))) {
					String listening = getString(R.string.listening_to);
					trackTitle = listening + " " + description;
				}
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.shouldShareUri()) {
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += audioItem.getUri();
			}
		} else if (playlist != null) {
			int selectedIndex = playlist.getCurrentIndex();
			if (selectedIndex != -1) {				
				trackTitle = buildNowPlayingText(playlist.getCurrentItem());
			}
		}

		if (trackTitle.length() == 0) {
			// No track title, so share the name of the activity.
			String streamName = ActivityHelper.getActivityTitle(this, themeId);
			trackTitle = getString(R.string.listening_to);
			trackTitle += " " + streamName;
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
		
		return shareIntent;
	}

	/**
	 * Cancels the info task and drops references to the service and the cover image, which the
	 * activity no longer uses once destroyed.
	 */
	@Override
	protected void onDestroy() {
		
		AnalyticsHelper.onDestroy(this);

		super.onDestroy();
		AudioService helper = audioService;
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		infoItem = null;
		audioService = null;
		if (coverImage != null) {
			coverImage.setImageDrawable(null);
			coverImage.setBackgroundDrawable(null);
			coverImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View item, int position, long itemId) {

		// listOffset maps the clicked row to a playlist index. Negative indices are ignored.
		int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(listView, item, position, itemId);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;
		int itemId = item.getItemId();

		switch (itemId) {
		case R.id.stop :
			if (audioService != null) {
				startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		// The scroll position is saved first, so refreshListAdapter can restore it when the
		// expanded playlist arrives.
		case R.id.refresh :
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;

		case R.id.share :
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);					
			handled = true;
			break;

		// Shuffle items return false, so they still pass through ActivityHelper and the superclass
		// after the order changes.
		case R.id.shuffle_mode_on : // Shuffle on
			setPlaylistOrder(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off : // Shuffle off			
			setPlaylistOrder(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Repeat items count as handled only when a playlist exists; otherwise they fall through
		// to the other handlers.
		case R.id.repeat_mode_off : // Repeat off			
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single : // Repeat one track			
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all : // Repeat all tracks			
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		// This item always shows the no-current-track toast.
		case R.id.goto_current_track : // Goto current track
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast toast = Toast.makeText(Radio38093.this, R.string.no_current_track_available, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;

		default: // No match
			handled = false;
			break;
		}
		
		if (! handled) {
			handled = ActivityHelper.handleMenuItem(this, item);
			if (! handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		
		return handled;
	}

	/**
	 * Saving here keeps the list position even if the activity is never resumed.
	 */
	@Override
	protected void onPause() {
		AnalyticsHelper.pauseSession();
		AnalyticsHelper.onPause(this);
		
		super.onPause();

		savePlaylistState();
		changingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

		// Fills the dialog from the trackInfo fields. The title shows a placeholder when empty,
		// and each other section hides its heading, line and text when its value is empty.
		case TRACK_INFO_DIALOG :
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// The scroll is posted to the scroll view's queue rather than applied now,
						// so it runs after the current layout pass.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToPosition(this, scrollView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case ITEM_INFO_PROGRESS_DIALOG :

			// Starts a load matching the item: a live-stream task, an asset reader opened under
			// the playlist folder, or a remote track task. For example, folder "radio" and uri
			// "a.mp3" open asset "radio/a.mp3".
			AudioItem audioItem = infoItem;
			if (audioItem != null) {
				if (audioItem.getTrackType().isLiveStream()) {
					infoItem = audioItem;
					StatsCallback callback = new StatsCallback(this, audioItem);
					LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(callback);
					loadTask = liveStreamInfoTask;
					liveStreamInfoTask.execute(new String[]{audioItem.getUri()});
				} else {
					infoItem = audioItem;
					ItemInfoCallback callback = new ItemInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoLoader assetInfoLoader = new AssetInfoLoader(callback);
						loadTask = assetInfoLoader;
						AssetManager manager = getAssets();
						try {
							String fileName = audioItem.getUri();
							String targetDirectory = playlist != null ? playlist.getFolder() : null;
							if (targetDirectory != null && ! "".equals(targetDirectory)) {
								fileName = targetDirectory + "/" + fileName;
							}
							assetInfoLoader.execute(new AssetFileDescriptor[]{manager.openFd(fileName)});
						} catch ( IOException ex ) {
							ex.printStackTrace();
							loadTask = null;
							infoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new ItemInfoRunnable(this, audioItem));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
						loadTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[]{audioItem.getUri()});
					}
				}
			} else {
				// No item to load (for example after it was cleared) posts a failure toast
				// instead.
				if (mainHandler != null) {
					mainHandler.post(new InfoFailureToast(this));
				}
			}
			break;

		default :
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
		
		if (playlistExpandable) {
			AnalyticsHelper.restartSession();
			
			// The manager's saved status decides the reload: EXPANDED expands again, and SAVED
			// reloads with the one-day limit. Any other status does nothing.
			LoadState readStatus = Radio38093_PlaylistManager.readStatus(this);
			if (readStatus == LoadState.EXPANDED) {
				expandPlaylist();
			} else if (readStatus == LoadState.SAVED) {
				loadPlaylist(CACHE_PLAYLIST_MAX_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		super.onRestoreInstanceState(outState);
		listState = outState.getParcelable(LIST_STATE_KEY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AnalyticsHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		changingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The list state is kept in the field as well as the bundle. The dialog's scroll offset is
	 * captured only while track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE_KEY, listState);
		if (infoItem != null) {
			// This indicates that we've started loading the item.
			outState.putParcelable(IS_LOADING_TRACK_INFO_KEY, infoItem);
		}
		outState.putBoolean(IS_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewView != null) {
				trackInfoScrollY = scrollViewView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressVisible);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		AnalyticsHelper.onStart(this);
		
		ActivityHelper.selectNavigationItem(getSupportActionBar(), themeId);
		streamType = PodcastPreferences.getPlayerType(this);

		// Binding is requested only once per start. onStop clears both flags, so the next onStart
		// binds again.
		if (! serviceBound && ! serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev265723.app277530.audio.action.START", null, this, SoundboardService.class);
			intent.putExtra(PLAYER_TYPE_KEY, 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so starts and stops stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev265723.app277530.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio38093$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio38093$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio38093$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateNowPlaying();
	}

	/**
	 * Refreshes the title, the elapsed time and the buttons from the service, but only while it
	 * plays this playlist. A position of -1 shows "0:00".
	 */
	final void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					setTimeCurrent(TimeFormatter.format(currentPosition));
				} else {
					setTimeCurrent("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					// While playing, timeUpdater is scheduled to run one second later on the time
					// view's queue.
					timeCurrentView.postDelayed(timeUpdater, 1000);
				}
			} else {
				setTimeCurrent("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	Runnable timeUpdater = new ProgressUpdater(this);

	/**
	 * Stops blinking the elapsed time and makes sure it is shown.
	 */
	void stopTimeBlinking() {
		if (countdownTimer != null && timeCurrentView != null) {
			countdownTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the elapsed time, as done while playback is paused.
	 */
	void startTimeBlinking() {
		if (countdownTimer != null) {
			countdownTimer.start();
		}
	}

	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. Then it
	 * cancels expansion, unbinds, unregisters the receivers and drops cached views, so the next
	 * start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (! Radio38093_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}		
		
		if (expandTask != null) {
			expandTask.cancel(true);
			expandTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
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
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		
		AnalyticsHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService helper = audioService;
	}
	
	/**
	 * Sends the manager an empty named playlist plus the resource arrays to fill it from, and asks
	 * for it to be saved afterwards. The spinner stays up until PLAYLIST_EXPANDED, or an ERROR
	 * with status ERROR_EXPANDING, hides it.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.action.EXPAND", null,
				this, Radio38093_PlaylistManager.class);
		Playlist expandedPlaylist = (new PlaylistBuilder(this))
				.setName("Radio38093/radio_playlist_277530_265723_38093")
				.setBuildMode(PlaylistBuildMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistOrder())
				.setRepeatMode(RepeatMode.OFF)
				.setActivityClassName(getClass().getName())
				.build();
		if (expandedPlaylist != null) { 
			expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
			expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID", R.array.Radio38093_track_files);
			expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio38093_track_titles);
			expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio38093_track_descriptions);
			expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio38093_track_types);
			expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38093_playlist.json");
			expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showRefreshProgress();
		} else {
			// If the builder returns null, the current playlist is simply shown again.
			String errorMessage = "Unable to expand playlist.";
			Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
			toast.show();
			refreshListAdapter(getListView());
		}
	}
	
	/**
	 * Writes the current playlist to the same file that loadPlaylist reads.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev265723.app277530.Radio38093.PlaylistManager.action.SAVE", null, this,
				Radio38093_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38093_playlist.json");
		saveIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
		startService(saveIntent);
	}
	
	/**
	 * If the menu item doesn't exist yet, the request is stored in progressVisible for
	 * onCreateOptionsMenu to honour.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressVisible = false;
		} else {
			// The menu isn't ready yet; show the progress once it is.
			progressVisible = true;
		}
	}
	
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
		}
		progressVisible = false;
	}

	/**
	 * The order comes from the local playlist first, then the service, then the stored
	 * PLAYLIST_MODE preference, which defaults to SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistOrder() {
		PlaylistMode order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlaylistMode();
			} else if (audioService != null) {
				order = audioService.getPlaylistMode();
			} else {
				SharedPreferences preferences = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", Context.MODE_PRIVATE);
				order = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
			}
		}
		return order;
	}

}
