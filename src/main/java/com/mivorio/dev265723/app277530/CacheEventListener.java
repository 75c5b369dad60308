package com.mivorio.dev265723.app277530;

/**
 * Broadcasts each status change of the service's cache.
 */
final class CacheEventListener implements CacheListener {
	private final AudioCacheService service;

	CacheEventListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String audioUri, CacheState status) {
		service.broadcastStatusChange(audioUri, status);
	}
}
