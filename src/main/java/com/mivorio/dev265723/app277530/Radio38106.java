/*
 * Runs the radio playlist screen, a list activity that shows tracks, plays them through a bound
 * audio service, and gets its playlist either from resource arrays or from a playlist manager
 * service that loads, expands and saves it. onStart binds the service and registers three
 * receivers, which write back into this activity's package-visible fields and call its helpers;
 * onStop saves the playlist, unbinds and unregisters. Playback commands go out as service intents
 * built from the service's action strings. Shuffle and repeat choices are mirrored into the
 * activity's playlist, the service and shared preferences. For track info, dialog 3 starts a
 * background fetch and dialog 2 shows the fetched fields.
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
import android.os.AsyncTask;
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

public class Radio38106 extends SherlockListActivity implements View.OnClickListener
{
	private Radio38106$PlaylistManagerReceiver playlistReceiver;
	AsyncTask<?, ?, ?> loadTask;
	private View infoDialogView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask fetchTask;
	/**
	 * True when the track resources describe a playlist the manager must expand; it is kept in
	 * instance state and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, then cleared so it is
	 * applied once.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressWanted;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to turn them into playlist indexes.
	 */
	private int listOffset;
	Playlist playlist;
	TrackInfoLoader infoTask;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView backgroundView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The last text passed to setTrackTitle; the receivers compare it with the no-track string.
	 */
	String statusText;
	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityHelper.getActivityIndex.
	 */
	int theme = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast statusToast = null;
	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice; onStop unbinds when
	 * this or serviceBound is set and clears both.
	 */
	private boolean bindRequested = false;
	boolean playbackPending;
	AudioCacheService audioCacheService;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	private Radio38106$SetRingtoneReceiver ringtoneReceiver;
	private Radio38106$AudioServiceReceiver audioServiceReceiver;
	CountdownTimer progressSpinner;
	Runnable positionUpdater;
	/**
	 * Used by onPrepareDialog to post its error and no-track callbacks instead of running them
	 * inline.
	 */
	private final Handler handler = new Handler();
	boolean pendingUpdate = false;
	/**
	 * One connection object is reused for every bind and unbind pair, which unbindService needs in
	 * order to match the earlier bindService.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnectionAlt2(this);
	private ServiceConnection playlistConnection = new CacheServiceConnectionAlt2(this);

	public Radio38106() {
		// Both runnables receive this instance. updatePlaybackUi posts positionUpdater, and the
		// receivers start and stop progressSpinner.
		this.progressSpinner = new CountdownTimer(new BlinkRunnableAlt(this));
		this.positionUpdater = new ProgressUpdateRunnableAlt(this);
	}

	/**
	 * Formats an item as "<listening to> title (artist, album, year) uri". Example: title "Song",
	 * artist "Band", no album and year "1999" give "<listening to> Song (Band, 1999)", with the
	 * uri appended only when shouldShareUri is true.
	 */
	private String buildNowPlayingText(AudioItem nowPlaying) {
		String nowPlayingText = "";
		if(nowPlaying != null) {
			String listeningTo = this.getString(R.string.listening_to);
			String title = nowPlaying.getTitle();
			// Without a title only the uri is used, and details and the uri suffix are skipped;
			// with no uri either, the result stays empty.
			if(title == null || title.length() <= 0) {
				String url = nowPlaying.getUri();
				if(url != null && url.length() > 0) {
					nowPlayingText = listeningTo + " " + nowPlaying.getUri();
				}
			} else {
				nowPlayingText = listeningTo + " " + title;
				String artist = nowPlaying.getArtist();
				String album = nowPlaying.getAlbum();
				String year = nowPlaying.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the present fields go inside the parentheses, joined by ", "; e.g. no
				// artist, album "Live" and year "2001" add " (Live, 2001)".
				if(hasArtist || hasAlbum || hasYear) {
					nowPlayingText = nowPlayingText + " (";
					if(hasArtist) {
						nowPlayingText = nowPlayingText + artist;
						if(hasAlbum) {
							nowPlayingText = nowPlayingText + ", " + album;
						}

						if(hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if(hasAlbum) {
						nowPlayingText = nowPlayingText + album;
						if(hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if(hasYear) {
						nowPlayingText = nowPlayingText + year;
					}

					nowPlayingText = nowPlayingText + ")";
				}

				if(nowPlaying.shouldShareUri()) {
					// In this branch the text already holds the title, so a space always separates
					// the uri.
					if(nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}

					nowPlayingText = nowPlayingText + nowPlaying.getUri();
				}
			}
		}

		return nowPlayingText;
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for a ringtone, that the device has a phone. The first
	 * failed check shows a toast; when all pass, SetRingtoneService is started with the item, the
	 * playlist folder and the type.
	 */
	private void setItemAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if(!"mounted".equals(state)) {
			// ringtoneTypeName throws IllegalArgumentException for types other than 1, 2 and 4,
			// even on this error path.
			Toast storageToast = Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)), Toast.LENGTH_LONG);
			storageToast.show();
		} else if(this.playlist != null) {
			AudioItem item = null;
			item = this.playlist.isValidIndex(position)?this.playlist.getItem(position):null;
			String filename;
			Intent intent;
			if(item != null) {
				if(item.getTrackType().isLiveStream()) {
					filename = this.ringtoneTypeName(type);
					Toast liveStreamToast = Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, filename), Toast.LENGTH_LONG);
					liveStreamToast.show();
				} else {
					TelephonyManager telephony = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
					// phoneActive is false only when a TelephonyManager exists and reports
					// PHONE_TYPE_NONE; a null manager counts as a phone.
					boolean phoneActive = !(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
					// Only type 1, the ringtone, needs a phone; notification and alarm sounds go
					// ahead on devices without one.
					if(!phoneActive && type == 1) {
						Toast noPhoneToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						noPhoneToast.show();
					} else {
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
						intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				}
			} else {
				Toast errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				errorToast.show();
			}
		} else {
			Toast noPlaylistToast = Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG);
			noPlaylistToast.show();
		}
	}

	private void loadPlaylist(long maxAge) {
		// Asks Radio38106_PlaylistManager to load the saved JSON playlist no older than maxAge
		// milliseconds; PlaylistManagerReceiver handles the broadcasts that report the result.
		Intent intent = new Intent("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.action.LOAD", null, this, Radio38106_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38106_playlist.json");
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist. It then
	 * restores the scroll position that savePosition stored, defaulting to row 0 with offset 0. A
	 * null listView does nothing.
	 */
	void refreshList(ListView listView) {
		if(listView != null) {
			if(this.getListAdapter() == null) {
				this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio38106));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
				if(adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				// getListView() is used here rather than the argument; every call in this class
				// passes the activity's own list.
				this.getListView().setSelectionFromTop(index, top);
			}
		}

	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, which may be
	 * different objects. It also stores the mode under PLAYLIST_MODE, which getPlaylistMode reads
	 * as its last fallback.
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

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Unlike setPlaylistMode, this sets repeat on the service itself rather than on the service's
	 * playlist. The stored REPEAT_MODE is what the repeat indicator reads to choose the next mode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if(this.playlist != null) {
			this.playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}

	}

	/**
	 * Reuses one Toast, so quick successive messages replace the visible text instead of queuing
	 * separate toasts.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.statusToast != null) {
				this.statusToast.setText(message);
				this.statusToast.show();
			}
		}

	}

	/**
	 * Hides play and shows pause only when playing is true and the service holds this playlist;
	 * otherwise it does the reverse. Buttons are looked up lazily because the fields may still be
	 * null.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean visible = false;
		if(playing && this.isPlayingThisPlaylist()) {
			visible = true;
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(visible) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(visible) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	// True when the cache service holds a downloaded file for this uri.
	boolean isCached(String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Marks the position as current, hands the activity's playlist to the service with auto-resume
	 * off, and starts the service's play action for that index. When the service is not bound yet,
	 * the same intent is used to bind, and the UI is not updated here; when it is bound, the UI is
	 * refreshed at once.
	 */
	private void playTrack(int position) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		// Precondition: the list adapter is set, since getListAdapter() is dereferenced without a
		// check.
		AudioItem item = (AudioItem)this.getListAdapter().getItem(position);
		if(item != null) {
			if(this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.notifyPlaylistChanged();
				this.audioService.setAutoResume(false);

				Intent intent = new Intent(this.audioService.actionPlay(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", position);
				this.startService(intent);
				// Clearing trackTitleView makes updatePlaybackUi look the view up again and
				// rewrite the title from the service.
				this.trackTitleView = null;
				if(!this.serviceBound) {
					this.bindRequested = true;
					// The play intent doubles as the bind intent.
					this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
				} else {
					this.updatePlaybackUi();
				}
			}
		}

	}

	// Hands a reloaded playlist to the audio service, keeping the service's current track selected.
	void syncServicePlaylist(Playlist newPlaylist) {
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				// When the service already holds the activity's own playlist object, index
				// rebuilding is skipped and only the playback state is copied.
				if(!servicePlaylist.equals(this.playlist)) {
					// A service holding a different playlist keeps it, and the method returns
					// without touching the service.
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only while it still points at the
					// service's current item. Otherwise the item is searched in newPlaylist, first
					// with indexOf and then by uri; e.g. a stale index 3 whose item moved to
					// position 5 becomes 5.
					if(currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem audioItem = this.audioService.getCurrentItem();
						if(audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if(currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}

					// An index of -1 or one out of range leaves newPlaylist's own current index
					// unchanged.
					if(newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				newPlaylist.setPlaybackState(this.audioService.getState());
			}

			// This is also reached when the service has no playlist, so a service without one
			// simply receives newPlaylist without any index or state sync.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.notifyPlaylistChanged();
		}
	}

	void setElapsedText(String time) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	/**
	 * Maps 1, 2 and 4 to the ringtone, notification and alarm names; any other value, including 3,
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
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

	void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the title still reaches
		// onSaveInstanceState.
		this.statusText = title;
		if(this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	final void expandPlaylist() {
		// Sends the playlist's settings (name, automatic build mode, current shuffle mode, repeat
		// off) and the track resource arrays to the manager's EXPAND action, with a request to
		// save afterwards. The refresh progress stays visible until a receiver hides it.
		Intent intent = new Intent("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.action.EXPAND", null, this, Radio38106_PlaylistManager.class);
		PlaylistBuilder builder = (new PlaylistBuilder(this)).setName("Radio38106/radio_playlist_277530_265723_38106").setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setActivityClassName(this.getClass().getName());
		Playlist playlist = builder.build();
		if(playlist != null) {
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID", R.array.Radio38106_track_files);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio38106_track_titles);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio38106_track_descriptions);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio38106_track_types);
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38106_playlist.json");
			intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(intent);
			this.showRefreshProgress();
		} else {
			// If the builder returns null, the list is refreshed with whatever playlist is already
			// held.
			Toast toast = Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG);
			toast.show();
			this.refreshList(this.getListView());
		}

	}

	/**
	 * Takes the mode from the activity's playlist, else from the service, else from the stored
	 * PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws if the stored name is not a
	 * PlaylistMode.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode currentMode = null;
		if(currentMode == null) {
			if(this.playlist != null) {
				currentMode = this.playlist.getPlaylistMode();
			} else if(this.audioService != null) {
				currentMode = this.audioService.getPlaylistMode();
			} else {
				currentMode = PlaylistMode.valueOf(this.getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
			}
		}

		return currentMode;
	}

	/**
	 * Stores the first visible row and its pixel offset for refreshList to restore; the offset is
	 * 0 when the list has no children. When a playlist exists it also stores its playback state
	 * and current index. These go to the activity's own preferences, not the shared AudioActivity
	 * file.
	 */
	private void savePosition() {
		int index = this.getListView().getFirstVisiblePosition();
		View topView = this.getListView().getChildAt(0);
		int top = topView == null?0:topView.getTop();
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if(this.playlist != null) {
					editor.putString("playerState", this.playlist.getPlaybackState().name());
					int currentTrack = this.playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}

				editor.commit();
			}
		}

	}

	final boolean isPlayingThisPlaylist() {
		// False when either the service or the playlist is null; otherwise playlist identity is
		// compared with isSamePlaylist, not object equality.
		return this.audioService != null && this.playlist != null?this.playlist.isSamePlaylist(this.audioService.getPlaylist()):false;
	}

	/**
	 * Prefers the service's now-playing text, skipping the no-track placeholder, plus the current
	 * item's uri when that item should be shared. Without a service track, it formats the
	 * playlist's current item. If the text is still empty, it falls back to "<listening to>
	 * <activity title>".
	 */
	private Intent buildShareIntent() {
		String nowPlayingText = "";
		if(this.audioService != null && this.audioService.hasCurrentTrack()) {
			String title = this.audioService.getNowPlayingText();
			AudioItem item = null;
			if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
				nowPlayingText = this.getString(R.string.listening_to) + " " + title;
			}

			item = this.audioService.getCurrentItem();
			if(item != null && item.shouldShareUri()) {
				if(nowPlayingText.length() > 0) {
					nowPlayingText = nowPlayingText + " ";
				}

				nowPlayingText = nowPlayingText + item.getUri();
			}
		} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
		}

		if(nowPlayingText.length() == 0) {
			String activityTitle = ActivityHelper.getActivityTitle(this, this.theme);
			nowPlayingText = this.getString(R.string.listening_to) + " " + activityTitle;
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return shareIntent;
	}

	private void showRefreshProgress() {
		// Until onCreateOptionsMenu has found the refresh item, the request is kept in
		// progressWanted and replayed when the menu is built.
		if(this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressWanted = false;
		} else {
			this.progressWanted = true;
		}

	}

	final void hideRefreshProgress() {
		if(this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}

		// Clearing the pending request keeps a later menu build from showing progress again.
		this.progressWanted = false;
	}

	final void updatePlaybackUi() {
		// Does nothing unless the service holds this playlist. The title is written only while
		// trackTitleView is still null, which playTrack and onStop arrange by clearing it.
		if(this.audioService != null && this.isPlayingThisPlaylist()) {
			if(this.audioService.hasCurrentTrack()) {
				if(this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = this.audioService.getCurrentPosition();
				// A position of -1 means none is known and is shown as 0:00.
				if(position != -1) {
					String timeText = TimeFormatter.format(position);
					this.setElapsedText(timeText);
				} else {
					this.setElapsedText("0:00");
				}

				if(this.audioService.isPlaying() && this.currentTimeView != null) {
					// positionUpdater is scheduled after 1000 ms, only while the service is
					// playing and after the time view has been looked up.
					this.currentTimeView.postDelayed(this.positionUpdater, 1000L);
				}
			} else {
				this.setElapsedText("0:00");
			}

			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}

	}

	final void savePlaylist() {
		// Uses the same file name that loadPlaylist reads, so the next load picks up this save.
		Intent intent = new Intent("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.action.SAVE", null, this, Radio38106_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38106_playlist.json");
		intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", this.playlist);
		this.startService(intent);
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

	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			if(id == R.id.play) {
				if(this.audioService != null) {
					// Play hands the activity's playlist to the service before starting, replacing
					// what the service held; PLAYER_TYPE 3 is the same type onStart sends when
					// binding.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.notifyPlaylistChanged();

					Intent intent = new Intent(this.audioService.actionPlay(), null, this, this.audioService.getClass());
					// index stays 0 only when there is no playlist; a playlist without a current
					// track passes its own index, which may be -1.
					int index = 0;
					if(this.playlist != null) {
						index = this.playlist.getCurrentIndex();
					}

					intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
					this.startService(intent);
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.actionPause(), null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.actionStop(), null, this, this.audioService.getClass()));
				}
			} else {
				BaseAdapter adapter;
				if(id == R.id.prev) {
					// Prev and next go to the service when it holds this playlist; otherwise they
					// only move the activity's current index and redraw the list.
					if(this.isPlayingThisPlaylist()) {
						this.startService(new Intent(this.audioService.actionRewind(), null, this, this.audioService.getClass()));
					} else if(this.playlist != null) {
						this.playlist.moveToPrevious();
						adapter = (BaseAdapter)this.getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						errorToast.show();
					}
				} else if(id == R.id.next) {
					if(this.isPlayingThisPlaylist()) {
						this.startService(new Intent(this.audioService.actionSkip(), null, this, this.audioService.getClass()));
					} else if(this.playlist != null) {
						this.playlist.moveToNext(AdvanceReason.MANUAL);
						adapter = (BaseAdapter)this.getListAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast noPlaylistToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						noPlaylistToast.show();
					}
				} else if(id == R.id.indicator_shuffle_box) {
					// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
					if(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
						this.setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
					} else {
						this.setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
					}
				} else if(id == R.id.indicator_repeat_box) {
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
					// stored preference rather than from the service; valueOf throws on an unknown
					// stored name.
					RepeatMode currentMode = RepeatMode.valueOf(this.getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
					switch(currentMode) {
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

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean superResult = true;
		boolean subResult = false;
		// The item id carries the list position set in onCreateContextMenu, and the group id
		// selects the action; an id of -1 goes to the superclass.
		int index = item.getItemId();
		if(index != -1) {
			// listOffset turns the list position into a playlist index; e.g. position 2 with
			// offset 0 gives index 2.
			index += this.listOffset;
			int id = item.getGroupId();
			switch(id) {
			case 1:
				if(this.ringtoneEnabled) {
					this.setItemAsSound(index, 1);
				}
				break;
			case 2:
				if(this.notificationEnabled) {
					this.setItemAsSound(index, 2);
				}
				break;
			case 3:
				if(this.alarmEnabled) {
					// Group 3 maps to sound type 4, the alarm type in ringtoneTypeName.
					this.setItemAsSound(index, 4);
				}
				break;
			case 4:
				if(this.shareEnabled) {
					Intent i = null;
					if(this.playlist != null) {
						AudioItem selection = this.playlist.getItem(index);
						if(selection != null) {
							String nowPlayingText = this.buildNowPlayingText(selection);
							if(nowPlayingText.length() == 0) {
								String activityTitle = ActivityHelper.getActivityTitle(this, this.theme);
								nowPlayingText = this.getString(R.string.listening_to) + " " + activityTitle;
							}

							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast noPlaylistToast = Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG);
						noPlaylistToast.show();
					}

					if(i != null) {
						this.startActivity(i);
					}
				}
				break;
			case 5:
			case 7:
			case 8:
			case 9:
			case 10:
			default:
				// Groups without their own branch return the superclass's result; every handled
				// group returns true.
				superResult = super.onContextItemSelected(item);
				break;
			case 6:
				if(this.playlist != null) {
					AudioItem info = this.playlist.getItem(index);
					if(info != null) {
						info.getTrackType().isLiveStream();
						// The item must be stored before showDialog(3), because onPrepareDialog
						// reads trackInfoItem to start the fetch.
						this.trackInfoItem = info;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if(this.playlist != null) {
					AudioItem toPlay = this.playlist.getItem(index);
					// Only downloadable, non-live items are fetched. A bound cache service is
					// called directly; otherwise its DOWNLOAD action is started with AUTOPLAY
					// true, and group 12 below does the same with AUTOPLAY false.
					if(toPlay != null && toPlay.isDownloadable() && !toPlay.getTrackType().isLiveStream()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.download(toPlay.getUri(), false, true);
						} else {
							Intent downloadAndPlay = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							downloadAndPlay.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", toPlay.getUri());
							downloadAndPlay.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", true);
							this.startService(downloadAndPlay);
						}
					}
				}
				break;
			case 12:
				if(this.playlist != null) {
					AudioItem toQueue = this.playlist.getItem(index);
					if(toQueue != null && toQueue.isDownloadable() && !toQueue.getTrackType().isLiveStream()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.download(toQueue.getUri(), false, false);
						} else {
							Intent download = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
							download.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", toQueue.getUri());
							download.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", false);
							this.startService(download);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if(this.playlist != null && this.audioCacheService != null) {
					AudioItem toCancel = this.playlist.getItem(index);
					if(toCancel != null) {
						this.audioCacheService.cancelDownload(toCancel.getUri());
					}
				}
				break;
			case 14:
				this.playTrack(index);
				break;
			case 15:
				this.playTrack(index);
				break;
			case 16:
				if(this.audioService != null && this.playlist != null) {
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service holds.
					boolean currentIndex = this.playlist.isSamePlaylist(this.audioService.getPlaylist())?this.playlist.isCurrentIndex(index):false;
					if(currentIndex) {
						this.audioService.notifyPlaylistChanged();
						this.audioService.setAutoResume(false);
						this.startService(new Intent(this.audioService.actionPause(), null, this, this.audioService.getClass()));
					}
				}
				break;
			case 17:
				if(this.audioService != null && this.playlist != null) {
					boolean currentIndex1 = this.playlist.isSamePlaylist(this.audioService.getPlaylist())?this.playlist.isCurrentIndex(index):false;
					if(currentIndex1) {
						this.audioService.notifyPlaylistChanged();
						this.audioService.setAutoResume(false);
						this.startService(new Intent(this.audioService.actionStop(), null, this, this.audioService.getClass()));
					}
				}
				break;
			case 18:
				if(this.audioService != null && this.playlist != null) {
					boolean isCurrentItem = false;
					// For the current track, the service's position is reset and the cached
					// progress is zeroed when the cache is bound. For any other row, only the
					// cached progress is zeroed, and only when the cache service is bound.
					if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
						isCurrentItem = true;
					}

					if(isCurrentItem) {
						this.audioService.notifyPlaylistChanged();
						this.audioService.setAutoResume(false);
						this.audioService.resetPosition();
						if(this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
						}

						subResult = true;
					} else if(this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
						subResult = true;
					}

					// The list redraws only when something was reset.
					if(subResult) {
						BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
						if(listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(this.playlist != null) {
					AudioItem file = this.playlist.getItem(index);
					if(file != null) {
						if(this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(file.getUri());
						} else {
							Intent queue = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DELETE", null, this, AudioCacheService.class);
							queue.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", file.getUri());
							this.startService(queue);
						}
					}
				}
			}
		} else {
			superResult = super.onContextItemSelected(item);
		}

		return superResult;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_list);
		ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if(controlsStub != null) {
			// The stub is inflated before the button lookups below so they can see its views;
			// setInflatedId(-1) gives the inflated view no new id.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);
			View controlsView = controlsStub.inflate();
			if(controlsView == null) {
				controlsStub.setVisibility(View.GONE);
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

		int restoredIndex;
		int scrollY;
		// theme is resolved only once; -1 marks it as unset.
		if(this.theme == -1) {
			restoredIndex = ActivityHelper.getActivityIndex(this);
			this.theme = restoredIndex;
		}

		ActionBar actionBar = this.getSupportActionBar();
		if(actionBar != null) {
			ActivityHelper.configureActionBar(actionBar, false);
			ActivityHelper.setupNavigationSpinner(actionBar, this.theme);
		}

		ListView listView = this.getListView();
		this.registerForContextMenu(listView);
		View frostingView = this.findViewById(R.id.background_frosting);
		if(frostingView != null) {
			frostingView.setBackgroundColor(2134061875);
		}

		boolean gettingInfo;
		// Restores the track-info and refresh fields that onSaveInstanceState wrote; a saved
		// trackInfoItem means info was still being fetched.
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingInfo = this.showingTrackInfo;
			this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.trackInfoItem != null) {
				gettingInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.trackInfoScrollY = scrollY;
			String oldTitle = savedInstanceState.getString("StatusText");
			this.statusText = oldTitle;
			if(oldTitle != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingInfo = false;
		}

		// When the manager is neither loading nor expanding, an expandable playlist is loaded from
		// the saved file; any other playlist is built directly from the resource arrays.
		if(!Radio38106_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio38106_track_types, R.array.Radio38106_track_files);
			if(this.playlistExpandable) {
				// maxAge is 86,400,000 ms (24 hours) and drops to 0 while track info is shown or
				// being fetched.
				long maxAge = 86400000L;
				this.needRefreshAction = true;
				if(this.showingTrackInfo || gettingInfo) {
					maxAge = 0L;
				}

				loadPlaylist(maxAge);
			} else {
				this.playlist = (new PlaylistBuilder(this)).setName("Radio38106/radio_playlist_277530_265723_38106").addTracks(this, R.array.Radio38106_track_files, R.array.Radio38106_track_titles, R.array.Radio38106_track_descriptions, R.array.Radio38106_track_types).setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setActivityClassName(this.getClass().getName()).build();
				this.refreshList(listView);
			}
		} else {
			// A load is already running: expandability is recomputed only on a fresh start,
			// because a restored state already carries it, and progress is shown if the manager is
			// expanding.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio38106_track_types, R.array.Radio38106_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if(Radio38106_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// The volume keys adjust music volume here.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AnalyticsHelper.onCreate(this);
		AdHelper.setup(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Items use the raw list position as their id; onContextItemSelected adds listOffset
		// again.
		int selectedIndex = info.position + this.listOffset;
		if(this.playlist != null && this.playlist.isValidIndex(selectedIndex)) {
			AudioItem item = this.playlist.getItem(selectedIndex);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
				// The info entry in group 6 is added only for a real item. The sound and share
				// entries depend on their flags, and of these only shareEnabled starts true.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneEnabled) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 comes from DialogFactory. Id 2 is the track-info dialog, whose view is kept for
		// onPrepareDialog and onSaveInstanceState. Id 3 is an indeterminate progress dialog shown
		// during the fetch, and 1 and other ids go to the superclass.
		Dialog dialog = null;
		switch(id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 1:
		default:
			dialog = super.onCreateDialog(id);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			this.infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
			infoBuilder.setTitle(R.string.track_info_dialog_title);
			infoBuilder = infoBuilder.setView(this.infoDialogView);
			DialogOkCallback okCallback = new DialogOkCallback(this);
			infoBuilder.setPositiveButton(R.string.ok, okCallback);
			DialogCancelCallback cancelCallback = new DialogCancelCallback(this);
			infoBuilder.setOnCancelListener(cancelCallback);
			dialog = infoBuilder.create();
			break;
		case 3:
			ProgressDialog infoProgressDialog = new ProgressDialog(this);
			infoProgressDialog.setMessage(this.getString(R.string.getting_track_info));
			infoProgressDialog.setIndeterminate(true);
			ProgressCancelCallback cancelCallback1 = new ProgressCancelCallback(this);
			infoProgressDialog.setOnCancelListener(cancelCallback1);
			dialog = infoProgressDialog;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// shareMenuEnabled starts false, so the share item is removed unless it has been enabled.
		if(this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent1 = this.buildShareIntent();
				shareProvider.setShareIntent(shareIntent1);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needRefreshAction is set, and any progress requested
		// earlier is replayed now that the item exists.
		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.progressWanted) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		AnalyticsHelper.onDestroy(this);
		super.onDestroy();
		AudioService service = this.audioService;
		// Cancelling the fetch keeps its callbacks from running against a destroyed activity.
		if(this.fetchTask != null) {
			this.fetchTask.cancel(true);
			this.fetchTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
		if(this.backgroundView != null) {
			this.backgroundView.setImageDrawable(null);
			this.backgroundView.setBackgroundDrawable(null);
			this.backgroundView = null;
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A row tap plays that track; a negative index is ignored.
		int itemPos = position + this.listOffset;
		if(itemPos >= 0) {
			this.playTrack(itemPos);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// act marks items handled here; the rest go to ActivityHelper and then to the superclass.
		// The shuffle items do not set act, so they are passed on to those handlers as well.
		boolean superResult = false;
		boolean act = false;
		switch(item.getItemId()) {
		case R.id.stop:
			if(this.audioService != null) {
				this.startService(new Intent(this.audioService.actionStop(), null, this, this.audioService.getClass()));
			}

			act = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList can restore it when
			// the expanded playlist arrives.
			this.savePosition();
			act = true;
			this.expandPlaylist();
			break;
		case R.id.share:
			this.startActivity(this.buildShareIntent());
			act = true;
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
				act = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				act = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				act = true;
			}
			break;
		case R.id.goto_current_track:
			if(this.playlist != null) {
				AudioService service = this.audioService;
			}

			Toast noTrackToast = Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG);
			noTrackToast.show();
			act = true;
		}

		if(!act && !ActivityHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
			superResult = false;
		} else {
			superResult = true;
		}

		return superResult;
	}

	@Override
	protected void onPause() {
		AnalyticsHelper.pauseSession();
		AnalyticsHelper.onPause(this);
		super.onPause();
		// Saving on every pause keeps the list position and track state for the next refreshList.
		this.savePosition();
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Dialog 2 is filled from the trackInfo fields, and the title falls back to the
			// no_title string.
			if(this.showingTrackInfo && this.infoDialogView != null) {
				TextView titleText = (TextView)this.infoDialogView.findViewById(R.id.title_text);
				if(titleText != null) {
					if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(R.string.no_title));
					}
				}

				// Each optional section (artist, album, year, shoutcast, description) shows its
				// heading, line and text only for a non-empty value and hides all three otherwise.
				View heading = this.infoDialogView.findViewById(R.id.artist_heading);
				View line = this.infoDialogView.findViewById(R.id.artist_line);
				TextView text = (TextView)this.infoDialogView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.infoDialogView.findViewById(R.id.album_heading);
				View albumLine = this.infoDialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.infoDialogView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.infoDialogView.findViewById(R.id.year_heading);
				View yearLine = this.infoDialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.infoDialogView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.infoDialogView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.infoDialogView.findViewById(R.id.description_heading);
				View descriptionLine = this.infoDialogView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.infoDialogView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView sv = (ScrollView)this.infoDialogView.findViewById(R.id.scrollview);
						if(sv != null) {
							// Posting defers ScrollCallback to a later pass of the main thread,
							// after the new text is set.
							sv.post(new ScrollCallback(this, sv));
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Dialog 3 starts the fetch for trackInfoItem. A live stream uses LiveStreamInfoTask
			// on its uri, an asset uses AssetInfoLoader on an opened file descriptor, and anything
			// else uses RemoteTrackInfoTask on its uri. fetchTask keeps the task so onDestroy can
			// cancel it.
			AudioItem item = this.trackInfoItem;
			if(item != null) {
				if(item.getTrackType().isLiveStream()) {
					this.trackInfoItem = item;
					StreamInfoCallbackAlt2 streamCallback = new StreamInfoCallbackAlt2(this, item);
					LiveStreamInfoTask task = new LiveStreamInfoTask(streamCallback);
					this.fetchTask = task;
					task.execute(new String[]{item.getUri()});
				} else {
					this.trackInfoItem = item;
					TrackCallback trackCallback = new TrackCallback(this, item);
					if(item.isAsset()) {
						AssetInfoLoader assetTask = new AssetInfoLoader(trackCallback);
						this.fetchTask = assetTask;

						try {
							String path = item.getUri();
							// For assets, the playlist supplies the folder. Example: folder
							// "Radio38106" and uri "a.mp3" open "Radio38106/a.mp3".
							String folder = this.playlist != null ? this.playlist.getFolder() : null;
							if(folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}

							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (IOException ex) {
							ex.printStackTrace();
							this.fetchTask = null;
							this.trackInfoItem = null;
							if(this.handler != null) {
								this.handler.post(new InfoErrorCallback(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask task2 = new RemoteTrackInfoTask(trackCallback);
						this.fetchTask = task2;
						String uri = item.getUri();
						task2.execute(new String[]{uri});
					}
				}
			} else if(this.handler != null) {
				// With no item, NoTrackCallback is posted for the same reason.
				this.handler.post(new NoTrackCallback(this));
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, the manager's last status picks the next step: EXPANDED
		// expands again, SAVED reloads with a 24-hour max age, and any other status does nothing.
		if(this.playlistExpandable) {
			AnalyticsHelper.restartSession();
			LoadState loadState = Radio38106_PlaylistManager.readStatus(this);
			if(loadState == LoadState.EXPANDED) {
				this.expandPlaylist();
			} else if(loadState == LoadState.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		this.listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(this.listState != null) {
			// The list state is applied once and cleared, so a later resume without a new restore
			// leaves the scroll alone.
			this.getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}

		AnalyticsHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes every key that onCreate reads back. TrackInfoScrollY is written only while the
		// info dialog is showing, and onCreate then defaults it to 0.
		this.listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);
		if(this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.infoDialogView != null) {
			View sv = this.infoDialogView.findViewById(R.id.scrollview);
			if(sv != null) {
				this.trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWanted);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.onStart(this);
		ActivityHelper.selectNavigationItem(this.getSupportActionBar(), this.theme);

		this.streamMode = PodcastPreferences.getPlayerType(this);
		// bindRequested keeps this start from binding again after playTrack or an earlier start
		// already asked for a bind.
		if(!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			// The bind intent targets SoundboardService with PLAYER_TYPE 3, the type the play
			// button also sends.
			Intent bindIntent = new Intent("com.mivorio.dev265723.app277530.audio.action.START", null, this, SoundboardService.class);
			bindIntent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
			this.bindService(bindIntent, this.audioConnection, BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		// Each receiver is created and registered only when its field is null; onStop clears the
		// fields, so every start registers a fresh set.
		if(this.audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev265723.app277530.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Radio38106$AudioServiceReceiver(this);
			if(this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if(this.ringtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new Radio38106$SetRingtoneReceiver(this);
			if(this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if(this.playlistReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev265723.app277530.Radio38106.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new Radio38106$PlaylistManagerReceiver(this);
			if(this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// When no service is connected yet, this returns without changing anything.
		this.updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved here only when the manager is not already saving or expanding it.
		if(this.playlistExpandable && !Radio38106_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if(this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}

		// unbindService is called even when a bind was only requested, matching the bindService
		// call made in onStart or playTrack.
		if(this.serviceBound || this.bindRequested) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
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

		// Cached views are dropped so the next start looks them up again and updatePlaybackUi
		// rewrites the title.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
		AnalyticsHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = this.audioService;
	}
}
