package com.mivorio.dev265723.app277530;

/**
 * Whether the service holds audio focus.
 */
public enum FocusState {
	Focused,
	NoFocus;
}
