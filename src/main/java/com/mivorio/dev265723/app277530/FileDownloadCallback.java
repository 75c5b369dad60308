/*
 * Download listener that totals the bytes received and, on each isStopped poll, broadcasts
 * progress through the downloader unless cancelled.
 */
package com.mivorio.dev265723.app277530;

final class FileDownloadCallback
    implements DownloadListener
{
    /**
     * Volatile so that a cancel set from another thread is seen by the next isStopped check.
     */
    volatile boolean cancelled;
    private String fileName;
    private long downloaded;
    final FileDownloader downloader;

    FileDownloadCallback(FileDownloader downloader, String fileName)
    {
        this.downloader = downloader;
        this.fileName = fileName;
    }

    @Override
    public final boolean isStopped(long fileSize)
    {
        if (cancelled == false)
        {
            downloader.broadcastProgress(fileName, downloaded, fileSize);
        }

        return cancelled;
    }

    @Override
    public final void addDownloaded(long bytesDownloaded)
    {
        downloaded += bytesDownloaded;
    }
}
