package com.mivorio.dev265723.app277530;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote file or an asset. The uri is the stream or file
 * URL, or the asset's file name inside the playlist's folder; it is also the audio cache's key.
 */
public final class AudioItem implements Parcelable {

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	private final String uri;
	private final String title;
	private final String description;
	private final SourceType trackType;
	private String album;
	private String artist;
	private String year;

	AudioItem(String uri, String title, String description, SourceType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		trackType = SourceType.valueOf(in.readString());
		album = in.readString();
		artist = in.readString();
		year = in.readString();
	}

	/**
	 * A placeholder that equals no real item.
	 */
	static AudioItem empty() {
		return new AudioItem("", "", "", SourceType.STREAM);
	}

	static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.equals(b));
	}

	String getUri() {
		return uri;
	}

	String getTitle() {
		return title;
	}

	String getDescription() {
		return description;
	}

	String getAlbum() {
		return album;
	}

	String getArtist() {
		return artist;
	}

	String getYear() {
		return year;
	}

	SourceType getTrackType() {
		return trackType;
	}

	boolean isAsset() {
		return trackType == SourceType.ASSET;
	}

	/**
	 * Remote items can be downloaded; callers leave out live streams themselves.
	 */
	boolean isDownloadable() {
		return !isAsset();
	}

	/**
	 * A live stream's URL is part of what is shared.
	 */
	boolean shouldShareUri() {
		return trackType.isLiveStream();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return uri.equals(other.uri) && title.equals(other.title) && trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		return (uri.hashCode() * 31 + title.hashCode()) * 31 + trackType.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}
}
