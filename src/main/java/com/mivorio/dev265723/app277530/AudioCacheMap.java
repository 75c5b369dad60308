/*
 * Maps each audio URI to a CacheItem and creates the item on its first write. It serialises the
 * whole map as a count followed by five fields per entry, the format that AudioCacheSaver writes
 * and AudioCacheLoader reads. Reads of an absent URI return a fresh empty item and add nothing to
 * the map. Only setStatus, also reached through setProgressAndStatus, notifies the listener, so
 * changes to progress, path or cached go unannounced.
 */
package com.mivorio.dev265723.app277530;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache items by URI. Synchronised: the cache sync tasks write it from their own
 * threads while the service's receivers write it on the main thread.
 */
public final class AudioCacheMap implements TrackInfoLoader, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// The leading count drives the loop, and the fields are read in exactly the order
			// writeToParcel writes them, so the two methods must change together.
			for (int n = in.readInt(); n > 0; n--) {
				String uri = in.readString();
				CacheItem item = new CacheItem();
				item.path = in.readString();
				item.progress = in.readInt();
				item.status = CacheState.valueOf(in.readString());
				item.cached = in.readInt() != 0;
				map.items.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Called only from synchronized methods, because the HashMap itself has no locking.
	 */
	private CacheItem itemFor(String audioUri) {
		CacheItem item = items.get(audioUri);
		if (item == null) {
			item = new CacheItem();
			items.put(audioUri, item);
		}
		return item;
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized CacheItem getItem(String audioUri) {
		CacheItem item = items.get(audioUri);
		// Each call for an absent URI gives a new detached item, so writes to it are lost; its
		// path is "", which makes hasFile false.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev265723.app277530/files/audio").getPath();
	}

	@Override
	public synchronized void setProgress(String audioUri, int value) {
		itemFor(audioUri).progress = value;
	}

	@Override
	public synchronized void setProgressAndStatus(String audioUri, int progress, CacheState status) {
		itemFor(audioUri).progress = progress;
		// Re-enters the same monitor, so the listener is notified while the lock is still held.
		setStatus(audioUri, status);
	}

	@Override
	public synchronized void setPath(String audioUri, String path) {
		itemFor(audioUri).path = path;
	}

	@Override
	public synchronized void setStatus(String audioUri, CacheState status) {
		itemFor(audioUri).status = status;
		if (listener != null) {
			listener.onStatusChanged(audioUri, status);
		}
	}

	@Override
	public synchronized void setCached(String audioUri, boolean cached) {
		itemFor(audioUri).cached = cached;
	}

	@Override
	public synchronized boolean contains(String audioUri) {
		return items.containsKey(audioUri);
	}

	@Override
	public synchronized boolean hasFile(String audioUri) {
		return getFilePath(audioUri).length() > 0;
	}

	@Override
	public synchronized CacheState getStatus(String audioUri) {
		return getItem(audioUri).status;
	}

	@Override
	public synchronized String getFilePath(String audioUri) {
		return getItem(audioUri).path;
	}

	@Override
	public synchronized String getTempPath(String audioUri) {
		String path = getFilePath(audioUri);
		// For a path such as x.mp3 this gives x.mp3.tmp; with no path it stays "" so callers can
		// test its length.
		return path.length() > 0 ? path + ".tmp" : "";
	}

	@Override
	public String createFilePath(String audioUri) {
		// The hex hash prefix keeps apart two different URLs that both end in, say, track.mp3. It
		// needs no lock because it neither reads nor stores map state.
		return FileUtils.withTrailingSeparator(getPath()) + Integer.toHexString(audioUri.hashCode()) + "_" + URLUtil.guessFileName(audioUri, null, null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeInt(item.progress);
			// Stored by name, so reordering the CacheState constants keeps saved files readable,
			// but renaming one makes valueOf fail on load.
			out.writeString(item.status.name());
			out.writeInt(item.cached ? 1 : 0);
		}
	}
}
