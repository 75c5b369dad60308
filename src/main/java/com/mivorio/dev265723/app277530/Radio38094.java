/*
 * Playlist screen for a radio audio set: it shows a Playlist in a list, binds to the audio service
 * to start, pause, stop and skip tracks, and mirrors the service's state on the play, pause, title
 * and elapsed-time controls. In onStart it binds the service and registers three broadcast
 * receivers, which onStop unregisters and unbinds; those receivers call back into package-visible
 * fields and methods such as setTrackTitle, updateNowPlaying and hideRefreshProgress. An
 * expandable playlist is loaded or expanded asynchronously through intents to the playlist manager
 * service, whose reply arrives through the playlist receiver, while a fixed playlist is built from
 * resource arrays in onCreate. Context-menu actions set sounds, share, download and open a
 * track-info dialog filled by background tasks.
 */
package com.mivorio.dev265723.app277530;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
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

/**
 * Non-private fields here are read and written by the receiver classes beside it, so changing
 * their meaning or null handling affects those receivers as well.
 */
public class Radio38094 extends SherlockListActivity implements View.OnClickListener {
    /**
     * -1 marks the color index as not yet chosen; onCreate replaces it with
     * ActivityHelper.getActivityIndex, and the value also selects the navigation item and the app
     * title used in share text.
     */
    int themeColor = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so each new shuffle or repeat message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    /**
     * List scroll state captured in onSaveInstanceState and onRestoreInstanceState, applied once
     * in onResume and then cleared so later resumes don't jump back.
     */
    private Parcelable listState;

    /**
     * Cancelled and cleared in onStop if set.
     */
    private PlaylistCacheTask loadTask;

    boolean serviceBound = false;
    /**
     * Records that bindService has been called, so onStart and playTrack don't bind twice and
     * onStop unbinds even while serviceBound is still false.
     */
    private boolean serviceBindRequested = false;

    /**
     * Added to list positions to turn them into playlist indexes in the click,
     * context-menu-creation and context-item handlers.
     */
    private int listOffset;

    private ImageView backgroundFrosting;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    SeekBar seekBar;

    /**
     * bindService and unbindService have to receive the same ServiceConnection object, which is
     * why the connection is kept in a field.
     */
    private ServiceConnection audioConnection = new PlaybackServiceConnection(this);
    private Radio38094$AudioServiceReceiver audioServiceReceiver;

    private Radio38094$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate both the creation of the ringtone, notification, alarm and share
     * context-menu entries and the handling of their selection.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item uses a ShareActionProvider or is
     * removed from the menu.
     */
    private boolean shareProviderEnabled = false;
    boolean autoPlayPending = false;

    private Radio38094$SetRingtoneReceiver ringtoneReceiver;

    /**
     * True when the resource arrays describe a playlist the manager has to expand; it selects
     * loading or expanding over building in place, and makes onStop save and onRestart refresh.
     */
    private boolean playlistExpandable;

    private MenuItem refreshItem;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists, so
     * onCreateOptionsMenu shows the spinner later; it is carried across recreation in the saved
     * bundle.
     */
    private boolean progressShowing;
    /**
     * Keeps the refresh item in the options menu; it is only set true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Playlist shown by this screen; the playlist receiver replaces it when the manager finishes,
     * and the service may hold a different Playlist object for the same list.
     */
    Playlist playlist;
    TrackInfoLoader backgroundTask;

    private boolean retainingConfiguration;

    boolean resumeOnStart;

    private ServiceConnection cacheConnection = new DeviceCacheConnection(this);
    /**
     * Null while the cache service is not connected; the download and delete actions then fall
     * back to starting AudioCacheService with an intent, while cancel is skipped.
     */
    AudioCacheService audioCacheService;

    private final Handler handler = new Handler();
    /**
     * Started by the audio receiver when playback pauses and stopped on prepare, play and stop.
     */
    CountdownTimer playbackProgress = new CountdownTimer(new VisibilityBlinker2(this));
    /**
     * Posted on timeCurrentView one second out by updateNowPlaying while the service is playing.
     */
    Runnable positionUpdater = new ProgressUpdater2(this);

    /**
     * Checks preconditions in order and shows a long toast for the first one that fails: external
     * storage mounted, a playlist present, a valid position, a non-live item, and for a ringtone a
     * device with a phone radio. On success it starts SetRingtoneService with the item, the
     * playlist folder and the type; its result comes back as a broadcast that the ringtone
     * receiver ignores.
     */
    private void setAsSound(int position, int type) {
        // Cannot set a sound without external storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getSoundTypeLabel throws for anything other than the alarm, notification and
            // ringtone types, so callers must pass one of those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range position gives null here, so it ends in the could-not-get-item toast
            // instead of throwing from getItem.
            AudioItem item = (playlist.isValidIndex(position))? playlist.getItem(position) : null;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    // a live stream can't be used as a sound
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // devices without a phone radio can't take a ringtone
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    // isGSM is true unless the phone type is PHONE_TYPE_NONE, and a missing
                    // TelephonyManager also counts as having a phone; only a ringtone on a device
                    // without telephony is refused, while notification and alarm sounds still
                    // pass.
                    boolean isGSM = (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)?
                            false : true;
                    if (!isGSM && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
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
    }

    /**
     * Bound service instance; null until the connection supplies it and set back to null in
     * onDestroy, so callers check it before use.
     */
    AudioService audioService;

    /**
     * Asks the playlist manager to load the saved JSON playlist file, passing maxAge as the
     * MAX_AGE_MILLISECS extra; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver start an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.action.LOAD",
                null, this, Radio38094_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38094_playlist.json");
        intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the PlaylistAdapter the first time and afterwards only swaps its playlist, then
     * scrolls back to the index and pixel offset that savePlayerState stored. The argument is only
     * checked for null; the scroll is applied to getListView(). Stored values default to 0 and 0,
     * which put the first row at the top.
     */
    void refreshListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        com.mivorio.dev265723.app277530.R.layout.audio_list_row_radio38094));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore last scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    // Returns true when the cache service holds a downloaded file for the given uri.
    boolean isDownloaded(String uri) {
        // A null service or a null or empty uri returns false before getFilePath is called;
        // otherwise the result is whether that path exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Applies the mode to both this screen's playlist and the service's playlist, since they can
     * be separate objects, then stores it under PLAYLIST_MODE in the AudioActivity preferences,
     * which getPlaylistMode reads when neither playlist is available. commit writes synchronously
     * on the calling thread. A null or empty message shows no toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        Playlist playerPlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.setPlaylistMode(mode);
        }

        // Save playlist mode choice
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode, except the service is updated through its own setRepeatMode;
     * the stored REPEAT_MODE is the value the repeat indicator cycles from in onClick.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        // Save repeat choice
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The toast is created lazily with empty text and LENGTH_SHORT; null or empty messages are
     * ignored.
     */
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
     * Shows exactly one of play and pause: pause only when forceShowPause is true and this
     * playlist is the one the service plays. Example: the service plays another playlist and true
     * is passed, so play stays visible. Buttons missing from the field are looked up again first.
     */
    void updatePlayPauseButtons(boolean forceShowPause) {
        boolean showPause = (forceShowPause && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Marks position as current in the local playlist, then, when the adapter has an item there
     * and the service is bound, makes the service adopt this playlist, turns off auto-resume and
     * starts its play action with TRACK_INDEX. A list adapter has to be set before this is called,
     * because getItem is called on it directly.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            // always start playing the current playlist
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", position);
            startService(intent);

            // we need to re-get the track title
            trackTitleView = null;
            // Clearing trackTitleView above makes the next updateNowPlaying fetch the service's
            // now-playing text, since it only sets the title while that view is null. When
            // serviceBound is false the play intent is also bound and the request recorded so
            // onStop unbinds; otherwise now-playing is refreshed immediately.
            if (!serviceBound) {
                // always start the service bound
                serviceBindRequested = true;
                bindService(intent, audioConnection, Service.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * The time view is looked up on first use and cached; if the layout has none, the text is
     * dropped and only the receivers' calls keep happening.
     */
    void setElapsedTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    TextView timeCurrentView;
    /**
     * Last title passed to setTrackTitle, kept even when no view exists; the receivers compare it
     * with the no-track string and it is saved and restored across recreation.
     */
    String statusText;
    private TextView trackTitleView;

    /**
     * Maps a RingtoneManager type to the label used in setAsSound's toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Stores the text first, so statusText reflects the latest title even when the view can't be
     * found.
     */
    void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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
     * Inflates the list layout and the radio controls into their stub, wires play, pause and stop
     * to onClick, sets up the action bar and context menu, restores track-info and refresh state
     * from a saved bundle, and then obtains the playlist. The playlist step is skipped while the
     * manager is already loading or expanding, because its broadcast will deliver the result; the
     * spinner is shown again if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated panel keeps the id from its own layout instead of taking a
            // new one.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsPanel = controlsStub.inflate();
            if (controlsPanel == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Only the first creation picks the color index; a preset value other than -1 is kept.
        if (themeColor == -1) {
            themeColor = ActivityHelper.getActivityIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityHelper.configureActionBar(actionBar, false);
            ActivityHelper.setupNavigationSpinner(actionBar, themeColor);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        // Apply background color for artwork
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7f333333);
        }

        // gettingInfo is true when the bundle shows track info was being fetched or displayed; in
        // that case the playlist is requested with a maximum age of 0 instead of the one-day
        // value.
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
            }
            else if (showingTrackInfo) {
                gettingInfo = true;
            }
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

        // build or load the playlist unless the playlist manager is already working on it
        if (!Radio38094_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the track-type and file arrays whether the manager has to
            // expand the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio38094_track_types, R.array.Radio38094_track_files);
            // Without track info in progress a saved playlist up to 86400000 ms (one day) old is
            // accepted; otherwise maxAge 0 is passed.
            if (playlistExpandable) {
                // this is a dynamic playlist
                needRefreshAction = true;
                // load or expand playlist
                loadPlaylist((!showingTrackInfo
                        && !gettingInfo)?
                        86400000L : 0L);
            } else {
                // predefined playlist
                playlist = new PlaylistBuilder(this)
                        .setName("Radio38094/radio_playlist_277530_265723_38094")
                        .addTracks(this,
                                R.array.Radio38094_track_files,
                                R.array.Radio38094_track_titles,
                                R.array.Radio38094_track_descriptions,
                                R.array.Radio38094_track_types)
                        .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setActivityClassName(getClass().getName()).build();
                // A fixed playlist is complete at once, so the list is filled immediately instead
                // of waiting for a manager broadcast.
                refreshListView(listView);
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio38094_track_types, R.array.Radio38094_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio38094_PlaylistManager.isExpanding(this)) {
                // show refresh progress
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AnalyticsHelper.onCreate(this);

        AdHelper.setup(this);
    }

    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play makes the service adopt this screen's playlist and starts at its current
                // index, or 0 without a playlist; pause and stop only send the service's actions.
                // All three do nothing while audioService is null.
                case R.id.play:
                    if (audioService != null) {
                        // always start playing the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.notifyPlaylistChanged();
                        Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX",
                                playlist != null? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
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
                    // Prev and next go through the service only when it is playing this playlist;
                    // otherwise they move the local current index and redraw the list without
                    // starting playback, and without a playlist they show an error toast.
                    if (isPlayingThisPlaylist()) {
                        // send get previous track request
                        Intent intent = new Intent(audioService.actionRewind(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // just go to that track in the playlist; we don't actually force playing it
                        playlist.moveToPrevious();
                        // redraw that item
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // error
                        Toast.makeText(Radio38094.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        // send get next track request
                        Intent intent = new Intent(audioService.actionSkip(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // just go to that track; we don't actually force playing it
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        // redraw that item
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // error
                        Toast.makeText(Radio38094.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle_box:
                    // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle switches
                    // it to SEQUENTIAL.
                    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                    } else {
                        setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                    }
                    break;
                case R.id.indicator_repeat_box:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                    // stored REPEAT_MODE, which is OFF when nothing is stored; a stored name that
                    // is not a constant makes valueOf throw.
                    switch (RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE)
                            .getString("REPEAT_MODE", RepeatMode.OFF.name()))) {
                        case OFF:
                            // currently no repeat
                            // next state is repeat the current track
                            setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
                            break;
                        case ONE_TRACK:
                            // repeat current track
                            // next state is repeat the current playlist
                            setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
                            break;
                        case ALL_TRACKS:
                            // repeat playlist
                            // next state is no repeat
                            setRepeatMode(RepeatMode.OFF, "Repeat is off.");
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        boolean update = false;
        // The item id carries the list position and the group id selects the action; an id of -1
        // goes straight to the superclass.
        if (index != -1) {
            // Converts the list position into a playlist index, as onListItemClick does.
            index += listOffset;
            switch (item.getGroupId()) {
                case 1:
                    // set as ringtone
                    if (ringtoneAllowed) {
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    // set as notification sound
                    if (notificationAllowed) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    // set as alarm sound
                    if (alarmAllowed) {
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 14:
                    // play this track now
                    playTrack(index);
                    break;
                case 15:
                    // play this track now
                    playTrack(index);
                    break;
                case 4:
                    // Sharing sends the item's buildNowPlayingText, falling back to the
                    // listening-to string plus the app title when that text is empty.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    String appName = ActivityHelper.getActivityTitle(Radio38094.this, themeColor);
                                    nowPlayingText = getString(R.string.listening_to) + " " + appName;
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Radio38094.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio38094.this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            // Remembers the item and shows dialog 3, whose onPrepareDialog starts
                            // the matching info task for trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Items that are not downloadable or are live streams are ignored. Groups
                        // 11 and 12 differ only in the autoplay choice: the direct call's third
                        // argument and the AUTOPLAY extra are true here and false for group 12.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.getTrackType().isLiveStream()) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent starts AudioCacheService with the
                                // uri.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, true);
                                } else {
                                    Intent offerIntent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                    offerIntent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
                                    offerIntent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", true);
                                    startService(offerIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // download and keep
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.getUri(), false, false);
                                } else {
                                    Intent offerIntent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                    offerIntent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
                                    offerIntent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", false);
                                    startService(offerIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                case 13:
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 19:
                    // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Deletion goes to the bound cache service, or to AudioCacheService
                        // through a DELETE intent when it isn't connected.
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent offerIntent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                offerIntent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
                                startService(offerIntent);
                            }
                        }
                    }
                    break;
                case 16:
                    // pause playback of this track
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the service plays this playlist and the index is
                        // its current track, so choosing it on another row has no effect.
                        Playlist runningPlaylist = audioService.getPlaylist();
                        boolean isCurrentInList = playlist.isSamePlaylist(runningPlaylist);
                        if (isCurrentInList && playlist.isCurrentIndex(index)) {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // stop playback of this track
                    if (audioService != null && playlist != null) {
                        Playlist runningPlaylist = audioService.getPlaylist();
                        boolean isCurrentInList = playlist.isSamePlaylist(runningPlaylist);
                        if (isCurrentInList && playlist.isCurrentIndex(index)) {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // restart this track from the beginning
                    if (audioService != null && playlist != null) {
                        // For the current track of the playing playlist the service position is
                        // reset and its cached progress set to 0; for any other row only the
                        // cached progress goes back to 0, which needs the cache service. The list
                        // is redrawn when either happened.
                        Playlist runningPlaylist = audioService.getPlaylist();
                        boolean isCurrentInList = playlist.isSamePlaylist(runningPlaylist);
                        if (isCurrentInList && playlist.isCurrentIndex(index)) {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                String originalUri = playlist.getUri(index);
                                audioCacheService.setProgress(originalUri, 0);
                            }
                            update = true;
                        } else {
                            if (audioCacheService != null) {
                                String originalUri = playlist.getUri(index);
                                audioCacheService.setProgress(originalUri, 0);
                                update = true;
                            }
                        }
                        if (update) {
                            // redraw that item
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Any known group marks the event handled, even when a flag or null check skipped the
            // action; unknown groups return the superclass result above.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The list was registered for context menus in onCreate, so menuInfo here is the adapter's
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Entries are only added when this offset position is a valid playlist index; each entry's
        // item id is the raw list position, which onContextItemSelected offsets again.
        int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // Track info is offered only when the item exists; the sound and share entries
                // depend on their flags.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(com.mivorio.dev265723.app277530.R.menu.radio_list_options_menu, menu);

        // With the provider enabled, the share item gets the share intent built at menu-creation
        // time; otherwise the item is removed.
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                actionProvider.setShareHistoryFileName("share_history.xml");
                Intent shareIntent = createShareIntent();
                actionProvider.setShareIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        menuInflater.inflate(com.mivorio.dev265723.app277530.R.menu.default_options_menu, menu);

        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // through progressShowing is shown now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showRefreshProgress();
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
        AudioService service = audioService;

        // Cancel info gathering
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Cancelling the task and clearing trackInfoItem stops track-info work tied to this
        // instance.
        trackInfoItem = null;

        audioService = null;

        if (backgroundFrosting != null) {
            backgroundFrosting.setImageDrawable(null);
            backgroundFrosting.setBackgroundDrawable(null);
            backgroundFrosting = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A tap plays the track at position plus listOffset; negative indexes are ignored before
        // the superclass handles the click.
        int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.stop:
                if (audioService != null) {
                    Intent stopService = new Intent(audioService.actionStop(), null, this, audioService.getClass());
                    startService(stopService);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and playback info are saved before the manager starts
                // rebuilding the list.
                savePlayerState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent nowPlayingIntent = createShareIntent();
                startActivity(nowPlayingIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                // handled stays false after changing the mode, so the shuffle items also reach
                // ActivityHelper.handleMenuItem and then the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist present; without one they
                // fall through to the helper and superclass.
                if (playlist != null) {
                    // no repeat - advance to next track with each song
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // repeat single track
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // repeat playlist
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(Radio38094.this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = ActivityHelper.handleMenuItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        AnalyticsHelper.pauseSession();
        AnalyticsHelper.onPause(this);
        super.onPause();
        // Scroll position and playback info are saved each time the screen leaves the foreground,
        // and retainingConfiguration, set in onRetainNonConfigurationInstance, is cleared.
        savePlayerState();
        retainingConfiguration = false;
    }

    private void savePlayerState() {
        // Stores the first visible row and the pixel top of the first child, the pair
        // refreshListView passes to setSelectionFromTop. Example: row 12 first with 30 px scrolled
        // off stores 12 and -30; an empty list stores top 0.
        int index = getListView().getFirstVisiblePosition();
        View headerView = getListView().getChildAt(0);
        int top = (headerView == null) ? 0 : (headerView.getTop());
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // With a playlist, its playback state name and current index are stored as
                    // well.
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If playlist is refreshable, expand or reload it
        if (playlistExpandable) {
            // For expandable playlists, returning to the screen refreshes the data: an EXPANDED
            // manager status re-expands, a SAVED status reloads the file if it is at most one day
            // old, and any other status does nothing.
            AnalyticsHelper.restartSession();
            LoadState status = Radio38094_PlaylistManager.getStatus(this);
            if (status == LoadState.EXPANDED) {
                // reload existing playlist
                expandPlaylist();
            } else if (status == LoadState.SAVED) {
                // load playlist if not too old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The state is applied later in onResume, once the list is ready.
        listState = state.getParcelable("listState");
    }

    /**
     * Shared check used by the receivers and buttons; false when the service isn't bound, there is
     * no playlist, or isSamePlaylist says the service's playlist differs.
     */
    final boolean isPlayingThisPlaylist() {
        return (  audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the scroll state once and clears it so later resumes don't reapply it.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        AnalyticsHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfiguration = true;
        Object data = super.onRetainNonConfigurationInstance();
        return data;
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Saves what onCreate restores, under the same keys, plus the list state that
        // onRestoreInstanceState reads back.
        listState = getListView().onSaveInstanceState();
        savedState.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset of an open track-info dialog is captured only while it is shown and
        // its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressShowing);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.onStart(this);
        ActivityHelper.selectNavigationItem(getSupportActionBar(), themeColor);
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the audio service once per start, using a START intent for SoundboardService,
        // unless a bind is already done or requested; onStop undoes it.
        if (!serviceBound && !serviceBindRequested) {
            // always start the service bound
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev265723.app277530.audio.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Service.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so registrations never stack across starts.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio38094$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio38094$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio38094$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs last so the controls reflect the service right away when it is already bound.
        updateNowPlaying();
    }

    private Intent createShareIntent() {
        String nowPlayingText = "";
        // Chooses the share text in order: the service's now-playing text when it has a current
        // track, then this playlist's current item, then the listening-to string with the app
        // title.
        if (audioService != null && audioService.hasCurrentTrack()) {
            String currentTitle = audioService.getNowPlayingText();
            // The no-track string is skipped, so a stopped service shares no title. Example: text
            // "Song A" with a shareable uri u gives the listening-to string, " Song A", then " u".
            if (currentTitle != null && currentTitle.length() > 0
                    && !currentTitle.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to) + " " + currentTitle;
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.shouldShareUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Used when the service has no current track but the local playlist has a current
            // index.
            AudioItem item = playlist.getCurrentItem();
            nowPlayingText = buildNowPlayingText(item);
        }
        if (nowPlayingText.length() == 0) {
            String appName = ActivityHelper.getActivityTitle(this, themeColor);
            nowPlayingText = getString(R.string.listening_to) + " " + appName;
        }

        Intent nowPlayingIntent = new Intent(Intent.ACTION_SEND);
        nowPlayingIntent.setType("text/plain");
        nowPlayingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        return nowPlayingIntent;
    }

    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;
            String listeningTo = getString(R.string.listening_to);
            String itemTitle = item.getTitle();
            // With a title, the text is the listening-to string plus the title; without one it is
            // that string plus the uri, or empty when the uri is empty too.
            if (itemTitle != null && itemTitle.length() > 0) {
                nowPlayingText = listeningTo + " " + itemTitle;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                // determine which fields to display
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Present fields are joined in artist, album, year order inside parentheses.
                // Example: title T, no artist, album A, year Y gives "(A, Y)" after the title.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    // 1. Artist
                    // 2. Artist, Album
                    // 3. Artist, Album, Year
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        // 1. Album
                        // 2. Album, Year
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear){
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The uri goes last, separated by a space, only when the item says it should be
                // shared.
                if (item.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.getUri();
                }
            } else {
                String filename = item.getUri();
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = listeningTo + " " + item.getUri();
                }
            }
        }
        return nowPlayingText;
    }

    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            // Replaces the refresh item with an indeterminate progress view; when the menu has not
            // been created yet, progressShowing records the request for onCreateOptionsMenu.
            progressShowing = false;
        } else {
            // the refresh action isn't ready yet; show progress once the menu is created
            progressShowing = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Clearing the flag also drops a pending request, so a later menu creation won't show a
        // spinner.
        progressShowing = false;
    }

    final void updateNowPlaying() {
        // Update now playing info
        if (audioService != null) {
            // Only acts while the service plays this playlist; otherwise the display is left as
            // is.
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is set only while the title view isn't cached, so calling this
                    // repeatedly does not overwrite titles set by broadcasts.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00; any other value is formatted by TimeFormatter.
                    if (time != -1) {
                        setElapsedTime(TimeFormatter.format(time));
                    } else {
                        setElapsedTime("0:00");
                    }

                    // Polling is scheduled only while playing and only when the time view exists.
                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    setElapsedTime("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.action.SAVE",
                null, this, Radio38094_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38094_playlist.json");
        // The whole playlist travels in the intent; the manager answers with PLAYLIST_SAVED, which
        // the receiver ignores.
        intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev265723.app277530.Radio38094.PlaylistManager.action.EXPAND",
                null, this, Radio38094_PlaylistManager.class);

        // Sends the manager an empty playlist carrying the name and modes, together with the
        // resource-array ids to fill it from, so the expansion produces the same playlist identity
        // as the built-in one.
        Playlist emptyPlaylist = new PlaylistBuilder(this)
                .setName("Radio38094/radio_playlist_277530_265723_38094")
                .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setActivityClassName(getClass().getName())
                .build();

        if (emptyPlaylist != null) {
            intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", emptyPlaylist);
            intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID", R.array.Radio38094_track_files);
            intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio38094_track_titles);
            intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio38094_track_descriptions);
            intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio38094_track_types);
            intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38094_playlist.json");
            // The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
            intent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            refreshListView(getListView());
        }
    }

    // Hands a newly loaded or expanded playlist to the audio service, keeping the service's current track if possible.
    void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            // Without a service playlist, newPlaylist becomes the service's playlist directly and
            // no state is copied.
            if (serviceList != null) {
                if (!serviceList.equals(playlist)) {
                    // A service playlist unrelated to the new one is left alone and the method
                    // returns without touching the service.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's index is kept when that slot still holds the running item;
                    // otherwise the item is searched in newPlaylist, first by item and then by
                    // uri. Example: index 3 no longer matches, the item is found at 5, so 5
                    // becomes current; an index rejected by isValidIndex leaves the current index
                    // unchanged.
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        // look up the service's running track in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service has a playlist.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Declare new playlist as the current one
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }

    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        // mode is always null at this point, so the branches below decide it: this screen's
        // playlist first, then the service, then the stored PLAYLIST_MODE, defaulting to
        // SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                // A stored name that is not a PlaylistMode constant makes valueOf throw.
                mode = PlaylistMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE)
                        .getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
            }
        }
        return mode;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save playlist
        if (playlistExpandable && !Radio38094_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is saved here unless the manager is already saving or
            // expanding it.
            savePlaylist();
        }
        // Cancel background load task
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinds when a bind was requested or completed, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Each receiver is unregistered and its field cleared, so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start; hiding the
        // spinner also clears progressShowing.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        AnalyticsHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }

    /*
     * Updates for Track Info dialog.
     */
    private View trackInfoView;
    /**
     * Track-info texts shown by onPrepareDialog for dialog 2 and carried across recreation by
     * onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being gathered; saved under GettingTrackInfo and cleared when an asset
     * can't be opened or the activity is destroyed.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * Background task gathering track info; onDestroy cancels it.
     */
    TrackInfoTask infoTask;
    boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 0 comes from DialogFactory.
            case 0:
                dialog = DialogFactory.create(this);
                break;
            // Indeterminate progress dialog shown while info is gathered; cancelling it goes to
            // CancelTaskListener2.
            case 3:
                // progress while gathering track info
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener2(this));
                break;
            case 2:
                // track info display
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(R.string.ok, new ClickDismissListener2(this));
                builder.setOnCancelListener(new CancelListener2(this));
                AlertDialog alertDialog = builder.create();
                dialog = alertDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Fills the layout only while showingTrackInfo is set and the view exists;
                // otherwise the dialog shows whatever it held before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView nameView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (nameView != null) {
                        // An empty or missing title falls back to the no-title string instead of
                        // hiding the row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            nameView.setText(trackInfoTitle);
                        } else {
                            nameView.setText(getString(R.string.no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description follow one rule: heading,
                    // line and text are shown when the value is non-empty and all three hidden
                    // otherwise.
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
                    TextView showcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (showcastText != null) {
                            showcastText.setText(trackInfoShoutcast);
                            showcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (showcastText != null) {
                            showcastText.setVisibility(View.GONE);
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
                            // Scrolling is posted so it runs after this pass, once the description
                            // text has been set, instead of immediately.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollToPosition2(this, scrollView));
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
            case 3:
                // gather track info
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams use a stream-status task; other items use an asset loader or a
                    // remote lookup, both reporting to ItemInfoCallback2.
                    if (item.getTrackType().isLiveStream()) {
                        trackInfoItem = item;
                        StreamStatusCallback callback = new StreamStatusCallback(this, item);
                        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.getUri()});
                    } else {
                        trackInfoItem = item;
                        ItemInfoCallback2 listener = new ItemInfoCallback2(this, item);
                        if (item.isAsset()) {
                            // get asset info
                            AssetInfoLoader loader = new AssetInfoLoader(listener);
                            infoTask = loader;
                            try {
                                String assetPath = item.getUri();
                                String folder = playlist != null ? playlist.getFolder() : null;
                                // Asset paths are relative to the playlist folder when it is
                                // non-empty, so folder f and uri a.mp3 give f/a.mp3.
                                assetPath = (folder != null && !"".equals(folder))? folder + "/" + assetPath : assetPath;
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                                loader.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ItemInfoRunnable2(this, item));
                                }
                            }
                        } else {
                            // get remote info
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            // The task is kept in infoTask so onDestroy can cancel it.
                            infoTask = task;
                            task.execute(new String[]{item.getUri()});
                        }
                    }
                } else {
                    // no item to gather info for
                    if (handler != null) {
                        // Without an item there is nothing to fetch, so InfoFailureToast2 is
                        // posted to the handler.
                        handler.post(new InfoFailureToast2(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean rtn = super.onPrepareOptionsMenu(menu);
        return rtn;
    }

}
