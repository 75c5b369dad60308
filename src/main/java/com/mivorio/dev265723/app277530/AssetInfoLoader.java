package com.mivorio.dev265723.app277530;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track; the descriptor is closed afterwards. The listener gets null
 * when the asset can't be read.
 */
final class AssetInfoLoader extends TrackInfoTask {
	private final TrackInfoListener listener;

	AssetInfoLoader(TrackInfoListener listener) {
		this.listener = listener;
	}

	/** params[0] is the asset's AssetFileDescriptor. */
	@Override
	protected Object doInBackground(Object[] params) {
		AssetFileDescriptor asset = (AssetFileDescriptor) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				asset.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onTrackInfo((TrackInfo) result);
	}
}
