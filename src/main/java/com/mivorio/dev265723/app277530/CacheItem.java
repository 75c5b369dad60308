package com.mivorio.dev265723.app277530;

/**
 * One entry of the audio cache: the cached file's path, the playback position, its state and
 * whether the file has been downloaded completely.
 */
public final class CacheItem {
	String path = "";
	int progress = 0;
	CacheState status = CacheState.NONE;
	boolean cached = false;

	static CacheItem empty() {
		return new CacheItem();
	}

	boolean isCached() {
		return cached;
	}

	CacheState getStatus() {
		return status;
	}
}
