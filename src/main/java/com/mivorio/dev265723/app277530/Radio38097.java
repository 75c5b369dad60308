/*
 * Shows a radio playlist as a list with play, pause and stop controls, and sends play, pause,
 * stop, skip and rewind commands to a separate playback service as start-service intents. The
 * playlist is either built at once from four parallel resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Radio38097_PlaylistManager. That
 * manager's result broadcasts reach PlaylistManagerReceiver, which swaps in the new playlist,
 * merges it into the service and refreshes the list. onStart binds to SoundboardService and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so the bind flags and
 * receiver fields must stay paired across that cycle. AudioServiceReceiver turns playback
 * broadcasts into seek bar, clock, title and button updates, but only while the service holds this
 * activity's playlist.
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
 * The activity is the one click listener for the play, pause and stop buttons wired in onCreate.
 * onClick tells sources apart by view id, and it also has branches for prev, next and the shuffle
 * and repeat indicators when those views send their clicks here.
 */
public class Radio38097 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Last text handed to setTrackTitle, recorded even when no title view exists. It is saved
     * under StatusText and compared with the no_track string, so a stop clears a real title but
     * leaves the placeholder alone.
     */
    String statusText;
    /**
     * Restored from the bundle. While it is true, onPrepareDialog fills the info dialog and
     * onSaveInstanceState records the dialog's scroll offset. onCreate then also asks the playlist
     * manager for a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    boolean audioCacheBound;
    /**
     * Checked together with bindRequested before bindService is called in onStart and playTrack.
     * onStop resets both, so the next onStart binds again.
     */
    boolean bound = false;
    /**
     * -1 marks a value not fetched yet. onCreate fills it once from
     * ActivityHelper.getActivityIndex, and the same value then goes to the navigation spinner,
     * selectNavigationItem and getActivityTitle.
     */
    int themeColor = -1;
    /**
     * The four allow flags decide which context menu entries onCreateContextMenu adds.
     * onContextItemSelected checks them again before acting on an entry.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring a
     * ShareActionProvider to it.
     */
    private boolean showShareProvider = false;
    /**
     * Chosen in onCreate or restored from the bundle. True sends the playlist through the manager
     * service for loading, expanding and saving, and makes onRestart and onStop act on it. False
     * builds the playlist in place from resources.
     */
    private boolean playlistExpandable;
    private boolean configChanging;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists. onCreateOptionsMenu
     * shows the spinner once the item is found, and the flag is saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Added to adapter positions to turn them into playlist indexes in list clicks and in the
     * context menu. Nothing in this class assigns it, so it stays 0 and row 4 maps to playlist
     * index 4.
     */
    private int listOffset;
    /**
     * Created lazily by showToast and reused, so a new mode message replaces the text of the toast
     * already on screen.
     */
    private Toast statusToast = null;
    /**
     * Package-visible so PlaylistManagerReceiver can replace it when the manager delivers a loaded
     * or expanded playlist. For an expandable playlist it stays null in a new instance until that
     * broadcast arrives.
     */
    Playlist playlist;
    /**
     * Track whose details are being fetched. The info context entry sets it, and preparing dialog
     * 3 reads it. It is saved under GettingTrackInfo, and on recreation it makes onCreate skip the
     * one-day cache window.
     */
    AudioItem trackInfoItem;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Shared with the inner receivers. Most paths null-check it before use, and onDestroy clears
     * it.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * Kept only while the options menu contains refresh, so the spinner helpers can swap its
     * action view.
     */
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    SeekBar seekBar;
    TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * onPrepareDialog uses it to post follow-up work, which then runs after dialog preparation
     * returns rather than inside it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Carries the list scroll state from onRestoreInstanceState to onResume, which applies it once
     * and clears it.
     */
    private Parcelable listState;
    TrackInfoLoader nowPlayingTask;

    private ImageView albumArtView;

    private CacheSyncTask2 loadTask;
    private ServiceConnection audioConnection = new SecondaryPlaybackServiceConnection(this);
    private ServiceConnection cacheConnection = new SecondaryCacheServiceConnection(this);
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and nulls it, which prevents double
     * registration and unregistering a receiver that was never added.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    boolean expanding = false;

    /**
     * Started when playback pauses and stopped on playing, preparing or stopped. Each stop is
     * followed by making the current-time view visible again.
     */
    CountdownTimer progressTimer = new CountdownTimer(new SecondaryBlinkRunnable(this));
    /**
     * Posted on the current-time view to run 1000 ms after updatePlaybackUi finds the service
     * playing.
     */
    Runnable positionUpdater = new SecondaryProgressUpdater(this);
    /**
     * The running info loader started in onPrepareDialog, kept so onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Inflated once in onCreateDialog for id 2 and filled each time that dialog is prepared.
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is written on save and read back from the bundle with
     * a default of 0.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the info dialog. For each one, a null or empty value hides its heading,
     * divider and text views in onPrepareDialog, and all of them are saved in the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set as soon as bindService is called, before any connection callback arrives. This stops
     * onStart from binding twice and lets onStop still unbind a connection that has not reported
     * in.
     */
    private boolean bindRequested = false;

    /**
     * CALLBACKS SECTION
     */

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

        // Two menu resources are inflated in order. The list menu comes first, and its share item
        // is wired or removed; the default menu comes second, and its refresh item is kept or
        // removed.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareProvider) {

            final MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                // The share intent is built here, so its text reflects the track known when the
                // menu is created, not later track changes.
                ShareActionProvider itemProvider = (ShareActionProvider) itemShare.getActionProvider();
                itemProvider.setShareHistoryFileName("share_history.xml");
                itemProvider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            // Storing the item lets a spinner requested earlier through progressPending appear
            // now. showRefreshProgress clears the flag once the spinner is set.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // Nulling the field keeps the spinner helpers from touching an item that is no longer
            // in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;

        // See whether it is an item in our menu
        switch (item.getItemId()) {
            // Refresh streams
            case R.id.refresh: {
                // Saving the scroll position first lets updateList restore it when the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Commands reach the service as start-service intents whose action string and
                    // target class come from the bound service object itself.
                    Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            }

            /*
             * Playlist menu
             */
            case R.id.shuffle_mode_on: {
                // The shuffle entries leave handled false, so after the mode changes the item
                // still goes to ActivityHelper and then to the superclass.
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat entries need a playlist. With none, they count as unhandled and fall
                // through to the helper and the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        // Not one of ours: let the helper and then the superclass handle it.
        if (!handled) {
            handled = ActivityHelper.handleMenuItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Load the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only after the controls layout is in place, and each one found
        // gets this activity as its click listener.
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

        // Computed once per instance. A recreated activity starts at -1 again and fetches the
        // value afresh.
        if (themeColor == -1) {
            themeColor = ActivityHelper.getActivityIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean hideNavigation = false;
            ActivityHelper.configureActionBar(actionBar, hideNavigation);
            ActivityHelper.setupNavigationSpinner(actionBar, themeColor);
        }

        ListView listView = getListView();
        // Registering the list makes a long press call onCreateContextMenu with the row's adapter
        // position.
        registerForContextMenu(listView);

        View view = findViewById(R.id.background_frosting);
        if (view != null) {
            // ARGB value: alpha 0x7F (127 of 255) over the gray 0x333333, so the frosting is about
            // half transparent.
            final int BACKGROUND_COLOR = 0x7F333333;
            view.setBackgroundColor(BACKGROUND_COLOR);
        }

        // Restore dialogs that might be showing.
        boolean skipExpansionOnStart = false;
        // Keys read here match those written in onSaveInstanceState. Missing booleans come back
        // false and missing strings null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info item means a track info request was under way, so the cache age
            // passed below stays 0 rather than a day.
            if (trackInfoItem != null) {
                skipExpansionOnStart = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes statusText back, so the restored value survives another save.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the playlist was loading or expanding when the activity was
        // created, don't reload the folder.
        if (!Radio38097_PlaylistManager.isLoadingOrExpanding(this)) {
            // Create the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio38097_track_types, R.array.Radio38097_track_files);
            // For an expandable playlist the list gets no adapter here. It is filled when
            // PlaylistManagerReceiver handles the loaded or expanded broadcast.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track info is being restored.
                long lastModifiedMillis = 0L;
                if (!showingTrackInfo && !skipExpansionOnStart) {
                    // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. onRestart uses the same
                    // limit.
                    lastModifiedMillis = 86400000L;
                }
                loadPlaylist(lastModifiedMillis);
            } else {
                // The fixed playlist is built at once from four parallel resource arrays.
                // getPlaylistMode falls back to the saved preference here, because playlist and
                // audioService are both still null in a new instance.
                playlist = new PlaylistBuilder(this)
                        .setName("Radio38097/radio_playlist_277530_265723_38097")
                        .addTracks(this,
                                R.array.Radio38097_track_files,
                                R.array.Radio38097_track_titles,
                                R.array.Radio38097_track_descriptions,
                                R.array.Radio38097_track_types)
                        .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setActivityClassName(getClass().getName())
                        .build();
                // Configure the list to show the full playlist
                updateList(listView);
            }
        } else {
            // The manager is already busy. A fresh start recomputes expandability, while
            // recreation keeps the values restored above; the playlist arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio38097_track_types,
                        R.array.Radio38097_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The options menu does not exist yet, so refreshMenuItem is null and this call only
            // sets progressPending for onCreateOptionsMenu to honour.
            if (Radio38097_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AnalyticsHelper.onCreate(this);
        AdHelper.setup(this);
    }

    @Override
    protected void onPause() {
        AnalyticsHelper.pauseSession();
        AnalyticsHelper.onPause(this);
        super.onPause();

        // Save the list state so we can restore it exactly when we return.
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand or reload the playlist, but only if it is expandable.
        if (playlistExpandable) {
            AnalyticsHelper.restartSession();
            // readStatus picks the action. EXPANDED re-runs the expansion, SAVED reloads with a
            // one-day limit, and any other state leaves the current playlist alone.
            LoadState state = Radio38097_PlaylistManager.readStatus(this);
            if (state == LoadState.EXPANDED) {
                expandPlaylist();
            } else if (state == LoadState.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore the list state so we can come back to the same place.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the list state so we can come back to the same place.
        if (listState != null) {
            // Applied once and cleared, so a later resume without recreation keeps the scroll
            // position the user has now.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AnalyticsHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Indicate we are changing configurations
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the list state so we can come back to the same position.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Track info
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is captured only while the info dialog is showing. Otherwise no TrackInfoScrollY
        // key is written, and onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        // These flags let a recreated activity rebuild its menu and re-show the spinner without
        // asking the manager for its status.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.onStart(this);

        ActivityHelper.selectNavigationItem(getSupportActionBar(), themeColor);

        streamType = PodcastPreferences.getPlayerType(this);

        // Connect with the playback service
        if (!bound && !bindRequested) {
            // Marking the request before binding keeps a second onStart, or a playTrack call, from
            // binding again before the connection reports in.
            bindRequested = true;

            // The bind intent carries the START action and a player type extra of 3, the same
            // value onClick sends with play. BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.mivorio.dev265723.app277530.audio.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for notifications
        if (audioServiceReceiver == null) {
            // Only these five service broadcasts reach AudioServiceReceiver, and each is ignored
            // there unless the service holds this activity's playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The manager's load, no-load, save, expand and error actions all go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.Radio38097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings labels and buttons in line with the service. It does nothing until the service is
        // connected and holding this playlist.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if we were expandable and not expanding.
        if (playlistExpandable && !Radio38097_PlaylistManager.isSavingOrExpanding(this)) {
            // expandPlaylist sets SAVE_AFTER_EXPANDING, so an expansion saves the playlist itself.
            // A save is therefore queued here only when the manager is neither saving nor
            // expanding.
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Disconnect from the playback service
        if (bound || bindRequested) {
            // Unbinding also covers a bind that was requested but not yet connected. Both flags
            // are cleared so onStart binds again.
            unbindService(audioConnection);
            bound = false;
            bindRequested = false;
        }

        // Unregister for notifications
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

        // Drop view references and hide the refresh action.
        trackTitleView = null;
        // Cached views are dropped. resetSeekBar and setTrackTitle look them up again, and a null
        // title view makes updatePlaybackUi reload the now-playing title.
        seekBar = null;
        // Removes the spinner and also clears progressPending.
        hideRefreshProgress();
        AnalyticsHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        AnalyticsHelper.onDestroy(this);
        super.onDestroy();

        AudioService service = audioService;

        // Stop any info access task
        if (infoTask != null) {
            // The loader is cancelled with interruption allowed, then forgotten.
            infoTask.cancel(true);
            infoTask = null;
        }

        // Clear stale references
        trackInfoItem = null;
        audioService = null;
        // Clearing the image and background drawables drops the view's references to them before
        // the field is released.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public void onBackPressed() {
        AnalyticsHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /*
     * Create the context menu associated with a list entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Get the item the menu is about
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The long-pressed row plus listOffset gives the playlist index; with offset 0, row 3 is
        // index 3.
        int contextIndex = info.position + listOffset;

        // Rows that do not map to a valid playlist index get none of this activity's entries.
        if (playlist != null && playlist.isValidIndex(contextIndex)) {
            AudioItem item = playlist.getItem(contextIndex);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Allow viewing the track's information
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
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        boolean refreshList = false;
        int itemId = item.getItemId();

        // An item id of -1 carries no row, so it is passed straight to the superclass.
        if (itemId != -1) {
            // Rebuilds the playlist index from the row position stored as the item id.
            int contextIndex = listOffset + itemId;
            switch (item.getGroupId()) {
                case 1: { // Ringtone
                    // Each allow flag is checked again before the sound is set, so a disabled type
                    // does nothing even if its entry is picked.
                    if (ringtoneAllowed) {
                        setSound(contextIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }

                case 2: { // Notification sound
                    if (notificationAllowed) {
                        setSound(contextIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }

                case 3: { // Alarm sound
                    if (alarmAllowed) {
                        setSound(contextIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }

                case 4: {
                    if (shareAllowed) {
                        // Share text comes from describeTrack. When that is empty, the activity
                        // title is used instead, giving the listening_to string, a space and the
                        // title.
                        String title = "";
                        Intent shareIntent = null;

                        // Get information about the selected track.
                        if (playlist != null) {
                            AudioItem contextItem = playlist.getItem(contextIndex);
                            if (contextItem != null) {
                                title = describeTrack(contextItem);
                                if (title.length() == 0) {
                                    title = ActivityHelper.getActivityTitle(this, themeColor);
                                    title = getString(R.string.listening_to) + " " + title;
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_attached_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        // Start the activity.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Groups 11 and 12 download only items that are downloadable and not live streams.
                // They use the connected cache service when there is one and otherwise start it
                // with a DOWNLOAD intent. They differ only in the last argument and the AUTOPLAY
                // extra: true for 11, false for 12.
                case 11: { // Download media file
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(contextIndex);
                        if ((contextItem != null) &&
                                contextItem.isDownloadable() &&
                                !contextItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(contextItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", contextItem.getUri());
                                intent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: { // Download media file
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(contextIndex);
                        if ((contextItem != null) &&
                                contextItem.isDownloadable() &&
                                !contextItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(contextItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", contextItem.getUri());
                                intent.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: { // Cancel download of media file
                    // Cancelling needs the connected cache service; without it nothing is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem contextItem = playlist.getItem(contextIndex);
                        if (contextItem != null) {
                            audioCacheService.cancelDownload(contextItem.getUri());
                        }
                    }
                    break;
                }

                case 14: {
                    // Groups 14 and 15 both play the row's track through playTrack.
                    playTrack(contextIndex);
                    break;
                }

                case 15: {
                    playTrack(contextIndex);
                    break;
                }

                case 16: { // Pause
                    // Pause and stop act only when the service holds this same playlist and the
                    // row is its current track. Other rows are ignored. Auto-resume is turned off
                    // before the command goes out.
                    if ((audioService != null) && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(contextIndex)) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: { // Stop
                    if ((audioService != null) && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(contextIndex)) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: { // Reset
                    // Reset rewinds the service only for the current row of the service's
                    // playlist; for any other row it only zeroes the cached progress. Both
                    // branches need the service and set refreshList so the rows redraw.
                    if ((audioService != null) && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(contextIndex)) {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(contextIndex), 0);
                            }
                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(contextIndex), 0);
                            refreshList = true;
                        }
                    }
                    break;
                }

                case 19: { // Delete from cache
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(contextIndex);
                        if (contextItem != null) {
                            // Deletion goes through the connected cache service or, failing that,
                            // a DELETE intent that starts it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(contextItem.getUri());
                            } else {
                                Intent intent = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", contextItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 6: {
                    // Show the track information dialog
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(contextIndex);
                        if (contextItem != null) {
                            contextItem.getTrackType().isLiveStream();
                            // Stores the item and shows the progress dialog. Preparing dialog 3
                            // then starts the loader for this item.
                            this.trackInfoItem = contextItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                default: {
                    // Unknown groups return the superclass result directly, skipping the list
                    // refresh below.
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        // Update the list if necessary.
        if (refreshList) {
            // Only reset sets refreshList, so only a reset makes the adapter redraw its rows here.
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        return (handled);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // These are managed dialogs: the activity calls this once per id, reuses the dialog, and
        // calls onPrepareDialog before each showing. So trackInfoView is inflated only once and
        // refilled each time.
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new RadioDismissListener(this))
                        .setOnCancelListener(new RadioCancelListener(this))
                        .create();
                break;

            case 3:
                // Id 3 is an indeterminate spinner. Its work starts in onPrepareDialog, not here.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new RadioCancelTaskListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Id 2 fills the info dialog from the trackInfo strings, but only while
            // showingTrackInfo is set and the view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // Only the title falls back to the no_title string when empty; the other
                    // fields hide instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description all follow one pattern. A
                // non-empty value shows its heading, divider and text; null or empty hides all
                // three with GONE, so no blank gap remains.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posting defers the scroll until after the dialog has been laid out,
                            // when a scroll position can take effect.
                            scrollview.post(new ScrollToPositionRunnable(this, scrollview));
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            // Id 3 chooses a loader by item kind and stores it in infoTask so it can be cancelled.
            // Live streams are loaded by URI, assets by file descriptor, and other files by URI.
            final AudioItem downloadCheckItem = trackInfoItem;
            if (downloadCheckItem != null) {
                // Streams get live stream information.
                if (downloadCheckItem.getTrackType().isLiveStream()) {
                    SecondaryStatusInfoCallback callback = new SecondaryStatusInfoCallback(this, downloadCheckItem);
                    LiveStreamInfoTask streamTask = new LiveStreamInfoTask(callback);
                    infoTask = streamTask;
                    streamTask.execute(downloadCheckItem.getUri());
                } else {

                    // Not a stream. Just get information about the file
                    // directly. If it's loaded from assets, handle it specially.
                    TrackInfoCallback callback = new TrackInfoCallback(this, downloadCheckItem);
                    if (downloadCheckItem.isAsset()) {
                        AssetInfoLoader assetTask = new AssetInfoLoader(callback);
                        infoTask = assetTask;
                        try {
                            // Assets are opened relative to the playlist folder when that folder
                            // is non-empty. For example, folder "music" and URI "a.mp3" give
                            // "music/a.mp3".
                            String filename = downloadCheckItem.getUri();
                            String assetsFolder = playlist != null ? playlist.getFolder() : null;
                            if ((assetsFolder != null) && !"".equals(assetsFolder)) {
                                filename = assetsFolder + "/" + filename;
                            }
                            assetTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // If openFd fails, the task and the item are cleared, and
                            // RadioPlayRunnable is posted to the UI thread with that item.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                AudioItem item = downloadCheckItem;
                                uiHandler.post(new RadioPlayRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(downloadCheckItem.getUri());
                    }
                }
            } else {
                // No track to describe; report it on the UI thread.
                if (uiHandler != null) {
                    // With no item to describe, the toast runnable is posted rather than shown
                    // inside dialog preparation.
                    uiHandler.post(new RadioToastRunnable(this));
                }
            }
        }
    }

    @Override
    public void onClick(final View view) {

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play button
                if (audioService != null) {
                    // Set up the service to play the current track
                    final AudioService myService = audioService;
                    // The service is handed this activity's playlist before play, so play starts
                    // at the playlist's current index, or 0 when there is no playlist.
                    final Playlist myPlaylist = playlist;
                    myService.setPlaylist(myPlaylist);
                    myService.notifyPlaylistChanged();
                    Intent intent = new Intent(myService.actionPlay(), null, this, myService.getClass());
                    intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", myPlaylist != null ? myPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous button
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.actionRewind(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next button
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.actionSkip(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // User tapped on shuffle mode indicator
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    // Shuffle toggles from the current mode as reported by getPlaylistMode; any
                    // mode other than SEQUENTIAL switches back to SEQUENTIAL.
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // User tapped on repeat mode indicator
                RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", Context.MODE_PRIVATE)
                        .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                // Move to next mode
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, "Repeat is off.");
                        break;
                    }

                    default: {
                        // Do nothing
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Add the starting index to get the proper item.
        int index = listOffset + position;
        // Negative indexes are not played; the superclass still receives the click.
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * UI-RELATED METHODS
     */

    private void playTrack(final int trackIndex) {
        // Make the requested track current and reset our track title view binding.
        if (playlist != null) {
            // The chosen index becomes current before the service sees the playlist, so the play
            // intent's index and the playlist agree.
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is asked with the playlist index, which equals the row position while
        // listOffset is 0. A null item stops here before any service call.
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setAutoResume(false);

            // Set up the service to play the requested track
            Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes updatePlaybackUi fetch the new now-playing text.
            trackTitleView = null;

            // If we haven't bound to the service do so now. If we've already
            // bound, just update the UI.
            if (!bound) {
                // When not yet bound, the same play intent is used to bind; otherwise the UI
                // refreshes at once.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void mergePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The current index is carried over only when the service holds a different object
                // that isSamePlaylist matches. If isSamePlaylist reports a different playlist, the
                // method returns and hands nothing to the service.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's current index. If that is -1, or its item no
                    // longer matches the service's current item, the new playlist is searched by
                    // item and then by URI, ending at -1 if neither is found.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state before it is installed.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // Also reached when the service had no playlist at all, which simply installs the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }

    // True if the given source has a cached file on disk.
    boolean isCached(final String uri) {
        // False without the cache service or for a null or empty URI; otherwise tests whether a
        // file exists at the cache path.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    final boolean isCurrentPlaylist() {
        // Gate for most UI updates: true only when both exist and the service holds a playlist
        // that isSamePlaylist matches.
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    private void showRefreshProgress() {
        // With the menu item present the spinner shows now; otherwise the request waits in
        // progressPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only while playing and while the service holds this playlist. The two
        // buttons are switched as a pair, so exactly one is visible when both exist.
        boolean showPause = (playing && isCurrentPlaylist());

        // Configure the play/pause button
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

    private void resetSeekBar() {
        // The seek bar is looked up again after onStop dropped it, then zeroed, and the clock is
        // set to 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    final void updatePlaybackUi() {
        if ((audioService != null) && isCurrentPlaylist()) {
            // Update labels
            if (audioService.hasCurrentTrack()) {
                // The title is reloaded only when the view reference was dropped, as after onStop
                // or playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                // A position of -1 shows 0:00.
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // While playing, positionUpdater is scheduled to run 1000 ms from now.
                        currentTimeView.postDelayed(positionUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            // Update play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds "<listening_to> <title> (artist, album, year)", keeping only the non-empty parts. For
     * example, title T, no artist, album B and year Y give "<listening_to> T (B, Y)". The URI is
     * appended after a space when the item asks for it. Without a title the result is listening_to
     * plus the URI, or an empty string if the URI is empty too.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String nowPlaying = getString(R.string.listening_to);
            String itemTitle = item.getTitle();
            String artist;
            String album;
            String genre;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                description = nowPlaying + " " + itemTitle;
                artist = item.getArtist();
                album = item.getAlbum();
                genre = item.getYear();
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasGenre = (genre != null) && (genre.length() > 0);
                if (hasArtist || hasAlbum || hasGenre) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasGenre) {
                            description += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasGenre) {
                            description += ", " + genre;
                        }
                    } else {
                        if (hasGenre) {
                            description += genre;
                        }
                    }
                    description += ")";
                }

                if (item.shouldShareUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            } else {
                String uri = item.getUri();
                if ((uri != null) && (uri.length() > 0)) {
                    description = nowPlaying + " " + item.getUri();
                }
            }
        }
        return (description);
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(final int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw (new IllegalArgumentException("Invalid type: " + soundType));
            }
        }
        return (typeName);
    }

    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        if (playlistMode == null) {
            // Order of preference: this playlist first, then the service, then the saved
            // PLAYLIST_MODE preference with SEQUENTIAL as the default.
            if (playlist != null) {
                // Get the mode from the playlist
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                // Get the mode from the audio service
                playlistMode = audioService.getPlaylistMode();
            } else {
                // Return the saved mode, sequential by default
                playlistMode = PlaylistMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", Context.MODE_PRIVATE)
                        .getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
            }
        }
        return (playlistMode);
    }

    void setCurrentTime(String timeText) {
        // Looks the view up lazily and drops the text if the layout has no such view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(final String trackTitle) {
        // statusText is recorded before the view check, so it is saved even when no title view
        // exists.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setSound(final int trackIndex, final int soundType) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, then phone support for ringtones. Each failure shows its own toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can't be set on devices without telephony
                        TelephonyManager telephonyManager =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having a phone. Only a phone type
                        // of NONE blocks, and only for ringtones, so notification and alarm sounds
                        // still go through.
                        boolean hasPhone = !((telephonyManager != null)
                                && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));

                        if (hasPhone || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            // SetRingtoneService does the work and receives the item, the playlist
                            // folder and the sound type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = getString(R.string.error_no_attached_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private Intent createShareIntent() {
        String title = "";
        String trackName = "";

        // Prefers what the service is playing, skipping the no_track placeholder text. If the
        // service has no track, it falls back to describeTrack of the playlist's current item, and
        // finally to the activity title.
        if ((audioService != null) && audioService.hasCurrentTrack()) {
            // Share information about the track the service is playing.
            AudioItem item;
            trackName = audioService.getNowPlayingText();
            if ((trackName != null) && (trackName.length() > 0) &&
                    !trackName.equals(getString(R.string.no_track))) {
                title = getString(R.string.listening_to) + " " + trackName;
            }
            item = audioService.getCurrentItem();
            if (item != null) {
                if (item.shouldShareUri()) {
                    if (title.length() > 0) {
                        // The URI follows the text after a space, or stands alone when there is no
                        // text.
                        title += " ";
                    }
                    title += item.getUri();
                }
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // Get information about the selected track.
            AudioItem contextItem = playlist.getCurrentItem();
            title = describeTrack(contextItem);
        }

        if (title.length() == 0) {
            title = ActivityHelper.getActivityTitle(this, themeColor);
            title = getString(R.string.listening_to) + " " + title;
        }

        // Set up an intent to start the share service.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        return (shareIntent);
    }

    private void setPlaylistMode(final PlaylistMode mode, final String statusMessage) {
        // The mode is set on both this playlist and the service's playlist, which can be separate
        // objects. It is then stored so getPlaylistMode can find it when neither exists.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    private void setRepeatMode(final RepeatMode mode, final String statusMessage) {
        // The repeat mode goes to the service and to this playlist, and is stored as REPEAT_MODE,
        // which onClick reads to pick the next mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    private void loadPlaylist(final long lastModifiedMillis) {
        // Start loading the playlist in a service
        Intent serviceIntent = new Intent("com.mivorio.dev265723.app277530.Radio38097.PlaylistManager.action.LOAD", null, this, Radio38097_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38097_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", lastModifiedMillis);
        startService(serviceIntent);
    }

    final void expandPlaylist() {
        // Expand the playlist in a service
        Intent expandIntent = new Intent("com.mivorio.dev265723.app277530.Radio38097.PlaylistManager.action.EXPAND", null, this, Radio38097_PlaylistManager.class);
        PlaylistMode mode = getPlaylistMode();
        // Builds a playlist holding only the name, the modes and the activity class, with no
        // tracks added. The manager gets the four resource array ids to fill it, the file name,
        // and a flag asking it to save afterwards.
        Playlist builtPlaylist = new PlaylistBuilder(this)
                .setName("Radio38097/radio_playlist_277530_265723_38097")
                .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                .setPlaylistMode(mode)
                .setRepeatMode(RepeatMode.OFF)
                .setActivityClassName(getClass().getName())
                .build();
        if (builtPlaylist != null) {
            expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", builtPlaylist);
            expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID", R.array.Radio38097_track_files);
            expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio38097_track_titles);
            expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio38097_track_descriptions);
            expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio38097_track_types);

            expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38097_playlist.json");
            expandIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
            showRefreshProgress();
        } else {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            // If building fails, the list is rebound to whatever playlist is current.
            updateList(getListView());
        }
    }

    final void savePlaylist() {
        // Save the playlist in a service
        Intent saveIntent = new Intent("com.mivorio.dev265723.app277530.Radio38097.PlaylistManager.action.SAVE", null, this, Radio38097_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38097_playlist.json");
        // Sends the current playlist by parcel, to the same file name that loadPlaylist and
        // expandPlaylist use.
        saveIntent.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
        startService(saveIntent);
    }

    private void saveListPosition() {
        // Save the index of the top item in the list and the offset
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // Stores the first visible row and its top offset in pixels. If row 7 is first and
        // scrolled 12 px out of view, index 7 and top -12 are saved, and updateList's
        // setSelectionFromTop puts the list back there.
        int top = (view == null) ? 0 : view.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // With a playlist present, its playback state name and current index are
                    // stored as well.
                    PlaybackState state = playlist.getPlaybackState();
                    editor.putString("playerState", state.name());
                    int currentIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentIndex);
                }
                editor.commit();
            }
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void updateList(ListView list) {
        if (list != null) {
            // The adapter is created once; later calls only point it at the current playlist, so
            // the list keeps the same adapter across reloads.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(Radio38097.this, playlist, R.layout.audio_list_row_radio38097));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the position in the list
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Restores the position written by saveListPosition, defaulting to the top of the
                // list.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
        }
    }

    /**
     * RECEIVERS
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        final Radio38097 activity;

        public AudioServiceReceiver(final Radio38097 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // We only care if we're the current playlist.
            if (activity.isCurrentPlaylist()) {
                if ("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED".equals(action)) {
                    String playState = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.STATE");
                    int reason = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; valueOf throws on a null
                    // or unknown name.
                    PlaybackState state = PlaybackState.valueOf(playState);
                    switch (state) {
                        // Playing refreshes the labels, shows pause, stops progressTimer and makes
                        // the clock visible.
                        case Playing:
                            activity.updatePlaybackUi();
                            activity.updatePlayPauseButtons(true);
                            if (activity.progressTimer != null) {
                                if (activity.currentTimeView != null) {
                                    activity.progressTimer.stop();
                                    activity.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Preparing shows the service's now-playing title and pause, and zeroes
                        // the seek bar and clock for the new track.
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }
                            activity.updatePlayPauseButtons(true);
                            if (activity.progressTimer != null) {
                                if (activity.currentTimeView != null) {
                                    activity.progressTimer.stop();
                                    activity.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTime("0:00");
                            break;
                        // Paused shows play and starts progressTimer.
                        case Paused:
                            activity.updatePlayPauseButtons(false);

                            if (activity.progressTimer != null) {
                                activity.progressTimer.start();
                            }
                            break;
                        // Stopped resets the seek bar and clock, and clears the title unless it
                        // already shows the no_track text.
                        case Stopped:
                            activity.resetSeekBar();

                            activity.updatePlayPauseButtons(false);
                            if (activity.progressTimer != null) {
                                if (activity.currentTimeView != null) {
                                    activity.progressTimer.stop();
                                    activity.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {

                                String force = "";
                                activity.setTrackTitle(force);
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows redraw after every state change.
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED".equals(action)) {
                    // The same position value sets the seek bar progress and, through
                    // TimeFormatter, the clock. With no seek bar, only the clock updates.
                    if (activity.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(position);
                        String currentTimeText = TimeFormatter.format(position);
                        activity.setCurrentTime(currentTimeText);
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev265723.app277530.extra.SEEK_POSITION", 0);
                        String currentTimeText = TimeFormatter.format(position);
                        activity.setCurrentTime(currentTimeText);
                    }
                } else if ("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The text describing the track currently playing changed.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. If the service is stopped and a real title is
                    // on screen, the title is cleared to an empty string instead.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = activity.getString(R.string.no_track);
                    } else if ((activity.audioService != null) &&
                            (activity.audioService.getState() == PlaybackState.Stopped) &&
                            (activity.statusText != null) &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    activity.setTrackTitle(nowPlaying);

                } else if ("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do when the track changes.
                } else if ("com.mivorio.dev265723.app277530.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE");
                    // Service errors replace the title with the error message.
                    if (errorMessage != null) {
                        activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        final Radio38097 activity;

        public PlaylistManagerReceiver(final Radio38097 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev265723.app277530.Radio38097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded. Decide whether the service should take it over.
                boolean autoplay = ((activity.audioService != null) &&
                        ((activity.audioService.getPlaylist() == null) ||
                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

                // Attach the playlist
                Intent serviceIntent = intent;
                // autoplay was decided above against the old playlist, before it is replaced. The
                // repeat mode is reset to OFF, and the mode comes from getPlaylistMode, which at
                // this point still reads the old playlist or the service.
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode mode = activity.getPlaylistMode();
                Playlist expandedPlaylist;
                expandedPlaylist = (Playlist) serviceIntent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
                if (expandedPlaylist != null) {
                    // The new playlist replaces the field, then reaches the service through
                    // mergePlaylist and the list through updateList.
                    activity.playlist = expandedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(mode);
                    activity.mergePlaylist(expandedPlaylist); // Hand it to the service
                    activity.updateList(activity.getListView());

                    // Save the playlist
                    activity.savePlaylist();

                    // A loaded playlist is saved again through the manager. When autoplay held,
                    // the service then gets this playlist even if mergePlaylist returned early.
                    if (autoplay) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.notifyPlaylistChanged();
                    }

                    // Update the playback UI
                    activity.updatePlaybackUi();

                    // A paused service restarts progressTimer, matching the Paused branch of
                    // AudioServiceReceiver.
                    if ((activity.audioService != null) && (activity.isCurrentPlaylist()) &&
                            (activity.audioService.getState() == PlaybackState.Paused)) {
                        if (activity.progressTimer != null) {
                            activity.progressTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev265723.app277530.Radio38097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist came back, so the playlist is expanded from resources
                // instead.
                activity.expandPlaylist();
            } else if ("com.mivorio.dev265723.app277530.Radio38097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded. Decide whether the service should take it over.
                boolean autoplay = ((activity.audioService != null) &&
                        ((activity.audioService.getPlaylist() == null) ||
                                activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

                // Attach the playlist
                Intent serviceIntent = intent;
                // Handled like a load, except nothing is saved here, since expandPlaylist asked
                // the manager to save after expanding.
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode mode = activity.getPlaylistMode();
                Playlist expandedPlaylist;
                expandedPlaylist = (Playlist) serviceIntent.getParcelableExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST");
                if (expandedPlaylist != null) {
                    activity.playlist = expandedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(mode);
                    activity.mergePlaylist(expandedPlaylist); // Hand it to the service
                    activity.updateList(activity.getListView());

                    if (autoplay) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.notifyPlaylistChanged();
                    }
                }
                // The spinner is hidden even when no playlist came back.
                activity.hideRefreshProgress();
            } else if ("com.mivorio.dev265723.app277530.Radio38097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev265723.app277530.Radio38097.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // The STATUS extra must name a LoadState constant. Only ERROR_EXPANDING hides
                    // the spinner; other statuses leave the screen unchanged.
                    LoadState state = LoadState.valueOf(statusMessage);
                    switch (state) {
                        case ERROR_EXPANDING: {
                            activity.hideRefreshProgress();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        final Radio38097 activity;

        public SetRingtoneReceiver(final Radio38097 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        Radio38097 activity;

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

}
