package com.mivorio.dev265723.app277530;

/**
 * How a PlaylistBuilder was asked to build.
 */
public enum PlaylistBuildMode {
	AUTOMATIC;
}
