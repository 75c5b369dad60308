/*
 * Callback that AudioCacheMap.setStatus invokes while holding the map's lock.
 */
package com.mivorio.dev265723.app277530;

interface CacheListener {
	void onStatusChanged(String audioUri, CacheState status);
}
