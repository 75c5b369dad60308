package com.mivorio.dev265723.app277530;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the app's default preferences.
 */
final class PodcastPreferences {

	static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type, STREAM when none is stored.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
