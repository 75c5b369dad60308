/*
 * Handles each start intent on IntentService's worker thread: it opens the track from the assets,
 * a URL or a local path, inserts a media store row flagged for the chosen sound type, copies the
 * bytes into that row's file and sets it as the system default for the type. Any exception along
 * the way is printed and leaves the result at BROADCAST_ERROR, which is then broadcast.
 */
package com.mivorio.dev265723.app277530;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Adds a copy of a track to the media store's sounds of its type and makes it the default
 * ringtone, notification or alarm sound; broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev265723.app277530.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev265723.app277530.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.mivorio.dev265723.app277530.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra, the copy becomes the default ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as the error action and changes only after setActualDefaultRingtoneUri returns.
		String result = BROADCAST_ERROR;

		try {
			String uri = item.getUri();
			InputStream in;
			// For an asset, a non-empty folder prefixes the name: folder "news" and uri "a.mp3"
			// open "news/a.mp3"; anything holding "://" is a URL, the rest a file path.
			if (item.isAsset()) {
				in = getAssets().open(folder == null || folder.length() == 0 ? uri : folder + "/" + uri);
			} else if (uri.contains("://")) {
				in = new URL(uri).openStream();
			} else {
				in = new FileInputStream(uri);
			}

			// The file name is the last path segment of the URI, e.g. "a.mp3"; it also drives the
			// MIME type guess below.
			String name = new File(uri).getName();
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// From Android 10 the media store places the file itself; before, it is named by its path.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File folderFile = Environment.getExternalStoragePublicDirectory(directory);
				folderFile.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(folderFile, name).getPath());
			}
			Uri sound;
			OutputStream out;
			try {
				sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(sound);
			} catch (Exception e) {
				in.close();
				throw e;
			}
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}

			// Set only after the copy has finished and both streams are closed.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = BROADCAST_RINGTONE_SET;
		} catch (Exception e) {
			e.printStackTrace();
		}

		sendBroadcast(new Intent(result));
	}
}
