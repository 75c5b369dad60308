package com.mivorio.dev265723.app277530;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand it, one MediaPlayer per track, and reports
 * state, position, now-playing text, track changes and errors as broadcasts. Subclasses name the
 * command actions and get hooks for the playback events.
 */
abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev265723.app277530.extra.TRACK_INDEX";
	static final String ACTION_URL = "com.mivorio.dev265723.app277530.soundboard.action.URL";

	static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev265723.app277530.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev265723.app277530.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev265723.app277530.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev265723.app277530.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.mivorio.dev265723.app277530.broadcast.ERROR";

	static final String EXTRA_STATE = "com.mivorio.dev265723.app277530.extra.STATE";
	static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev265723.app277530.extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = "com.mivorio.dev265723.app277530.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev265723.app277530.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev265723.app277530.extra.ERROR_MESSAGE";

	private static final long TIMER_INTERVAL_MILLIS = 1000;

	PlaybackState state = PlaybackState.Stopped;
	FocusState focus = FocusState.NoFocus;
	AudioFocusHolder focusHolder;
	PlayerController controller;

	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean autoResume;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timerTick = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				int position = getCurrentPosition();
				broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
				onProgressChanged(nowPlayingText, position);
				handler.postDelayed(this, TIMER_INTERVAL_MILLIS);
			}
		}
	};

	/** The player resumed from Paused. */
	protected abstract void onResume();

	/** A track played to its end, before the playlist advances. */
	protected abstract void onComplete();

	protected abstract void onTitleChanged(String nowPlaying);

	protected abstract void onProgressChanged(String nowPlaying, long nowPlayingDuration);

	/** A new track starts preparing. */
	protected abstract void onStart();

	/** The player was released. */
	protected abstract void onRelease();

	public abstract String actionPlay();

	public abstract String actionPause();

	public abstract String actionStop();

	public abstract String actionSkip();

	public abstract String actionRewind();

	abstract int getMode();

	/** Sent as the PLAYER_TYPE extra of state broadcasts. */
	abstract int getIdentifier();

	/** Asks for audio focus when it is not held; called before the player starts or resumes. */
	abstract void ensureFocus();

	@Override
	public void onCreate() {
		super.onCreate();
		focusHolder = new AudioFocusHolder(this, this);
	}

	@Override
	public void onDestroy() {
		stopTimer();
		disposePlayer();
		abandonFocus();
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Brings a newly handed playlist up to the service's playback state.
	 */
	public void notifyPlaylistChanged() {
		if (playlist != null) {
			playlist.setPlaybackState(state);
		}
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	/**
	 * Whether playback resumes by itself when audio focus comes back after a transient loss.
	 */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/**
	 * Moves the current track back to its start, where the player can seek.
	 */
	public void resetPosition() {
		if (controller != null && controller.supports(MediaAction.SEEK_TO)) {
			controller.seekTo(0);
		}
	}

	public PlaybackState getState() {
		return state;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * Position in ms, -1 while no track is prepared.
	 */
	public int getCurrentPosition() {
		if (player == null || (state != PlaybackState.Playing && state != PlaybackState.Paused)) {
			return -1;
		}
		return player.getCurrentPosition();
	}

	public boolean hasCurrentTrack() {
		return currentItem != null && state != PlaybackState.Stopped;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/**
	 * The current track comes over the network.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Plays the track of the TRACK_INDEX extra, else the playlist's current track, else the first.
	 * The track already playing goes on; the paused one resumes.
	 */
	void startPlayback(Intent intent) {
		if (playlist == null) {
			stopWithError(getString(R.string.error_no_playlist));
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (!playlist.isValidIndex(index)) {
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			stopWithError(getString(R.string.no_track));
			return;
		}
		playlist.setCurrentIndex(index);
		if (AudioItem.isSame(item, currentItem) && state == PlaybackState.Playing) {
			return;
		}
		if (AudioItem.isSame(item, currentItem) && state == PlaybackState.Paused) {
			setPaused(false);
			return;
		}
		prepare(item);
	}

	/**
	 * Plays the address in the intent's data.
	 */
	void loadUrl(Intent intent) {
		String url = intent.getDataString();
		if (url == null) {
			stopWithError(getString(R.string.no_track));
			return;
		}
		prepare(new AudioItem(url, "", "", SourceType.STREAM));
	}

	void skipTrack() {
		if (playlist != null) {
			playlist.moveToNext(AdvanceReason.MANUAL);
			playCurrentItem();
		}
	}

	void rewindTrack() {
		if (playlist != null) {
			playlist.moveToPrevious();
			playCurrentItem();
		}
	}

	void setPaused(boolean paused) {
		if (paused && state == PlaybackState.Playing) {
			stopTimer();
			setState(PlaybackState.Paused);
		} else if (!paused && state == PlaybackState.Paused) {
			ensureFocus();
			setState(PlaybackState.Playing);
			onResume();
			startTimer();
		}
	}

	void stopPlayback() {
		stopTimer();
		disposePlayer();
		abandonFocus();
		autoResume = false;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/**
	 * Starts the player on Playing and pauses it on Paused, then records and broadcasts the state.
	 */
	void setState(PlaybackState newState) {
		if (player != null) {
			if (newState == PlaybackState.Playing) {
				player.start();
			} else if (newState == PlaybackState.Paused) {
				player.pause();
			}
		}
		state = newState;
		if (playlist != null) {
			playlist.setPlaybackState(newState);
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, getIdentifier()));
	}

	void showStatus(String text) {
		nowPlayingText = text;
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
		onTitleChanged(text);
	}

	/**
	 * The current track's title, its address when it has none, "" with no track.
	 */
	String getTrackName() {
		if (currentItem == null) {
			return "";
		}
		String title = currentItem.getTitle();
		return title == null || title.length() == 0 ? currentItem.getUri() : title;
	}

	/**
	 * Broadcasts the position every second while playing.
	 */
	void startTimer() {
		handler.removeCallbacks(timerTick);
		handler.post(timerTick);
	}

	private void stopTimer() {
		handler.removeCallbacks(timerTick);
	}

	/**
	 * The next track follows the end of one (repeating one track plays it again); at the end of the
	 * list without repeat, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		onComplete();
		if (playlist == null) {
			stopPlayback();
			return;
		}
		int index = playlist.getCurrentIndex();
		playlist.moveToNext(AdvanceReason.AUTOMATIC);
		if (playlist.getCurrentIndex() != index || playlist.getRepeatMode() != RepeatMode.OFF) {
			playCurrentItem();
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopWithError(getTrackName() + " (error " + what + ")");
		return true;
	}

	/**
	 * A transient loss pauses and resumes when focus comes back, unless a command cleared
	 * autoResume meanwhile; a permanent loss pauses.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			focus = FocusState.Focused;
			if (autoResume) {
				autoResume = false;
				setPaused(false);
			}
		} else {
			focus = FocusState.NoFocus;
			if (state == PlaybackState.Playing) {
				setPaused(true);
				autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
			}
		}
	}

	private void playCurrentItem() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			stopWithError(getString(R.string.no_track));
		} else {
			prepare(item);
		}
	}

	/**
	 * Releases the old player and prepares a new one for the item: an asset from the playlist's
	 * folder, anything else by its address.
	 */
	private void prepare(AudioItem item) {
		stopTimer();
		disposePlayer();
		if (!AudioItem.isSame(item, currentItem)) {
			currentItem = item;
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		}
		ensureFocus();
		showStatus(getTrackName());
		setState(PlaybackState.Preparing);
		onStart();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		controller = new PlayerController(player);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(item.getUri());
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			stopWithError(getTrackName() + " (" + e.getMessage() + ")");
		}
	}

	/**
	 * Stops without ending the service, then reports the error, so the message outlasts the
	 * Stopped state.
	 */
	private void stopWithError(String message) {
		stopTimer();
		disposePlayer();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void disposePlayer() {
		if (player != null) {
			player.release();
			player = null;
			controller = null;
			onRelease();
		}
	}

	private void abandonFocus() {
		if (focusHolder != null) {
			focusHolder.abandonFocus();
		}
		focus = FocusState.NoFocus;
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	/**
	 * Requests and abandons audio focus for one listener.
	 */
	static final class AudioFocusHolder {
		private final AudioManager audioManager;
		private final AudioManager.OnAudioFocusChangeListener listener;

		AudioFocusHolder(Context context, AudioManager.OnAudioFocusChangeListener listener) {
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			this.listener = listener;
		}

		/** True when focus is granted. */
		boolean requestFocus(int streamType) {
			return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		void abandonFocus() {
			audioManager.abandonAudioFocus(listener);
		}
	}

	/**
	 * What can be done with the current player: seeking needs a prepared track with a length.
	 */
	final class PlayerController {
		private final MediaPlayer mediaPlayer;

		PlayerController(MediaPlayer mediaPlayer) {
			this.mediaPlayer = mediaPlayer;
		}

		boolean supports(MediaAction action) {
			return action == MediaAction.SEEK_TO
					&& (state == PlaybackState.Playing || state == PlaybackState.Paused)
					&& mediaPlayer.getDuration() > 0;
		}

		void seekTo(int milliseconds) {
			mediaPlayer.seekTo(milliseconds);
		}
	}
}
