package com.mivorio.dev265723.app277530;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the playlist and repeat modes and the last
 * known playback state. Its id is the name the builder was given, e.g.
 * "Radio38093/radio_playlist_277530_265723_38093"; the part before the last '/' is its folder.
 */
public final class Playlist implements Parcelable {

	public static final Parcelable.Creator CREATOR = new PlaylistInfoCreator();

	private static final Random random = new Random();

	private final String id;
	private final String activityClassName;
	private final List<AudioItem> items;
	private int currentIndex;
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	private PlaybackState playbackState = PlaybackState.Stopped;

	Playlist(String id, String activityClassName, List<AudioItem> items, int currentIndex,
			PlaylistMode playlistMode, RepeatMode repeatMode) {
		this.id = id;
		this.activityClassName = activityClassName;
		this.items = items;
		this.currentIndex = currentIndex;
		this.playlistMode = playlistMode;
		this.repeatMode = repeatMode;
	}

	private Playlist(Parcel in) {
		id = in.readString();
		activityClassName = in.readString();
		items = new ArrayList<AudioItem>();
		in.readTypedList(items, AudioItem.CREATOR);
		currentIndex = in.readInt();
		playlistMode = PlaylistMode.valueOf(in.readString());
		repeatMode = RepeatMode.valueOf(in.readString());
		playbackState = PlaybackState.valueOf(in.readString());
	}

	/**
	 * Exposes the Parcel constructor to PlaylistInfoCreator; the byte is unused.
	 */
	Playlist(Parcel in, byte unused) {
		this(in);
	}

	/**
	 * True when any entry of the track types array is a playlist file, whose streams only the
	 * playlist manager can fetch.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (SourceType.fromToken(types[i]) == SourceType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	String getId() {
		return id;
	}

	String getActivityClassName() {
		return activityClassName;
	}

	String getFolder() {
		int slash = id.lastIndexOf('/');
		return slash < 0 ? "" : id.substring(0, slash);
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUri(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	void setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	PlaybackState getPlaybackState() {
		return playbackState;
	}

	void setPlaybackState(PlaybackState playbackState) {
		this.playbackState = playbackState;
	}

	/**
	 * Same list of stations: the ids match.
	 */
	boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/**
	 * At the end of a track (AUTOMATIC) repeating one track stays on it. Otherwise shuffle picks a
	 * random other track; in order the next one follows, the first after the last only when
	 * repeating all, else the last stays current. No current track moves to the first.
	 */
	void moveToNext(AdvanceReason reason) {
		int n = items.size();
		if (n == 0) {
			return;
		}
		if (!isValidIndex(currentIndex)) {
			currentIndex = 0;
		} else if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			// the same track again
		} else if (playlistMode == PlaylistMode.SHUFFLE && n > 1) {
			int next = random.nextInt(n - 1);
			currentIndex = next >= currentIndex ? next + 1 : next;
		} else if (currentIndex + 1 < n) {
			currentIndex += 1;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		}
	}

	/**
	 * The track before the current one; the first wraps to the last only when repeating all.
	 */
	void moveToPrevious() {
		int n = items.size();
		if (n == 0) {
			return;
		}
		if (currentIndex > 0 && currentIndex < n) {
			currentIndex -= 1;
		} else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = n - 1;
		} else if (!isValidIndex(currentIndex)) {
			currentIndex = 0;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(activityClassName);
		out.writeTypedList(items);
		out.writeInt(currentIndex);
		out.writeString(playlistMode.name());
		out.writeString(repeatMode.name());
		out.writeString(playbackState.name());
	}
}
