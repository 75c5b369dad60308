/*
 * Runs a radio station list screen. It shows a playlist built from bundled resource arrays and
 * offers play, pause, stop, skip, shuffle and repeat, plus per-row actions such as sharing,
 * setting a ringtone, caching and track info. Playback runs in a bound audio service: the activity
 * sends it commands as startService intents and hears about changes through three broadcast
 * receivers, which are registered in onStart and removed in onStop. An expandable playlist is
 * loaded or expanded by the playlist manager service, and its replies return through the playlist
 * manager receiver. Shuffle and repeat are kept in a shared preferences file; list scroll position
 * is kept in the activity's own preferences.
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

@SuppressWarnings("deprecation")
public class Radio38105 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * -1 means not yet resolved. onCreate fills it from ActivityHelper.getActivityIndex, and it is
	 * then passed to navigation setup and to the screen-title lookup used as the share fallback.
	 */
	int themeColor = - 1;
	
	/**
	 * The last text written to the title line. It is saved across recreation, and the receivers
	 * compare it with the no-track string to decide whether to blank the title.
	 */
	String statusText;
	/**
	 * Cached title view. onStop and playTrack clear it so the next setTrackTitle looks it up
	 * again, and updatePlaybackUi treats null as a cue to reload the title from the service.
	 */
	private TextView trackTitleView;
	private ImageView albumArtView;
	/**
	 * Captured in onRestoreInstanceState and applied once in onResume, then cleared.
	 */
	private Parcelable listState;
	Playlist playlist;
	/**
	 * Re-read from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast statusToast = null;
	AudioService audioService;
	/**
	 * Checked by onStart and playTrack so the service is not bound twice; onStop resets it.
	 */
	boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop, so onStart issues no second bind while one is
	 * pending. onStop unbinds if either flag is set.
	 */
	private boolean serviceBinding = false;
	private Radio38105$AudioServiceReceiver audioServiceReceiver;
	private Radio38105$SetRingtoneReceiver setRingtoneReceiver;
	private Radio38105$PlaylistManagerReceiver playlistManagerReceiver;
	boolean serviceReady;

	AudioCacheService audioCacheService;

	/**
	 * With these starting values, the context menu offers only the share action among these four,
	 * and the share provider is removed from the options menu.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = false;

	boolean hasPendingTrack = false;
	/**
	 * Added to adapter positions to get playlist indexes. It is private and never assigned, so it
	 * stays 0 and a list position equals its playlist index.
	 */
	private int listOffset;

	/**
	 * Passed to bindService in onStart and playTrack, and unbound through the same object in
	 * onStop.
	 */
	private ServiceConnection playerConnection = new AudioServiceConnection2(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection6(this);

	/**
	 * Drives the blink of the current-time text while playback is paused, through BlinkRunnable4.
	 * It is started by startTimeBlink and stopped by stopTimeBlink.
	 */
	CountdownTimer loadingIndicator = new CountdownTimer(new BlinkRunnable4(this));
	CacheSyncTaskAlt2 nowPlayingTask;
	private final Handler handler = new Handler();
	/**
	 * Posted on the current-time view one second after updatePlaybackUi finds the service playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable3(this);
	TextView currentTimeView;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	View trackInfoView;
	/**
	 * The task fetching data for the track-info dialog; onDestroy cancels it.
	 */
	TrackInfoTask currentLoadTask;
	/**
	 * Kept so the spinner can be set on the refresh item. It is null when the menu has not been
	 * built yet or has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh item existed, so onCreateOptionsMenu can
	 * show it then.
	 */
	private boolean progressShowing;
	/**
	 * Decides whether the options menu keeps the refresh item; onCreate sets it to true only for
	 * an expandable playlist.
	 */
	private boolean needRefreshAction;
	private boolean retainingConfig;
	/**
	 * True when the track arrays describe a playlist the playlist manager must expand. It controls
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * The track-info dialog state that follows is saved in onSaveInstanceState and restored in
	 * onCreate, so the dialog survives recreation; trackInfoItem is the item whose info is being
	 * fetched or shown.
	 */
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * onPrepareDialog fills the info dialog only while this is true.
	 */
	boolean showingTrackInfo = false;

	TrackInfoLoader playlistLoader;

	/**
	 * Builds share text as the listening_to string plus the title, then the non-empty artist,
	 * album and getYear values in parentheses joined by commas, then the URI if the item asks for
	 * it. Example: title T, artist A, empty album and year Y give "listening_to T (A, Y)". With no
	 * title, only the URI follows the prefix. A null item, or an empty title and URI, gives "",
	 * which callers replace with a default.
	 */
	private String describeItem(AudioItem item) {
		String text = "";

		if (item != null) {
			String listening = getString(R.string.listening_to);

			String trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				text = listening + " " + trackTitle;
				String artistText = item.getArtist();
				String albumText = item.getAlbum();
				String albumArtistText = item.getYear();
				boolean haveArtist = artistText == null ? false : artistText.length() > 0;
				boolean haveAlbum = albumText == null ? false : albumText.length() > 0;
				boolean haveAlbumArtist = albumArtistText == null ? false : albumArtistText.length() > 0;
				// The nested checks put ", " only between fields that are present, so no
				// combination produces a leading or trailing separator.
				if (haveArtist || haveAlbum || haveAlbumArtist) {
					text += " (";
					if (haveArtist) {
						text += artistText;
						if (haveAlbum) {
							text += ", " + albumText;
							if (haveAlbumArtist) {
								text += ", " + albumArtistText;
							}
						} else if (haveAlbumArtist) {
							text += ", " + albumArtistText;
						}
					} else if (haveAlbum) {
						text += albumText;
						if (haveAlbumArtist) {
							text += ", " + albumArtistText;
						}
					} else if (haveAlbumArtist) {
						text += albumArtistText;
					}
					text += ")";
				}
				// Only reached when a title exists; the URI-only branch below does not consult
				// shouldShareUri.
				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				String trackName = item.getUri();
				if (trackName != null && trackName.length() > 0) {
					text = listening + " " + item.getUri();
				}
			}
		}

		return text;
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
	 * Play, pause and stop send intents only while the service is bound. Prev and next go through
	 * the service while it plays this playlist; otherwise they move the local selection and redraw
	 * the list, or show an error toast when there is no playlist. The shuffle and repeat boxes
	 * cycle the persisted modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// play
				if (audioService != null) {
					// The service is pointed at this playlist before the play intent so that
					// TRACK_INDEX indexes into it; index 0 is sent when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
					intent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				// pause
				if (audioService != null) {
					Intent intent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				// stop
				if (audioService != null) {
					Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// prev
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.actionRewind(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio38105.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// next
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.actionSkip(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio38105.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							"Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting
				// from the persisted value. An absent preference reads as OFF, and a stored name
				// that is not a RepeatMode makes valueOf throw.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
						"com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								"Repeating current song.");
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								"Repeating all songs.");
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, "Repeat is off.");
						break;
				}
			}
		}
	}

	/**
	 * The item id is the adapter position and the group id selects the action; listOffset turns
	 * the position into a playlist index. Every known group reports the item as handled even when
	 * its guard skips the action, so only unknown groups reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean itemHandled = false;

		int menuItemId = item.getItemId();
		if (menuItemId != -1) {
			// Example: with listOffset 0, item id 4 acts on playlist index 4.
			int position = listOffset + menuItemId;
			int groupId = item.getGroupId();

			switch (groupId) {
				case 1: // ringtone
					if (canSetRingtone) {
						setItemAs(position, RingtoneManager.TYPE_RINGTONE);
					}
					itemHandled = true;
					break;
				case 2: // notification sound
					if (canSetNotificationSound) {
						setItemAs(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					itemHandled = true;
					break;
				case 3: // alarm sound
					if (canSetAlarmSound) {
						setItemAs(position, RingtoneManager.TYPE_ALARM);
					}
					itemHandled = true;
					break;
				case 4: // share
					if (canShare) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// An item with neither a title nor a URI gives empty text, so the
								// share falls back to the screen title.
								String shareText = describeItem(audioItem);

								if (shareText.length() == 0) {
									String name = ActivityHelper.getActivityTitle(Radio38105.this, themeColor);
									shareText = getString(R.string.listening_to) + " " + name;
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(Radio38105.this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Radio38105.this,
									R.string.error_no_attached_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					itemHandled = true;
					break;
				case 6: // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							boolean isStream = audioItem.getTrackType().isLiveStream();

							trackInfoItem = audioItem;
							// Shows progress dialog 3; onPrepareDialog for that id starts the info
							// fetch for trackInfoItem.
							showDialog(3);
						}
					}
					itemHandled = true;
					break;
				case 11: // download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Skips live streams and items that cannot be downloaded. With the cache
						// service bound the call is direct; otherwise a DOWNLOAD intent starts the
						// service, with AUTOPLAY true here and false in the download-only case.
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false,
										true);
							} else {
								Intent intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					itemHandled = true;
					break;
				case 12: // download only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false,
										false);
							} else {
								Intent intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					itemHandled = true;
					break;
				case 13: // cancel download
					// Cancelling needs the bound cache service and has no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					itemHandled = true;
					break;
				case 19: // delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Falls back to a DELETE intent when the cache service is not bound,
							// the same pattern the download cases use.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.getUri());
							} else {
								Intent intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DELETE", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					itemHandled = true;
					break;
				case 14: // play now
					playTrack(position);
					itemHandled = true;
					break;
				case 15:
					playTrack(position);
					itemHandled = true;
					break;
				case 16: // pause the current track
					// Pause and stop act only when the chosen row is the track the service is
					// playing from this playlist; auto-resume is switched off before the intent is
					// sent.
					if (audioService != null && playlist != null
							&& isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
						startService(intent);
					}
					itemHandled = true;
					break;
				case 17: // stop the current track
					if (audioService != null && playlist != null
							&& isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
						startService(intent);
					}
					itemHandled = true;
					break;
				// For the current track, restarting resets the service position and, if the cache
				// service is bound, its stored progress. For any other row only the cached
				// progress is reset, which needs the cache service. The list redraws only when
				// something was reset.
				case 18: // restart from the beginning
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoResume(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						}
						if (refresh) {
							final BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					itemHandled = true;
					break;
				default:
			}
		}

		if (!itemHandled) {
			itemHandled = super.onContextItemSelected(item);
		}

		return itemHandled;
	}

	/**
	 * Inflates the control panel into its stub, wires the buttons, and restores the dialog and
	 * title state before choosing how to get the playlist. When the playlist manager is idle, an
	 * expandable playlist is requested from the saved file and a fixed one is built at once from
	 * the resource arrays. When the manager is busy, its reply broadcast will bring the playlist,
	 * so only the refresh state is set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id given in its own layout.
			controlsStub.setInflatedId(-1);
			View view = controlsStub.inflate();
			if (view == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already cached, the same lazy pattern
		// updatePlayPauseButtons uses.
		if (playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		if (themeColor == -1) themeColor = ActivityHelper.getActivityIndex(this);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityHelper.configureActionBar(actionBar, false);
			ActivityHelper.setupNavigationSpinner(actionBar, themeColor);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) frostingView.setBackgroundColor(0x7F333333);

		boolean fullLoad = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// fullLoad records that the info dialog was in progress or showing, which forces a
			// fresh load below.
			fullLoad = trackInfoItem != null || showingTrackInfo;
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

			progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		if (!Radio38105_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio38105_track_types,
					R.array.Radio38105_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A saved playlist is accepted if it is younger than 24 hours (1000 * 60 * 60 * 24
				// = 86,400,000 ms); 0 is sent instead when the info dialog is involved.
				long maxAgeMillis = 1000L * 60L * 60L * 24L;
				if (showingTrackInfo || fullLoad) maxAgeMillis = 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// A playlist that cannot be expanded is built synchronously with repeat OFF and
				// the current shuffle mode, then shown at once.
				playlist = new PlaylistBuilder(this)
						.setName("Radio38105/radio_playlist_277530_265723_38105")
						.addTracks(this,
								R.array.Radio38105_track_files,
								R.array.Radio38105_track_titles,
								R.array.Radio38105_track_descriptions,
								R.array.Radio38105_track_types)
						.setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF).setActivityClassName(this.getClass().getName()).build();
				setupList(listView);
			}
		} else {
			// On a fresh start while the manager is busy, the expandable flag is recomputed; after
			// recreation it was already restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio38105_track_types,
						R.array.Radio38105_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown only while an expansion runs, because only expansion replies
			// clear it.
			if (Radio38105_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AnalyticsHelper.onCreate(this);
		AdHelper.setup(this);
	}

	/**
	 * Adds menu items for a long-pressed row. Each item's id is the adapter position, and its
	 * group id names the action that onContextItemSelected looks up. Nothing is added without a
	 * playlist or for an invalid index, and the track-info item appears only when the row has an
	 * item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;

		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);

				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.getTitle());
					menu.add(6, info.position,
							0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (canSetRingtone) {
					menu.add(1, info.position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (canSetNotificationSound) {
					menu.add(2,
							info.position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (canSetAlarmSound) {
					menu.add(3, info.position,
							0, R.string.audio_context_menu_alarm_sound);
				}
				if (canShare) {
					menu.add(4, info.position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Id 0 comes from DialogFactory. Id 2 is the track-info dialog, whose view is kept in
	 * trackInfoView for onPrepareDialog to fill. Id 3 is an indeterminate progress dialog whose
	 * cancel goes to CancelTaskListener4. Any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;

		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;

			case 2: // track info
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new ClickFlagListener(this))
						.setOnCancelListener(new DismissFlagListener(this))
						.create();
				break;

			case 3: // loading track info
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelTaskListener4(this));
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Inflates this screen's menu and then the shared default menu. The share item is removed
	 * unless showShareAction is set. The refresh item is kept only when needRefreshAction is true,
	 * and a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem
						.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				Intent sendIntent = buildShareIntent();
				shareActionProvider.setShareIntent(sendIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressShowing) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any pending info fetch and drops references to the service, the info item and the
	 * album-art drawables.
	 */
	@Override
	protected void onDestroy() {
		AnalyticsHelper.onDestroy(this);
		super.onDestroy();

		AudioService service = audioService;

		if (currentLoadTask != null) {
			currentLoadTask.cancel(true);
			currentLoadTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A tap plays the row's playlist index; a negative index is ignored.
		final int playPosition = listOffset + position;
		if (playPosition >= 0) {
			playTrack(playPosition);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The shuffle items leave isProcessed false, so after switching mode they also pass to
	 * ActivityHelper and the superclass. The repeat items count as handled only when there is a
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isProcessed = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
					startService(intent);
				}
				isProcessed = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first so setupList can restore it when the expanded
				// playlist arrives.
				savePosition();
				expandPlaylist();
				isProcessed = true;
				break;

			case R.id.share:
				Intent sendIntent = buildShareIntent();
				startActivity(sendIntent);
				isProcessed = true;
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
					isProcessed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					isProcessed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					isProcessed = true;
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService service = audioService;
				}
				Toast.makeText(Radio38105.this,
						R.string.no_current_track_available,
						Toast.LENGTH_LONG).show();
				isProcessed = true;
				break;
		}

		if (!isProcessed) isProcessed = ActivityHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		
		return isProcessed;
	}

	@Override
	protected void onPause() {
		AnalyticsHelper.pauseSession();
		AnalyticsHelper.onPause(this);
		super.onPause();

		// Scroll and playback position are persisted on every pause.
		savePosition();

		retainingConfig = false;
	}

	/**
	 * For id 2, fills each info section from the trackInfo strings and hides its heading, divider
	 * and text when the value is empty. For id 3, starts a fetch that matches the item:
	 * live-stream info by URI, asset metadata from an opened asset descriptor, or remote track
	 * info by URI. With no item it posts an error toast instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Filled only while the dialog is flagged as showing and its view has been inflated in
			// onCreateDialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Posted rather than run at once, so it runs after the new description
						// text has been laid out.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			if (trackInfoItem != null) {
				AudioItem audioItem = trackInfoItem;
				boolean isStream = audioItem.getTrackType().isLiveStream();

				if (isStream) {
					trackInfoItem = audioItem;

					StreamInfoCallback2 callback = new StreamInfoCallback2(this, audioItem);
					LiveStreamInfoTask cacheInfoTask = new LiveStreamInfoTask(callback);
					// Kept in currentLoadTask so onDestroy can cancel the fetch.
					currentLoadTask = cacheInfoTask;
					cacheInfoTask.execute(audioItem.getUri());
				} else {
					trackInfoItem = audioItem;

					TrackInfoCallback4 callback = new TrackInfoCallback4(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
						currentLoadTask = assetLoader;
						// Load assets
						AssetManager assetManager = getAssets();
						try {
							String fileName = audioItem.getUri();

							// Asset names are relative to the playlist folder when there is one;
							// for example, folder "radio" and URI "a.mp3" open "radio/a.mp3".
							String assetFolder = playlist != null ? playlist.getFolder() : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								fileName = assetFolder + "/" + fileName;
							}

							assetLoader.execute(assetManager.openFd(fileName));
						} catch (IOException e) {
							// A missing asset clears the fetch state and posts ResetInfoRunnable
							// to the handler instead of acting inside dialog preparation.
							e.printStackTrace();
							currentLoadTask = null;
							trackInfoItem = null;
							if (handler != null) {
								final AudioItem deferredAudioItem = audioItem;
								handler.post(new ResetInfoRunnable(this, deferredAudioItem));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
						currentLoadTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(audioItem.getUri());
					}
				}
			} else {
				// The error toast is posted to the handler, so it runs after dialog preparation
				// returns.
				if (handler != null) {
					handler.post(new ToastErrorRunnable(this));
				}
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

		// An expandable playlist is brought back in line with the manager's last status. EXPANDED
		// starts a new expansion, SAVED reloads the saved file if it is younger than a day, and
		// any other status does nothing.
		if (playlistExpandable) {
			AnalyticsHelper.restartSession();
			LoadState status = Radio38105_PlaylistManager.getStatus(this);
			if (status == LoadState.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadState.SAVED) {
				loadPlaylist(1000L * 60L * 60L * 24L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The saved scroll state is applied once and then cleared, so a later resume does not jump
		// back to it.
		if (listState != null) {
			Radio38105.this.getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		AnalyticsHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll, the track-info dialog data and the refresh flags under the keys that
	 * onCreate and onRestoreInstanceState read. The dialog's scroll offset is re-read from the
	 * live view only while the dialog is showing; otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		listState = Radio38105.this.getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressShowing);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the player service unless it is bound or a bind is pending, and registers each
	 * receiver that is not yet registered. Since onStop unregisters them, broadcasts are handled
	 * only between onStart and onStop. Ends by refreshing the controls from a service that is
	 * already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		ActivityHelper.selectNavigationItem(actionBar, themeColor);

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.mivorio.dev265723.app277530.audio.action.START", null, this, SoundboardService.class);
				intent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio38105$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Radio38105$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Radio38105$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is skipped while the manager is saving or expanding, so this save does not
		// overlap a save already in progress.
		if (playlistExpandable) {
			if (!Radio38105_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (nowPlayingTask != null) {
			nowPlayingTask.cancel(true);
			nowPlayingTask = null;
		}

		// A pending bind counts too, so a bind that has not yet connected is also released.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// Clearing these makes setTrackTitle, resetProgress and the receivers look the views up
		// again, or skip them, after a restart.
		trackTitleView = null;
		seekBar = null;

		// The spinner is cleared because the receiver that would clear it was just unregistered.
		hideRefreshProgress();

		AnalyticsHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Asks the playlist manager to build the full playlist from the resource arrays and save it to
	 * the JSON file. The spinner shows until an expansion reply clears it. The seed playlist
	 * carries only the name, the modes and the activity class. If the builder returns null, a
	 * toast is shown and the current list is rebound.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.action.EXPAND", null, Radio38105.this,
				Radio38105_PlaylistManager.class);

		Playlist tracks = (new PlaylistBuilder(Radio38105.this))
				.setName("Radio38105/radio_playlist_277530_265723_38105")
				.setBuildMode(PlaylistBuildMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setActivityClassName(this.getClass().getName()).build();
		if (tracks != null) {
			expandIntent
					.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", tracks);
			expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio38105_track_files);
			expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio38105_track_titles);
			expandIntent
					.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Radio38105_track_descriptions);
			expandIntent
					.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Radio38105_track_types);
			expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME",
					"Radio38105_playlist.json");
			expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(expandIntent);

			showRefreshProgress();
		} else {
			Toast.makeText(Radio38105.this,
					"Unable to expand playlist.",
					Toast.LENGTH_LONG).show();
			setupList(getListView());
		}
	}

	/**
	 * Uses the activity's playlist first, then the service, then the persisted PLAYLIST_MODE
	 * preference, which defaults to SEQUENTIAL; a stored name that is not a PlaylistMode makes
	 * valueOf throw.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.valueOf(getSharedPreferences(
						"com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
			}
		}
		return mode;
	}

	/**
	 * Asks the manager for the saved playlist within the age limit; the playlist manager receiver
	 * handles the LOADED and NOT_LOADED replies.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.action.LOAD", null, Radio38105.this,
				Radio38105_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME",
				"Radio38105_playlist.json");
		loadIntent.putExtra(
				"com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Sends the current playlist, which may be null, to be written to the same JSON file that
	 * loadPlaylist reads.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev265723.app277530.Radio38105.PlaylistManager.action.SAVE", null, Radio38105.this,
				Radio38105_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME",
				"Radio38105_playlist.json");
		saveIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST",
				playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first visible row and its pixel offset for setupList, plus the playlist's
	 * playback state and current index. Example: row 5 scrolled 12 px past the top stores
	 * listIndex 5 and listTop -12.
	 */
	private void savePosition() {
		int firstVisibleIndex = Radio38105.this.getListView().getFirstVisiblePosition();
		View firstVisibleView = Radio38105.this.getListView().getChildAt(0);
		int offset = firstVisibleView == null ? 0 : firstVisibleView.getTop();

		SharedPreferences settings = Radio38105.this.getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleIndex);
				editor.putInt("listTop", offset);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Hands the item to SetRingtoneService for the given RingtoneManager type, but only after its
	 * checks pass: external storage must be mounted, the index must be valid, the item must not be
	 * a live stream, and a ringtone needs a phone radio. Each failed check shows its own toast,
	 * and the storage and live-stream toasts name the type.
	 */
	private void setItemAs(int position, int type) {
		boolean isSdPresent = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		if (isSdPresent) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.getTrackType().isLiveStream()) {
						Toast.makeText(
								Radio38105.this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// only a device that reports no phone radio counts as radio-less
						boolean haveRadio = !(telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!haveRadio && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Radio38105.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(Radio38105.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra(
									"com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							setRingtoneIntent.putExtra(
									"com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							setRingtoneIntent.putExtra(
									"com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(Radio38105.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio38105.this,
						R.string.error_no_attached_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Radio38105.this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Receivers and controls use this to ignore playback that belongs to another playlist; it is
	 * false whenever the service is unbound or there is no playlist.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Also drops any spinner request still waiting for the menu.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressShowing = false;
	}

	/**
	 * Prefers the service's now-playing text, unless it is the no-track string, plus the current
	 * item's URI when it should be shared. Without a current service track, it describes the
	 * playlist's current item. Empty text falls back to listening_to plus the screen title.
	 */
	private Intent buildShareIntent() {
		String shareText = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to) + " " + nowPlayingText;
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.shouldShareUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.getUri();
				}
			}
		} else if (playlist != null) {
			if (playlist.getCurrentIndex() != -1) {
				shareText = describeItem(playlist.getCurrentItem());
			}
		}

		if (shareText.length() == 0) {
			String name = ActivityHelper.getActivityTitle(this, themeColor);
			shareText = getString(R.string.listening_to) + " " + name;
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}

	/**
	 * Only the three RingtoneManager types the context menu uses are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int selectedRingtoneType) {
		String labelText = null;
		switch (selectedRingtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelText = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelText = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				labelText = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + selectedRingtoneType);
		}
		return labelText;
	}

	/**
	 * Selects the index, then has the service play it from this playlist with auto-resume off. The
	 * item is read through the list adapter, so an adapter must already be set. If the service is
	 * not yet bound it is bound with the same intent; otherwise the UI is refreshed at once.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) this.playlist.setCurrentIndex(position);
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(this.playlist);
				audioService.notifyPlaylistChanged();
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached view makes updatePlaybackUi reload the title for the new
				// track.
				trackTitleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards swaps the playlist into it, then restores
	 * the scroll stored by savePosition. With nothing stored, the defaults place row 0 at the top.
	 */
	void setupList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio38105));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = Radio38105.this.getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int firstVisibleIndex = settings.getInt("listIndex", 0);
				int firstVisibleTop = settings.getInt("listTop", 0);
				Radio38105.this.getListView().setSelectionFromTop(firstVisibleIndex, firstVisibleTop);
			}
		}
	}

	/**
	 * Applies shuffle to both the screen's playlist and the service's playlist, which can be
	 * different objects, and persists it for getPlaylistMode's fallback.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
		}

		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(
						"PLAYLIST_MODE",
						playlistMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The persisted REPEAT_MODE is the value the repeat box cycles from next time.
	 */
	private void setRepeatMode(RepeatMode neu, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(neu);
		}
		if (playlist != null) {
			playlist.setRepeatMode(neu);
		}

		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						neu.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text is still saved and
	 * restored.
	 */
	void setTrackTitle(String nowPlayingText) {
		statusText = nowPlayingText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(nowPlayingText);
		}
	}

	/**
	 * One toast is reused, so a quick second message replaces the text on screen instead of
	 * stacking a new toast.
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
	 * With no menu item yet, the request is kept in progressShowing and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressShowing = false;
		} else {
			progressShowing = true;
		}
	}

	/**
	 * Acts only while the service plays this playlist. The title is set only when the title view
	 * is not cached. The clock shows the position, or 0:00 when the position is -1 or there is no
	 * track. progressUpdater is scheduled after one second while playing, and the buttons are
	 * synced at the end.
	 */
	final void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setCurrentTime("0:00");
			}

			this.updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Pause shows only when playing this playlist and play shows otherwise, so a broadcast about
	 * another playlist cannot flip these buttons.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	void setCurrentTime(String formattedTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and the cache service's
	 * file path for it exists on disk.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected.
	void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds this screen's playlist object, no index is
				// re-derived. Otherwise the service playlist must be the same playlist as the new
				// one, or nothing is handed over. The index comes from the service playlist while
				// its item still matches the service's current item; failing that, the item is
				// looked up in the new list, then its URI, and -1 leaves the selection unchanged.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem serviceAudioItem = audioService.getCurrentItem();
						if (serviceAudioItem != null) {
							trackIndex = newPlaylist.indexOf(serviceAudioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceAudioItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service state is copied so the rows render the right playing or paused
				// marker.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service had no playlist, which hands the new one over
			// directly.
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	void stopTimeBlink() {
		// Needs the time view; the text is left visible so a stopped blink never leaves it hidden.
		if (loadingIndicator != null && currentTimeView != null) {
			loadingIndicator.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void resetProgress() {
		// The seek bar is looked up again if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	void startTimeBlink() {
		// The blink runs until stopTimeBlink is called on the next Preparing, Stopped or Playing
		// state.
		if (loadingIndicator != null) {
			loadingIndicator.start();
		}
	}
}
