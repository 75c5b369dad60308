/*
 * Activity that lists a radio playlist, starts and controls a bound AudioService through action
 * intents, and keeps the play/pause buttons, track title and time text in step with the service's
 * broadcasts. The playlist is either built at once from string-array resources or, when it is
 * expandable, loaded, expanded and saved by Radio38102_PlaylistManager, whose broadcasts install
 * it through applyPlaylist and updateListAdapter. onStart binds the service and registers three
 * receivers; onStop unbinds, unregisters, cancels the cache sync task and saves the playlist, so
 * every start is matched by a stop. Context-menu items carry the clicked row position as their
 * item id, and the selection handler adds listOffset back to reach a playlist index. Track info
 * goes through a progress dialog whose onPrepareDialog starts a loader; the trackInfo* fields it
 * fills are shown in a second dialog and survive recreation through the saved-instance bundle.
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
import android.content.res.AssetFileDescriptor;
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

public class Radio38102 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * -1 means the index has not been resolved yet; onCreate asks ActivityHelper for it only while
	 * it is still -1. It drives the navigation spinner and supplies the fallback title for shared
	 * text.
	 */
	int activityIndex = -1;
	
	/**
	 * Group ids for context-menu items: onCreateContextMenu adds items under these groups and
	 * onContextItemSelected switches on them, so each value must stay distinct from the others.
	 */
	final private static int RINGTONE_CONTEXT_GROUP = 1;
	final private static int NOTIFICATION_CONTEXT_GROUP = 2;
	final private static int ALARM_CONTEXT_GROUP = 3;
	final private static int SHARE_CONTEXT_GROUP = 4;
	final private static int TRACK_INFO_CONTEXT_GROUP = 6;
	final private static int CACHE_AUDIO_CONTEXT_GROUP = 11;
	final private static int CACHE_AUDIO_CONTEXT_GROUP_PLAY = 12;
	final private static int CACHE_AUDIO_CONTEXT_GROUP_CANCEL = 13;
	final private static int START_CONTEXT_GROUP = 14;
	final private static int PLAY_CONTEXT_GROUP = 15;
	final private static int PAUSE_CONTEXT_GROUP = 16;
	final private static int STOP_CONTEXT_GROUP = 17;
	final private static int RESET_CONTEXT_GROUP = 18;
	final private static int DELETE_CONTEXT_GROUP = 19;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the dialog for each id once and
	 * onPrepareDialog fills it in before every showing.
	 */
	final private static int PREPARING_DIALOG = 0;
	final private static int TRACK_INFO_DIALOG = 2;
	final private static int TRACK_INFO_PROGRESS_DIALOG = 3;
	
	AudioService audioService;
	/**
	 * Replaced in onStart with the value read through PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The activity's own playlist, compared with the service's playlist through isSamePlaylist. It
	 * can stay null after onCreate when the playlist is expandable, until a PlaylistManager
	 * broadcast supplies one.
	 */
	Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG and searched for child views by
	 * onPrepareDialog and onSaveInstanceState; null until that dialog has been created.
	 */
	private View trackInfoView = null;
	/**
	 * Saved and restored across recreation; onPrepareDialog fills the info dialog only while this
	 * is true.
	 */
	boolean showingTrackInfo;
	private boolean retainingConfig;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched: set before the progress dialog is shown and read by
	 * onPrepareDialog to pick a loader. A non-null value is saved under "GettingTrackInfo", and
	 * onCreate then requests the playlist with max age 0 instead of one day.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Results shown by the track info dialog; a null or empty value hides the heading, divider
	 * line and text of that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * List scroll state from onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	/**
	 * Cached title view; playTrack and onStop null it, and refreshPlaybackDisplay only writes the
	 * now-playing title while it is null.
	 */
	private TextView trackTitleView;
	TextView timeCurrentView;
	SeekBar seekBar;
	private Toast toast = null;
	private ImageView backgroundView;
	private MenuItem refreshItem;
	/**
	 * Together with refreshNeeded and startProgressWhenReady this is saved and restored;
	 * refreshNeeded decides whether the refresh item stays in the options menu, and
	 * startProgressWhenReady records a spinner request made before that menu existed.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	private boolean startProgressWhenReady;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; the audio
	 * receiver compares it with the no_track string.
	 */
	String statusText;
	private CacheStateSyncTaskAlt cacheStateTask;
	/**
	 * onStart and playTrack set bindPending before calling bindService so a second bind is not
	 * requested; onStop unbinds when either flag is set and clears both.
	 */
	boolean serviceBound = false;
	boolean pendingRestore;
	private boolean bindPending = false;
	/**
	 * These flags gate both adding the matching context-menu items and acting on them when
	 * selected; only sharing starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = false;
	TrackInfoLoader trackInfoLoader;
	AudioCacheService audioCacheService;
	/**
	 * Added to every list position and context-menu item id to turn a row position into a playlist
	 * index.
	 */
	private int listOffset;
	boolean busy = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created on the thread that builds the activity; onPrepareDialog posts its error runnables
	 * here so they run after the dialog preparation has returned.
	 */
	final private Handler handler = new Handler();
	/**
	 * The same connection object is passed to bindService in onStart and playTrack and to
	 * unbindService in onStop, which pairs the unbind with the bind.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection5(this);

	/**
	 * Started when playback pauses and stopped when it prepares, plays or stops, after which the
	 * time view is made visible again.
	 */
	CountdownTimer countdownTimer = new CountdownTimer(new BlinkRunnable3(this));
	/**
	 * Posted on timeCurrentView one second later by refreshPlaybackDisplay while the service is
	 * playing.
	 */
	Runnable positionUpdater = new ProgressUpdateRunnable2(this);

	/**
	 * Builds "listening to" text from the item's tags. Title "Song", no album, artist "A", year
	 * "1999" gives "<listening_to> Song (A, 1999)"; no title and uri "x.mp3" gives "<listening_to>
	 * x.mp3"; a null item, or an untitled item with an empty uri, gives "", which callers replace
	 * with the activity title.
	 */
	final private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String listeningTo = getString(R.string.listening_to);

			String title = item.getTitle();
			boolean hasTitle = (title != null && title.length() > 0);
			if (hasTitle) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				nowPlaying = listeningTo + " " + title;
				// The bracket is added only when at least one of album, artist or year is
				// non-empty, so a bare title gets no empty "()".
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// The uri is appended only in the titled branch; the untitled branch already uses
				// the uri as its text.
				if (item.shouldShareUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.getUri();
				}
			} else {
				String name = item.getUri();
				if (name != null && name.length() > 0) {
					nowPlaying = listeningTo + " " + item.getUri();
				}
			}
		}

		return nowPlaying;
	}

	/**
	 * Checks run in order: external storage mounted, playlist attached, index valid, item not a
	 * live stream, and not a ringtone on a device without telephony; only then is the item, its
	 * folder and the type handed to SetRingtoneService. type must be one of the three
	 * RingtoneManager types, since getSoundLabel throws for any other in the toast branches.
	 */
	private void setItemAsSound(int itemIndex, int type) {
		String state = android.os.Environment.getExternalStorageState();
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
		
		if (externalStorageAvailable) {
			Playlist p = playlist;
			if (p != null) {
				AudioItem item = null;
				if (p.isValidIndex(itemIndex)) {
					item = p.getItem(itemIndex);
				}
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundLabel(type)), 
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// PHONE_TYPE_NONE marks a device with no telephony radio; only the
						// ringtone type is refused there, notification and alarm sounds still go
						// ahead, and a null TelephonyManager counts as having a phone.
						boolean isWifiOnly = (telMan != null && telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (isWifiOnly && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager to load the saved playlist file no older than maxAge milliseconds; the
	 * outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.action.LOAD", null,
				this, Radio38102_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38102_playlist.json");
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, so list rows
	 * keep their adapter. The scroll position then comes from the activity-private preferences
	 * written by saveListPosition: row index plus that row's top pixel offset, both defaulting to
	 * 0.
	 */
	final private void updateListAdapter(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this,
						playlist,
						R.layout.audio_list_row_radio38102);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int pos = pref.getInt("listIndex", 0);
				int top = pref.getInt("listTop", 0);
				getListView().setSelectionFromTop(pos, top);
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which can be
	 * different objects, then stores it under PLAYLIST_MODE, where resolvePlaylistMode reads it
	 * when neither playlist exists. commit writes synchronously. A null or empty toastText shows
	 * nothing.
	 */
	final private void setPlaylistMode(PlaylistMode mode, String toastText) {
		Playlist p = playlist;
		if (p != null) {
			p.setPlaylistMode(mode);
		}
		AudioService as = audioService;
		p = (as != null) ? as.getPlaylist() : null;
		if (p != null) {
			p.setPlaylistMode(mode);
		}
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service receives the mode directly rather than through its playlist; the value stored
	 * under REPEAT_MODE is what the repeat indicator reads to choose the next mode in its cycle.
	 */
	final private void setRepeatMode(RepeatMode mode, String toastText) {
		AudioService as = audioService;
		Playlist p = playlist;
		if (as != null) {
			as.setRepeatMode(mode);
		}
		if (p != null) {
			p.setRepeatMode(mode);
		}
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * One Toast is created lazily and reused, so quick repeated calls replace its text instead of
	 * queuing separate toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Play and pause are shown one at a time: pause only when isPlaying is true and the service is
	 * playing this playlist, otherwise play. Button views are looked up on first use and cached.
	 */
	final private void updatePlayControls(boolean isPlaying) {
		boolean haveTrack = (isPlaying && isPlayingThisPlaylist());
		ImageButton b = playButton;
		if (b == null) {
			b = playButton = (ImageButton)findViewById(R.id.play);
		}
		if (b != null) {
			if (haveTrack) {
				b.setVisibility(View.GONE);
			} else {
				b.setVisibility(View.VISIBLE);
			}
		}
		b = pauseButton;
		if (b == null) {
			b = pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (b != null) {
			if (haveTrack) {
				b.setVisibility(View.VISIBLE);
			} else {
				b.setVisibility(View.GONE);
			}
		}
	}

	// Whether a cached copy of the given audio file exists
	boolean isCached(String uri) {
		// False whenever the cache service is not set or the uri is null or empty, even if a
		// cached file would exist.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Order matters: the playlist's current index is set first, then that playlist is handed to
	 * the service before the play intent carrying TRACK_INDEX starts it. Nothing happens when the
	 * adapter has no item at position or no service is set. Clearing trackTitleView lets the next
	 * refreshPlaybackDisplay write the new title.
	 */
	private void playTrack(int position) {
		Playlist p = playlist;
		if (p != null) {
			p.setCurrentIndex(position);
		}

		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// Unbound: bind with the same intent and mark the bind as pending; bound: refresh the
			// display at once.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackDisplay();
			}
		}
	}

	/**
	 * Static and given the activity explicitly. With no service playlist, the loaded one is
	 * installed as is. When the service holds the activity's own playlist object, only the
	 * playback state is copied. When it holds another object that is not the same playlist,
	 * nothing changes. Otherwise the current index is carried over: old index 3 is kept if its
	 * item still matches the service's current item; if not, the loaded list is searched by item
	 * and then by uri, e.g. finding it at 5.
	 */
	final private static void applyPlaylist(Radio38102 activity, Playlist loadedPlaylist) {
		if (activity.audioService != null && loadedPlaylist != null) {
			Playlist oldPlaylist = activity.audioService.getPlaylist();
			if (oldPlaylist != null) {
				if (!oldPlaylist.equals(activity.playlist)) {
					if (!oldPlaylist.isSamePlaylist(loadedPlaylist)) {
						// The service is playing a different playlist; leave it alone
						return;
					}
					int newItem = oldPlaylist.getCurrentIndex();
					if (newItem == -1 ||
							!AudioItem.isSame(oldPlaylist.getItem(newItem), activity.audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = activity.audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							newItem = loadedPlaylist.indexOf(nowPlayingItem);
							if (newItem == -1) {
								newItem = loadedPlaylist.indexOfUri(nowPlayingItem.getUri());
							}
						} else {
							newItem = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(newItem)) {
						loadedPlaylist.setCurrentIndex(newItem);
					}
				}
				// The service's playback state is copied even when no index could be mapped.
				loadedPlaylist.setPlaybackState(activity.audioService.getState());
			}
			// The service always ends up with the loaded playlist when this point is reached,
			// followed by a change notification.
			activity.audioService.setPlaylist(loadedPlaylist);
			activity.audioService.notifyPlaylistChanged();
		}
	}

	/**
	 * Looks the time view up on first use and caches it; the text is dropped if the layout has no
	 * such view.
	 */
	final void setTimeText(String timeText) {
		TextView tv = timeCurrentView;
		if (tv == null) {
			tv = timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (tv != null) {
			tv.setText(timeText);
		}
	}

	/**
	 * Maps a RingtoneManager sound type to its display label; any other value throws
	 * IllegalArgumentException.
	 */
	final private String getSoundLabel(int soundType) {
		String label = null;
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return label;
	}

	/**
	 * statusText is updated before the view lookup so the saved state keeps the text even when the
	 * view is missing.
	 */
	final private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		TextView tv = trackTitleView;
		if (tv == null) {
			tv = trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (tv != null) {
			tv.setText(trackTitle);
		}
	}

	/**
	 * Builds a playlist skeleton with the same name, modes and activity class as the direct build
	 * in onCreate, but without tracks; the manager fills it from the passed resource arrays and
	 * saves it. The refresh spinner stays on until a PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast hides it. If the build returns null, a toast appears and the current playlist is
	 * redisplayed.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.action.EXPAND", null,
				this, Radio38102_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist newPlaylist = builder
				.setName("Radio38102/" + "radio_playlist_277530_265723_38102")
				.setBuildMode(PlaylistBuildMode.AUTOMATIC)
				.setPlaylistMode(resolvePlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setActivityClassName(getClass().getName())
				.build();
		if (newPlaylist != null) {
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", newPlaylist);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio38102_track_files);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio38102_track_titles);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio38102_track_descriptions);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio38102_track_types);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME",
					"Radio38102_playlist.json");
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Precedence: the activity's playlist, then the service's mode, then the stored PLAYLIST_MODE
	 * preference defaulting to SEQUENTIAL; valueOf throws if the stored text is not a PlaylistMode
	 * name.
	 */
	final PlaylistMode resolvePlaylistMode() {
		PlaylistMode mode = null;
		if (mode == null) {
			AudioService service = audioService;
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (service != null) {
				mode = service.getPlaylistMode();
			} else {
				mode = PlaylistMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE)
						.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
			}
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its top offset for updateListAdapter, plus the playback
	 * state and current index when a playlist exists. Called from onPause and before a refresh
	 * replaces the playlist.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View first = getListView().getChildAt(0);
		// The offset is negative when the first row is partly scrolled off; an empty list has no
		// child 0 and stores 0.
		int top = first == null ? 0 : first.getTop();
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * False when either the service or the activity's playlist is missing.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Text comes from the first source that yields something: the service's now-playing text
	 * (ignoring the no_track placeholder) plus the uri when the item allows it; else the
	 * playlist's current item through buildNowPlayingText; else "<listening_to> <activity title>".
	 * The intent is a plain-text ACTION_SEND.
	 */
	private Intent createShareIntent() {
		String nowPlaying = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String npt = audioService.getNowPlayingText();
			boolean hasNowPlayingText = (npt != null && npt.length() > 0 && !npt.equals(getString(R.string.no_track)));
			if (hasNowPlayingText) {
				nowPlaying = getString(R.string.listening_to) + " " + npt;
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.getUri();
			}
		} else {
			// Ok, service has exited but we may still have track info to share.
			Playlist p = playlist;
			if (p != null && p.getCurrentIndex() != -1) {
				AudioItem item = p.getCurrentItem();
				nowPlaying = buildNowPlayingText(item);
			}
		}
		if (nowPlaying.length() == 0) {
			String title = ActivityHelper.getActivityTitle(this, activityIndex);
			nowPlaying = getString(R.string.listening_to) + " " + title;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return intent;
	}

	/**
	 * Before the options menu exists there is no refresh item, so the request is stored in
	 * startProgressWhenReady and onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress() {
		MenuItem mi = refreshItem;
		if (mi != null) {
			mi.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item so a later menu creation does not start the
	 * spinner.
	 */
	final void hideRefreshProgress() {
		MenuItem mi = refreshItem;
		if (mi != null) {
			mi.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Cancels the cache-sync task when the cache service goes away, as onStop does.
	 */
	final void stopCacheStateSync() {
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
	}

	/**
	 * Does nothing unless the service is playing this playlist. A position of -1 shows "0:00", and
	 * every call made while playing posts one more delayed run of positionUpdater.
	 */
	final void refreshPlaybackDisplay() {
		AudioService service = audioService;
		if (service != null && isPlayingThisPlaylist()) {
			if (service.hasCurrentTrack()) {
				// Only fill in the title when the title view hasn't been looked up yet
				if (trackTitleView == null) {
					setTrackTitle(service.getNowPlayingText());
				}
				int pos = service.getCurrentPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (service.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayControls(service.isPlaying());
		}
	}

	/**
	 * Sends the current playlist, which may be null, to the manager for writing to the fixed JSON
	 * file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.action.SAVE", null,
				this, Radio38102_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38102_playlist.json");
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		AnalyticsHelper.onBackPressed(Radio38102.this);
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service before starting it at the current index (0
	 * without a playlist). Prev and next go to the service only when it is playing this playlist;
	 * otherwise they move the local playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.actionPause(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.actionRewind(), null, this, audioService.getClass()));
				} else {
					Playlist p = playlist;
					if (p != null) {
						p.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.actionSkip(), null, this, audioService.getClass()));
				} else {
					Playlist p = playlist;
					if (p != null) {
						p.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as shuffle on, so a tap from it switches
				// to SEQUENTIAL.
				if (resolvePlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the stored
				// preference rather than the live playlist; a stored text that is not a RepeatMode
				// name makes valueOf throw.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, "Repeat is off.");
						break;
				}
			}
		}
	}

	/**
	 * The item id holds the row position set by onCreateContextMenu and -1 means no row;
	 * listOffset turns it into a playlist index. Any handled group returns true even when its
	 * guard skips the action; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean selected = false;
		int index = item.getItemId();
		boolean needsNotify = false;
		if (index != -1) {
			index += listOffset;
			int groupId = item.getGroupId();
			switch (groupId) {
				case RINGTONE_CONTEXT_GROUP:
					if (ringtoneAllowed) {
						setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case ALARM_CONTEXT_GROUP:
					if (alarmAllowed) {
						setItemAsSound(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case NOTIFICATION_CONTEXT_GROUP:
					if (notificationAllowed) {
						setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case SHARE_CONTEXT_GROUP:
					if (shareAllowed) {
						Intent intent = null;
						Playlist p = playlist;
						if (p != null) {
							AudioItem audioItem = p.getItem(index);
							if (audioItem != null) {
								String message = buildNowPlayingText(audioItem);
								// An empty message is replaced with the activity title so the
								// share always carries text.
								if (message.length() == 0) {
									String title = ActivityHelper.getActivityTitle(this, activityIndex);
									message = getString(R.string.listening_to) + " " + title;
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case TRACK_INFO_CONTEXT_GROUP:
					Playlist p = playlist;
					if (p != null) {
						AudioItem audioItem = p.getItem(index);
						if (audioItem != null) {
							boolean needProgress = audioItem.getTrackType().isLiveStream();
							// The item is stored before the dialog is shown because
							// onPrepareDialog reads it to start the loader.
							pendingTrackItem = audioItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				// Passes true as the third download argument, or AUTOPLAY true when the service is
				// not set; the next group sends false. Live streams and non-downloadable items are
				// skipped.
				case CACHE_AUDIO_CONTEXT_GROUP:
					p = playlist;
					if (p != null) {
						AudioItem audioItem = p.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.getTrackType().isLiveStream()) {
							AudioCacheService acs = audioCacheService;
							if (acs != null) {
								acs.download(audioItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case CACHE_AUDIO_CONTEXT_GROUP_PLAY:
					p = playlist;
					if (p != null) {
						AudioItem audioItem = p.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() &&
								!audioItem.getTrackType().isLiveStream()) {
							AudioCacheService acs = audioCacheService;
							if (acs != null) {
								acs.download(audioItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling only works through the cache service object; there is no intent path
				// here.
				case CACHE_AUDIO_CONTEXT_GROUP_CANCEL:
					p = playlist;
					if (p != null) {
						AudioCacheService acs = audioCacheService;
						if (acs != null) {
							AudioItem audioItem = p.getItem(index);
							if (audioItem != null) {
								acs.cancelDownload(audioItem.getUri());
							}
						}
					}					
					break;
				case START_CONTEXT_GROUP:
					playTrack(index);
					break;
				case PLAY_CONTEXT_GROUP:
					playTrack(index);
					break;
				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current index.
				case PAUSE_CONTEXT_GROUP:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case STOP_CONTEXT_GROUP:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// Rewinds the service when the row is the current track of the playing playlist
				// and zeroes the cached progress for the row's uri; the list is redrawn only if
				// one of these ran.
				case RESET_CONTEXT_GROUP:
					needsNotify = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoResume(false);
							audioService.resetPosition();
							needsNotify = true;
						}
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							needsNotify = true;
						}
					}
					if (needsNotify) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes through the cache service when set, otherwise through a DELETE intent
				// that starts it.
				case DELETE_CONTEXT_GROUP:
					p = playlist;
					if (p != null) {
						AudioItem audioItem = p.getItem(index);
						if (audioItem != null) {
							AudioCacheService acs = audioCacheService;
							if (acs != null) {
								acs.deleteCachedFile(audioItem.getUri());
							} else {
								Intent intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DELETE", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			selected = true;
		} else {
			// No item was selected.  Handle normal context menu
			selected = super.onContextItemSelected(item);
		}
		return selected;
	}

	/**
	 * The content view must be set before any button lookup and the controls stub must be inflated
	 * before the play, pause and stop listeners are attached. The playlist then comes from one of
	 * three paths: a load request when expandable, a direct build from the resource arrays, or,
	 * while the manager is already busy, a later broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Important: must call before using playButton
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		ImageButton b = playButton;
		if (b == null) {
			b = playButton = (ImageButton)findViewById(R.id.play);
		}
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = pauseButton;
		if (b == null) {
			b = pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = stopButton;
		if (b == null) {
			b = stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (b != null) {
			b.setOnClickListener(this);
		}

		ActionBar bar;
		if (activityIndex == -1) {
			activityIndex = ActivityHelper.getActivityIndex(this);
		}
		bar = getSupportActionBar();
		if (bar != null) {
			ActivityHelper.configureActionBar(bar, false);
			ActivityHelper.setupNavigationSpinner(bar, activityIndex);
		}

		final ListView lv = getListView();
		registerForContextMenu(lv);

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333);
		}

		boolean gettingTrackInfo = false;

		// Restores the track info, status and refresh flags written by onSaveInstanceState under
		// the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingTrackItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		if (!Radio38102_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio38102_track_types,
					R.array.Radio38102_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A track info dialog that was open or pending forces max age 0 instead of one day
				// (24*60*60*1000 = 86,400,000 ms).
				requestPlaylistLoad((showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
			} else {
				playlist = new PlaylistBuilder(this)
						.setName("Radio38102/" + "radio_playlist_277530_265723_38102")
						.addTracks(this, R.array.Radio38102_track_files,
								R.array.Radio38102_track_titles,
								R.array.Radio38102_track_descriptions,
								R.array.Radio38102_track_types)
						.setBuildMode(PlaylistBuildMode.AUTOMATIC)
						.setPlaylistMode(resolvePlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setActivityClassName(getClass().getName())
						.build();
				updateListAdapter(lv);
			}
		} else {
			// While the manager is busy the restored flags are kept; only a fresh start recomputes
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio38102_track_types,
						R.array.Radio38102_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio38102_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AnalyticsHelper.onCreate(this);
		AdHelper.setup(this);

	}

	/**
	 * Items use info.position without listOffset as their id; onContextItemSelected adds the
	 * offset. Nothing is added when there is no playlist or the position is out of range, and the
	 * allowed-flags gate each sound and share item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		// The cast relies on the context menu being registered only for the list view in onCreate.
		int position = info.position + listOffset;

		Playlist p = playlist;
		if (p != null && p.isValidIndex(position)) {
			AudioItem item = p.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(TRACK_INFO_CONTEXT_GROUP, 
						info.position, 
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				menu.add(RINGTONE_CONTEXT_GROUP, 
						info.position, 
						Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_CONTEXT_GROUP,
						info.position,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_CONTEXT_GROUP,
						info.position,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_CONTEXT_GROUP, 
						info.position, 
						Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Runs once per id; trackInfoView is kept so onPrepareDialog can fill the same views on later
	 * showings. The OK, cancel and progress-cancel listeners get the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case PREPARING_DIALOG:
				dialog = DialogFactory.create(this);
				break;
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new ResetFlagOnClickAlt(this))
				.setOnCancelListener(new ResetFlagOnCancelAlt(this))
				.create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new CancelLoadOnCancelAlt(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share provider is wired only when showShareAction is true, otherwise the item is
	 * removed. The refresh item is kept only when refreshNeeded, and a spinner requested before
	 * the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			// Locate MenuItem with ShareActionProvider
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider =
						(ShareActionProvider)item.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				Intent intent = createShareIntent();
				shareActionProvider.setShareIntent(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (refreshNeeded) { 
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running track info task and drops the service and background references.
	 */
	@Override
	protected void onDestroy() {
		AnalyticsHelper.onDestroy(this);
		super.onDestroy();

		AudioService service = audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items that leave result false, including the shuffle ones, are also passed to
	 * ActivityHelper.handleMenuItem and then the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.share:
				Intent intent = createShareIntent();
				startActivity(intent);
				result = true;
				break;
			case R.id.refresh:
				// The position is saved first because updateListAdapter restores it when the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent shutdownIntent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
					startService(shutdownIntent);
				}
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}

		return result || ActivityHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		AnalyticsHelper.pauseSession();
		AnalyticsHelper.onPause(Radio38102.this);
		super.onPause();
		// Saving here keeps the scroll position for the next updateListAdapter call.
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * TRACK_INFO_DIALOG shows title (or no_title) plus artist, album, year, shoutcast and
	 * description sections, each hidden when empty. TRACK_INFO_PROGRESS_DIALOG picks a loader for
	 * pendingTrackItem: live streams and non-asset items by uri, assets through an opened file
	 * descriptor; without a pending item an error runnable is posted instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo &&
						trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.no_title));
						}
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// Posting delays the restore of trackInfoScrollY until the scroll
								// view has laid out its new text.
								sv.post(new ScrollRestoreRunnableAlt(this, sv));
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				if (pendingTrackItem != null) {
					AudioItem item = pendingTrackItem;
					if (item.getTrackType().isLiveStream()) {
						pendingTrackItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(this, item);
						LiveStreamInfoTask liveTask = new LiveStreamInfoTask(callback);
						trackInfoTask = liveTask;
						liveTask.execute(new String[] { item.getUri() });
					} else {
						pendingTrackItem = item;
						TrackInfoCallback3 cb = new TrackInfoCallback3(this, item);
						if (item.isAsset()) {
							// Bundled asset: read the info from the asset file
							AssetInfoLoader loader = new AssetInfoLoader(cb);
							trackInfoTask = loader;
							try {
								String name = item.getUri();
								String folder = playlist != null ? playlist.getFolder() : null;
								// A non-empty folder prefixes the asset name, e.g. folder "sounds"
								// and uri "a.mp3" open "sounds/a.mp3".
								if (folder != null && !"".equals(folder)) {
									name = folder + "/" + name;
								}
								AssetFileDescriptor afd = getAssets().openFd(name);
								loader.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new ItemInfoRunnable3(this, item));
								}
							}
						} else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(cb);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[] { item.getUri() });
						}
					}
				} else {
					if (handler != null) {
						handler.post(new ItemInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists react: EXPANDED status expands again, SAVED reloads with a one-day
	 * max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AnalyticsHelper.restartSession();
			LoadState state = Radio38102_PlaylistManager.getStatus(this);
			if (state == LoadState.EXPANDED) {
				expandPlaylist();
			} else if (state == LoadState.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept for onResume, which applies it after the list has its adapter.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		AnalyticsHelper.onResume(Radio38102.this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set while a configuration change retains state; onPause clears it.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The scroll offset is captured only while the info
	 * dialog is visible; otherwise the previous trackInfoScrollY is not written and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
				trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds SoundboardService with the START action and player type 3 unless a bind is done or
	 * pending, registers each receiver only when not already registered, then refreshes the
	 * display.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.onStart(Radio38102.this);
		ActionBar bar = getSupportActionBar();
		ActivityHelper.selectNavigationItem(bar, activityIndex);

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev265723.app277530.audio.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackDisplay();
	}

	/**
	 * Saves the playlist only when expandable and the manager is not already saving or expanding,
	 * cancels the cache task, unbinds and unregisters, drops cached views and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio38102_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		CacheStateSyncTaskAlt task = cacheStateTask;
		if (task != null) {
			task.cancel(true);
			cacheStateTask = null;
		}
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		AnalyticsHelper.onStop(Radio38102.this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService s = audioService;
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist. A
	 * STATE_CHANGED with a missing or unknown state name is dropped; any parsed state ends with a
	 * list redraw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		final private Radio38102 activity;

		public AudioServiceReceiver(Radio38102 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlayingThisPlaylist()) {
				if ("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.STATE");
					intent.getIntExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 0);
					if (stateName == null) {
						return;
					}
					PlaybackState newState;
					try {
						newState = PlaybackState.valueOf(stateName);
					} catch (IllegalArgumentException e) {
						return;
					}
					// Only these four states change the controls; other parsed states only redraw
					// the list.
					switch (newState) {
						case Preparing:
							if (activity.audioService != null) {
								activity.setTrackTitle(activity.audioService.getNowPlayingText());
							}
							activity.updatePlayControls(true);
							if (activity.countdownTimer != null && activity.timeCurrentView != null) {
								activity.countdownTimer.stop();
								activity.timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setTimeText("0:00");
							break;
						case Playing:
							activity.refreshPlaybackDisplay();
							activity.updatePlayControls(true);
							if (activity.countdownTimer != null && activity.timeCurrentView != null) {
								activity.countdownTimer.stop();
								activity.timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							activity.updatePlayControls(false);
							if (activity.countdownTimer != null) {
								activity.countdownTimer.start();
							}
							break;
						case Stopped:
							// The seek bar is looked up here if needed so it can be reset to 0.
							if (activity.seekBar == null) {
								activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
							}
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setTimeText("0:00");
							activity.updatePlayControls(false);
							if (activity.countdownTimer != null && activity.timeCurrentView != null) {
								activity.countdownTimer.stop();
								activity.timeCurrentView.setVisibility(View.VISIBLE);
							}
							// The title is cleared unless it already shows the no_track
							// placeholder.
							if (activity.statusText != null &&
									!activity.statusText.equals(activity.getString(R.string.no_track))) {
								// Replacing it with "" removes it from the display
								activity.setTrackTitle("");
							}
							break;
					}
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						SeekBar seekBar = activity.seekBar;
						int seekPos = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						activity.setTimeText(TimeFormatter.format(seekPos));
					} else {
						int seekPos = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
						activity.setTimeText(TimeFormatter.format(seekPos));
					}
				} else if ("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track placeholder; a real text is blanked while
					// the service is stopped and the title is not that placeholder, keeping the
					// stopped display empty.
					String nowPlaying = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT");
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (activity.audioService != null &&
								activity.audioService.getState() == PlaybackState.Stopped && 
								activity.statusText != null &&
								!activity.statusText.equals(activity.getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = activity.getString(R.string.no_track);
					}
					activity.setTrackTitle(nowPlaying);
				} else if ("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev265723.app277530.broadcast.ERROR".equals(action)) {
					String extra = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE");
					if (extra != null) {
						activity.setTrackTitle(extra);
					}
				}
			}
		}
	}

	/**
	 * Matches both ringtone actions and takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		final private Radio38102 activity;

		public SetRingtoneReceiver(Radio38102 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED install the received playlist with repeat OFF and the current playlist
	 * mode, then push it to the service; LOADED also saves it and restarts the countdown when
	 * playback is paused. NOT_LOADED starts an expansion. ERROR only hides the spinner for
	 * ERROR_EXPANDING; missing or unknown statuses are ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		final private Radio38102 activity;

		public PlaylistManagerReceiver(Radio38102 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before activity.playlist is replaced, so the check compares the
				// service's playlist with the previous one.
				boolean applyPlaylist = (activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.resolvePlaylistMode();
				Parcelable playlistExtra = intent.getParcelableExtra(
						"com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
				Playlist loadedPlaylist = (playlistExtra instanceof Playlist) ? (Playlist)playlistExtra : null;
				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					applyPlaylist(activity, activity.playlist);
					activity.updateListAdapter(activity.getListView());
					// Written back after loading, then pushed to the service again when the
					// earlier check allowed it.
					activity.savePlaylist();
					if (applyPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}

					activity.refreshPlaybackDisplay();

					AudioService s = activity.audioService;
					if (s != null && activity.isPlayingThisPlaylist()) {
						if (s.getState() == PlaybackState.Paused) {
							if (activity.countdownTimer != null) {
								activity.countdownTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				activity.expandPlaylist();
			} else if ("com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean applyPlaylist = (activity.audioService != null &&
						(activity.audioService.getPlaylist() == null ||
						activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.resolvePlaylistMode();
				Parcelable playlistExtra = intent.getParcelableExtra(
						"com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
				Playlist loadedPlaylist = (playlistExtra instanceof Playlist) ? (Playlist)playlistExtra : null;
				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					applyPlaylist(activity, activity.playlist);
					activity.updateListAdapter(activity.getListView());
					if (applyPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
				}
				// The spinner is hidden even when the broadcast carries no playlist.
				activity.hideRefreshProgress();
			} else if ("com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Ignored
			} else if ("com.mivorio.dev265723.app277530.Radio38102.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS");
				if (status != null) {
					LoadState state;
					try {
						state = LoadState.valueOf(status);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (state) {
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
