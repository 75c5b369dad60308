/*
 * Drives a list screen for one radio playlist. It builds or loads the playlist, shows it in a
 * list, and forwards play, pause, stop, skip and context-menu actions to a bound audio service and
 * an audio cache service. Loading, expanding and saving the playlist go to a separate manager
 * service through intents, and the results return as broadcasts handled by the receiver classes,
 * which call back into this activity's package-private methods. The activity binds the audio
 * service and registers the receivers in onStart and releases both in onStop, so paths that use
 * the service first check that audioService is not null. Scroll position, playlist and repeat
 * modes, and track-info dialog state are kept in preferences or the instance-state bundle across
 * restarts.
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
import android.widget.ListAdapter;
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

public class Radio38103 extends SherlockListActivity implements View.OnClickListener
{

    /**
     * Posts the track-info failure and no-track runnables from onPrepareDialog to the UI thread
     * instead of running them during dialog preparation.
     */
    private final Handler handler = new Handler();
    /**
     * Countdown controlled by startVisibilityController and stopVisibilityController; its callback
     * gets this activity.
     */
    CountdownTimer visibilityController = new CountdownTimer(new VisibilityControllerCallback(this));
    /**
     * Posted one second ahead by refreshNowPlaying while the service is playing, so elapsed time
     * keeps updating.
     */
    Runnable progressTicker = new ProgressTicker(this);
    private View trackInfoView;
    private ImageView albumArtView;
    Playlist playlist;
    /**
     * Set to true in onRetainNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    private ImageButton stopButton;
    /**
     * True when the track resources contain entries that need expansion. It decides whether
     * onRestart reloads and onStop saves through the playlist manager, and the instance-state
     * bundle keeps it across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * List scroll state from onRestoreInstanceState, held until onResume applies it to the list
     * view and then cleared so it is applied once.
     */
    private Parcelable listState;
    private Radio38103$PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Checks, in order, for mounted external storage, an attached playlist, a valid index, an item
     * that is not a live stream and, for ringtones only, a phone-capable device. It then passes
     * the item, the playlist folder and the type to SetRingtoneService; each failed check shows
     * its own toast instead. Toasts that name the type go through ringtoneTypeName, which throws
     * for any type other than ringtone, notification or alarm.
     */
    private void setAsRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (!selectedItem.getTrackType().isLiveStream()) {
                        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as call-capable. For example, with
                        // PHONE_TYPE_NONE and TYPE_NOTIFICATION, isCallReady is false but the type
                        // test passes, so the service still starts; only TYPE_RINGTONE is refused.
                        boolean isCallReady = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (isCallReady || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtone.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            setRingtone.putExtra("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtone);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to read the playlist file and passes maxAge in the
     * MAX_AGE_MILLISECS extra; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent load = new Intent("com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.action.LOAD", null, this, Radio38103_PlaylistManager.class);
        load.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38103_playlist.json");
        load.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Creates the PlaylistAdapter the first time and afterwards only swaps its playlist, so the
     * list keeps its adapter. It then scrolls to the row and pixel offset stored by
     * savePlayerState, and does nothing when listView is null. The cast assumes any existing
     * adapter is a PlaylistAdapter.
     */
    void setupListAdapter(ListView listView)
    {
        if (listView != null) {
            ListAdapter listAdapter = getListAdapter();
            if (listAdapter == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio38103));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)listAdapter;
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults of 0 put the first row at the top when no position has been saved yet.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object. It then stores the mode under PLAYLIST_MODE so currentPlaylistMode can
     * fall back to it when neither playlist exists. A null or empty message skips the toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String messageText)
    {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Follows the same steps as setPlaylistMode, except the service is given the mode directly;
     * the REPEAT_MODE preference written here is what the repeat indicator in onClick reads to
     * choose the next mode.
     */
    private void setRepeatMode(RepeatMode mode, String messageText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Reuses a single Toast, so quick repeated toggles replace the visible text instead of queuing
     * separate toasts; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText((CharSequence)message);
                toast.show();
            }
        }
    }

    /**
     * The argument means playing. When it is true and this activity's playlist is the service's,
     * pause shows and play hides; otherwise play shows and pause hides. Each button is found
     * lazily and skipped when the layout lacks it.
     */
    void updatePlayPauseButtons(boolean visible)
    {
        // A true argument is dropped while the service plays another playlist, so this screen
        // shows pause only for its own playback.
        visible = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track when it is the same playlist.
    void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens. When the service has no playlist,
        // the new one is handed over as it is; otherwise the new playlist first takes the
        // service's playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Compares against the activity's playlist field, not newPlaylist; the playlist
                // receiver assigns newPlaylist to that field before calling. If the two differ and
                // are not the same playlist, the early return leaves the service with its own
                // playlist and nothing is handed over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when it still points at the current item.
                    // For example, if the service plays item X and its index 2 holds X, the new
                    // playlist gets index 2 even if X sits elsewhere in it. Only when the index is
                    // -1 or points at another item is X searched for in the new playlist, first as
                    // an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // An index of -1, or one outside the new playlist, leaves that playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and a file exists at the
     * path the cache service gives for that URI.
     */
    boolean isCached(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    void setElapsedTimeText(String text)
    {
        if (elapsedTimeView == null) {
            elapsedTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (elapsedTimeView != null) {
            elapsedTimeView.setText((CharSequence)text);
        }
    }

    /**
     * Selects the track locally, hands the playlist to the service with auto-resume off, and
     * starts it with TRACK_INDEX. trackTitleView is cleared because refreshNowPlaying rewrites the
     * title only when that view is null. If the service is not bound yet, the same play intent is
     * used to bind and no refresh is done here.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Reads the item through the adapter, so index must be a valid adapter position as well as
        // a playlist index. When the item or the service is null nothing is sent, though the
        // playlist's current index has already changed.
        AudioItem selectedItem = (AudioItem)getListAdapter().getItem(index);
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshNowPlaying();
            }
        }
    }

    /**
     * Names the ringtone type for toast messages; any other value throws IllegalArgumentException,
     * so callers must pass one of the three RingtoneManager types.
     */
    private String ringtoneTypeName(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, because the receivers compare
     * statusText with the no-track string and onSaveInstanceState saves it.
     */
    void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText((CharSequence)text);
        }
    }

    /**
     * Stops the countdown and makes the elapsed time visible. It does nothing until
     * elapsedTimeView has been found, which happens on the first setElapsedTimeText call.
     */
    void startVisibilityController()
    {
        if (visibilityController != null && elapsedTimeView != null) {
            visibilityController.stop();
            elapsedTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, which is looked up again because onStop clears it, and shows 0:00.
     */
    void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedTimeText("0:00");
    }

    /**
     * Starts the countdown; the receivers call this when playback pauses, while playing or
     * stopping calls startVisibilityController, which halts it.
     */
    void stopVisibilityController()
    {
        if (visibilityController != null) {
            visibilityController.start();
        }
    }

    /**
     * Builds an empty base playlist with the fixed name, the current shuffle mode and repeat off.
     * It then asks the manager service to fill it from the four track resource arrays and save the
     * result to the playlist file. Progress shows in the action bar until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it. If the builder returns null, a toast appears and the
     * adapter is reset with the current playlist.
     */
    final void expandPlaylist()
    {
        Intent expand = new Intent("com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.action.EXPAND", null, this, Radio38103_PlaylistManager.class);

        final Playlist basePlaylist = new PlaylistBuilder(this)
        .setName("Radio38103/radio_playlist_277530_265723_38103")
        .setBuildMode(PlaylistBuildMode.AUTOMATIC)
        .setPlaylistMode(currentPlaylistMode())
        .setRepeatMode(RepeatMode.OFF)
        .setActivityClassName(this.getClass().getName())
        .build();

        if (basePlaylist != null) {
            expand.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", basePlaylist);
            expand.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILES_RES_ID", R.array.Radio38103_track_files);
            expand.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio38103_track_titles);
            expand.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio38103_track_descriptions);
            expand.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio38103_track_types);
            expand.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38103_playlist.json");
            expand.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expand);
            showRefreshProgress();
        } else {
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            setupListAdapter(getListView());
        }
    }

    /**
     * Takes the mode from the first source that exists: the activity's playlist, then the service,
     * then the PLAYLIST_MODE preference, with SEQUENTIAL as the default. The stored value comes
     * from mode.name(), so Enum.valueOf can parse it; any other stored string would throw
     * IllegalArgumentException.
     */
    final PlaylistMode currentPlaylistMode()
    {
        PlaylistMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
            }
        }

        return mode;
    }

    /**
     * Saves the list scroll position as the first visible row plus that row's top offset. For
     * example, with row 7 first and scrolled 24 pixels up, listIndex is 7 and listTop is -24, and
     * setupListAdapter later calls setSelectionFromTop(7, -24) to restore the same partial scroll.
     * Playback state and current index are saved only when a playlist exists.
     */
    private void savePlayerState()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View listTopView = getListView().getChildAt(0);
        // An empty list has no child, so the offset falls back to 0.
        int listTop = listTopView == null ? 0 : listTopView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing; otherwise the result is
     * isSamePlaylist against the service's playlist, which may itself be null.
     */
    final boolean isPlayingThisPlaylist()
    {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist(servicePlaylist);
        }

        return isPlaying;
    }

    /**
     * Builds plain-text share content with three fallbacks. It first uses the service's
     * now-playing title plus the item URI when the item shares it, then the nowPlayingText of the
     * playlist's current item, and finally the activity title. For example, title Song with a
     * shared URI gives the listening-to string, Song and the URI joined by spaces.
     */
    private Intent createShareIntent()
    {
        String shareText = null;
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            // An empty title or the no-track placeholder starts the text empty, leaving only the
            // URI or the activity-title fallback.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to) + " " + title;
            } else {
                shareText = "";
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.shouldShareUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += currentItem.getUri();
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = nowPlayingText(playlist.getCurrentItem());
            } else {
                shareText = "";
            }
        }

        // Reached whenever the earlier steps produced no text, including a playlist with no
        // current index.
        if (shareText.length() == 0) {
            String title = ActivityHelper.getActivityTitle(this, themeColor);
            shareText = getString(R.string.listening_to) + " " + title;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareText);

        return share;
    }

    /**
     * When the options menu has not been built yet, the request is stored in
     * startProgressWhenReady. onCreateOptionsMenu checks that flag, and the instance state keeps
     * it across recreation.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the flag, so a pending request does not start the spinner when the menu appears
     * later.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Runs only while the service plays this activity's playlist. The title is rewritten only when
     * trackTitleView is null, which happens after onStop or playTrack clear it, and a position of
     * -1 shows 0:00. While playing, progressTicker is posted one second ahead on the elapsed-time
     * view, so ticking needs that view to have been found.
     */
    final void refreshNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setElapsedTimeText(TimeFormatter.format(position));
                } else {
                    setElapsedTimeText("0:00");
                }

                if (audioService.isPlaying() && elapsedTimeView != null) {
                    elapsedTimeView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setElapsedTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager service to write the playlist field to the playlist file; the field is sent
     * as it is and may be null.
     */
    final void savePlaylist()
    {
        Intent save = new Intent("com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.action.SAVE", null, this, Radio38103_PlaylistManager.class);
        save.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.FILENAME", "Radio38103_playlist.json");
        save.putExtra("com.mivorio.dev265723.app277530.PlaylistManager.extra.PLAYLIST", playlist);
        startService(save);
    }
    /**
     * Added to list positions to get playlist indices in the list-click and context-menu paths; it
     * starts at 0.
     */
    private int playlistOffset;
    /**
     * The refresh menu item, or null when the menu has none; showRefreshProgress defers while it
     * is null.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog shows. It is saved so a recreated activity restores the
     * dialog, and onCreate checks it before choosing the playlist load's max age.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text, saved only while that dialog shows.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TextView elapsedTimeView;
    /**
     * Track info task started by onPrepareDialog; onDestroy cancels it.
     */
    TrackInfoTask currentTask;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    SeekBar seekBar;
    TrackInfoLoader pendingLoader;
    /**
     * -1 means not set yet; onCreate then fills it from ActivityHelper.getActivityIndex.
     */
    int themeColor = -1;
    boolean audioCacheServiceBound;
    AudioCacheService audioCacheService;
    boolean pendingUpdate = false;
    /**
     * Item whose info the progress dialog loads; the track info context action sets it, and the
     * instance-state bundle restores it.
     */
    AudioItem infoItem;
    /**
     * Last text passed to setTrackTitle.
     */
    String statusText;
    AudioService audioService;
    private Radio38103$AudioServiceReceiver audioServiceReceiver;
    private TextView trackTitleView;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Cancelled and cleared in onStop.
     */
    android.os.AsyncTask<?, ?, ?> trackInfoTask;
    /**
     * onStart and playTrack bind only when neither flag shows a bind done or pending; onStop
     * unbinds when either is set and clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These three flags, together with shareEnabled below, control which context menu entries are
     * added and whether the matching actions run.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between attaching a share action provider and removing the
     * share item.
     */
    private boolean shareActionEnabled = false;
    private ServiceConnection audioConnection = new AudioServiceConnectionAlt(this);
    private ServiceConnection audioCacheConnection = new CacheServiceConnectionAlt(this);
    private Radio38103$SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Formats an item as the listening-to string followed by its title and, in parentheses,
     * whichever of album, artist and year are non-empty, comma-separated in that order. For
     * example, title Song, no album, artist Band and year 1999 give the listening-to string then
     * Song (Band, 1999), with the URI added after a space when the item shares it. Without a title
     * the URI is used instead; with neither, or with a null item, the result is empty.
     */
    private String nowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String listeningTo = getString(R.string.listening_to);
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                text = listeningTo + " " + title;
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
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
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = listeningTo + " " + item.getUri();
                }
            }
        }

        return text;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        // Reports the back press before the default handling finishes the activity.
        AnalyticsHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and indicator boxes by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands the activity's playlist to the service before playing, so the service
                    // plays this list from its current index, or from index 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent playIntent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev265723.app277530.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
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
                // Skipping goes to the service only while it plays this playlist. Otherwise only
                // the local playlist moves and the list redraws to show the new current row,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.actionRewind(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.actionSkip(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
                PlaylistMode mode = currentPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else {
                if (id == R.id.indicator_repeat_box) {
                    // Reads the current repeat mode from preferences rather than from the
                    // playlist, then cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev265723.app277530.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                    switch (mode) {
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
                }
            }
        }
    }

    /**
     * The item id carries the list position and the group id chooses the action, as
     * onCreateContextMenu adds them; adding playlistOffset turns the position into a playlist
     * index. Ringtone and notification use the RingtoneManager values 1 and 2 as group ids, while
     * alarm uses group 3 although TYPE_ALARM is 4, and share uses group 4. A recognised group
     * reports handled even when its checks stop it from doing anything; unknown groups and id -1
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            boolean needRefresh = false;
            index += playlistOffset;
            switch (groupId) {
            case RingtoneManager.TYPE_RINGTONE:
                if (ringtoneEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                if (notificationSoundEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String shareText = nowPlayingText(selectedItem);
                            // An item with neither title nor URI gives empty text, so the activity
                            // title is shared instead.
                            if (shareText.length() == 0) {
                                String title = ActivityHelper.getActivityTitle(this, themeColor);
                                shareText = getString(R.string.listening_to) + " " + title;
                            }
                            
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.getTrackType().isLiveStream();
                        // infoItem must be set before showDialog(3), because onPrepareDialog reads
                        // it to choose and start the info task.
                        infoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are fetched. A bound cache
                    // service downloads directly; otherwise a DOWNLOAD intent starts the service
                    // with the same autoplay choice, true here and false in group 12.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.getUri(), false, true);
                        } else {
                            Intent download = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                            download.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", selectedItem.getUri());
                            download.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", true);
                            startService(download);
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.getUri(), false, false);
                        } else {
                            Intent download = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                            download.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", selectedItem.getUri());
                            download.putExtra("com.mivorio.dev265723.app277530.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.getUri());
                    }
                }
                break;

            case 14:
                playTrack(index);
                break;

            case 15:
                playTrack(index);
                break;

            case 16:
                // Pause applies only when the selected row is the current track of the playlist
                // the service is playing; other rows do nothing.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.actionPause(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        // Resets the service's position for the current track; for other rows only
                        // that URI's cached progress is set to zero. The list redraws only when
                        // one of these steps ran.
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.getUri());
                        } else {
                            Intent delete = new Intent("com.mivorio.dev265723.app277530.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev265723.app277530.extra.FROM_URI", selectedItem.getUri());
                            startService(delete);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the UI and restores saved dialog and status state. It then starts loading the
     * playlist through the manager, builds it directly from resources, or waits for a load already
     * in progress.
     */
    @Override
    public void onCreate(Bundle data)
    {
        super.onCreate(data);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID (-1) lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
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

        if (themeColor == -1) {
            themeColor = ActivityHelper.getActivityIndex(this);
        }
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActivityHelper.configureActionBar(actionBar, false);
            ActivityHelper.setupNavigationSpinner(actionBar, themeColor);
        }

        ListView listView = getListView();
        // Registering the list makes long presses call onCreateContextMenu with an
        // AdapterContextMenuInfo, which that method casts to.
        registerForContextMenu(listView);
        final View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7f333333);
        }

        boolean haveInfo = false;

        // Restores what onSaveInstanceState wrote; haveInfo records whether a track info dialog
        // was showing or loading.
        if (data != null) {
            haveInfo = showingTrackInfo = data.getBoolean("ShowingTrackInfo");
            infoItem = (AudioItem)data.getParcelable("GettingTrackInfo");

            if (infoItem != null) {
                haveInfo = true;
            }

            trackInfoTitle = data.getString("TrackInfoTitle");
            trackInfoAlbum = data.getString("TrackInfoAlbum");
            trackInfoArtist = data.getString("TrackInfoArtist");
            trackInfoYear = data.getString("TrackInfoYear");
            trackInfoShoutcast = data.getString("TrackInfoShoutcast");
            trackInfoDescription = data.getString("TrackInfoDescription");
            trackInfoScrollY = data.getInt("TrackInfoScrollY", 0);
            statusText = data.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = data.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = data.getBoolean("NeedRefreshAction");
            playlistIsExpandable = data.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is not already loading, an expandable playlist is loaded from its file
        // with a max age of 86400000 ms, which is one day, or with 0 while track info is shown or
        // pending. A playlist that is not expandable is built directly from the resource arrays
        // and shown at once.
        if (!Radio38103_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio38103_track_types, R.array.Radio38103_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !haveInfo ? 86400000L : 0L);
            } else {
                playlist = new PlaylistBuilder(this)
                .setName("Radio38103/radio_playlist_277530_265723_38103")
                .addTracks(this, R.array.Radio38103_track_files, R.array.Radio38103_track_titles, R.array.Radio38103_track_descriptions, R.array.Radio38103_track_types)
                .setBuildMode(PlaylistBuildMode.AUTOMATIC)
                .setPlaylistMode(currentPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setActivityClassName(this.getClass().getName())
                .build();
                setupListAdapter(listView);
            }
        } else {
            // While a load is running, its broadcast delivers the playlist later. Only a fresh
            // start recomputes expandability, because a restored bundle already holds it.
            if (data == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio38103_track_types, R.array.Radio38103_track_files);
            }
            if (Radio38103_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AnalyticsHelper.onCreate(this);
        AdHelper.setup(this);
    }

    /**
     * Adds entries only for a row inside the playlist. Each entry's item id is the raw list
     * position and its group id the action, which onContextItemSelected decodes; a null item still
     * gets the actions but no info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo; 
        int index = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());

                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else  {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                menu.add(RingtoneManager.TYPE_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(RingtoneManager.TYPE_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory, 2 is the track info dialog whose view is kept in
     * trackInfoView for onPrepareDialog to fill, and 3 is the indeterminate progress shown while
     * info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
        case 0:
            dialog =  DialogFactory.create(this);
            break;

        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(R.string.ok, new TrackInfoOkListener(this))
            .setOnCancelListener(new TrackInfoCancelListener(this))
            .create();
            break;

        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info)); 
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new TrackInfoLoadCancelListener(this));
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Builds the options menu from two resources. The refresh item stays only when
     * needRefreshAction is set, and then a progress request made before the menu existed is
     * applied. Otherwise refreshMenuItem is cleared so later requests are stored again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running track info task and drops the references to the service, the info item and
     * the album art drawables; unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy()
    {
        AnalyticsHelper.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        infoItem = null;
        audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }	
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Positions are shifted by playlistOffset, and only a non-negative playlist index starts
        // playback.
        int index = position + playlistOffset;

        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * viaHp marks items handled here. Every other item is also offered to
     * ActivityHelper.handleMenuItem and then the superclass, whose answers decide the result; this
     * includes the shuffle items, which change the mode but leave the flag false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        boolean viaHp = false;
        int i = item.getItemId();

        if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.actionStop(), null, this, audioService.getClass()));
            }
            viaHp = true;
        } else if (i == R.id.refresh) {
            // Saves the scroll position first, so setupListAdapter can restore it when the
            // expanded playlist arrives.
            savePlayerState();
            expandPlaylist();
            viaHp = true;
        } else if (i == R.id.share) {
            startActivity(createShareIntent());
            viaHp = true;
        } else if (i == R.id.shuffle_mode_on) {
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
        } else if (i == R.id.shuffle_mode_off) {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        } else if (i == R.id.repeat_mode_off) {
            // Repeat items count as handled only when a playlist exists; without one they fall
            // through to ActivityHelper and the superclass.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                viaHp = true;
            }
        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                viaHp = true;
            }
        } else if (i == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                viaHp = true;
            }
        } else if (i == R.id.goto_current_track) { 
            if (playlist != null) {
                AudioService service = audioService;
            }
            
            // Shows the no-current-track message in every case.
            Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
            viaHp = true;
        }

        if (viaHp) {
            handled = true;
        } else {
            if (ActivityHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause()
    {
        AnalyticsHelper.pauseSession();
        AnalyticsHelper.onPause(this);
        super.onPause();
        // Saves the scroll position and playback state each time the activity leaves the
        // foreground.
        savePlayerState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields. Each optional field hides its heading,
        // divider line and text when empty and shows them with the text otherwise; the title falls
        // back to the no-title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText((CharSequence)trackInfoTitle);
                    } else {
                        titleText.setText((CharSequence)getString(R.string.no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The runnable is posted, so it runs after this method returns and the
                        // dialog's views hold the new text.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToEndRunnable(this, scrollView));
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Chooses an info task by item kind: live streams and remote files are queried by URI,
            // and assets through a file descriptor opened from the app's assets. currentTask holds
            // the task so onDestroy can cancel it.
            final AudioItem selectedItem = infoItem;
            if (selectedItem != null) {
                boolean isLiveStream = selectedItem.getTrackType().isLiveStream();
                if (isLiveStream) {
                    infoItem = selectedItem;
                    StreamInfoCallbackAlt listener = new StreamInfoCallbackAlt(this, selectedItem);
                    LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                    currentTask = task;
                    task.execute(new String[] { selectedItem.getUri() });
                } else {
                    infoItem = selectedItem;
                    TrackInfoListener2 listener = new TrackInfoListener2(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(listener);
                        currentTask = task;
                        try {
                            String uri = selectedItem.getUri();
                            // Asset paths get the playlist folder as a prefix when it is
                            // non-empty, so folder audio and URI a.mp3 open audio/a.mp3.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailureRunnable(this, selectedItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[] { selectedItem.getUri() });
                    }
                }
            } else if (handler != null) {
                // With no item to load, a runnable is posted to report it.
                handler.post(new NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // When the activity returns to the foreground, an expandable playlist is refreshed
        // according to the manager's stored status. An expanded one is expanded again and a saved
        // one is reloaded with a one-day max age; other states do nothing.
        if (playlistIsExpandable) {
            AnalyticsHelper.restartSession(); 
            LoadState loadStatus = Radio38103_PlaylistManager.readStatus(this);
            if (loadStatus == LoadState.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == LoadState.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        AnalyticsHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves list scroll, info dialog fields and progress flags under the keys onCreate reads back.
     * The info scroll offset is written only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        listState = getListView().onSaveInstanceState();
        state.putParcelable("listState", listState);
        if (infoItem != null) {
            state.putParcelable("GettingTrackInfo", infoItem);
        }
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, registers the three receivers and refreshes the now-playing area;
     * onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        AnalyticsHelper.onStart(this);
        ActivityHelper.selectNavigationItem(getSupportActionBar(), themeColor);
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before bindService, so a second onStart or playTrack does not bind
        // again while the first request is open.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent start = new Intent("com.mivorio.dev265723.app277530.audio.action.START", null, this, SoundboardService.class);
            start.putExtra("com.mivorio.dev265723.app277530.extra.PLAYER_TYPE", 3);
            bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and
        // clears it, so registration and unregistration stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev265723.app277530.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio38103$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev265723.app277530.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio38103$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev265723.app277530.Radio38103.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver= new Radio38103$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the display only if the service is already bound; refreshNowPlaying returns
        // early while audioService is null.
        refreshNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (playlistIsExpandable && !Radio38103_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Unbinds whenever a bind was done or requested, and clears both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Views cleared here are looked up again on next use; clearing trackTitleView also makes
        // the next refreshNowPlaying rewrite the title.
        trackTitleView = null;

        seekBar = null;

        // Removes any visible or pending refresh spinner; expandPlaylist in onRestart shows it
        // again when it expands.
        hideRefreshProgress();

        AnalyticsHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }
}
