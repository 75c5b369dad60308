package com.mivorio.dev265723.app277530;

/**
 * What a player controller may be asked to do.
 */
public enum MediaAction {
	SEEK_TO;
}
