/*
 * Lists loading, expanding and saving states, with cancelled and error variants for each, plus
 * UNKNOWN.
 */
package com.mivorio.dev265723.app277530;

public enum LoadState {
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDING,
	EXPANDED,
	SAVING,
	SAVED,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	CANCELLED_SAVING,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	UNKNOWN;
}
