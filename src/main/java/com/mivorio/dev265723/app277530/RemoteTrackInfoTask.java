package com.mivorio.dev265723.app277530;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track by its URI: an http(s) URL or a local path. The listener gets null
 * when the track can't be read.
 */
final class RemoteTrackInfoTask extends TrackInfoTask {
	private final TrackInfoListener listener;

	RemoteTrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	/** params[0] is the track's URI. */
	@Override
	protected Object doInBackground(Object[] params) {
		String uri = (String) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onTrackInfo((TrackInfo) result);
	}
}
