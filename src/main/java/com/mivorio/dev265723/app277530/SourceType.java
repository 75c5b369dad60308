package com.mivorio.dev265723.app277530;

import java.util.Locale;

/**
 * Kind of a track: a live stream, a remote file, a file shipped in the assets, or a playlist file
 * (.pls or .m3u) whose streams are added when the playlist is expanded.
 */
public enum SourceType {
	STREAM,
	FILE,
	ASSET,
	PLAYLIST;

	boolean isLiveStream() {
		return this == STREAM;
	}

	/**
	 * Parses a token of the track_types arrays ("stream", "file", "asset", "playlist"); anything
	 * else counts as a stream.
	 */
	static SourceType fromToken(String token) {
		try {
			return valueOf(token.trim().toUpperCase(Locale.US));
		} catch (RuntimeException e) {
			return STREAM;
		}
	}
}
