/*
 * Encodes the map with writeToParcel and writes all the marshalled bytes in one write, in the
 * format AudioCacheLoader reads back. A missing filename, a missing map or a failed write leaves
 * the result as ERROR. The result word is appended to the broadcast action, and the filename is
 * echoed either way.
 */
package com.mivorio.dev265723.app277530;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map given in the intent to the app's private file of the given name,
 * then broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String result = "ERROR";

		if (filename != null && filename.length() > 0 && cache != null) {
			Parcel parcel = Parcel.obtain();
			try {
				cache.writeToParcel(parcel, 0);
				FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
				try {
					out.write(parcel.marshall());
				} finally {
					out.close();
				}
				// Set only after close has succeeded, so a failure while closing still reports
				// ERROR.
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				parcel.recycle();
			}
		}

		Intent broadcast = new Intent("com.mivorio.dev265723.app277530.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
