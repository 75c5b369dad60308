/*
 * Carries a playlist, its raw item list and a success flag as public fields.
 */
package com.mivorio.dev265723.app277530;

import java.util.List;

public final class LoadResult {
	public Playlist playlist;
	public List items;
	public boolean success;
}
