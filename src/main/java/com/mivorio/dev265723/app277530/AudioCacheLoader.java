/*
 * Runs on the IntentService worker thread and reads the whole file into memory in 8 KB chunks. It
 * unmarshalls the bytes into a Parcel and decodes them with AudioCacheMap.CREATOR, so the file
 * must hold what AudioCacheSaver wrote with writeToParcel. A null or empty filename broadcasts
 * ERROR instead, and both broadcasts carry the filename so receivers can tell which cache file
 * they concern.
 */
package com.mivorio.dev265723.app277530;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map from the app's private file of the given name and broadcasts LOADED
 * with it. A file that is missing or unreadable (the first run) gives an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

		if (filename == null || filename.length() == 0) {
			Intent broadcast = new Intent("com.mivorio.dev265723.app277530.AudioCacheLoader.broadcast.ERROR");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
			return;
		}

		AudioCacheMap cache;
		Parcel parcel = Parcel.obtain();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			FileInputStream in = openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			byte[] data = bytes.toByteArray();
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the read position at the end of the data; without rewinding,
			// createFromParcel would read past it and fail.
			parcel.setDataPosition(0);
			cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
		} catch (IOException | RuntimeException e) {
			// A truncated or corrupt file shows up as a RuntimeException from the Parcel reads or
			// CacheState.valueOf, so it falls back to an empty map just like a missing file.
			cache = new AudioCacheMap();
		} finally {
			// Runs on every path, including the fallback, so the pooled Parcel is always returned.
			parcel.recycle();
		}

		Intent broadcast = new Intent("com.mivorio.dev265723.app277530.AudioCacheLoader.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		sendBroadcast(broadcast);
	}
}
