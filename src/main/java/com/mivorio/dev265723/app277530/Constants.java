/*
 * Holds one constant, TAG, a string for use as a log tag.
 */
package com.mivorio.dev265723.app277530;

final class Constants {
	static final String TAG = "PlaylistManager";
}
