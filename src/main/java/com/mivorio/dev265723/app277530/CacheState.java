package com.mivorio.dev265723.app277530;

/**
 * State of one audio cache item: its download, then its playback.
 */
public enum CacheState {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	READY,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED;
}
