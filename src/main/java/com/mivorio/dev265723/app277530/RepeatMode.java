package com.mivorio.dev265723.app277530;

/**
 * What a playlist repeats: nothing, the current track, or the whole list.
 */
public enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS;
}
