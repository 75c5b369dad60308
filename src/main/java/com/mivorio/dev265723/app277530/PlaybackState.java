package com.mivorio.dev265723.app277530;

/**
 * State of the player. The names travel in broadcasts and preferences and are read back with
 * valueOf, so they must not change.
 */
public enum PlaybackState {
	Stopped,
	Preparing,
	Playing,
	Paused;
}
