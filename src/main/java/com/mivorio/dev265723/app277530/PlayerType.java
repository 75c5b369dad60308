package com.mivorio.dev265723.app277530;

/**
 * Kind of player the screens ask for; kept in the app's preferences.
 */
public enum PlayerType {
	STREAM;
}
