package com.mivorio.dev265723.app277530;

/**
 * Order in which a playlist moves on: down the list, or to a random other track.
 */
public enum PlaylistMode {
	SEQUENTIAL,
	SHUFFLE;
}
