package com.mivorio.dev265723.app277530;

/**
 * Told of each chunk a download writes, and asked after it whether to stop.
 */
interface DownloadListener {
	boolean isStopped(long fileSize);

	void addDownloaded(long bytesDownloaded);
}
