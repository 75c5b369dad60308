package com.mivorio.dev265723.app277530;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup the screens keep so they can cancel it: LiveStreamInfoTask, AssetInfoLoader
 * or RemoteTrackInfoTask.
 */
abstract class TrackInfoTask extends AsyncTask {

	/** The tags of the retriever's source. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing left to free
		}
	}
}
