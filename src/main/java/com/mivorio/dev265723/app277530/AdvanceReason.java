package com.mivorio.dev265723.app277530;

/**
 * Why a playlist moves to its next track: the listener asked for it, or the track ended.
 */
public enum AdvanceReason {
	MANUAL,
	AUTOMATIC;
}
