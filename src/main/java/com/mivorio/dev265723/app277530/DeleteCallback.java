/*
 * Receives whether deleting one cache file succeeded, then updates that URI's item in the service
 * or broadcasts an error naming the file path.
 */
package com.mivorio.dev265723.app277530;

/**
 * Marks a deleted cache file's item uncached and reports the delete.
 */
final class DeleteCallback {
	private final AudioCacheService service;
	private final String audioUri;
	private final String filePath;

	DeleteCallback(AudioCacheService service, String audioUri, String filePath) {
		this.service = service;
		this.audioUri = audioUri;
		this.filePath = filePath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			// On success, the item is marked uncached and reset to READY rather than NONE.
			service.setCached(audioUri, false);
			service.setStatus(audioUri, CacheState.READY);
			service.broadcastDeleted(audioUri, filePath);
		} else {
			service.broadcastErrorMessage(filePath, "Could not delete the file.");
		}
	}
}
