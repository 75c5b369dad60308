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
 * Activity that lists a radio playlist with play, pause and stop controls. It binds AudioService
 * and registers its three broadcast receivers in onStart, and releases them in onStop. An
 * expandable playlist comes from Radio38100_PlaylistManager through broadcasts. Any other playlist
 * is built directly from the resource arrays in onCreate.
 */
public class Radio38100 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Keys to data saved in instance state bundle.
     */
    private static final String STATE_LIST = "listState";
    /**
     * Each key is written in onSaveInstanceState and read back in onCreate, so the values must
     * stay distinct. STATE_LIST is the exception: it is read in onRestoreInstanceState.
     */
    private static final String STATE_DETAILS_SHOWING = "ShowingTrackInfo";
    private static final String STATE_DETAILS_ITEM = "GettingTrackInfo";
    private static final String STATE_DETAILS_TITLE = "TrackInfoTitle";
    private static final String STATE_DETAILS_ALBUM = "TrackInfoAlbum";
    private static final String STATE_DETAILS_ARTIST = "TrackInfoArtist";
    private static final String STATE_DETAILS_YEAR = "TrackInfoYear";
    private static final String STATE_DETAILS_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_DETAILS_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_DETAILS_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * -1 means the index has not been looked up yet. onCreate only asks
     * ActivityHelper.getActivityIndex while the value is still -1.
     */
    int themeId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * Current playlist
     */
    Playlist playlist;
    
    
    /**
     * Every use in this class checks this for null first, directly or through isPlayingPlaylist.
     * onDestroy sets it back to null.
     */
    AudioService audioService;
    private Toast toast = null;
    /**
     * serviceBound and serviceBindRequested are reset together in onStop, and only when
     * serviceBound is true.
     */
    boolean serviceBound = false;
    /**
     * Set before each bindService call, so that onStart does not start a second bind while one is
     * already requested.
     */
    private boolean serviceBindRequested = false;

    private boolean retainingInstance;

    boolean startedFlag = false;
    /**
     * The last text passed to setTrackTitle. It is saved in the instance state, and the audio
     * receiver compares it with the no_track string.
     */
    String statusText;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    private ImageView albumArtView;
    private TextView trackTitleView;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    CacheStateSyncTask trackInfoTask;
    private View trackInfoView;
    TrackInfoLoader playlistLoader;
    TextView timeCurrentView;
    SeekBar seekBar;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh item, and is null again whenever that
     * item is removed. While it is null, showRefreshProgress only records the request in
     * progressActive.
     */
    private MenuItem refreshItem;

    /**
     * True to allow the selected item to be set as a ringtone.
     */
    private boolean ringtoneAllowed = false;
    
    /**
     * True to allow the selected item to be set as a notification sound.
     */
    private boolean notificationAllowed = false;

    /**
     * True to allow the selected item to be set as an alarm sound.
     */
    private boolean alarmAllowed = false;
    
    /**
     * True to allow the selected item to be shared.
     */
    private boolean shareAllowed = true;
    
    /**
     * True to enable sharing via the "Share" menu item.
     */
    private boolean shareEnabled = false;

    /**
     * Offset added to list positions to get playlist indices.
     */
    private int listOffset;
    private ServiceConnection audioConnection = new RadioAltServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheAltServiceConnection(this);
    private Radio38100$AudioServiceReceiver audioServiceReceiver;
    private Radio38100$SetRingtoneReceiver setRingtoneReceiver;
    private Radio38100$PlaylistManagerReceiver playlistManagerReceiver;
    
    boolean audioCacheReady;

    /**
     * Cache service
     */
    AudioCacheService audioCacheService;

    /**
     * Handler used to post track info errors to the main looper.
     */
    private final Handler handler = new Handler();
    
    /**
     * Runnable to display the time for the currently playing track.
     */
    Runnable progressUpdater = new ProgressAltUpdater(this);
    
    /**
     * Timer that blinks the progress view.
     */
    CountdownTimer seekUpdater = new CountdownTimer(new BlinkAltRunnable(this));

    /**
     * Boolean to tell us whether we need to show a refresh progress
     * indicator when we are able. Since we might set the state before the
     * action is ready, we need to note that progress indicator needs to be
     * started as soon as we are able to.
     */
    private boolean progressActive;
    /**
     * Read from the dialog's scroll view in onSaveInstanceState, and restored in onCreate with 0
     * as the default.
     */
    int trackInfoScrollY;
    /**
     * True only for an expandable playlist. It decides whether onCreateOptionsMenu keeps the
     * refresh item.
     */
    private boolean refreshNeeded;
    /**
     * Controls the save in onStop and the reload in onRestart. It is saved across rotation.
     */
    private boolean playlistExpandable;
    /**
     * The trackInfo* strings fill the track info dialog. Any null or empty field hides its
     * heading, line and text there. All of them are saved across rotation.
     */
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * onPrepareDialog only fills the track info dialog while this is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched or shown. It must be set before showDialog(3),
     * because onPrepareDialog(3) reads it to choose a loader.
     */
    AudioItem trackInfoItem;
    /**
     * The loader started by onPrepareDialog(3). onDestroy cancels it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Held from onRestoreInstanceState until onResume applies it, then cleared so that it is
     * applied only once.
     */
    private Parcelable listState;

    /**
     * Create a title for the specified item, which is usually shown in the
     * action bar.
     * @param item The item to create a title for.
     * @return The item's title.
     */
    private String buildTitleText(AudioItem item)
    {
        // Returns "" for a null item, or for an item with neither a title nor a URI. Callers check
        // length() == 0 to fall back to the activity title.
        String title = "";
        if (item != null)
        {
            String intro = getString(R.string.listening_to);
            String name = item.getTitle();
            if (name != null && name.length() > 0)
            {
                title = intro + " " + name;
                String distance = item.getAlbum();
                String location = item.getArtist();
                String time = item.getYear();
                boolean hasDistance = distance != null && distance.length() > 0;
                boolean hasLocation = location != null && location.length() > 0;
                boolean hasTime = time != null && time.length() > 0;
                // Only the non-empty details go into the brackets, separated by ", ". For example,
                // title "Jazz", distance "5 km", no location and time "8pm" give "<listening_to>
                // Jazz (5 km, 8pm)".
                if (hasDistance || hasLocation || hasTime)
                {
                    title += " (";
                    if (hasDistance)
                    {
                        title += distance;
                        if (hasLocation)
                        {
                            title += ", " + location;
                        }
                        if (hasTime)
                        {
                            title += ", " + time;
                        }
                    }
                    else if (hasLocation)
                    {
                        title += location;
                        if (hasTime)
                        {
                            title += ", " + time;
                        }
                    }
                    else if (hasTime)
                    {
                        title += time;
                    }
                    title += ")";
                }
                // The URI is appended only in this titled branch.
                if (item.shouldShareUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.getUri();
                }
            }
            else
            {
                // Without a title, only the URI follows the intro. Distance, location, time and
                // showsUri are not used in this case.
                String path = item.getUri();
                if (path != null && path.length() > 0)
                {
                    title = intro + " " + item.getUri();
                }
            }
        }
        return title;
    }

    /**
     * Set the current track as the user's chosen sound.
     * @param index Index of the track in the playlist.
     * @param soundType Type of sound to set. Must be one of the values
     * accepted by {@link android.media.RingtoneManager#setActualDefaultRingtoneUri}.
     * @see RingtoneManager#TYPE_RINGTONE
     * @see RingtoneManager#TYPE_NOTIFICATION
     * @see RingtoneManager#TYPE_ALARM
     */
    private void setAsSound(int index, int soundType)
    {
        // The checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, then no ringtone on a device without a phone. Each failure shows a long toast
        // and sends nothing.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                // An invalid index yields null here and ends up in the error toast.
                AudioItem item = (playlist.isValidIndex(index))
                        ? playlist.getItem(index)
                        : null;
                if (item != null)
                {
                    if (item.getTrackType().isLiveStream())
                    {
                        Toast msg = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG);
                        msg.show();
                        
                    }
                    else
                    {
                        // Ringtones can't be set on a device that reports no phone type.
                        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as having a phone, so the request still
                        // goes ahead.
                        boolean noPhone = (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (noPhone && (soundType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast msg = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            msg.show();
                        }
                        else
                        {
                            // SetRingtoneService does the work. Its result comes back as a
                            // broadcast to the SetRingtoneReceiver registered in onStart.
                            Intent msg = new Intent(this, SetRingtoneService.class);
                            msg.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_ITEM", item);
                            msg.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            msg.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(msg);
                        }
                    }
                }
                else
                {
                    Toast msg = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    msg.show();
                }
            }
            else
            {
                Toast msg = Toast.makeText(this, R.string.error_no_attached_playlist,
                        Toast.LENGTH_LONG);
                msg.show();
            }
        }
        else
        {
            // getSoundTypeName throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm.
            Toast msg = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG);
            msg.show();
        }
    }

    /**
     * Load the playlist from a local file.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Asynchronous. The playlist manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
        // and PlaylistManagerReceiver turns the second into expandPlaylist.
        Intent i = new Intent(
                "com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.action.LOAD",
                null, Radio38100.this, Radio38100_PlaylistManager.class);
        i.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38100_playlist.json");
        // The callers pass either 0 or 86400000 (24 * 60 * 60 * 1000, one day).
        i.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Creates an adapter to display the playlist, or re-uses the current one.
     * @param listView The list view to attach the adapter to.
     */
    void updateListAdapter(ListView listView)
    {
        if (listView != null)
        {
            // The first call creates the adapter. Later calls swap the playlist into the existing
            // adapter.
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio38100));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the previous list position and top.
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)
            {
                // These values are written by savePlayerState. Defaults of 0 and 0 scroll to the
                // top.
                int index   = pref.getInt("listIndex", 0);
                int top     = pref.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Applies the specified mode to the playlists.
     * @param mode The mode to be applied.
     * @param toastMsg An optional message to be displayed 
     * to the user if the mode was successfully applied. This
     * should be non-null only if the mode is applied as a result of a
     * user action, rather than a programmatic action.
     */
    private void applyPlaylistMode(PlaylistMode mode, String toastMsg)
    {
        // The mode goes to both the local playlist and the service's playlist, since each is set
        // separately here.
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);
        }
        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(mode);
        }
        // Stored under PLAYLIST_MODE in the AudioActivity preferences file. commit() writes
        // synchronously on the calling thread.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null)
            {
                editPrefs.putString("PLAYLIST_MODE", mode.name());
                editPrefs.commit();
            }
        }
        // Only user actions pass a message. Menu selections pass null and stay silent.
        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Applies the specified mode to the playlists and audio service.
     * @param mode The mode to be applied.
     * @param toastMsg An optional message to be displayed 
     * to the user if the mode was successfully applied. This
     * should be non-null only if the mode is applied as a result of a
     * user action, rather than a programmatic action.
     */
    private void applyRepeatMode(RepeatMode mode, String toastMsg)
    {
        // The same pattern as applyPlaylistMode, but it goes to the service itself and uses the
        // REPEAT_MODE key.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null)
            {
                editPrefs.putString("REPEAT_MODE", mode.name());
                editPrefs.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Shows the specified text in a toast. If the text is different
     * than the currently shown toast, it replaces the existing text.
     * Otherwise, the toast is simply shown.
     * @param text The text to show in the toast.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast is reused, so rapid toggles replace the shown text instead of queueing new
            // toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the visibility of the play/pause buttons.
     * @param playing True if the playing-state is true, which will show 
     * the pause button, and false otherwise, which shows the play button.
     */
    void updatePlayPauseButtons(boolean playing)
    {
        // The pause button is only shown while this activity's playlist is
        // the one being played.
        boolean current = (playing && isPlayingPlaylist());
        // The buttons are looked up once and cached. When both exist, exactly one of the two is
        // visible.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (current)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (current)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the cache holds a file for the specified track.
     * @param uri The track's URI.
     * @return True if a cached file exists for the track.
     */
    boolean isTrackCached(String uri)
    {
        // The short-circuit means getCachedFilePath is only called with a cache service present
        // and a non-empty URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts playback of a playlist on the player service.
     * @param index The index of the track in the local playlist to play. 
     */
    private void playTrack(int index)
    {
        // The local selection moves even when no service is bound yet.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null)
        {
            if (audioService != null)
            {
                // Set the playlist on the service and start playing the track.
                audioService.setPlaylist(playlist);
                // The playlist is handed over and notifyPlaylistChanged is called before the play
                // intent is sent.
                audioService.notifyPlaylistChanged();
                audioService.setAutoResume(false);
                Intent i = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
                // The track index travels as an extra on the service's play action.
                i.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", index);
                startService(i);
                
                // The playlist has changed. The user interface needs to update to
                // reflect this.
                trackTitleView = null;
                
                // If the service needs to be bound, do that. Otherwise, update the UI.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    // Binds with the same play intent. serviceBindRequested keeps onStart from
                    // binding a second time.
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // updateNowPlayingUi only rewrites the title while trackTitleView is null,
                    // which the reset above ensures.
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Hands the specified playlist to the audio service, keeping the
     * service's current track selected if it plays the same playlist.
     * @param newPlaylist The playlist to hand to the service.
     */
    void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // This compares against the activity's current playlist field, not newPlaylist. If
                // the service already matches it, the index search below is skipped.
                if (!servicePlaylist.equals(playlist))
                {
                    // The service is playing some other playlist, so it keeps its own playlist and
                    // nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // When the user loads the playlist that is already playing, they
                    // should not be taken back to the start of the list. So find the
                    // current track, and make it the selected track.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if it points at the item the service is
                    // playing. Otherwise newPlaylist is searched, first by item and then by URI.
                    if (index == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes over the service's playback state.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // This is also reached when the service has no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }

    /**
     * Set the time text for the currently playing track.
     * @param text The current time to be shown for the currently playing track.
     */
    void setTimeText(String text)
    {
        // The view is found lazily. If the layout has no time view, the text is dropped.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Gets the display name of the specified sound type, which is used
     * to display the mode to users.
     * @param soundType Type of sound whose name should be returned.
     * @return The name of the specified sound type.
     */
    private String getSoundTypeName(int soundType)
    {
        String name = null;
        // Only the three RingtoneManager types are accepted.
        switch (soundType)
        {
            case android.media.RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
            case android.media.RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return name;
    }

    /**
     * Sets the text shown in the track's title to the specified text.
     * @param text The text to be shown as the track's title.
     */
    void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so the text still reaches the
        // instance state and the receivers.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts the playlist expansion process for this playlist. Once the playlist
     * is expanded, it is reloaded into the adapter and the refresh icon turns
     * into a progress spinner.
     */
    final void expandPlaylist()
    {
        // Build a fresh playlist and ask the playlist manager to expand it.
        Intent i = new Intent("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.action.EXPAND",
                null, Radio38100.this, Radio38100_PlaylistManager.class);
        // This local variable shadows the field. The new playlist only travels in the intent. The
        // field is replaced when PLAYLIST_EXPANDED arrives.
        Playlist playlist = new PlaylistBuilder(Radio38100.this)
                .setName("Radio38100/radio_playlist_277530_265723_38100")
                .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setActivityClassName(getClass().getName())
                .build();
        if (playlist != null)
        {
            i.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
            // Resource IDs are passed rather than the arrays themselves, and the manager reads
            // them.
            i.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID", R.array.Radio38100_track_files);
            i.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio38100_track_titles);
            i.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio38100_track_descriptions);
            i.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio38100_track_types);
            // The same file name that loadPlaylist and savePlaylist use, so an expanded playlist
            // can later be loaded from it.
            i.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38100_playlist.json");
            i.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(i);
            
            // Show the spinner while we load the playlist.
            showRefreshProgress();
        }
        else
        {
            // On failure the list is redrawn with whatever playlist the field still holds.
            Toast.makeText(Radio38100.this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Gets the mode that should be applied to a playlist when it is
     * created or loaded.
     * @return The mode to apply to a playlist.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode mode = null;
        if (mode == null)
        {
            // If a playlist is currently being played, always use the same mode.
            if (playlist != null)
            {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = PlaylistMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity",
                        MODE_PRIVATE).getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
            }
        }
        return mode;
    }

    /**
     * Saves the current position in the playlist, and the state of playback.
     */
    private void savePlayerState()
    {
        // Records the first visible row and its pixel offset, so that setSelectionFromTop lands on
        // the same partly scrolled row. For example, row 12 scrolled 30 px up stores index 12 and
        // top -30.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null)
            {
                edit.putInt("listIndex", index);
                edit.putInt("listTop", top);
                // The list position is always stored. The playback state and track are stored only
                // when a playlist exists.
                if (playlist != null)
                {
                    edit.putString("playerState", playlist.getPlaybackState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * This method determines whether the current playlist is
     * being played by the audio service or not.
     * @return True if the active playlist controls playback on
     * the audio service. Returns false if no playlist is active.
     */
    final boolean isPlayingPlaylist()
    {
        // False when either the service or the playlist is null.
        return (audioService != null && playlist != null)
                ? playlist.isSamePlaylist(audioService.getPlaylist())
                : false;
    }

    /**
     * Build an intent used to share the currently playing song.
     * @return An intent used to share the currently playing song.
     */
    private Intent buildShareIntent()
    {
        String message = "";
        // Order of preference: the service's now-playing text, then the locally selected track,
        // then the activity title.
        if (audioService != null && audioService.hasCurrentTrack())
        {
            // If the audio service is active, share its now-playing text.
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is never shared.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            {
                String intro = getString(R.string.listening_to);
                message = intro + " " + title;
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri())
            {
                // Append the item's URI.
                if (message.length() > 0)
                {
                    message += " ";
                }
                message += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            // If the service is not active, but a track is
            // selected in this player, build the message.
            message = buildTitleText(playlist.getCurrentItem());
        }

        // If no message could be built, fall back to the activity's title.
        if (message.length() == 0)
        {
            // Reached when the service's text was empty or the placeholder and no URI was added,
            // or when buildTitleText returned "".
            String appName = ActivityHelper.getActivityTitle(this, themeId);
            String intro = getString(R.string.listening_to);
            message = intro + " " + appName;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);
        return share;
    }

    /**
     * Turn on the progress icon of the refresh action bar item.
     */
    private void showRefreshProgress()
    {
        // Before the menu exists, progressActive records the request, and onCreateOptionsMenu
        // replays it. Once the spinner is applied the flag is cleared.
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }

    /**
     * Return the refresh action bar item to its initial state. Turn the
     * setting off, then set the progress indicator to null.
     */
    final void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        // Clears any pending request, even when no refresh item exists.
        progressActive = false;
    }

    /**
     * Updates the user interface elements for the song currently playing,
     * if one is playing.
     */
    final void updateNowPlayingUi()
    {
        // Does nothing unless this activity's playlist is the one the service is playing.
        if (audioService != null && isPlayingPlaylist())
        {
            AudioService svc = audioService;
            if (svc != null && svc.hasCurrentTrack())
            {
                // The title is written only when the cached view was reset, as playTrack and
                // onStop do.
                if (trackTitleView == null)
                {
                    setTrackTitle(svc.getNowPlayingText());
                }
                int position = svc.getCurrentPosition();
                // A position of -1 means the service has no position, which shows as 0:00.
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                // Updates are scheduled only while playing and only when the time view exists.
                // When paused or stopped, the shown time stays fixed.
                if (svc.isPlaying() && timeCurrentView != null)
                {
                    // Schedule the next time update.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons((svc != null) && svc.isPlaying());
        }
    }

    /**
     * Sends an intent to save the playlist.
     */
    final void savePlaylist()
    {
        Intent j = new Intent("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.action.SAVE",
                null, Radio38100.this, Radio38100_PlaylistManager.class);
        j.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38100_playlist.json");
        j.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
        startService(j);
    }

    /**
     * This method receives the result of an activity's execution sequence.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onBackPressed
     * 
     * Notifies the helper, then performs the default back operation.
     */
    @Override
    public void onBackPressed()
    {
        AnalyticsHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * onClick
     * 
     * Handles a click of the playback controls and the mode indicators.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // The user clicked the play button. Hand the playlist to the
            // audio service and start playing the current track.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // The same player type value that onStart sends when binding.
                    intent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            // The user clicked the pause button. Tell the audio service
            // to pause the current track.
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.actionPause(), null, this, audioService.getClass()));
                }
            }
            // The user clicked the stop button. Tell the audio service
            // to stop the current track.
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
                }
            }
            // The user clicked the previous button. If the current
            // playlist is playing, send the service the command to move
            // backward, otherwise going back 1 song if possible.
            else if (id == R.id.prev)
            {
                // isPlayingPlaylist being true guarantees that audioService is non-null here.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.actionRewind(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // When the service is not playing this playlist, only the local selection
                    // moves, and the rows are redrawn.
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast msg = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    msg.show();
                }
            }
            // The user clicked the next button. If the current
            // playlist is playing, send the service the command to move
            // forward, otherwise going forward 1 song if possible.
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.actionSkip(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast msg = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    msg.show();
                }
            }
            // The user clicked on the shuffle mode indicator. If the playlist
            // does not have shuffle on, then turn it on and show a toast alerting
            // them. If the playlist does have shuffle on, turn it off and alert.
            else if (id == R.id.indicator_shuffle_box)
            {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    applyPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                }
                else
                {
                    applyPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            // The user clicked on the repeat mode indicator. Move to the
            // next repeat mode and show a toast alerting them.
            else if (id == R.id.indicator_repeat_box)
            {
                // Set the appropriate state on both the playlist and the service.
                switch (RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity",
                        MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name())))
                {
                    case OFF:
                    {
                        applyRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
                        break;
                    }
                    case ONE_TRACK:
                    {
                        applyRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        applyRepeatMode(RepeatMode.OFF, "Repeat is off.");
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * onContextItemSelected
     * 
     * Handles an item selected by the user from the context menu.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = true;
        // The item id holds the list position set in onCreateContextMenu, and the group id selects
        // the action.
        int index = item.getItemId();
        if (index != -1)
        {
            // The item id holds the list position; convert it to a playlist index.
            index += listOffset;
            int group = item.getGroupId();
            switch (group)
            {
                // Each sound option checks its flag again, so a disabled type does nothing.
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        setAsSound(index, android.media.RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2:
                {
                    if (notificationAllowed)
                    {
                        setAsSound(index, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3:
                {
                    if (alarmAllowed)
                    {
                        setAsSound(index, android.media.RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4:
                {
                    Intent share = null;
                    if (shareAllowed)
                    {
                        // Share the selected item's title, or the activity's title
                        // if the item has none.
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                String message = buildTitleText(selectedItem);
                                // The title is empty only for an selectedItem with neither a title nor a
                                // URI.
                                if (message.length() == 0)
                                {
                                    String appName = ActivityHelper.getActivityTitle(this, themeId);
                                    String intro = getString(R.string.listening_to);
                                    message = intro + " " + appName;
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast msg = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                msg.show();
                            }
                        }
                        else
                        {
                            Toast msg = Toast.makeText(this, R.string.error_no_attached_playlist,
                                    Toast.LENGTH_LONG);
                            msg.show();
                        }
                        
                        // If an intent was created, start it.
                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }
                    break;
                }
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.getTrackType().isLiveStream();
                            // Must be set before showDialog(3), whose onPrepareDialog reads it to
                            // start the loader.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are ignored. Cases 11
                        // and 12 differ only in the autoplay flag: true here, false in case 12.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            }
                            else
                            {
                                // When no cache service is bound, the download request goes out as
                                // a service intent instead.
                                Intent dl = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                dl.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
                                dl.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", true);
                                startService(dl);
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent dl = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                dl.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
                                dl.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", false);
                                startService(dl);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs a bound cache service. Without one, nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }
                case 14:
                {
                    // Groups 14 and 15 both play the selected track.
                    playTrack(index);
                    break;
                }
                case 15:
                {
                    playTrack(index);
                    break;
                }
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        // Pause applies only when the selected row is the service's current track
                        // from this same playlist.
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (currentTrack)
                        {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.actionPause(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (currentTrack)
                        {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        // If the selected track is the current track, reset the
                        // service first. Then clear the track's cache state.
                        boolean needsRefresh = false;
                        // The service is reset only for the current track. When a cache service
                        // exists, the cache state is set to 0 in both branches, and the rows are
                        // redrawn.
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (currentTrack)
                        {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needsRefresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh)
                        {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Delete the cached file of this track.
                            if (audioCacheService != null)
                            {
                                // With no bound cache service, the delete request goes out as a
                                // service intent instead.
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            }
                            else
                            {
                                Intent i = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                i.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", audioItem.getUri());
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    // Any group not listed here goes to the default handling.
                    handled = super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * This method is called when the object is first created. It is used to set up internal
     * data structures and display the initial screen of the application.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Build the user interface, and attach controller listeners to it.
        setContentView(R.layout.audio_list);
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null)
        {
            // The stub is inflated with radio_controls. NO_ID keeps the inflated root's own id.
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null)
            {
                vs.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after the stub is inflated, so views inside the inflated
        // layout can be found.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Determine the index of this activity, used by the action bar.
        if (themeId == -1)
        {
            themeId = ActivityHelper.getActivityIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActivityHelper.configureActionBar(actionBar, false);
            ActivityHelper.setupNavigationSpinner(actionBar, themeId);
        }

        // Attach listeners to the list that displays the playlist.
        ListView lv = getListView();
        registerForContextMenu(lv);

        // Set the translucent frosting color behind the list.
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
            // ARGB colour: alpha 0x7F (127 of 255, about half) over the gray 0x333333.
            frosting.setBackgroundColor(0x7F333333);
        }

        // Load any configuration settings from the last time the user
        // was on this page.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // If track details were previously shown, show them again when
            // the user comes back to this activity.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_DETAILS_SHOWING);
            trackInfoItem = savedInstanceState.getParcelable(STATE_DETAILS_ITEM);
            // A saved item, or a dialog that was showing, counts as a pending info request. Below,
            // it forces a fresh playlist load.
            gettingTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_DETAILS_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_DETAILS_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_DETAILS_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_DETAILS_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_DETAILS_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_DETAILS_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_DETAILS_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Restored so the spinner comes back once the menu is created.
            progressActive = savedInstanceState.getBoolean(STATE_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // If the playlist manager isn't already loading the playlist, start loading
        // it or build it from the resources.
        if (!Radio38100_PlaylistManager.isLoading(this))
        {
            // Whether the playlist is expandable is decided from the track type and file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio38100_track_types,
                    R.array.Radio38100_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = playlistExpandable;

                // Load the playlist from a file. Track info being shown or fetched
                // forces a reload regardless of the file's age.
                long maxAgeMillis = (showingTrackInfo || gettingTrackInfo)
                        ? 0 : 86400000L;
                // A max age of 0 forces a reload. Otherwise a saved file up to one day old is
                // accepted.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A playlist that cannot be expanded is built synchronously and has no refresh
                // item.
                playlist = new PlaylistBuilder(this)
                        .setName("Radio38100/radio_playlist_277530_265723_38100")
                        .addTracks(this, R.array.Radio38100_track_files,
                                R.array.Radio38100_track_titles,
                                R.array.Radio38100_track_descriptions,
                                R.array.Radio38100_track_types)
                        .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setActivityClassName(getClass().getName())
                        .build();
                updateListAdapter(lv);
            }
        }
        else
        {
            // The manager is already loading, so the playlist will arrive by broadcast. The flags
            // are recomputed only when they were not restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio38100_track_types,
                        R.array.Radio38100_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the playlist manager is currently in the process of expanding,
            // show the refresh progress.
            if (Radio38100_PlaylistManager.isExpanding(this))
            {
                // A spinner for an expansion already in progress. It is deferred if the menu does
                // not exist yet.
                showRefreshProgress();
            }
        }
        
        // Let the volume keys control music playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AnalyticsHelper.onCreate(this);
        AdHelper.setup(this);
    }

    /**
     * onCreateContextMenu
     * 
     * Builds the context menu for a long-pressed entry of the playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // The cast relies on the list view registered for context menus in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        // The item's index in the playlist.
        int index = info.position + listOffset;
        
        // Display the title if it's available
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                // The group numbers added here (1, 2, 3, 4, 6) are what onContextItemSelected
                // switches on. Each item id is info.position, which that method turns back into a
                // playlist index by adding listOffset.
                menu.setHeaderTitle(item.getTitle());
                
                // Add the Track Info menu item.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Include the ringtone, notification sound, and alarm sound options only
            // if they're allowed, which by default is false.
            if (ringtoneAllowed)
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This method creates the dialogs used in this activity.
     * 
     * @param id Dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dialog 0 comes from DialogFactory. Dialog 2 is the track info view, kept in
            // trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is the
            // indeterminate progress shown while info loads.
            case 0:
            {
                dialog = DialogFactory.create(this);
                break;
            }
            case 2:
            {
                // Create a factory to turn an XML file into a set of views.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new ResetFlagOnClick(this))
                    .setOnCancelListener(new ResetFlagOnCancel(this))
                    .create();
                break;
            }
            case 3:
            {
                ProgressDialog msgbox = new ProgressDialog(this);
                msgbox.setMessage(getString(R.string.getting_track_info));
                msgbox.setIndeterminate(true);
                msgbox.setOnCancelListener(new CancelLoadOnCancel(this));
                dialog = msgbox;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * This method creates the options menu that is displayed when the user
     * hits the MENU button in the activity. 
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // shareEnabled is false by default, and then the share item is removed.
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(buildShareIntent());
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Attach the default items.
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only for an expandable playlist.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive)
            {
                // The state changed while the menu was still null, so
                // now we're finally able to set the state to show in-progress.
                showRefreshProgress();
            }
        }
        else
        {
            // Set to null so that showRefreshProgress defers instead of touching a removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * onDestroy
     * 
     * This callback releases any resources used by the page.
     */
    @Override
    protected void onDestroy()
    {
        AnalyticsHelper.onDestroy(this);
        super.onDestroy();

        // If the task to load track details is running, cancel it.
        if (trackInfoLoader != null)
        {
            // cancel(true) may interrupt the loader's worker thread.
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (albumArtView != null)
        {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    /**
     * onListItemClick
     * 
     * Handles a click on an item in the list. This just starts playing the
     * selected track.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int index = position + listOffset;
        // A negative index, possible only with a negative listOffset, is ignored.
        if (index >= 0)
        {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * onOptionsItemSelected
     * 
     * This method is called when the user selects an item from the action bar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Try and handle the menu item at this level (repeat, shuffle, etc).
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Save the current list position and playback state, then
                // expand the playlist again.
                savePlayerState();
                // savePlayerState runs first so that the reloaded list can restore listIndex and
                // listTop in updateListAdapter.
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share:
            {
                startActivity(buildShareIntent());
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                // The shuffle items leave handled false, so they also go on to ActivityHelper and
                // super.
                applyPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Without a playlist, the repeat items are left unhandled and passed on to the
                // global handling.
                if (playlist != null)
                {
                    applyRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // There is no current track to go to from here; tell the user.
            case R.id.goto_current_track:
            {
                Toast msg = Toast.makeText(this, R.string.no_current_track_available,
                        Toast.LENGTH_LONG);
                msg.show();
                handled = true;
                break;
            }
        }

        // Try and handle items at the global level.
        if (!handled)
        {
            // ActivityHelper is tried first, and super only if it declines.
            handled = ActivityHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * This method is called when the activity is paused. It saves the list
     * position and playback state.
     */
    @Override
    protected void onPause()
    {
        AnalyticsHelper.pauseSession();
        AnalyticsHelper.onPause(this);
        super.onPause();

        // Runs on every pause, so the list position survives leaving the screen.
        savePlayerState();
        retainingInstance = false;
    }

    /**
     * onPrepareDialog
     * 
     * Fills the track info dialog, or starts fetching track info when the
     * progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each of the five fields below shows or hides its heading, line and text together.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                View headerView;
                View lineView;
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.no_title));
                    }
                }
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Post a message to the scroll view, so that it will re-scroll
                        // the view without having the scrollbar grab focus.
                        ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new ScrollRestoreRunnable(this, scrollView));
                        }
                    }
                }
                else
                {
                    if (headerView != null)
                    {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Picks a loader by type: LiveStreamInfoTask on the URI for live streams,
            // AssetInfoLoader on a file descriptor for assets, and RemoteTrackInfoTask on the URI
            // otherwise.
            AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.getTrackType().isLiveStream())
                {
                    trackInfoItem = item;
                    RadioAltStatsListener listener = new RadioAltStatsListener(this, item);
                    LiveStreamInfoTask streamLoader = new LiveStreamInfoTask(listener);
                    trackInfoLoader = streamLoader;
                    streamLoader.execute(item.getUri());
                }
                else
                {
                    trackInfoItem = item;
                    TrackInfoAltCallback callback = new TrackInfoAltCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
                        trackInfoLoader = assetLoader;
                        try
                        {
                            String filename = item.getUri();
                            String assetFolder = playlist != null ? playlist.getFolder() : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                // The asset path gets the playlist folder as a prefix when the
                                // folder is non-empty. For example, folder "tracks" and URI
                                // "a.mp3" give "tracks/a.mp3".
                                filename = assetFolder + "/" + filename;
                            }
                            assetLoader.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // On failure both references are cleared, so no stale loader or item
                            // remains, and the error is posted to the main looper.
                            trackInfoLoader = null;
                            trackInfoItem = null;

                            // There was an error opening the file. Notify the user.
                            if (handler != null)
                            {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask fileLoader = new RemoteTrackInfoTask(callback);
                        trackInfoLoader = fileLoader;
                        fileLoader.execute(item.getUri());
                    }
                }
            }
            else
            {
                // There is no item to get info for. Notify the user.
                if (handler != null)
                {
                    // Reached when dialog 3 is prepared with no item set.
                    handler.post(new TrackInfoErrorRunnable3(this));
                }
            }
        }
    }

    /**
     * This method allows the activity to prepare the options menu before it is
     * shown to the user. 
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * onRestart
     * 
     * When an expandable playlist is used, continue expanding or reloading
     * it depending on the playlist manager's last status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only an expandable playlist is refreshed on restart.
        if (playlistExpandable)
        {
            AnalyticsHelper.restartSession();

            LoadState status = Radio38100_PlaylistManager.readStatus(this);
            // EXPANDED leads to expanding again, and SAVED to loading a file up to one day old.
            // Any other status does nothing.
            if (status == LoadState.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == LoadState.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, which applies it to the list view.
        listState = savedInstanceState.getParcelable(STATE_LIST);
    }

    /**
     * onResume
     * 
     * Restores the list state and notifies the helper.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        /**
         * If saved the list state in onSaveInstanceState restore it now.
         */
        if (listState != null) 
        {    	
            getListView().onRestoreInstanceState(listState);	
            listState = null;        
        }
        AnalyticsHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Save the list position in the bundle. It's used whenever the screen is rotated
        listState = getListView().onSaveInstanceState(); 
        // The same value stays in the field, and onResume applies it.
        outState.putParcelable(STATE_LIST, listState);
        
        // If the user was reading track details, keep them on device rotation.
        if (trackInfoItem != null)
        {
            // The item is saved only when present. onCreate treats its presence as a pending info
            // request.
            outState.putParcelable(STATE_DETAILS_ITEM, trackInfoItem);
        }
        outState.putBoolean(STATE_DETAILS_SHOWING, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is read only while the info dialog is showing. Otherwise the
                // key is left out and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_DETAILS_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_DETAILS_TITLE, trackInfoTitle);
        outState.putString(STATE_DETAILS_ALBUM, trackInfoAlbum);
        outState.putString(STATE_DETAILS_ARTIST, trackInfoArtist);
        outState.putString(STATE_DETAILS_YEAR, trackInfoYear);
        outState.putString(STATE_DETAILS_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_DETAILS_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS, progressActive);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * The onStart method is called when the activity becomes visible to the user.
     * It binds the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        AnalyticsHelper.onStart(this);
        
        // Highlight the current entry in the navigation, if one is used
        ActivityHelper.selectNavigationItem(getSupportActionBar(), themeId);

        sourceType = PodcastPreferences.getPlayerType(this);

        // If the audio service isn't bound or being bound, bind to it.
        if (!serviceBound && !serviceBindRequested)
        {
            // The flag is set before binding, so that later onStart calls skip the bind.
            serviceBindRequested = true;
            Intent i = new Intent("com.mivorio.dev265723.app277530.audio.action.START", null, this, SoundboardService.class);
            // The same player type value that the play button sends.
            i.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // If a broadcast receiver to get the results of audio service events
        // has not yet been created, create one.
        if (audioServiceReceiver == null)
        {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and sets the field back to null, so registrations never stack.
            IntentFilter audioFilter = new IntentFilter(
                    "com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev265723.app277530.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio38100$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // If a broadcast receiver to get results of whether the ringtone was set or not
        // has not yet been created, create one.
        if (setRingtoneReceiver == null)
        {
            IntentFilter toneFilter = new IntentFilter("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET");
            toneFilter.addAction("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR");
            toneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio38100$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, toneFilter);
            }
        }

        // If the broadcast receiver for the playlist manager hasn't been created yet,
        // create it.
        if (playlistManagerReceiver == null)
        {
            IntentFilter manFilter = new IntentFilter(
                    "com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            manFilter.addAction("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            manFilter.addAction("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            manFilter.addAction("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            manFilter.addAction("com.mivorio.dev265723.app277530.Radio38100.PlaylistManager.broadcast.ERROR");
            manFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio38100$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, manFilter);
            }
        }

        // Update the UI to show the current playback state. The UI gets updated
        // automatically whenever the service changes its state, but we need to
        // manually refresh it whenever the user navigates to this screen.
        updateNowPlayingUi();
    }

    /**
     * onStop
     * 
     * Saves the playlist if needed, unbinds the audio service and
     * unregisters the broadcast receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Save an expandable playlist unless the playlist manager is already saving it.
        if (playlistExpandable && !Radio38100_PlaylistManager.isSaving(this))
        {
            // Skipped while the manager is already saving.
            savePlaylist();
        }
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        // Release the audio service, if it is bound.
        if (serviceBound || serviceBindRequested)
        {
            // Unbinds when bound or binding. Both flags are cleared so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release references to the UI to avoid memory leaks.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressActive, so a stale spinner request is not replayed.
        hideRefreshProgress();
        AnalyticsHelper.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
}
