/*
 * Every method but getPath and setListener is keyed by an audio URI string, letting callers query
 * and update one cache entry's progress, state, cached flag and file paths.
 */
package com.mivorio.dev265723.app277530;

/**
 * The audio cache: cache items by audio URI, and where their files go.
 */
interface TrackInfoLoader {
	void setListener(CacheListener listener);

	CacheItem getItem(String audioUri);

	String getPath();

	void setProgress(String audioUri, int value);

	void setProgressAndStatus(String audioUri, int progress, CacheState status);

	void setPath(String audioUri, String path);

	void setStatus(String audioUri, CacheState status);

	void setCached(String audioUri, boolean cached);

	boolean contains(String audioUri);

	boolean hasFile(String audioUri);

	CacheState getStatus(String audioUri);

	String getFilePath(String audioUri);

	String getTempPath(String audioUri);

	String createFilePath(String audioUri);
}
