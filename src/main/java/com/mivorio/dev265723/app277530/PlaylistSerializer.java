/*
 * Writes a playlist with its modes, current index and items to a private file as one UTF-8 JSON
 * object, and reads such a file back into a Playlist. The state field tracks progress: save and
 * load set RUNNING, then DONE or ERROR, and another thread may set CANCELLED to stop a load
 * between read chunks. load parses the file, then calls readPlaylist, which builds the Playlist
 * once and caches it.
 */
package com.mivorio.dev265723.app277530;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist to a JSON file in the app's private storage, with the time it was saved, and
 * loads it back. A missing file throws FileNotFoundException; a file that is not a saved playlist
 * leaves the serializer failed.
 */
final class PlaylistSerializer {

	/**
	 * Volatile, so a CANCELLED written by another thread is seen by the read loop in load.
	 */
	volatile TaskState state = TaskState.PENDING;
	String id;
	/**
	 * Milliseconds since the epoch, set when save runs or read from the file by load.
	 */
	long timestamp;

	private Playlist playlist;
	private JSONObject json;

	PlaylistSerializer() {
	}

	/**
	 * save needs this constructor; with the no-argument one, playlist is null until a load
	 * succeeds.
	 */
	PlaylistSerializer(Playlist playlist) {
		this.playlist = playlist;
		this.id = playlist.getId();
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

	boolean hasFailed() {
		return state == TaskState.ERROR;
	}

	void load(Context context, String filename) throws IOException {
		if (isCancelled()) {
			return;
		}
		state = TaskState.RUNNING;
		FileInputStream in = context.openFileInput(filename);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				// Checked once per 4096-byte chunk; returning here leaves state CANCELLED and
				// skips parsing.
				if (isCancelled()) {
					return;
				}
				bytes.write(buffer, 0, n);
			}
			json = new JSONObject(bytes.toString("UTF-8"));
			// A missing id or timestamp throws JSONException, which ends in ERROR rather than a
			// thrown exception.
			id = json.getString("id");
			timestamp = json.getLong("timestamp");
			readPlaylist(context);
		} catch (JSONException e) {
			json = null;
			state = TaskState.ERROR;
		} finally {
			in.close();
		}
		// Only RUNNING is promoted, so an ERROR set inside readPlaylist or a CANCELLED set
		// meanwhile stays.
		if (state == TaskState.RUNNING) {
			state = TaskState.DONE;
		}
	}

	/**
	 * The playlist that was loaded, or null when none was.
	 */
	Playlist readPlaylist(Context context) {
		if (playlist == null && json != null) {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					// An unknown type name makes valueOf throw IllegalArgumentException, caught
					// below with the JSON errors.
					items.add(new AudioItem(item.getString("uri"), item.getString("title"),
							item.getString("description"), SourceType.valueOf(item.getString("type"))));
				}
				playlist = new Playlist(id, json.getString("activityClassName"), items, json.getInt("currentIndex"),
						PlaylistMode.valueOf(json.getString("playlistMode")), RepeatMode.valueOf(json.getString("repeatMode")));
			} catch (JSONException | IllegalArgumentException e) {
				json = null;
				state = TaskState.ERROR;
			}
		}
		return playlist;
	}

	void save(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		try {
			JSONArray items = new JSONArray();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				items.put(new JSONObject()
						.put("uri", item.getUri())
						.put("title", item.getTitle())
						.put("description", item.getDescription())
						.put("type", item.getTrackType().name()));
			}
			// Stored both in the field and in the file, so a later load reads back the same value.
			timestamp = System.currentTimeMillis();
			JSONObject out = new JSONObject()
					.put("id", playlist.getId())
					.put("timestamp", timestamp)
					.put("activityClassName", playlist.getActivityClassName())
					.put("currentIndex", playlist.getCurrentIndex())
					.put("playlistMode", playlist.getPlaylistMode().name())
					.put("repeatMode", playlist.getRepeatMode().name())
					.put("items", items);
			// MODE_PRIVATE replaces any earlier file of that name.
			FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				file.write(out.toString().getBytes("UTF-8"));
			} finally {
				file.close();
			}
		} catch (JSONException e) {
			state = TaskState.ERROR;
			// Wrapped so callers handle a JSON failure like any other write failure.
			throw new IOException(e);
		}
		state = TaskState.DONE;
	}
}
