/*
 * Activity that lists radio tracks and controls playback through a bound AudioService, while an
 * optional AudioCacheService handles downloads and cached progress. In onStart it binds the
 * service and registers three receivers, which feed service and playlist-manager events back into
 * its package-visible fields. onStop unregisters the receivers and unbinds the service. The
 * playlist is either built directly from four resource arrays or, when expandable, loaded from and
 * saved to a JSON file by Radio38098_PlaylistManager through LOAD, EXPAND and SAVE intents.
 * Shuffle and repeat modes are kept on the local list, on the service and in the shared
 * "AudioActivity" preferences. The scroll position, the track-info dialog fields and the refresh
 * state survive restarts through preferences and the saved-instance Bundle.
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

public class Radio38098 extends SherlockListActivity implements
        View.OnClickListener {

    /**
     * -1 means not resolved yet. onCreate asks ActivityHelper for the index only while the value is
     * still -1.
     */
    int themeId = -1;
    /**
     * Read from PodcastPreferences in onStart, before binding.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so rapid messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * serviceBound records that the connection has arrived, and bindRequested that bindService has
     * been called. Either one being set stops onStart and playTrack from binding again, and either
     * one makes onStop unbind.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The share flag starts true and the three sound flags start false, and onCreateContextMenu
     * adds a menu entry only for the flags that are set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    AudioService audioService;
    private ServiceConnection
            audioServiceConnection = new PlaybackServiceConnection3(this);
    private Radio38098$AudioServiceReceiver audioServiceReceiver;
    private Radio38098$SetRingtoneReceiver ringtoneReceiver;
    private Radio38098$PlaylistManagerReceiver playlistReceiver;
    private boolean shareAllowed = true;
    private boolean shareEnabled = false;
    /**
     * Holds the list scroll state from onRestoreInstanceState until onResume applies it once and
     * clears it.
     */
    private Parcelable listState;
    Playlist playlist;
    AudioCacheService audioCacheService;
    private ServiceConnection
            cacheServiceConnection = new CacheServiceConnection3(this);
    boolean isDirty = false;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand. It decides
     * whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Added to every list row position to get a playlist index, in context menus and item clicks.
     */
    private int playlistOffset;
    private boolean configChanging;
    /**
     * Mirrors the text last given to setTrackTitle. The receivers compare it with the no_track
     * string to tell a placeholder from a real title.
     */
    String statusText;
    private final Handler handler =
            new Handler();
    TextView timeCurrentView;
    SeekBar seekBar;
    /**
     * The receivers start this controller on pause and stop it on other states, so the time label
     * blinks only while paused.
     */
    CountdownTimer progressController = new CountdownTimer(
            new BlinkIndicatorRunnable(this));
    /**
     * Posted one second ahead by updatePlaybackUi while audio is playing.
     */
    Runnable timeUpdater = new ProgressUpdateRunnable(this);
    boolean cacheAutoplay;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the refresh menu item exists. onCreateOptionsMenu shows the
     * spinner once the item appears, and the flag is saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean needRefreshAction;
    private ImageView albumArtView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    TrackInfoTask pendingTask;
    /**
     * The item whose details are being fetched. It is set before showDialog(3) and is what
     * onPrepareDialog(3) starts a task for.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private CacheSyncTaskAlt loadTask;

    /**
     * Builds "<listening_to> title (album, artist, year)", leaving out empty parts and their
     * commas, and appends the URI when the item allows sharing it. For example, title "T", album
     * "X", no artist and year "Y" give "<listening_to> T (X, Y)". An item with no title falls back
     * to "<listening_to> uri", and a null item or one with neither title nor URI gives an empty
     * string. Callers treat an empty result as the signal to use the activity title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String base = getString(R.string.listening_to);
            String title = item.getTitle();
            if ((title != null) && (title.length() > 0)) {
                text = base + " " + title;
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            } else {
                String url = item.getUri();
                if ((url != null) && (url.length() > 0)) {
                    text = base + " " + item.getUri();
                }
            }
        }
        return text;
    }

    /**
     * Checks external storage, the playlist, the index and the track type, in that order, and
     * shows a toast for the first check that fails. If all pass, it starts SetRingtoneService with
     * the item, the playlist folder and the type. The type has to be 1, 2 or 4, because
     * getSoundTypeLabel throws for anything else.
     */
    private void setAsSound(int position, int type) {
        // "mounted" is the value Environment.getExternalStorageState returns when external storage
        // is usable.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    SourceType source = item.getTrackType();
                    // Live streams are refused, so only file-backed items reach the service.
                    if (source.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type)), 1).show();
                    } else {
                        TelephonyManager tm =
                                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as phone-capable.
                        boolean isPhoneAvailable = (tm == null)
                                || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        // Only type 1 is blocked on a device with no phone radio. Types 2 and 4
                        // still go through there.
                        if ((!isPhoneAvailable) && (type == 1)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    1).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.getFolder());
                            intent.putExtra(
                                    "com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, 1)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)), 1).show();
        }
    }

    /**
     * Starts the manager's LOAD action for the shared JSON file. The maximum age, in milliseconds,
     * is passed through, and the result comes back as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast that PlaylistManagerReceiver handles.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.action.LOAD",
                null, this, Radio38098_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME",
                "Radio38098_playlist.json");
        intent.putExtra(
                "com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and swaps the playlist into it later, so list views are
     * reused. It then restores the scroll position that savePlaybackPosition stored. A null
     * ListView makes the whole call do nothing.
     */
    void populateList(final ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(
                        new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio38098));
            } else {
                final PlaylistAdapter adapter =
                        (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences(MODE_PRIVATE) is this activity's private preferences file. It is separate from
            // the shared "AudioActivity" file that holds the modes.
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final int index = settings.getInt("listIndex", 0);
                final int top = settings.getInt("listTop", 0);
                // index is the first visible row and top is its pixel offset, both written by
                // savePlaybackPosition, so the list scrolls back to the same spot. With no saved
                // values it scrolls to row 0 at offset 0.
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which can be separate
     * objects, then saves its name under PLAYLIST_MODE, where getPlaylistMode reads it when
     * neither list exists. A null or empty message shows no toast.
     */
    private void setPlaylistMode(final PlaylistMode mode, final String msg) {
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
        }
        final Playlist serviceList =
                this.audioService != null ? this.audioService
                        .getPlaylist() : null;
        if (serviceList != null) {
            serviceList.setPlaylistMode(mode);
        }
        final SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except that the repeat mode goes to the service itself
     * instead of to the service's playlist. The saved REPEAT_MODE name is what the repeat button
     * cycles from.
     */
    private void setRepeatMode(final RepeatMode mode, final String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }
        final SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void showToast(final String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * The pause button shows only when showPause is true and this screen's playlist is the
     * service's playlist. Otherwise the play button shows. Views are looked up lazily because
     * onStop and other callers can leave them unset.
     */
    void updatePlayButtons(final boolean showPause) {
        boolean enablePlayButtons = false;
        if ((showPause) && (isPlaylistPlaying())) {
            enablePlayButtons = true;
        }
        if (this.playButton == null) {
            this.playButton =
                    ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (enablePlayButtons) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton =
                    ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (enablePlayButtons) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    static boolean isCached(final Radio38098 activity, final String uri) {
        return (activity.audioCacheService != null) && (uri != null)
                && (uri.length() > 0)
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Sets the playlist index first, so the service receives a list already pointing at the track,
     * then hands the list over and starts playback at that index. Clearing trackTitleView makes
     * updatePlaybackUi, when it runs, look the view up again and reload the title from the
     * service. Nothing happens if the service is not yet connected.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        // The adapter position is used as the playlist index, which holds as long as the adapter
        // shows the whole playlist in order.
        final AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.notifyPlaylistChanged();
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.actionPlay(), null, this, this.audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev265723.app277530.extra.TRACK_INDEX",
                    position);
            Radio38098.this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // Once not yet bound, the UI is refreshed only after the connection arrives.
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Hands a new or reloaded list to the service while keeping the service's place in it. If the
     * service holds a different object that isSamePlaylist matches, its current index is reused
     * when the item there matches the service's current item. Otherwise the current item is
     * searched for in the new list by identity and then by URI, and an index the new list cannot
     * hold is left unapplied. If the service's list is a different playlist, the method returns
     * without replacing it.
     */
    static void applyPlaylist(final Radio38098 activity, final Playlist list) {
        if ((activity.audioService != null) && (list != null)) {
            final Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.equals(activity.playlist)) {
                    if (!serviceList.isSamePlaylist(list)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.isSame(
                            serviceList.getItem(index),
                            activity.audioService.getCurrentItem()))) {
                        AudioItem newItem = activity.audioService.getCurrentItem();
                        if (newItem != null) {
                            index = list.indexOf(newItem);
                            if (index == -1) {
                                index = list.indexOfUri(
                                        newItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service has a list, including when that list is
                // activity.playlist itself, so the new list always carries the service's current
                // playback state.
                list.setPlaybackState(activity.audioService.getState());
            }
            activity.audioService.setPlaylist(list);
            activity.audioService.notifyPlaylistChanged();
        }
    }

    /**
     * Lazily finds and caches the time label. A missing view makes the call do nothing.
     */
    void setTimeText(final String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = ((TextView) findViewById(R.id.time_current));
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Maps the type codes setAsSound uses to their labels. Context group 3 passes 4 here, and any
     * value other than 1, 2 or 4 throws.
     */
    private String getSoundTypeLabel(final int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Records the text in statusText even when the view cannot be found, so saved state and
     * receiver checks still see it.
     */
    void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView =
                    ((TextView) findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Sends the manager an empty named playlist together with the four resource arrays to expand
     * into it, asks for the result to be saved to the JSON file, and starts the refresh spinner.
     * If the builder returns null, the current playlist is redrawn instead and no spinner starts.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.action.EXPAND",
                null, this, Radio38098_PlaylistManager.class);
        final Playlist workingList = new PlaylistBuilder(this)
                .setName("Radio38098/radio_playlist_277530_265723_38098")
                .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
                .setActivityClassName(getClass().getName()).build();
        if (workingList != null) {
            intent.putExtra(
                    "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST",
                    workingList);
            intent.putExtra(
                    "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio38098_track_files);
            intent.putExtra(
                    "com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio38098_track_titles);
            intent.putExtra(
                    "com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio38098_track_descriptions);
            intent.putExtra(
                    "com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio38098_track_types);
            intent.putExtra(
                    "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME",
                    "Radio38098_playlist.json");
            intent.putExtra(
                    "com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this,
                    "Unable to expand playlist.", 1).show();
            populateList(getListView());
        }
    }

    /**
     * mode is always null when it is checked, so the branch below always runs. valueOf throws if
     * the stored PLAYLIST_MODE name matches no constant.
     */
    final PlaylistMode getPlaylistMode() {
        // The playlist's mode is preferred, then the service's, then the saved mode.
        PlaylistMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getPlaylistMode();
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.valueOf(getSharedPreferences(
                        "com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE)
                        .getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and its pixel offset for populateList. When there is a
     * playlist, it also stores its playback state name and current index.
     */
    private void savePlaybackPosition() {
        final int index = getListView().getFirstVisiblePosition();
        final View v = getListView().getChildAt(0);
        // An empty list has no child at 0, so the offset defaults to 0.
        final int top = v == null ? 0 : v.getTop();
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist
                            .getPlaybackState().name());
                    editor.putInt("currentTrack",
                            this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as this screen's. It does not check
     * whether audio is actually playing.
     */
    final boolean isPlaylistPlaying() {
        return (this.audioService != null) && (this.playlist != null)
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Prefers the service's now-playing text, skipping the no_track placeholder, plus the URI when
     * the current item allows sharing. Otherwise it describes the playlist's current item, and if
     * neither gives text it uses "<listening_to> <activity title>".
     */
    private Intent buildShareIntent() {
        boolean isTrackStreaming = false;
        String text = "";
        if ((this.audioService != null)
                && (this.audioService.hasCurrentTrack())) {
            String trackTitle = this.audioService.getNowPlayingText();
            if ((trackTitle != null) && (trackTitle.length() > 0)
                    && (!trackTitle.equals(getString(R.string.no_track)))) {
                text = getString(R.string.listening_to) + " " + trackTitle;
            }
            AudioItem item = this.audioService.getCurrentItem();
            isTrackStreaming = (item != null) && (item.shouldShareUri());
            if (isTrackStreaming) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
            text = buildNowPlayingText(this.playlist.getCurrentItem());
        }
        if (text.length() == 0) {
            String title = ActivityHelper.getActivityTitle(this, this.themeId);
            text = getString(R.string.listening_to) + " " + title;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        return sendIntent;
    }

    /**
     * If the menu item does not exist yet, the request is remembered in refreshInProgress and
     * onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(
                    R.layout.actionbar_indeterminate_progress);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    /**
     * Always clears the pending flag, so a spinner requested before the menu existed will not
     * appear later.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Does nothing unless the service holds this screen's playlist. The title is reloaded only
     * when trackTitleView has been cleared, as playTrack and onStop do. A position of -1 shows
     * 0:00. The time updater is scheduled only while playing and only if the time label has
     * already been found.
     */
    final void updatePlaybackUi() {
        if ((this.audioService != null) && (isPlaylistPlaying())) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int time = this.audioService.getCurrentPosition();
                if (time != -1) {
                    setTimeText(TimeFormatter.format(time));
                } else {
                    setTimeText("0:00");
                }
                if ((this.audioService.isPlaying()) &&
                        (this.timeCurrentView != null)) {
                    this.timeCurrentView.postDelayed(this.timeUpdater,
                            1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Sends activity.playlist to the manager's SAVE action for the shared JSON file. The manager
     * answers with PLAYLIST_SAVED, which the receiver ignores.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.action.SAVE",
                null, this, Radio38098_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME",
                "Radio38098_playlist.json");
        intent.putExtra(
                "com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST",
                this.playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        AnalyticsHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and starts it at the current index, or at 0 when there is
     * no list. Prev and next go through the service when it holds this playlist, and otherwise
     * only move the local index and redraw the rows. The two indicator boxes cycle the shuffle and
     * repeat modes.
     */
    @Override
    public void onClick(final View view) {
        boolean isPlaying = false;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.notifyPlaylistChanged();
                        Intent startPlayback = new Intent(
                                this.audioService
                                        .actionPlay(), null, this, this.audioService.getClass());
                        startPlayback.putExtra(
                                "com.mivorio.dev265723.app277530.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex()
                                        : 0);
                        startPlayback.putExtra(
                                "com.mivorio.dev265723.app277530.extra.PLAYER_TYPE",
                                3);
                        Radio38098.this.startService(startPlayback);
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        Intent pause = new Intent(this.audioService
                                .actionPause(), null, this, this.audioService.getClass());
                        Radio38098.this.startService(pause);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        Intent stop = new Intent(this.audioService.actionStop(), null, this, this.audioService.getClass());
                        Radio38098.this.startService(stop);
                    }
                    break;
                case R.id.prev:
                    isPlaying = isPlaylistPlaying();
                    if (isPlaying) {
                        Intent prevIntent = new Intent(this.audioService.actionRewind(), null, this, this.audioService.getClass());
                        Radio38098.this.startService(prevIntent);
                    } else if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        BaseAdapter adapter =
                                (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.next:
                    isPlaying = isPlaylistPlaying();
                    if (isPlaying) {
                        Intent nextIntent = new Intent(this.audioService.actionSkip(), null, this, this.audioService.getClass());
                        Radio38098.this.startService(nextIntent);
                    } else if (this.playlist != null) {
                        this.playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter =
                                (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    break;
                case R.id.indicator_shuffle_box:
                    PlaylistMode playMode = getPlaylistMode();
                    // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                    // always toggles between the two.
                    if (playMode == PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(PlaylistMode.SHUFFLE,
                                "Shuffle is on.");
                    } else {
                        setPlaylistMode(
                                PlaylistMode.SEQUENTIAL,
                                "Shuffle is off.");
                    }
                    break;
                case R.id.indicator_repeat_box:
                    // The cycle starts from the saved preference, not from the playlist: OFF, then
                    // ONE_TRACK, then ALL_TRACKS, then back to OFF. A stored name that matches no
                    // constant makes valueOf throw.
                    RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
                            "com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE)
                            .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    "Repeating current song.");
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    RepeatMode.ALL_TRACKS,
                                    "Repeating all songs.");
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                    "Repeat is off.");
                            break;
                    }
            }
        }
    }

    /**
     * The item id carries the list row position, because onCreateContextMenu passes info.position
     * as the id, and the group id chooses the action. Of the groups here, only 1 to 4 and 6 are
     * added by onCreateContextMenu. Ids 5, 7 to 10 and any unknown group go to super.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean handled = true;
        boolean didSomething = false;
        int position = item.getItemId();
        if (position != -1) {
            int trackIndex = this.playlistOffset + position;
            switch (item.getGroupId()) {
                // Groups 1, 2 and 3 pass types 1, 2 and 4 to setAsSound, and each acts only when
                // its allow flag is set.
                case 1:
                    if (this.ringtoneAllowed) {
                        setAsSound(trackIndex, 1);
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        setAsSound(trackIndex, 2);
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        setAsSound(trackIndex, 4);
                    }
                    break;
                // Shares the selected row's text instead of the now-playing text, with the same
                // activity-title fallback as buildShareIntent.
                case 4:
                    if (this.shareAllowed) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text =
                                        buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String title =
                                            ActivityHelper.getActivityTitle(this,
                                                    this.themeId);
                                    text =
                                            getString(R.string.listening_to) + " " + title;
                                }
                                sendIntent = new Intent(
                                        Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        1).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_attached_playlist,
                                    1).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    handled = super.onContextItemSelected(item);
                    break;
                // 11 and 12 differ only in the flag passed: the last download argument and the
                // AUTOPLAY extra are true for 11 and false for 12. Without a bound cache service,
                // the request goes to AudioCacheService as a DOWNLOAD intent. Live streams and
                // items that cannot be downloaded are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem dlItem = this.playlist.getItem(trackIndex);
                        if ((dlItem != null) && (dlItem.isDownloadable()) &&
                                (!dlItem.getTrackType().isLiveStream())) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(dlItem.getUri(),
                                        false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev265723.app277530.extra.FROM_URI",
                                        dlItem.getUri());
                                intent.putExtra(
                                        "com.mivorio.dev265723.app277530.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem dlItem = this.playlist.getItem(trackIndex);
                        if ((dlItem != null) && (dlItem.isDownloadable()) &&
                                (!dlItem.getTrackType().isLiveStream())) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(dlItem.getUri(),
                                        false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev265723.app277530.extra.FROM_URI",
                                        dlItem.getUri());
                                intent.putExtra(
                                        "com.mivorio.dev265723.app277530.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service, and there is no intent fallback here.
                case 13:
                    if ((this.playlist != null) &&
                            (this.audioCacheService != null)) {
                        AudioItem cancelItem = this.playlist.getItem(trackIndex);
                        if (cancelItem != null) {
                            this.audioCacheService
                                    .cancelDownload(cancelItem.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                // Only pauses when the row is the current track of the service's playlist. A tap
                // on any other row does nothing.
                case 16:
                    if (this.audioService != null) {
                        boolean wasPlaying = false;
                        wasPlaying = (this.playlist != null)
                                && (this.playlist
                                .isSamePlaylist(this.audioService.getPlaylist()))
                                && (this.playlist.isCurrentIndex(trackIndex));
                        if (wasPlaying) {
                            this.audioService.notifyPlaylistChanged();
                            this.audioService.setAutoResume(false);
                            Intent pause = new Intent(
                                    this.audioService
                                            .actionPause(), null, this, this.audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null) {
                        boolean wasPlaying = false;
                        wasPlaying = (this.playlist != null)
                                && (this.playlist
                                .isSamePlaylist(this.audioService.getPlaylist()))
                                && (this.playlist.isCurrentIndex(trackIndex));
                        if (wasPlaying) {
                            this.audioService.notifyPlaylistChanged();
                            this.audioService.setAutoResume(false);
                            Intent stop = new Intent(
                                    this.audioService.actionStop(), null, this, this.audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                // Resets the saved progress to 0. For the playing track it also resets the
                // service's position. The rows are redrawn only if something was reset, so with no
                // cache service and a non-current row nothing changes.
                case 18:
                    if ((this.audioService != null) &&
                            (this.playlist != null)) {
                        boolean wasPlaying = false;
                        wasPlaying = (this.playlist != null)
                                && (this.playlist
                                .isSamePlaylist(this.audioService.getPlaylist()))
                                && (this.playlist.isCurrentIndex(trackIndex));
                        if (wasPlaying) {
                            this.audioService.notifyPlaylistChanged();
                            this.audioService.setAutoResume(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService
                                        .setProgress(
                                                this.playlist
                                                        .getUri(trackIndex),
                                                0);
                            }
                            didSomething = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService
                                    .setProgress(
                                            this.playlist
                                                    .getUri(trackIndex),
                                            0);
                            didSomething = true;
                        }
                        if (didSomething) {
                            BaseAdapter adapter =
                                    (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly when the cache service is bound, or otherwise
                // sends it a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(trackIndex);
                        if (deleteItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService
                                        .deleteCachedFile(deleteItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev265723.app277530.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev265723.app277530.extra.FROM_URI",
                                        deleteItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Both branches do the same thing: they record the item and show the progress
                // dialog, and onPrepareDialog(3) then starts the fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            if (infoItem.getTrackType().isLiveStream()) {
                                this.trackInfoItem =
                                        infoItem;
                                showDialog(3);
                            } else {
                                this.trackInfoItem =
                                        infoItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the radio control stub, wires the buttons to onClick, sets up the action bar and
     * restores the saved track-info and refresh state. It then gets a playlist, either by asking
     * the manager to load or by building the list from the resource arrays. If the manager is
     * already loading, it starts nothing new and only restores the refresh flags and spinner.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub controls =
                (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 means View.NO_ID, so the inflated layout keeps its own root id.
            controls.setInflatedId(-1);
            View inflatedChild = controls.inflate();
            if (inflatedChild == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton =
                    ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton =
                    ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton =
                    ((ImageButton) findViewById(R.id.stop));
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // Resolved once, so the value survives if this method runs again on the same instance.
        if (this.themeId == -1) {
            this.themeId = ActivityHelper
                    .getActivityIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityHelper.configureActionBar(actionBar, false);
            ActivityHelper.setupNavigationSpinner(actionBar,
                    this.themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        View backgroundView = findViewById(R.id.background_frosting);
        if (backgroundView != null) {
            backgroundView.setBackgroundColor(2134061875);
        }
        boolean pendingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = ((AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo"));
            // A saved item means a track-info fetch was under way, which affects the load age
            // below.
            pendingTrackInfo = this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState
                    .getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshInProgress = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        if (!Radio38098_PlaylistManager.isLoading(this)) {
            this.playlistExpandable =
                    Playlist
                            .isExpandable(
                                    this,
                                    R.array.Radio38098_track_types,
                                    R.array.Radio38098_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. When the track-info dialog was showing or being
                // prepared, 0 is passed instead.
                long maxAge = (this.showingTrackInfo)
                        || (pendingTrackInfo) ? 0L :
                        86400000L;
                requestPlaylistLoad(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, with no manager round trip.
                this.playlist = new PlaylistBuilder(this)
                        .setName("Radio38098/radio_playlist_277530_265723_38098")
                        .addTracks(this,
                                R.array.Radio38098_track_files,
                                R.array.Radio38098_track_titles,
                                R.array.Radio38098_track_descriptions,
                                R.array.Radio38098_track_types)
                        .setBuildMode(PlaylistBuildMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF).setActivityClassName(getClass().getName())
                        .build();
                populateList(listView);
            }
        } else {
            // After recreation the Bundle already restored these flags, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist
                                .isExpandable(
                                        this,
                                        R.array.Radio38098_track_types,
                                        R.array.Radio38098_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio38098_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys adjust playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AnalyticsHelper.onCreate(this);
        AdHelper.setup(this);
    }

    /**
     * Builds the long-press menu only for a valid playlist index. The row position goes in as the
     * item id so onContextItemSelected can add playlistOffset back. The track-info entry is
     * offered only when the item exists.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        int trackIndex = info.position + this.playlistOffset;
        if ((this.playlist != null) && (this.playlist.isValidIndex(trackIndex))) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed) {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Id 2 is the track-info dialog, whose view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState to fill and read. Id 3 is the indeterminate progress dialog shown while
     * details are fetched, with a listener for cancelling. Id 0 comes from DialogFactory, and
     * every other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                AlertDialog trackInfoDialog =
                        new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new OkClickListener(this)).setOnCancelListener(new CancelListenerAlt(this)).create();
                dialog = trackInfoDialog;
                break;
            case 3:
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new CancelTaskListenerAlt(this));
                break;
            case 1:
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item stays only when shareEnabled is set, and gets a fresh share intent each time
     * the menu is created. The refresh item stays only when needRefreshAction is set. A spinner
     * requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareEnabled) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem
                        .getActionProvider();
                actionProvider.setShareHistoryFileName("share_history.xml");
                actionProvider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running track-info task and drops the references to the service, the item and
     * the album-art drawables.
     */
    @Override
    protected void onDestroy() {
        AnalyticsHelper.onDestroy(this);
        super.onDestroy();
        AudioService localService = this.audioService;
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        if (this.albumArtView != null) {
            this.albumArtView.setImageDrawable(null);
            this.albumArtView.setBackgroundDrawable(null);
            this.albumArtView = null;
        }
    }

    /**
     * Negative indices are ignored. Otherwise the tapped row starts playback at once through
     * playTrack.
     */
    @Override
    protected void onListItemClick(final ListView listView, final View listItem, final int position, final long id) {
        int index = this.playlistOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(listView, listItem, position, id);
    }

    /**
     * Scroll is saved before a refresh so populateList can restore it after the expansion.
     * Returning updateDisplay true ends handling here. Otherwise ActivityHelper and then super get
     * the item, including after the shuffle items have already applied their mode.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean updateDisplay = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                updateDisplay = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                updateDisplay = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                updateDisplay = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL,
                        null);
                updateDisplay = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    updateDisplay = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    updateDisplay = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            null);
                    updateDisplay = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stop = new Intent(this.audioService
                            .actionStop(), null, this, this.audioService.getClass());
                    Radio38098.this.startService(stop);
                }
                updateDisplay = true;
                break;
            // A toast saying no current track is available is shown whether or not a playlist
            // exists.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    AudioService service = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG)
                        .show();
                updateDisplay = true;
                break;
            default:
                break;
        }
        return updateDisplay || ActivityHelper.handleMenuItem(this, item)
                || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause, so populateList can restore it after a reload or a
     * restart.
     */
    @Override
    protected void onPause() {
        AnalyticsHelper.pauseSession();
        AnalyticsHelper.onPause(this);
        super.onPause();
        savePlaybackPosition();
        this.configChanging = false;
    }

    /**
     * For id 2, fills each field of the track-info dialog. A missing value hides its heading,
     * divider and text together, and an empty title shows no_title instead. For id 3, starts the
     * right fetch task for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView tv = (TextView) this.trackInfoView
                        .findViewById(R.id.title_text);
                if (tv != null) {
                    if ((this.trackInfoTitle != null) &&
                            (this.trackInfoTitle.length() > 0)) {
                        tv.setText(this.trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.no_title));
                    }
                }
                View heading =
                        this.trackInfoView.findViewById(R.id.artist_heading);
                View line =
                        this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView
                        .findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) &&
                        (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) &&
                        (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) &&
                        (this.trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) &&
                        (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView
                        .findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView
                        .findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) &&
                        (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        ScrollView sv = (ScrollView) this.trackInfoView
                                .findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted to the view's queue instead of applied now, so
                            // it runs after the dialog content has been laid out.
                            sv.post(new ScrollToPositionRunnableAlt(this,
                                    sv));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams are fetched with LiveStreamInfoTask from the URI. Assets are opened
                // through a descriptor. Every other item goes to RemoteTrackInfoTask with its URI.
                if (item.getTrackType().isLiveStream()) {
                    this.trackInfoItem = item;
                    StationInfoCallback callback = new StationInfoCallback(
                            this, item);
                    LiveStreamInfoTask cacheTask =
                            new LiveStreamInfoTask(callback);
                    this.trackInfoTask = cacheTask;
                    cacheTask.execute(new String[] {item.getUri()});
                } else {
                    this.trackInfoItem = item;
                    TrackInfoCallbackAlt callback = new TrackInfoCallbackAlt(
                            this, item);
                    if (item.isAsset()) {
                        AssetInfoLoader task =
                                new AssetInfoLoader(callback);
                        this.trackInfoTask = task;
                        try {
                            String fileName = item.getUri();
                            String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            // Asset items are opened relative to the playlist folder, so folder
                            // "f" and URI "a.mp3" open "f/a.mp3". A null or empty folder opens the
                            // URI as given.
                            String filePath =
                                    (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName :
                                            fileName;
                            AssetFileDescriptor afd = getAssets().openFd(
                                    filePath);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException iOException) {
                            iOException.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new PlayRunnableAlt(this,
                                        item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task =
                                new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[] {item.getUri()});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new ToastRunnableAlt(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status expands again, and a
     * SAVED status loads the file if it is no more than 24 hours old. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AnalyticsHelper.restartSession();
            LoadState status = Radio38098_PlaylistManager
                    .readStatus(this);
            if (status == LoadState.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadState.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
        this.listState = state.getParcelable("listState");
    }

    /**
     * The list scroll state is applied once and then cleared, so a later resume does not jump back
     * to it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        AnalyticsHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate and onRestoreInstanceState read back. The dialog scroll offset
     * is captured only while the track-info dialog is showing, and the refresh flags let a spinner
     * and the refresh item reappear after recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service and registers the three receivers, each only if not already done,
     * so repeated starts do not double-register. onStop reverses each one. The UI is refreshed at
     * the end in case the service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.onStart(this);
        ActivityHelper.selectNavigationItem(getSupportActionBar(),
                this.themeId);
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before binding, so a second onStart before the connection arrives
        // does not bind again.
        if ((!this.serviceBound) && (!this.bindRequested)) {
            this.bindRequested = true;
            Intent startService = new Intent(
                    "com.mivorio.dev265723.app277530.audio.action.START", null, this, SoundboardService.class);
            startService.putExtra(
                    "com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
            bindService(startService, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Radio38098$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Radio38098$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38098.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Radio38098$PlaylistManagerReceiver(this);
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * For expandable playlists the list is saved unless a save is already running. The load task
     * is cancelled, the service unbound and the receivers unregistered. The cached title view and
     * seek bar are dropped so they are looked up again, and the title reloaded, after the next
     * start. The spinner is hidden, which also clears the pending spinner flag.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            boolean isSaving =
                    Radio38098_PlaylistManager.isSaving(this);
            if (!isSaving) {
                savePlaylist();
            }
        }
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
        AnalyticsHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }
}
