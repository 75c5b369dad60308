package com.mivorio.dev265723.app277530;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from the four parallel track arrays (files, titles, descriptions, types).
 * A playlist entry (.pls or .m3u) is expanded: its file is fetched and each stream it lists
 * becomes a stream item with the entry's title and description. build() may be cancelled from
 * another thread; a cancelled or failed build returns null.
 */
final class PlaylistBuilder {

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	volatile TaskState state = TaskState.PENDING;

	private String id;
	private String activityClassName;
	private PlaylistBuildMode buildMode = PlaylistBuildMode.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private int currentIndex = -1;
	private String[] files = new String[0];
	private String[] titles = new String[0];
	private String[] descriptions = new String[0];
	private String[] types = new String[0];
	private volatile HttpURLConnection connection;

	/**
	 * The tracks are then read with addTracks(Context, ...).
	 */
	PlaylistBuilder(Context context) {
	}

	PlaylistBuilder(String id, String activityClassName) {
		this.id = id;
		this.activityClassName = activityClassName;
	}

	String getId() {
		return id;
	}

	PlaylistBuilder setName(String name) {
		id = name;
		return this;
	}

	PlaylistBuilder setActivityClassName(String activityClassName) {
		this.activityClassName = activityClassName;
		return this;
	}

	PlaylistBuilder setBuildMode(PlaylistBuildMode buildMode) {
		this.buildMode = buildMode;
		return this;
	}

	PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistBuilder setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
		return this;
	}

	PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
	}

	PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	/**
	 * Stops a running build; a playlist file being fetched is disconnected.
	 */
	void cancel() {
		state = TaskState.CANCELLED;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	Playlist build() {
		if (isCancelled()) {
			return null;
		}
		state = TaskState.RUNNING;
		List<AudioItem> items = new ArrayList<AudioItem>();
		try {
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					return null;
				}
				SourceType type = SourceType.fromToken(types[i]);
				if (type == SourceType.PLAYLIST) {
					for (String stream : fetchStreams(files[i])) {
						items.add(new AudioItem(stream, titles[i], descriptions[i], SourceType.STREAM));
					}
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
		} catch (IOException e) {
			if (!isCancelled()) {
				state = TaskState.ERROR;
			}
			return null;
		}
		if (isCancelled()) {
			return null;
		}
		int index = currentIndex >= 0 && currentIndex < items.size() ? currentIndex : (items.isEmpty() ? -1 : 0);
		state = TaskState.DONE;
		return new Playlist(id, activityClassName, items, index, playlistMode, repeatMode);
	}

	private List<String> fetchStreams(String playlistUrl) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(playlistUrl).openConnection();
		connection = c;
		try {
			c.setConnectTimeout(CONNECT_TIMEOUT);
			c.setReadTimeout(READ_TIMEOUT);
			c.connect();
			// a cancel during connect() can't disconnect a connection that isn't open yet
			if (isCancelled()) {
				throw new IOException("Cancelled");
			}
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode() + " for " + playlistUrl);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			List<String> lines = new ArrayList<String>();
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
			return parseStreams(lines);
		} catch (RuntimeException e) {
			// a cancel disconnects the connection under the request
			throw new IOException(e);
		} finally {
			connection = null;
			c.disconnect();
		}
	}

	/**
	 * PLS: the values of its FileN= lines. M3U: every other line that is neither blank nor a
	 * #comment. A file that lists no stream is an error.
	 */
	static List<String> parseStreams(List<String> lines) throws IOException {
		boolean pls = false;
		for (String line : lines) {
			if (line.trim().equalsIgnoreCase("[playlist]")) {
				pls = true;
			}
		}
		List<String> streams = new ArrayList<String>();
		for (String line : lines) {
			String entry = line.trim();
			if (pls) {
				int equals = entry.indexOf('=');
				if (equals > 4 && entry.regionMatches(true, 0, "File", 0, 4)) {
					streams.add(entry.substring(equals + 1).trim());
				}
			} else if (entry.length() > 0 && !entry.startsWith("#")) {
				streams.add(entry);
			}
		}
		if (streams.isEmpty()) {
			throw new IOException("No stream in the playlist");
		}
		return streams;
	}
}
